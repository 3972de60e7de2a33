/*
 * Collects the message, the button labels and the listeners through chained setters, then builds
 * the views in onCreate. The no button's label picks the layout: without tuneNoButton, or with a
 * null label, the one-button layout is used and the no listener is ignored. The setters therefore
 * take effect only if called before the dialog is first shown. tuneButton is shared with
 * TalrovikUserDialog.
 */
package com.talrovik.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talrovik.R;

/**
 * Message with a "yes" button and, when tuneNoButton was called, a "no" button.
 * A button runs its listener and then dismisses the dialog.
 */
public class SimpleDialog extends Dialog {

    private String text;
    private String yesText;
    private View.OnClickListener yesListener;
    private String noText;
    private View.OnClickListener noListener;

    public SimpleDialog(Context context) {
        super(context);
        // requestWindowFeature has to come before any content is set, which is why it sits in the
        // constructor while setContentView waits for onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the layout draw its own shape instead of the
        // default dialog background.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public SimpleDialog(Context context, String text) {
        this(context);
        this.text = text;
    }

    public SimpleDialog setText(String text) {
        this.text = text;
        return this;
    }

    public SimpleDialog tuneYesButton(String text, View.OnClickListener listener) {
        yesText = text;
        yesListener = listener;
        return this;
    }

    public SimpleDialog tuneNoButton(String text, View.OnClickListener listener) {
        noText = text;
        noListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(noText == null ? R.layout.simple_dialog_one_button : R.layout.simple_dialog);
        ((TextView) findViewById(R.id.tv_dialog_message)).setText(text);
        tuneButton(this, (Button) findViewById(R.id.b_dialog_yes), yesText, yesListener);
        if (noText != null) {
            tuneButton(this, (Button) findViewById(R.id.b_dialog_no), noText, noListener);
        }
    }

    /** Labels a button of the dialog; a click runs the listener (if any) and dismisses the dialog. */
    static void tuneButton(final Dialog dialog, Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener always runs before dismiss, and a null listener makes the button
                // simply close the dialog.
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
    }
}
