/*
 * Runs a web-based flow that sends a "wish" or an invite through an Instagram post comment. The
 * intent decides the mode: with a userId it is an invite to a known media URL, and without one it
 * fetches the recipient's recent media and picks a post at random. Either way the WebView opens
 * the Instagram login page, waits for the redirect that marks a completed login, and then loads
 * the post. It also prefills the comment box. When the page requests a comments/…/add/ resource,
 * the matching backend request is posted and the activity finishes. A shared progress dialog
 * covers each load, and cancelling it closes the screen.
 */
package com.talrovik.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.talrovik.R;
import com.talrovik.activity.core.DateInstActivity;
import com.talrovik.app.TalrovikApp;
import com.talrovik.util.AnalyticsUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class BrowserActivity extends DateInstActivity {

	private static final String TAG = TalrovikApp.getAppName() + "/" + BrowserActivity.class.toString();

	private WebView webView;

	private String mediaUrl;

	private String fullname;

	private String username;

	private String avatar;

	private int instagramId;

	private String userId;

	private long wishId;

	private static final String HOST = "https://instagr.am/";

	private static final String LOGIN = "accounts/login/";
	
	private static final String LOGGED_IN = "accounts/edit/";
	
	private ProgressDialog dialog;

	@Override
	protected void initNavBar() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.invitation_header);
	}

	/**
	 * The order matters: readIntent can call login() or showDialog() straight away, so the WebView
	 * and the dialog must exist before it runs.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_activity);
		initInstagramWebView();
		createDialog();
		readIntent();
	}

	/**
	 * A non-null userId selects the invite path, which needs only the media URL. Otherwise the
	 * wish extras are stored for sendWishRequest. A missing instagramId or wishId defaults to 0.
	 */
	private void readIntent() {
		userId = getIntent().getStringExtra("userId");
		if (userId == null) {
			instagramId = this.getIntent().getIntExtra("instagramId", 0);
			avatar = this.getIntent().getStringExtra("avatar");
			username = this.getIntent().getStringExtra("username");
			fullname = this.getIntent().getStringExtra("fullname");
			wishId = this.getIntent().getLongExtra("wishId", 0);
			mediaUrl = this.getIntent().getStringExtra("mediaUrl");
			loadFeed();
		} else {
			mediaUrl = this.getIntent().getStringExtra("mediaUrl");
			login();
		}
	}

	private void createDialog() {
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling the spinner, by back press while it shows, ends the whole screen rather than
		// leaving a half-loaded page.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialogInterface) {
				BrowserActivity.this.finish();
			}
		});
		dialog.setMessage(getString(R.string.connecting_instagram));
	}

	private void showDialog() {
		// Skipping the call when the dialog is already up or the activity is finishing avoids a
		// second show and a show on a window that is going away.
		if (!dialog.isShowing() && !this.isFinishing()) {
			dialog.show();
		}
	}

	private void loadFeed() {
		// When checkConnection() returns false, nothing is loaded and the dialog never appears.
		final boolean connected = checkConnection();
		if (connected) {
			showDialog();
			final HashMap<String, Object> requestParams = new HashMap<String, Object>();
			final RequestCallback callback = new RequestCallback() {

				@Override
				public void onSuccess(final Response response) {
					closeDialog();
					try {
						final JSONArray feed = response.getJsonResult().getJSONArray("data");
						if (feed.length() == 0) {
							Toast.makeText(BrowserActivity.this, getString(R.string.user_has_no_images_to_send_the_wish), Toast.LENGTH_LONG).show();
						} else {
							// With more than one item, a roll that hits the last index is moved to
							// 0. For example, with 3 items a roll of 2 becomes 0, so index 0 is
							// picked for rolls 0 and 2 and the last item is never chosen. A single
							// item is always index 0.
							int index = new Random().nextInt(feed.length());
							if (feed.length() > 1) {
								index = (index == feed.length() - 1) ? 0 : index;
							}
							mediaUrl = feed.getJSONObject(index).getString("link");
							login();
						}
					} catch (final JSONException e) {
						Log.e(TAG, e.getMessage());
						TalrovikApp.showSomeError();
					}
				}

				@Override
				public void onError(final MobbError error) {
					closeDialog();
					TalrovikApp.showSomeError();
					Log.e("Talrovik/" + this.getClass().getName(), error.getMessage());
				}
			};
			// The path has the form v1/users/<instagramId>/media/recent/. The response's "data"
			// array supplies each post's "link".
			final String recentImagesPath = "v1/users/" + instagramId + "/media/recent/";
			Request.getInstResource(recentImagesPath, requestParams, callback);
		}
	}

	private void login() {
		showDialog();
		webView.loadUrl(HOST + LOGIN);
	}

	private void initInstagramWebView() {
		webView = (WebView) findViewById(R.id.web);

		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Take focus on touch so the page's inputs can receive the keyboard
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				default:
					break;
				}
				// Returning false leaves the event unconsumed, so the WebView still handles the
				// tap or scroll.
				return false;
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setDrawingCacheQuality(100);
		// Cookies are accepted so the login session carries over to the post page loaded after the
		// redirect.
		CookieManager.getInstance().setAcceptCookie(true);
		webView.setWebViewClient(getInstagramClient());
		webView.getSettings().setSavePassword(false);
	}

	private WebViewClient getInstagramClient() {
		return new WebViewClient() {
			// This is set when a load fails and cleared when each page starts. onPageFinished
			// checks it, so a failed page stays hidden and is not treated as a post.
			boolean isReceivedError = false;

			@Override
			public void onLoadResource(final WebView view, final String url) {
				super.onLoadResource(view, url);
				if (!isFinishing() && url.contains("/comments/") && url.contains("/add/")) {
					// once the page has posted the comment (its request to
					// comments/<id>/add/), report the invite or wish to the
					// backend, once
					if (userId != null) {
						sendInviteRequest();
					} else {
						sendWishRequest();
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				showDialog();
				final boolean loggedIn = url.equals("https://instagram.com/") || url.contains(LOGGED_IN);
				if (loggedIn) {
					webView.loadUrl(mediaUrl.contains("instagram")?mediaUrl:HOST + mediaUrl + "/");
				}
				// The view stays hidden during every navigation and is shown again only by
				// onPageFinished when no error occurred.
				view.setVisibility(View.INVISIBLE);
				// Returning true for the login redirect stops the WebView from also loading the
				// redirect target over the post just requested.
				return loggedIn || super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
				isReceivedError = false;
			}

			@Override
			public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
				// Cancelling makes a page with a certificate error fail instead of loading.
				handler.cancel();
			}

			@Override
			public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
				TalrovikApp.showInstagramConnectionError();
				webView.setVisibility(View.INVISIBLE);
				isReceivedError = true;
				closeDialog();
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				if (!isReceivedError) {
					view.setVisibility(View.VISIBLE);
					closeDialog();
					// Only post pages ("/p/") get the prefilled text. Invites and wishes use
					// different string resources, injected into the comment_text field, which the
					// script then focuses and scrolls to.
					if (url.contains("/p/")) {
						String s;
						if (userId != null) {
							s = getString(R.string.wish_invite_text);
						} else {
							s = getString(R.string.wish_comment_text);
						}
						webView.requestFocus(View.FOCUS_DOWN);
						webView.loadUrl("javascript:(function() { document.getElementById('comment_text').value = '" + s + "';"
								+ "document.getElementById('comment_text').focus();" + "document.body.scrollTop = document.body.scrollHeight;})()");
						final InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						// An implicit soft-input request opens the keyboard over the focused
						// comment field so the user can edit and post.
						mgr.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			}
		};
	}

	/**
	 * The analytics event and the backend post both fire when the comment request is seen.
	 * finish() does not wait for the response, and errors are only logged.
	 */
	private void sendWishRequest() {
		AnalyticsUtils.sendWish();
		final HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("instagram_id", instagramId);
		params.put("avatar", avatar);
		params.put("name", username);
		params.put("full_name", fullname);
		params.put("wish_id", wishId);
		Request.postResource("v3/wish/", params, new RequestCallback() {
			@Override
			public void onSuccess(final Response response) {
			}

			@Override
			public void onError(final MobbError error) {
				Log.e(TalrovikApp.getAppName(), error.getMessage());
			}
		});
		finish();
		// The toast uses the finishing activity as context and still appears after the screen
		// closes.
		Toast.makeText(this, R.string.wish_send, 2000).show();
	}

	private void sendInviteRequest() {
		// The userId fills the <user_id> placeholder in the path, with an empty body.
		Request.postResource("v3/user/<user_id>/invite/".replace("<user_id>", userId), new HashMap<String, Object>(), new RequestCallback() {
			@Override
			public void onSuccess(final Response response) {
			}

			@Override
			public void onError(final MobbError error) {
				Log.e(TalrovikApp.getAppName(), error.getMessage());
			}
		});
		finish();
		Toast.makeText(this, R.string.invite_send, 2000).show();
	}

	@Override
	public void onBackPressed() {
		// Back walks the WebView history first, such as from the post back to login, and closes
		// the screen only when no history remains.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	public void closeDialog() {
		// The isFinishing check avoids dismissing against a window that is already being torn
		// down.
		if (dialog != null && dialog.isShowing() && !isFinishing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Every exit path goes through this override, including the dialog cancel, the back press
		// and both send methods, so the same slide-out animation always plays.
		overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
	}

	@Override
	public String getAnalyticsName() {
		return "Browser Screen";
	}

}
