/*
 * Runs a web login inside a WebView and reports when it succeeds, fails or is denied. onCreate
 * builds the progress dialog and configures the WebView. startAuthorisation then shows the dialog,
 * loads the login URL and arms a ten-second timer that offers a "could not connect" dialog. Each
 * overridden WebView callback cancels that timer. Finished pages are matched by URL to error,
 * success or denial handling. The isReceivedError flag is shared by the client and onBackPressed
 * and decides whether Back leaves the screen or steps back through web history.
 */
package com.sydaro.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.sydaro.app.MobbApp;
import com.sydaro.connect.UrlConstants;
import com.sydaro.util.MyLog;
import com.dorvotia.instagram.R;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AuthInstActivity extends InstActivity implements
		NoSessionScreen {

	private static final int INSTAGRAM_CONNECTION_TIMING = 10 * 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The cookie sync manager is created first because initInstagramWebView and clearWebView
		// use the CookieManager during this same call.
		CookieSyncManager.createInstance(this);
		super.onCreate(savedInstanceState);
		sharedPreferences = getSharedPreferences(MobbApp.USER_PREF_NAME,
				MODE_PRIVATE);
		// initControls must run before initInstagramWebView, since the client callbacks and
		// startAuthorisation use the dialog; instagramView must already be assigned here because
		// initInstagramWebView dereferences it.
		initControls();
		initInstagramWebView();
	}

	protected void startAuthorisation() {
		// The task runs on the Timer's thread, so the warning dialog is built and shown through
		// runOnUiThread.
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder dialogNotConnect;
						dialogNotConnect = new AlertDialog.Builder(
								AuthInstActivity.this);
						dialogNotConnect
								.setMessage("Could not connect to server");
						// Continue only closes the dialog, so the login page keeps loading.
						dialogNotConnect.setPositiveButton("Continue",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {

									}
								});
						dialogNotConnect.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										onBackPressed();
									}
								});
						dialogNotConnect.show();
					}
				});
			}
		};
		// Fires once, ten seconds after this call, unless one of the client callbacks cancels the
		// timer first.
		timer.schedule(timerTask, INSTAGRAM_CONNECTION_TIMING);
		dialog.show();
		instagramView.loadUrl(getLoginUrl());
	}

	protected abstract void authorize();

	protected String getLoginUrl() {
		return UrlConstants.login;
	}

	protected void initInstagramWebView() {
		// Touch down and up give the WebView focus so page fields can take input; returning false
		// lets the WebView still handle the touch itself.
		instagramView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		// Wipes cookies, cache and history before the first load, so no earlier login session
		// carries over.
		clearWebView();
		instagramView.getSettings().setJavaScriptEnabled(true);
		instagramView.setDrawingCacheQuality(100);
		CookieManager.getInstance().setAcceptCookie(true);
		instagramView.setWebViewClient(getInstagramClient());
		instagramView.getSettings().setSavePassword(false);
	}

	private WebViewClient getInstagramClient() {
		WebViewClient instagramClient;
		instagramClient = new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any navigation counts as a response, so the connection warning is called off.
				timer.cancel();
				if ((!dialog.isShowing()) && (!isFinishing())) {
					dialog.setMessage(getResources().getString(
							R.string.connecting_instagram));
					dialog.show();
				}
				// The page stays hidden while the new URL loads; onPageFinished shows it again
				// unless an error was recorded.
				view.setVisibility(View.INVISIBLE);
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				timer.cancel();
				// Cancelling the handler aborts the load on any certificate error.
				handler.cancel();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				timer.cancel();
				MobbApp.showInstagramConnectionError();
				instagramView.setVisibility(View.INVISIBLE);
				// Once set, onPageFinished skips all its URL handling and Back closes the screen
				// instead of going back in web history.
				isReceivedError = true;
				dismissDialog(dialog);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				timer.cancel();
				if (!isReceivedError) {
					view.setVisibility(View.VISIBLE);
					dismissDialog(dialog);
					super.onPageFinished(view, url);
					String error;
					// The error text comes from the "error" query parameter: it is decoded and
					// plus signs become spaces, so "Bad+token" becomes "Bad token"; without the
					// parameter a fixed message is used.
					if (url.contains("auth/error/")) {
						isReceivedError = true;
						error = Uri.parse(url).getQueryParameter("error");
						if (error != null) {
							error = Uri.decode(error).replace("+", " ");
						}else{
							error = "Some error. Please try again. We apologise about this.";
						}
						Toast.makeText(getApplicationContext(), error,
								Toast.LENGTH_LONG).show();

						instagramView.setVisibility(View.INVISIBLE);
						customErrorHandling(error);
					}
					// The three URL checks are independent, so a single finished URL can trigger
					// more than one branch.
					if (url.contains(UrlConstants.loginSuccess)) {
						((ViewGroup) instagramView.getParent())
								.removeView(instagramView);
						onLoginSuccess();
						clearWebView();
						dismissDialog(dialog);
						authorize();
					}
					if (url.contains(USER_DENIED_APPLICATION)) {
						MobbApp.relogin();
					}
				}
			}

		};
		return instagramClient;
	}

    /**
     * Hook that receives the decoded error text; by default it does nothing.
     */
    protected void customErrorHandling(String error) {

    }

    protected abstract void onLoginSuccess();

	@Override
	public void onBackPressed() {
		// After an error, Back goes to the welcome screen instead of walking back through the
		// failed pages.
		if (isReceivedError) {
			navigateToWelcome();
			finish();
		} else if (instagramView.canGoBack()) {
			instagramView.goBack();
		} else {
			navigateToWelcome();
			finish();
		}
	}

	protected abstract void navigateToWelcome();

	protected ProgressDialog dialog;
	protected SharedPreferences sharedPreferences;
	protected WebView instagramView;
	/**
	 * Shared by startAuthorisation, the client callbacks and onPause, each of which cancels it.
	 */
	private Timer timer = new Timer();
	protected boolean isReceivedError;

	/**
	 * Matched as a substring of the finished URL, in its encoded form with plus signs.
	 */
	public static final String USER_DENIED_APPLICATION = "error_description=The+user+denied+your+request";

	public void initControls() {
		dialog = new MyProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(getResources().getString(R.string.connecting_instagram));
		// Cancelling the dialog finishes the activity; a touch outside the dialog does not cancel
		// it.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				finish();
			}
		});
	}

	class MyProgressDialog extends ProgressDialog {
		public MyProgressDialog(Context context) {
			super(context);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// The Back key closes the dialog and hands Back to the activity; every other key is
			// consumed on both press and release.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				dismiss();
				AuthInstActivity.this.onBackPressed();
			}
			return true;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			return true;
		}
	}

	public void dismissDialog(ProgressDialog dialog) {
		try {
			// Skipped while the activity is finishing; any RuntimeException thrown by dismiss is
			// logged instead of propagated.
			if (dialog != null && dialog.isShowing() && (!isFinishing())) {
				dialog.dismiss();
			}
		} catch (final RuntimeException e) {
			MyLog.e(this, e.getMessage());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the pending warning so it does not pop up while the screen is paused.
		timer.cancel();
	}

	@SuppressWarnings("deprecation")
	private void clearWebView() {
		// The CookieManager is shared across the process, so every cookie is removed, not only
		// this view's.
		CookieManager.getInstance().removeAllCookie();
		instagramView.clearCache(true);
		instagramView.clearFormData();
		instagramView.clearHistory();
		instagramView.clearMatches();
		instagramView.clearSslPreferences();
		instagramView.clearView();
	}

}
