/*
 * Handles Google Play in-app billing for the pro subscription. onCreate builds an IabHelper and
 * starts its asynchronous setup. Only a successful setup sets isBillingSetUp and triggers an
 * inventory query. queryIsPro and buyPro both depend on that flag. Both write the shared
 * TalrovikApp.isProVersion flag and then call the subclass's changeUIAfterPurchase so it can
 * update the screen. The helper is disposed in onDestroy only if setup succeeded.
 */
package com.talrovik.activity.core;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.billing.IabHelper;
import com.billing.IabResult;
import com.billing.Inventory;
import com.billing.Purchase;
import com.talrovik.app.TalrovikApp;

public abstract class BillingActivity extends DateInstActivity {
    /**
     * Request code passed to the purchase flow to identify its result.
     */
    protected static final int RC_BUY = 777;

    protected IabHelper mHelper;
    /**
     * Set only from the setup callback. It stays false if setup fails, which blocks both queries
     * and purchases.
     */
    private boolean isBillingSetUp;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createIabHelper already assigns mHelper itself; this stores the same object again.
        mHelper = createIabHelper();
    }

    abstract protected void changeUIAfterPurchase();

    /**
     * Setup completes later, so the helper is returned before it is known whether billing works.
     */
    private IabHelper createIabHelper() {
        mHelper = new IabHelper(this, TalrovikApp.GOOGLE_PLAY_PUBLIC_KEY);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TalrovikApp.class.toString(),
                            "Problem setting up In-app Billing: " + result);
                } else {
                    isBillingSetUp = true;
                    queryIsPro();
                }
            }
        });
        return mHelper;
    }

    /**
     * Does nothing until setup has succeeded. On a failed query, isProVersion is left as it was.
     */
    public void queryIsPro() {
        if (isBillingSetUp) {
            IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result,
                                                     Inventory inventory) {
                    if (!result.isFailure()) {
                        // True if either the month or the year subscription is owned. It is also
                        // reset to false when neither is present.
                        TalrovikApp.isProVersion = inventory.hasPurchase(TalrovikApp.SKU_MONTH_SUBSCRIPTION) || inventory.hasPurchase(TalrovikApp.SKU_YEAR_SUBSCRIPTION);
                        changeUIAfterPurchase();
                    }
                }
            };

            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
    }

    protected void buyPro(String sku) {
        // Without billing, a toast explains that the purchase cannot be made and nothing is
        // launched.
        if (!isBillingSetUp) {
            Toast toast = Toast.makeText(TalrovikApp.getContext(),
                    "Oh no! Billing is not set up. Can't make purchase.", 1000);
            toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL,
                    17, 17);
            toast.show();
            return;
        }

        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isFailure()) {
                    Log.e(BillingActivity.class.toString(), "Error purchasing: " + result);
                    return;
                } else if (purchase.getSku().equals(TalrovikApp.SKU_MONTH_SUBSCRIPTION) || purchase.getSku().equals(TalrovikApp.SKU_YEAR_SUBSCRIPTION)) {
                    TalrovikApp.isProVersion = true;
                    changeUIAfterPurchase();
                    Log.d(TalrovikApp.getAppName() + "/" + BillingActivity.class.toString(), "purchase successful");
                }
            }
        };

        try {
            // Uses an empty developer payload. If the flow cannot start, the IllegalStateException
            // is only logged and no state changes.
            mHelper.launchSubscriptionPurchaseFlow(this, sku, RC_BUY,
                    mPurchaseFinishedListener, "");
        } catch (IllegalStateException e) {
            Log.e(TalrovikApp.getAppName() + "/" + BillingActivity.class.toString(), e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // The helper is disposed only after a successful setup. When setup failed, mHelper is kept
        // and not disposed.
        if (isBillingSetUp) {// if we successfully got our helper class, need to dispose of it now.
            if (mHelper != null)
                mHelper.dispose();
            mHelper = null;
        }
        super.onDestroy();
    }

}
