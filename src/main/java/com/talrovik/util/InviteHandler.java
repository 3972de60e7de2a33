/*
 * Opens Instagram-related invite and profile flows from a Context. The public invite entry records
 * an analytics event and then, by status code, opens the in-app comment screen, hands off to the
 * Instagram app, or opens the in-app browser. Paths that need the Instagram app first ask the
 * application whether it is installed, and otherwise show a dialog that links to its store page.
 * The app path also copies the invite text to the clipboard and reports the invite to the server
 * after starting the Instagram screen.
 */
package com.talrovik.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.Toast;

import com.talrovik.R;
import com.talrovik.activity.BrowserActivity;
import com.talrovik.activity.CommentActivity;
import com.talrovik.app.TalrovikApp;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.HashMap;

public class InviteHandler {

	public static void showInstagramProfile(final Context context, String mediaUrl) {
		// The application context must be a TalrovikApp, otherwise this cast throws
		// ClassCastException.
		boolean isInstalled = ((TalrovikApp) context.getApplicationContext())
				.isAppInstalled("com.instagram.android");

		if (!isInstalled) {
			// Create dialog box
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);
			myAlertDialog.setTitle(R.string.no_instagram_app_title);
			myAlertDialog.setMessage(R.string.no_instagram_app_message);
			// The download button opens the Instagram listing through a market URI, which needs an
			// installed store app that handles that scheme.
			myAlertDialog.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.instagram.android"));
					context.startActivity(intent);
				}
			});

			myAlertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
			myAlertDialog.show();
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagr.am" + mediaUrl));
			// Setting the package keeps the web link from opening in a browser and sends it to
			// Instagram instead.
			intent.setPackage("com.instagram.android");
			context.startActivity(Intent.createChooser(intent, "Comment"));
		}
	}

	public static void invite(Context context, int inviteStatus, String viewed_user_photo, String mediaId, String user_id) {
		AnalyticsUtils.inviteUser();

		// Status 1 opens the comment screen, 2 hands off to the Instagram app and 3 opens the
		// in-app browser; any other value does nothing beyond the analytics call above.
		switch (inviteStatus) {
			case 1:
				sendComment(context, mediaId, user_id);
				break;
			case 2:
				goToInstagramApp(context, viewed_user_photo, user_id);
				break;
			case 3:
				openInstagramWeb(context, viewed_user_photo, user_id);
			default:
				break;
		}
	}

	private static void sendComment(Context context, String mediaId, String user_id) {
		Intent toComment = new Intent(context, CommentActivity.class);
		toComment.putExtra("mediaId", mediaId);
		toComment.putExtra("user_id", user_id);
		toComment.putExtra("text", context.getString(R.string.wish_invite_text));
		context.startActivity(toComment);
	}

	private static void goToInstagramApp(final Context context, String viewedUserPhoto, final String user_id) {
		boolean isInstalled = ((TalrovikApp) context.getApplicationContext())
				.isAppInstalled("com.instagram.android");
		if (!isInstalled) {
			// Create dialog box
			AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);
			myAlertDialog.setTitle(R.string.no_instagram_app_title);
			myAlertDialog.setMessage(R.string.no_instagram_app_message);
			myAlertDialog.setPositiveButton("Download", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.instagram.android"));
					context.startActivity(intent);
				}
			});

			myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
			myAlertDialog.show();
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagr.am" + viewedUserPhoto));
			// The invite text is put on the clipboard before Instagram opens so the user can paste
			// it there, and the toast tells them it was copied.
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(context.getString(R.string.wish_invite_text));
			intent.setPackage("com.instagram.android");
			Toast.makeText(context, R.string.text_copied, Toast.LENGTH_SHORT).show();

			context.startActivity(Intent.createChooser(intent, "Comment"));

			// The invite is reported to the server only on this installed path, after the
			// Instagram screen is launched; success is ignored and a failure is only logged.
			String url = "v3/user/<user_id>/invite/".replace("<user_id>", user_id);
			Request.postResource(url, new HashMap<String, Object>(), new RequestCallback() {
				@Override
				public void onSuccess(Response response) {

				}

				@Override
				public void onError(MobbError error) {
					Log.e(TalrovikApp.getAppName(), error.getMessage());
				}
			});
		}
	}

	/**
	 * The context must be an Activity because of the casts below; calling
	 * overridePendingTransition right after startActivity applies the slide-in animation to that
	 * launch.
	 */
	private static void openInstagramWeb(final Context context, String viewedUserPhoto, final String user_id) {
		Intent toComment = new Intent(context, BrowserActivity.class);
		toComment.putExtra("mediaUrl", viewedUserPhoto);
		toComment.putExtra("userId", user_id);
		((Activity) context).startActivity(toComment);
		((Activity) context).overridePendingTransition(R.anim.appear_from_right, R.anim.stay);
	}

	/**
	 * Passes profile details to the browser screen instead of a media URL, with the same Activity
	 * requirement and transition.
	 */
	public static void openInstagramWeb(final Context context, int instagramId, String avatar, String username, String fullname, long wishId) {
		Intent toComment = new Intent(context, BrowserActivity.class);
		toComment.putExtra("instagramId", instagramId);
		toComment.putExtra("avatar", avatar);
		toComment.putExtra("username", username);
		toComment.putExtra("fullname", fullname);
		toComment.putExtra("wishId", wishId);
		((Activity) context).startActivity(toComment);
		((Activity) context).overridePendingTransition(R.anim.appear_from_right, R.anim.stay);
	}
}
