// Stand-in for Google Play in-app billing (IabHelper of Google's "TrivialDrive" sample, re-packaged), which can't
// be had here. Setup succeeds, the inventory holds no purchase and every purchase flow ends cancelled by the user,
// so the app stays on the free version. As with Google Play, the flow's outcome comes back as the activity's result
// (onActivityResult with the flow's request code), which the app hands to handleActivityResult.
// Tests only: setTestPurchase(sku) makes the purchase flow succeed with that purchase and the inventory hold it.
package com.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static Purchase testPurchase;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;
    private OnIabPurchaseFinishedListener purchaseListener;
    private int purchaseRequestCode;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the purchase the user owns and that a purchase flow returns; null for none. */
    public static void setTestPurchase(String sku) {
        testPurchase = sku == null ? null : new Purchase(sku);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                if (testPurchase != null) {
                    inventory.addPurchase(testPurchase);
                }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchSubscriptionPurchaseFlow(final Activity act, String sku, final int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
        purchaseListener = listener;
        purchaseRequestCode = requestCode;
        final int resultCode = testPurchase != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // the Play purchase screen closes at once and its result reaches the activity, as Android delivers it
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(act, requestCode, resultCode, null);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (resultCode == Activity.RESULT_OK && testPurchase != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), testPurchase);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
        }
        return true;
    }

    public void dispose() {
        disposed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
