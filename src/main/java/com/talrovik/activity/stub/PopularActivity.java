/*
 * Shows the popular screen with a back button and a MessageToast view. It implements
 * ScreenWithMessageToast, so callers can hand it a Bundle that the toast view displays.
 */
package com.talrovik.activity.stub;

import android.os.Bundle;
import android.view.View;

import com.talrovik.R;
import com.talrovik.activity.core.DateInstActivity;
import com.talrovik.view.MessageToast;
import com.talrovik.view.ScreenWithMessageToast;

public class PopularActivity extends DateInstActivity implements ScreenWithMessageToast {


    private MessageToast messageToast;

    @Override
    protected void initNavBar() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popular_activity);
        setUpBackButton();
        // Must run after setContentView, because initMessageToast looks up the toast view in the
        // inflated layout.
        initMessageToast();
    }

    @Override
    public String getAnalyticsName() {
        return null;
    }

    @Override
    public void initMessageToast() {
        messageToast = (MessageToast) findViewById(R.id.messageToast);
        messageToast.setMessageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    @Override
    public void showToast(Bundle arguments) {
        // messageToast is assigned only in initMessageToast, so this relies on onCreate having run
        // first.
        messageToast.showToast(arguments);
    }
}
