/*
 * A title-less dialog on a transparent window whose content is the playstore_rate_dialog layout.
 * The three setters attach the caller's listeners to its sure, later and never views. The layout
 * is set in the constructor, so the setters can be called right after construction. Nothing here
 * dismisses the dialog on a click, so the listeners must do it.
 */
package com.talrovik.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.talrovik.R;

/**
 * Asks to rate the app in the Play Store: "sure", "later" and "never" buttons.
 */
public class PlaystoreRateDialog extends Dialog {

    public PlaystoreRateDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.playstore_rate_dialog);
    }

    public void setSureClickListener(View.OnClickListener listener) {
        findViewById(R.id.sure).setOnClickListener(listener);
    }

    public void setLaterClickListener(View.OnClickListener listener) {
        findViewById(R.id.later).setOnClickListener(listener);
    }

    public void setNeverClickListener(View.OnClickListener listener) {
        findViewById(R.id.never).setOnClickListener(listener);
    }
}
