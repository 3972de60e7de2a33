/*
 * Shows the wishes fetched from the "v3/wishes/" resource in a list and turns a tap into the next
 * step of creating a wish. readIntent copies an optional target user from the intent, initControls
 * builds the list and its click handling, and loadData fills the shared wishes list when the
 * request returns. On a tap, the wish id is stored and one of two paths runs. With a target user,
 * a browser dialog opens on the context given to setContextParent. Without one,
 * ChooseFriendActivity opens with the wish id. This screen then finishes.
 */
package com.talrovik.activity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talrovik.R;
import com.talrovik.activity.core.AbstractCreateWishActivity;
import com.talrovik.adapter.WishListAdapter;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Wish;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.DialogsUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChooseWishActivity extends AbstractCreateWishActivity {

	private static final String TAG = TalrovikApp.getAppName() + "/" + ChooseFriendActivity.class.toString();

	private WishListAdapter adapter;
    private List<Wish> wishes = new ArrayList<Wish>();

	/**
	 * Static, so it is shared by every instance; it must be set through setContextParent before a
	 * wish is tapped with a target user present.
	 */
	private static Context contextParent; //for open browser dialog

	@Override
	protected void readIntent() {
		// A zero instagramId means no target user. In that case no extras are copied, and the
		// fields keep their existing values, which decides the branch taken on a tap.
		if(getIntent().getIntExtra("instagramId", 0)!=0){
			instagramId=getIntent().getIntExtra("instagramId", 0);
			avatar=getIntent().getStringExtra("avatar");
			username=getIntent().getStringExtra("username");
			fullname=getIntent().getStringExtra("fullname");			
		}
	}
	
	@Override
	protected void loadData() {
		// Without a connection no request is sent, so the spinner is hidden here or it would spin
		// forever.
		if (!checkConnection()) {
			progressbar.setVisibility(View.GONE);
			return;
		}

		Request.getResource("v3/wishes/", new HashMap<String, Object>(), new RequestCallback() {
			@Override
			public void onSuccess(Response response) {
                // The list is cleared and refilled rather than reassigned, so the same list object
                // handed to the adapter in initControls stays in use.
                wishes.clear();
                wishes.addAll(response.parseJSON(Wish.class));
				adapter.notifyDataSetChanged();

				progressbar.setVisibility(View.GONE);
			}

			@Override
			public void onError(MobbError error) {
				Log.e(TAG, "" + error.getErrorCode());
				Toast.makeText(ChooseWishActivity.this, getString(R.string.could_not_get_followings),	Toast.LENGTH_LONG).show();
				progressbar.setVisibility(View.GONE);
			}

		});
	}


	@Override
	protected void initControls(){
		listView=(ListView)findViewById(R.id.choose_wish_listView);			
		adapter = new WishListAdapter (this, wishes);
		listView.setAdapter(adapter);
		progressbar =(ProgressBar) findViewById(R.id.choose_friend_spinner);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into wishes, the same list the adapter was built
                // on.
                Wish wish = wishes.get(position);
				wishId=wish.getWish_id();
				if(instagramId!=0){
					DialogsUtils.showOpenBrowserDialog(contextParent, instagramId, avatar, username, fullname, wishId);
				}else{
					Intent intent = new Intent(ChooseWishActivity.this,ChooseFriendActivity.class);
					intent.putExtra("wishId", wishId);
					startActivity(intent);
					overridePendingTransition(R.anim.appear_from_right, R.anim.stay);
				}
				AnalyticsUtils.chooseWish(wish.getWish_text());
				// Both branches finish this screen, so pressing back from the next step skips the
				// wish list.
				finish();
			}
		});

	}

	@Override
	protected void initNavBar() {
		setUpBackButton();
		setNavBarTitle(getString(R.string.choose_a_wish));
	}

	@Override
	public String getAnalyticsName() {
		return "Create wish: Choose a friend";
	}

	public static void setContextParent(Context contextParent) {
		ChooseWishActivity.contextParent= contextParent;
	}

}
