/*
 * Offers month and year subscriptions and starts the inherited purchase flow for the chosen one. A
 * tap records the plan name, reports the tap, starts buyPro with the matching SKU, and makes both
 * buttons non-clickable. After a purchase, the confirmation is reported with the recorded plan
 * only if the app is now in pro mode. The billing result returns through onActivityResult, which
 * hands it to the billing helper and closes the screen.
 */
package com.talrovik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.talrovik.R;
import com.talrovik.activity.core.BillingActivity;
import com.talrovik.app.TalrovikApp;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.OurAnalyticsUtils;

public class SubscribeActivity extends BillingActivity {
    /**
     * Set on tap before buyPro, so changeUIAfterPurchase can report which plan was bought.
     */
    private String selectedPlan;
    private ImageButton monthSubscription;
    private ImageButton yearSubscription;

    @Override
    protected void initNavBar() {
        setUpBackButton();
        setNavBarTitle(getString(R.string.level_up));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribe_activity);
        initComponents();
    }

    @Override
    protected void changeUIAfterPurchase() {
        // If the app is not in pro mode after the purchase callback, no confirmation is sent.
        if (TalrovikApp.isProVersion) {
            AnalyticsUtils.onSubscriptionConfirmed(selectedPlan);
            OurAnalyticsUtils.trackSubscription();
        }
    }

    private void initComponents() {
        monthSubscription = (ImageButton) findViewById(R.id.month_subscription);
        monthSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPlan = "month";
                AnalyticsUtils.onSubscriptionTap(selectedPlan);
                buyPro(TalrovikApp.SKU_MONTH_SUBSCRIPTION);
                // Both plan buttons stop responding once a purchase starts, and nothing on this
                // screen re-enables them.
                setButtonsEnabled(false);
            }
        });
        yearSubscription = (ImageButton) findViewById(R.id.year_subscription);
        yearSubscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPlan = "year";
                AnalyticsUtils.onSubscriptionTap(selectedPlan);
                buyPro(TalrovikApp.SKU_YEAR_SUBSCRIPTION);
                setButtonsEnabled(false);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 777 is handled: it goes to mHelper and then the screen closes,
        // whatever the purchase outcome. Other request codes are ignored.
        if (requestCode == 777) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
            finish();
        }
    }

    private void setButtonsEnabled(boolean enabled) {
        monthSubscription.setClickable(enabled);
        yearSubscription.setClickable(enabled);
    }

    @Override
    public String getAnalyticsName() {
        return "Subscribe Screen";
    }

}
