/*
 * A dialog that shows another user's wish: the avatar, an @name and the wish text, with three
 * answer buttons. Each button posts the chosen answer to v3/answer/ and records it in analytics
 * before the dialog is dismissed. Pressing back posts the not-sure answer.
 */
package com.talrovik.view;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.User;
import com.talrovik.dto.Wish;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.ImageUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.HashMap;
import java.util.Map;

public class WishSplashDialog extends Dialog {

	private Context mContext;

	private TextView username, wishText;
	private ImageView image;
	private User user;
	private Wish wish;
	
	private Button yes;
	private Button no;
	private Button notSure;

	/**
	 * The content view is set first so that init's lookups find the views. init must run before
	 * loadUser, because it assigns image.
	 */
	public WishSplashDialog(Context context, User user, Wish wish) {
		super(context, R.style.WishSplashDialog);
		setContentView(R.layout.wish_splash_dialog);
		mContext = context;
		this.user = user;
		this.wish = wish;
		init();
		loadUser();
		loadWish();
	}
	
	private void init() {
		image = (ImageView) findViewById(R.id.image);
		username = (TextView) findViewById(R.id.username);
		wishText = (TextView) findViewById(R.id.wish);
		
		yes = (Button) findViewById(R.id.yes);
		yes.setText(wish.getYes().answer_text);
		yes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendAnswer(wish.getYes());
				dismiss();
			}
		});
		
		notSure = (Button) findViewById(R.id.notsure);
		notSure.setText(wish.getNotSure().answer_text);
		notSure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendAnswer(wish.getNotSure());
				dismiss();
			}
		});
		
		no = (Button) findViewById(R.id.no);
		no.setText(wish.getNo().answer_text);
		no.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendAnswer(wish.getNo());
				dismiss();
			}
		});
	}
	
	private void loadUser() {
		image.setTag(user.getAvatar());
		RequestCallback rc = new RequestCallback() {
			@Override
			public void onSuccess(Response response) {
				// The avatar URL is stored as the image tag before the request. Only a response
				// whose tag matches it sets the bitmap.
				if(response.getTag().equals(image.getTag())) {
					image.setImageBitmap(ImageUtils.getRoundedCornerBitmap(response.getBitmap(), 150));
				}
			}
			
			@Override
			public void onError(MobbError error) {
				Log.e(TalrovikApp.getAppName() + "/" +WishSplashDialog.class.getName(), error.getMessage());
			}
		};
		Request.getBinaryResource(user.getAvatar(), rc);
		// The shown name comes from the wish, not from the user object.
		username.setText("@" + wish.getName());
	}
	
	private void loadWish() {
		wishText.setText(wish.getWish_text());
	}
	
	private void sendAnswer(Wish.Answer answer) {
		RequestCallback rc = new RequestCallback() {
			
			@Override
			public void onSuccess(Response response) {}
			
			@Override
			public void onError(MobbError error) {}
		};
		
		// answer_type carries the chosen answer's id, and answer_id carries the wish's own answer
		// id. The response is not used by the dialog.
		HashMap<String,Object> params = new HashMap<String, Object>();
		params.put("answer_type", answer.answer_id);
		params.put("answer_id", wish.getAnswer_id());
		Request.postResource("v3/answer/", params, rc);
		AnalyticsUtils.answerWish(wish.getWish_text(), answer.answer_text);
	}
	
	@Override
	public void onBackPressed() {
		sendAnswer(wish.getNotSure());
		super.onBackPressed();
	}
}
