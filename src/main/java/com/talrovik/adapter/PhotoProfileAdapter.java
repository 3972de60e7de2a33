/*
 * Fills list rows for a user's profile photos. A photo with no standard-resolution URL becomes an
 * empty slot whose plus button asks the hosting MyProfileFragment to pick a photo for that
 * position; any other photo is downloaded into a square row as wide as the display. Download
 * callbacks check view tags, so a recycled row ignores answers meant for the photo it showed
 * before. URLs whose download failed are kept in one shared set, and those rows show a reload
 * image. Once the full image arrives, a double tap likes the photo at once and undoes the like if
 * the server request fails.
 */
package com.talrovik.adapter;

import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Photo;
import com.talrovik.fragment.MyProfileFragment;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.TalrovikAnimationUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.sydaro.connect.SimpleListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhotoProfileAdapter extends ArrayAdapter<Photo> {
	private int layoutResourceId;
	private Fragment fragment;
	private List<Photo> photosList = null;
	private Handler uiHandler;
	private long userId;

	/**
	 * Standard-resolution URLs whose download failed, shared by every row; initImage shows the
	 * reload image instead of downloading again, and like() does nothing for these photos.
	 */
	private Set<String> failedPhotos = new HashSet<String>();
	/**
	 * Clears every failed URL, not only the tapped one, so on the redraw each failed row tries its
	 * download again.
	 */
	private View.OnClickListener reloadImageClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			failedPhotos.clear();
			notifyDataSetChanged();
		}
	};

	public PhotoProfileAdapter(Fragment fragment, int layoutResourceId, long userId, List<Photo> data) {
		super(fragment.getActivity(), layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.fragment = fragment;
		this.photosList = data;
		this.uiHandler = new Handler();
		this.userId = userId;
	}

	@Override
	public int getCount() {
		return photosList.size();
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		ContentHolder holder;

		if (row == null) {
			LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new ContentHolder(row);

			row.setTag(holder);
		} else {
			holder = (ContentHolder) row.getTag();
		}

		// Set on every bind because initNotSelectedPhoto replaces the layout params of the row.
		holder.mainLayout.getLayoutParams().width = TalrovikApp.getDisplayWidth();

		// A recycled row may still carry the like state and click listener of its previous photo,
		// so liking is switched off and the like widgets hidden until a full image loads.
		holder.likeable = false;
		holder.likeButton.setVisibility(View.GONE);
		holder.likeCount.setVisibility(View.GONE);
		holder.photo.setOnClickListener(null);

		final Photo photo = photosList.get(position);
		String photoUrl = photo.getStandard_resolution();

		// A photo without a standard-resolution URL is an empty slot; otherwise the row is made
		// square, its height equal to the display width.
		if (photoUrl == null) {
			initNotSelectedPhoto(position, holder);
		} else {
			holder.categoryName.setTextColor(Color.parseColor("#453E3E"));
			holder.categoryLayout.setBackgroundResource(R.drawable.myprofile_photo_title_background);
			holder.plusButton.setVisibility(View.GONE);
			holder.categoryInfo.setVisibility(View.VISIBLE);
			holder.mainLayout.getLayoutParams().height = TalrovikApp.getDisplayWidth();

			initImage(holder, photo, photoUrl);
		}

		holder.likeCount.setText("" + photo.getLikesCount());
		holder.mainLayout.requestLayout();

		setCategoryName(holder, photo);

		return row;
	}

	/**
	 * The empty tag keeps a download still running for the row's previous photo from matching this
	 * row, and wrap-content height undoes the square size. The plus button casts the fragment, so
	 * empty slots need a MyProfileFragment host.
	 */
	private void initNotSelectedPhoto(final int position, ContentHolder holder) {
		holder.categoryName.setTextColor(Color.parseColor("#A49A98"));
		holder.categoryLayout.setBackgroundResource(R.drawable.myprofile_photo_title_background);
		holder.plusButton.setVisibility(View.VISIBLE);
		holder.plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MyProfileFragment) fragment).choosePhoto(position);
			}
		});
		holder.categoryInfo.setVisibility(View.GONE);
		holder.photo.setTag("");
		holder.progressLayout.setVisibility(View.GONE);
		holder.photo.setImageBitmap(null);
		holder.mainLayout.setLayoutParams(new FrameLayout.LayoutParams(TalrovikApp.getDisplayWidth(),
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private void initImage(final ContentHolder holder, final Photo photo, String photoUrl) {

		// Failures are keyed by standard-resolution URL, so a failed photo skips both the download
		// and the like setup until the reload tap clears the set.
		if (!failedPhotos.contains(photo.getStandard_resolution())) {
			holder.progressLayout.setVisibility(View.VISIBLE);
			loadPhoto(holder, photo, photoUrl);
			initLike(holder, photo);
		} else {
			setFailedPhoto(holder);
		}
	}

	private void setFailedPhoto(ContentHolder holder) {
		holder.progressLayout.setVisibility(View.INVISIBLE);
		holder.photo.setImageResource(R.drawable.reload_image);
		holder.photo.setClickable(true);
		holder.photo.setOnClickListener(reloadImageClick);
	}

	/**
	 * The photo and progress bar are tagged with the URL before the request starts, and each
	 * callback checks the current tag, because the row may have been rebound to another photo
	 * since.
	 */
	private void loadPhoto(final ContentHolder holder, final Photo photo, String photoUrl) {
		holder.imageProgressBar.setTag(photo.getStandard_resolution());
		holder.photo.setTag(photoUrl);

		RequestCallback photoCallback = new RequestCallback() {
			@Override
			public void onSuccess(Response result) {
				if (result.getTag().equals(holder.photo.getTag())) {
					holder.photo.setImageBitmap(result.getBitmap());
					// A thumbnail result is shown but keeps the progress overlay and liking off;
					// only the full image hides the overlay and makes the row likeable.
					if (!result.isResultAThumb()) {
						holder.progressLayout.setVisibility(View.GONE);
						holder.imageProgressBar.setProgress(0);
						holder.likeable = true;
						holder.likeButton.setVisibility(View.VISIBLE);
						holder.likeCount.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onError(MobbError error) {
				Log.e(TalrovikApp.getAppName() + PhotoProfileAdapter.class.getName(), error.getMessage());
				// Recorded before the tag check, so the URL counts as failed on every later bind
				// even when this row now shows another photo.
				failedPhotos.add(photo.getStandard_resolution());
				if (error.getTag().equals(holder.photo.getTag())) {
					setFailedPhoto(holder);
				}
				// With error code 3 the photo is also reported to the corrupted-photo endpoint,
				// with no body and no callback.
				if (error.getErrorCode() == 3) {
					Request.postResource(
							"v3/photos/corrupted/<user_id>/<photo_id>/".replace("<photo_id>",
									"" + photo.getPhoto_id()).replace("<user_id>", "" + userId), null, null);
				}
			}
		};

		SimpleListener photoListener = new SimpleListener() {
			String tag = photo.getStandard_resolution();

			@Override
			public void perform(Object... arg) {
				if (holder.imageProgressBar.getTag().equals(tag)) {
					holder.imageProgressBar.setProgress((Integer) arg[1]);
				}
			}
		};
		Request.getBinaryResource(photo.getStandard_resolution(), photoCallback, photoListener);
	}

	private void setCategoryName(final ContentHolder holder, final Photo photo) {
		if (photo.getCategory_name() != null) {
			holder.categoryName.setText(photo.getCategory_name().toUpperCase());
		}
	}

	private void initLike(final ContentHolder holder, final Photo photo) {
		// On the user's own profile the like button shows as selected and nothing can be tapped to
		// like.
		if (userId == TalrovikApp.getAccount().getUserId()) {
			// we should always show like for his pictures
			holder.likeButton.setSelected(true);
			holder.likeButton.setClickable(false);
			holder.photo.setClickable(false);
		} else {
			holder.photo.setClickable(true);
			holder.likeButton.setSelected(photo.getIs_liked());
			holder.photo.setOnClickListener(new View.OnClickListener() {
				// Each bind makes a new listener, so a pending first tap is lost when the row is
				// rebound. Example: a tap opens the window, a second tap before DOUBLE_TAP_DELAY
				// ends likes the photo, and a later second tap just opens a new window.
				boolean alreadyClicked = false;

				@Override
				public void onClick(View v) {
					if (holder.likeable) {
						if (!alreadyClicked) {
							alreadyClicked = true;
							uiHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									alreadyClicked = false;
								}
							}, TalrovikApp.DOUBLE_TAP_DELAY);
						} else {
							if (!photo.getIs_liked()) {
								like(photo, holder);
								TalrovikAnimationUtils.playLikeAnimation(fragment.getActivity(),
										holder.likeAnimationImage);
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Updates the photo and row first, then posts the like. Example: with 4 likes the label shows
	 * 5 and the count becomes 5 at once; if the request fails the count drops back to 4 and the
	 * photo and button can be tapped again.
	 */
	private void like(final Photo photo, final ContentHolder holder) {
		if (!failedPhotos.contains(photo.getStandard_resolution())) {
			AnalyticsUtils.like(false, photo.getCategory_name());
			photo.setIs_liked(true);
			holder.likeButton.setSelected(true);
			holder.likeButton.setClickable(false);
			holder.likeCount.setText(String.valueOf(photo.getLikesCount() + 1));
			holder.photo.setClickable(false);
			photo.setLikesCount(photo.getLikesCount() + 1);

			final String likeUrl = "v3/user/<user_id>/photos/<photo_id>/like/".replace("<user_id>", "" + userId)
					.replace("<photo_id>", "" + photo.getPhoto_id());

			Request.postResource(likeUrl, new HashMap<String, Object>(), new RequestCallback() {
				String tag = likeUrl;

				@Override
				public void onSuccess(Response result) {

				}

				@Override
				public void onError(MobbError error) {
					Log.e(TalrovikApp.getAppName() + AbstractPhotoListAdapter.class.getName(), error.getMessage());

					if (tag.equals(likeUrl)) {
						photo.setIs_liked(false);
						holder.likeButton.setSelected(false);
						photo.setIs_liked(false);
						photo.setLikesCount(photo.getLikesCount() - 1);
						holder.likeCount.setText("" + photo.getLikesCount());
						holder.photo.setClickable(true);
						holder.likeButton.setClickable(true);
					}
				}
			});
		}
	}

	/**
	 * Looks up the row's child views once per inflated row; likeable is kept per row and gates the
	 * double tap.
	 */
	static class ContentHolder {
		boolean likeable = false;
		ImageView photo;
		TextView categoryName;
		TextView likeCount;
		LinearLayout seeProfile;
		ImageButton likeButton;
		FrameLayout mainLayout;
		ProgressBar imageProgressBar;
		FrameLayout progressLayout;
		ImageView likeAnimationImage;
		LinearLayout categoryInfo;
		LinearLayout categoryLayout;
		ImageButton plusButton;

		public ContentHolder(View row) {
			photo = (ImageView) row.findViewById(R.id.photo);
			categoryName = (TextView) row.findViewById(R.id.categoryName);
			likeCount = (TextView) row.findViewById(R.id.itemLikeCount);
			seeProfile = (LinearLayout) row.findViewById(R.id.popularItemFooter);
			likeButton = (ImageButton) row.findViewById(R.id.likeButton);
			mainLayout = (FrameLayout) row.findViewById(R.id.mainLayout);
			imageProgressBar = (ProgressBar) row.findViewById(R.id.progressImage);
			progressLayout = (FrameLayout) row.findViewById(R.id.progressLayout);
			likeAnimationImage = (ImageView) row.findViewById(R.id.likeAnimationImage);
			categoryInfo = (LinearLayout) row.findViewById(R.id.category_info);
			categoryLayout = (LinearLayout) row.findViewById(R.id.my_photoprofile_category_background);
			plusButton = (ImageButton) row.findViewById(R.id.plus_button);
		}
	}

}
