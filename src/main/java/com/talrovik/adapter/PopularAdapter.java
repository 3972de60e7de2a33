/*
 * Supplies the user part of each row of a popular-photos list built on AbstractPhotoListAdapter,
 * with photos and users held in two lists read by the same position. Each row shows the user's
 * name, a city-and-age line and a rounded avatar. Tapping the footer or the pressed-state view
 * opens that user's profile. Likes go to analytics without a category.
 */
package com.talrovik.adapter;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.talrovik.R;
import com.talrovik.activity.MainActivity;
import com.talrovik.activity.stub.ProfileActivity;
import com.talrovik.app.TalrovikApp;
import com.talrovik.cache.DateImageStorage;
import com.talrovik.dto.Photo;
import com.talrovik.dto.User;
import com.talrovik.fragment.ProfileFragment;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.ImageUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.List;

public class PopularAdapter extends AbstractPhotoListAdapter {
	private List<User> usersList = null;

	public PopularAdapter(Fragment fragment, int layoutResourceId, List<Photo> data, List<User> users) {
		super(fragment, layoutResourceId, data);
		this.usersList = users;
	}

	@Override
	protected long getUserId(int position) {
		// Users are looked up by the photo's position, so the two lists must line up index by
		// index.
		return usersList.get(position).getUserId();
	}

	@Override
	protected void initContent(int position, ContentHolder holder) {
		holder.photoprofileItemFooter.setVisibility(View.GONE);
		final User user = usersList.get(position);
		holder.info.setText(getProfileInfoString(user));
		holder.userName.setText(user.getFullName());
		initClickOnAvatar(holder, user);
		loadAvatar(user, holder.avatar);
	}

	@Override
	protected void sendLikeAnalytics(Photo photo) {
		AnalyticsUtils.like(true, null);
	} 

	private void initClickOnAvatar(ContentHolder holder, final User user) {
		View.OnClickListener seeProfileListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openProfileActivity(user);
			}
		};
		holder.popularItemFooter.setOnClickListener(seeProfileListener);
		holder.pressedState.setOnClickListener(seeProfileListener);
	}

	private void openProfileActivity(final User user) {
		// Passes the user's fields as extras and marks the previous screen as TOP_100, then starts
		// with the disappear-to-right request code and a slide-in-from-right transition.
		Intent intent = new Intent(fragment.getActivity(), ProfileActivity.class);
		intent.putExtra("userName", user.getName());
		intent.putExtra("userAge", user.getAge());
		intent.putExtra("userCity", user.getCityName());
		intent.putExtra("userAva", user.getAvatar());
		intent.putExtra("userId", user.getUserId());
		intent.putExtra("previousScreen", ProfileFragment.PreviousScreen.TOP_100);
		fragment.getActivity().startActivityForResult(intent, MainActivity.DISAPPEAR_TO_RIGHT_REQUEST);
		fragment.getActivity().overridePendingTransition(R.anim.appear_from_right, R.anim.stay);
	}

	private void loadAvatar(final User user, final ImageView avatarImage) {
		// Tags the view with the avatar URL so a recycled row ignores a response meant for its
		// previous user.
		avatarImage.setTag(user.getAvatar());

		Request.getBinaryResource(user.getAvatar(), new RequestCallback() {

			@Override
			public void onSuccess(Response result) {
				if (result.getTag().equals(avatarImage.getTag())) {
					// A missing bitmap or either anonymous-avatar URL falls back to the default
					// avatar for the user's sex; any other bitmap gets rounded corners with radius
					// 200.
					if (result.getBitmap() != null
							&& (!result.getTag().equals(fragment.getActivity().getString(R.string.anonymous_avatar)))
							&& (!result.getTag().equals(fragment.getActivity().getString(R.string.anonymous_avatar_2)))) {
						avatarImage.setImageBitmap(ImageUtils.getRoundedCornerBitmap(result.getBitmap(), 200));
					} else {
						avatarImage.setImageBitmap(DateImageStorage.getRoundedDefaultAvatar(user.getSex() == User.FEMALE));
					}
				}
			}

			@Override
			public void onError(MobbError error) {
				if (error.getTag().equals(avatarImage.getTag())) {
					// Error code 3 also reports the avatar to the corrupted-avatar endpoint, keyed
					// by user id and update value.
					if (error.getErrorCode() == 3) {
						Request.postResource(
								"v3/avatar/corrupted/<user_id>/<updated>/".replace("<user_id>",
										"" + user.getUserId()).replace("<updated>", "" + user.getUpdated()), null,
								null);
					}
					avatarImage.setImageBitmap(DateImageStorage.getRoundedDefaultAvatar(user.getSex() == User.FEMALE));
					Log.e(TalrovikApp.getAppName() + "Profile Activity", error.getMessage());
				}
			}
		});
	}

	/**
	 * Joins city and age with a comma only when both exist: city Lyon and age 30 give "Lyon, 30
	 * Years", age 0 gives "Lyon", no city gives "30 Years", and neither gives an empty string.
	 */
	private String getProfileInfoString(User user) {
		String text = "";
		boolean hasCity = false;
		if (!TextUtils.isEmpty(user.getCityName())) {
			text = text + user.getCityName();
			hasCity = true;
		}

		if (hasCity && user.getAge() > 0) {
			text = text + ", ";
		}

		if (user.getAge() > 0) {
			text = text + user.getAge() + " Years";
		}

		return text;
	}
}
