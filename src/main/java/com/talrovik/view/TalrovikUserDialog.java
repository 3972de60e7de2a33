/*
 * Builds the whole dialog in its constructor: the message, the user name, and an avatar. The
 * avatar first shows a local placeholder chosen by sex, and the network load replaces it only with
 * a non-thumb bitmap. tuneYesButton and tuneNoButton reuse SimpleDialog.tuneButton, so each click
 * runs its listener and then dismisses. roundAvatar is assigned before loadAvatar because
 * setAvatar reads it for both the placeholder and the loaded image.
 */
package com.talrovik.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.User;
import com.talrovik.util.ImageUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

/**
 * Dialog about a user: avatar, name, message and two buttons.
 * A button runs its listener and then dismisses the dialog.
 */
public class TalrovikUserDialog extends Dialog {

    private ImageView avatar;
    private boolean roundAvatar;

    /**
     * @param newDesign   true for the dialog_with_avatar_new layout, false for dialog_with_avatar
     * @param roundAvatar true to round the corners of the avatar
     */
    public TalrovikUserDialog(Activity activity, boolean newDesign, User user, String message, String userName, boolean roundAvatar) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(newDesign ? R.layout.dialog_with_avatar_new : R.layout.dialog_with_avatar);
        this.roundAvatar = roundAvatar;
        ((TextView) findViewById(R.id.tv_dialog_message)).setText(message);
        ((TextView) findViewById(R.id.tv_dialog_username)).setText(userName);
        avatar = (ImageView) findViewById(R.id.iv_dialog_image);
        loadAvatar(user);
    }

    public TalrovikUserDialog tuneYesButton(String text, View.OnClickListener listener) {
        SimpleDialog.tuneButton(this, (Button) findViewById(R.id.b_dialog_yes), text, listener);
        return this;
    }

    public TalrovikUserDialog tuneNoButton(String text, View.OnClickListener listener) {
        SimpleDialog.tuneButton(this, (Button) findViewById(R.id.b_dialog_no), text, listener);
        return this;
    }

    private void loadAvatar(final User user) {
        final boolean isFemale = user.getSex() == User.FEMALE;
        // The placeholder is set synchronously, so an image is shown while the request is running.
        setAvatar(ImageUtils.getAvatar(getContext(), isFemale));
        Request.getBinaryResource(user.getAvatar(), new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                // A thumb result leaves the placeholder in place.
                if (!response.isResultAThumb()) {
                    setAvatar(response.getBitmap());
                }
            }

            @Override
            public void onError(MobbError error) {
                // On error only a log line is written, and the placeholder stays.
                Log.e(TalrovikApp.getAppName() + "/" + TalrovikUserDialog.class.getName(), "Could not load avatar " + user.getAvatar());
            }
        });
    }

    private void setAvatar(Bitmap bitmap) {
        // Every bitmap shown, the placeholder included, goes through getRoundedCornerBitmap with
        // 150 when roundAvatar is set.
        avatar.setImageBitmap(roundAvatar ? ImageUtils.getRoundedCornerBitmap(bitmap, 150) : bitmap);
    }
}
