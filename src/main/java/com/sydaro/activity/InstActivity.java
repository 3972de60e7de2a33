/*
 * Base activity that keeps the shared app context pointing at the visible screen. It clears the
 * FileCachePool and BinaryTaskPool queues whenever the screen is left through finish, Back or
 * startActivity. In onCreate it registers a receiver, so a single broadcast finishes every open
 * instance. onResume sends unauthorized users to relogin unless the screen implements
 * NoSessionScreen. It also offers dp and pixel conversion, a connectivity check and a progress
 * dialog.
 */
package com.sydaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.sydaro.app.MobbApp;
import com.sydaro.cache.ImageMemoryCache;
import com.sydaro.connect.BinaryTaskPool;
import com.sydaro.connect.FileCachePool;
import com.sydaro.connect.Request;
import com.dorvotia.instagram.R;

public class InstActivity extends FragmentActivity {
	public static final String TAG = MobbApp.getAppName() + "/" + InstActivity.class.toString();
	private ProgressDialog dialog;
	private BroadcastReceiver killerReceiver;

	@Override
    public void finish () {
        super.finish();
        // Pending image and file loads are dropped once the screen is closing.
        clearLoadingQueues ();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver must have been registered there.
        unregisterReceiver(killerReceiver);
    }

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();	
		// Uses a 32-bit window surface with dithering.
		window.setFormat(PixelFormat.RGBA_8888);
		window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	}

	@Override
	protected void onResume() {
		MobbApp.setContext(this);
		Request.setLoadImages(true);
		// Screens marked NoSessionScreen, such as the login screens, are exempt from the
		// authorization check.
		if (!(this instanceof NoSessionScreen) && (!MobbApp.getAccount().isAuthorized())) {
			MobbApp.relogin();
		}
		super.onResume();
	}

	@Override
	public void onBackPressed() {
        clearLoadingQueues ();
        super.onBackPressed();
	}

    public void clearLoadingQueues () {
        FileCachePool.clearQueue ();
        BinaryTaskPool.clearQueue ();
    }

	public void navigateTo (Class<? extends Activity> activity) {
		navigateTo (activity, new Bundle ());
	}

	public void navigateTo (Class<? extends Activity> activity, Bundle bundle) {
		Intent nextIntent = new Intent (this, activity);
		nextIntent.putExtras (bundle);
		startActivity(nextIntent);
		// Zero animation ids turn off the transition animation.
		overridePendingTransition(0,0);
	}
	
	@Override
	public void startActivity (Intent intent) {
		// Every screen change, including those made through navigateTo, drops the pending loads
		// first.
		clearLoadingQueues();
		super.startActivity (intent);
	}

	@Override
	public void onLowMemory () {
		ImageMemoryCache.getInstance().clear();
		super.onLowMemory();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MobbApp.setContext(this);
		killerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any instance that receives this broadcast closes itself, which clears the whole
                // activity stack.
                if (intent.getAction().equals(MobbApp.FINISH_ALL_ACTIVITIES_ACTION)) {
                    finish ();
                }
            }
		};
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MobbApp.FINISH_ALL_ACTIVITIES_ACTION);
        registerReceiver(killerReceiver, intentFilter);
		super.onCreate(savedInstanceState);
	}

    @Override
    protected void onPause() {
        super.onPause();
        // The shared context falls back to the application context, so it no longer points at a
        // paused activity.
        MobbApp.setContext(getApplicationContext());
    }

	public int dp2px(final float dp) {
		final float scale = getResources().getDisplayMetrics().density;
		// Rounds to whole pixels; at density 1.5, 3 dp becomes 4.5 and rounds to 5 px.
		final int pixels = Math.round(dp * scale);
		return pixels;
	}

	public double px2dp(final int px) {
		final float scale = getResources().getDisplayMetrics().density;
		// Returns an exact value; at density 1.5, 45 px becomes 30.0 dp.
		final double dp = (px / scale);
		return dp;
	}
	
	public boolean checkConnection() {
		if (((MobbApp) getApplication()).isOnline()) {
			return true;
		} else {
			// The toast is posted to the UI thread, so this check can be called from a background
			// thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(InstActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
				}
			});
			return false;
		}
	}
	
	public void showConnectionErrorToast() {
		Toast toast = Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public void showProgressDialog() {
		showProgressDialog(getString(R.string.connecting_to_server));
	}
	
	public void showProgressDialog(String caption) {
		// Each call creates a new dialog and replaces the stored reference, which
		// hideProgressDialog later dismisses.
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(caption);
		dialog.show();
	}

	public void hideProgressDialog() {
		try {
			// Skipped while finishing; a RuntimeException from dismiss is logged, not thrown.
			if (dialog != null && dialog.isShowing() && (!isFinishing())) {
				dialog.dismiss();
			}
		} catch (final RuntimeException e) {
			Log.e(TAG, e.getMessage());
		}
	}
}
