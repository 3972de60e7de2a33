/*
 * Posts a comment on a media item, then sends an invite to the same user. Both come from the
 * "text", "mediaId" and "user_id" intent extras. The text box opens prefilled with the "text"
 * extra and the soft keyboard shown. Send first posts to "v3/comments/". Only after that succeeds
 * does it post the invite, and the screen closes whether the invite succeeds or fails.
 */
package com.talrovik.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talrovik.R;
import com.talrovik.activity.core.DateInstActivity;
import com.talrovik.app.TalrovikApp;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.HashMap;

public class CommentActivity extends DateInstActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.comment_screen);
		super.onCreate(savedInstanceState);
		initComponents();
	}

	@Override
	protected void initNavBar() {
	}

	private void initComponents() {
		final EditText comment = (EditText) findViewById(R.id.editText_comment);
		Button cancel = (Button) findViewById(R.id.button_cancel_comment);
		final Button send = (Button) findViewById(R.id.button_send_comment);
		comment.setText(getIntent().getStringExtra("text"));

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Blank input is rejected after trimming; for example "   " trims to "" and only
				// shows the input_text toast. The text that is sent is not trimmed.
				if (!comment.getText().toString().trim().equals("")) {
					HashMap<String, Object> requestParams = new HashMap<String, Object>();
					requestParams.put("media_id", getIntent().getStringExtra("mediaId"));
					requestParams.put("text", comment.getText().toString());
					requestParams.put("user_id", getIntent().getStringExtra("user_id"));
					RequestCallback callback = new RequestCallback() {
						@Override
						public void onSuccess(Response response) {
							Toast.makeText(CommentActivity.this, R.string.comment_posted, Toast.LENGTH_SHORT).show();
							// The invite URL is built by substituting the "user_id" extra into the
							// path template, for example user 42 gives "v3/user/42/invite/".
							Request.postResource(
                                    "v3/user/<user_id>/invite/".replace("<user_id>", getIntent().getStringExtra("user_id")),
								new HashMap<String, Object>(), new RequestCallback() {
									@Override
									public void onSuccess(Response response) {
										Log.i(TalrovikApp.getAppName(), "success invite");
										finish();
									}

									@Override
									public void onError(MobbError error) {
										Log.e(TalrovikApp.getAppName(), error.getMessage());
										// Finishing on invite failure too means a posted comment
										// always closes the screen; the invite error is only
										// logged.
										finish();
									}
								});
						}

						@Override
						public void onError(MobbError error) {
							// On comment failure the screen stays open with the text intact, so
							// the user can press send again.
							Toast.makeText(CommentActivity.this, R.string.comment_not_posted, Toast.LENGTH_SHORT).show();
						}
					};
					Request.postResource("v3/comments/", requestParams, callback);
				} else {
					Toast.makeText(CommentActivity.this, R.string.input_text, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public String getAnalyticsName() {
		return "Send Comment Screen";
	}
}
