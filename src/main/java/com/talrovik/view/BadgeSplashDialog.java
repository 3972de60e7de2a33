/*
 * Full-screen translucent dialog announcing a badge. It shows the badge name and message, loads an
 * image sized for the display, and offers share and close buttons. Sharing sends the badge out
 * through ImageUtils, logs the share to analytics, sets the public shared flag and dismisses the
 * dialog. Code that watches the dismissal can therefore read shared to tell the two exits apart.
 */
package com.talrovik.view;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Badge;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.ImageUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

/**
 * Splash for a newly received badge, with "share" and "close" buttons.
 */
public class BadgeSplashDialog extends Dialog {

    /**
     * true once the user has shared the badge from this dialog
     */
    public boolean shared = false;

    public BadgeSplashDialog(final Context context, final Badge badge) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // The content view has to be set before findViewById, or the lookups that follow return
        // null.
        setContentView(R.layout.badge_splash_dialog);
        ((TextView) findViewById(R.id.badge_name)).setText(badge.getName());
        ((TextView) findViewById(R.id.description)).setText(badge.getMessage());
        loadBadgeImage(badge);

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageUtils.shareBadge(context, badge);
                AnalyticsUtils.shareBadge(badge.getName(), true);
                shared = true;
                dismiss();
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void loadBadgeImage(Badge badge) {
        final ImageView image = (ImageView) findViewById(R.id.badge_icon);
        String url;
        // Chooses by display width: above 500 gives the big image, below 300 the small one, and
        // 300 to 500 inclusive the standard one, e.g. 480 uses img_standard.
        if (TalrovikApp.getDisplayWidth() > 500) {
            url = badge.getImg_big();
        } else if (TalrovikApp.getDisplayWidth() < 300) {
            url = badge.getImg_small();
        } else {
            url = badge.getImg_standard();
        }
        Request.getBinaryResource(url, new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                // Thumbnail replies are skipped so only the full image is shown; on error the icon
                // stays empty.
                if (!response.isResultAThumb()) {
                    image.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onError(MobbError error) {
                Log.e(TalrovikApp.getAppName() + "/" + BadgeSplashDialog.class.getName(), "Could not load badge image");
            }
        });
    }
}
