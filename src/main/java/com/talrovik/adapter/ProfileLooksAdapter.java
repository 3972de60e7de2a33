/*
 * Pages through one user's photos, one full-width page per photo, downloading the
 * standard-resolution image with a progress bar. Like, loaded, failed and skipped state is kept in
 * sets keyed by that image URL. Viewers other than the owner can like a photo with the button or
 * by double-tapping once the full image has loaded. After each full image loads, a one-time skip
 * count is posted. getItemPosition always returns POSITION_NONE, so every notifyDataSetChanged
 * call from setPhotos, setPhotoMargin or the reload click rebuilds all pages.
 */
package com.talrovik.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Photo;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.TalrovikAnimationUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.sydaro.connect.SimpleListener;
import com.sydaro.connect.UrlConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

public class ProfileLooksAdapter extends PagerAdapter {

	private Context mContext;
	private long userId;

	/**
	 * URLs whose download failed. initImage shows the reload placeholder for them instead of
	 * requesting again, like() refuses them, and a reload click clears the whole set.
	 */
	private Set<String> failedPhotos = new HashSet<String>();

	/**
	 * URLs whose skip post succeeded. skip() sends nothing more for them.
	 */
	private Set<String> skippedPhotos = new HashSet<String>();

	/**
	 * URLs whose full-resolution image, not a thumbnail, has been shown. A double-tap like
	 * requires membership.
	 */
	private Set<String> loadedPhotos = new HashSet<String>();

	private AdapterView.OnItemClickListener listener;

	private Handler uiHandler;

	/**
	 * The page height is display width minus this margin. A non-zero value also switches the image
	 * to CENTER_CROP.
	 */
	private int photoMargin = 0;

	private List<Photo> listPhotos;

	public ProfileLooksAdapter(Context context, long userId) {
		this.mContext = context;
		this.userId = userId;
		this.listPhotos = new ArrayList<Photo>();
		uiHandler = new Handler();
	}

	/**
	 * Elements are copied into the adapter's own list, so later changes to the caller's list do
	 * not alter the pages.
	 */
	public void setPhotos(List<Photo> listPhotos) {
		this.listPhotos.clear();
		this.listPhotos.addAll(listPhotos);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return listPhotos.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the root view itself as the page key.
		return view.equals(object);
	}

	public void setPhotoMargin(int margin) {
		this.photoMargin = margin;
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}

	private void emitOnItemClickListener(int position) {
		if (listener != null) {
			// Only the position is meaningful to the listener. The parent and view are null and
			// the id is 0.
			listener.onItemClick(null, null, position, 0);
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View rootView;

		// With no photos, nothing is added to the container and the key is null.
		if (listPhotos.size() == 0) {
			rootView = null;
		} else {
			boolean needResize = true;
			LayoutInflater inflater = ((Activity) mContext)
					.getLayoutInflater();

			rootView = inflater.inflate(R.layout.profile_list_item, container,
					false);

			final ImageView iv = (ImageView) rootView.findViewById(R.id.photo);
			final ImageButton likeButton = (ImageButton) rootView
					.findViewById(R.id.likeButton);
			FrameLayout layout = (FrameLayout) rootView.findViewById(R.id.layout);
			final ProgressBar progressBar = (ProgressBar) rootView
					.findViewById(R.id.progressImage);

			final FrameLayout progressLayout = (FrameLayout) rootView
					.findViewById(R.id.progressLayout);
			
			final ImageView likeAnimationImage = (ImageView) rootView
					.findViewById(R.id.likeAnimationImage);

			// The like button stays hidden until the full image arrives in onSuccess.
			likeButton.setVisibility(View.INVISIBLE);

			final Photo photo = listPhotos.get(position);
			likeButton.setSelected(photo.getIs_liked());

			// On the viewer's own profile, the button shows as selected and no like or double-tap
			// listeners are attached.
			if (userId == TalrovikApp.getAccount().getUserId()) {
				likeButton.setSelected(true);
				likeButton.setClickable(false);
			} else {
				likeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						like(photo, likeButton);
					}
				});

				iv.setOnClickListener(new View.OnClickListener() {
					// The first tap sets the flag and schedules its reset after DOUBLE_TAP_DELAY.
					// A second tap before the reset counts as a double-tap.
					boolean alreadyClicked = false;

					@Override
					public void onClick(View view) {

						if (!alreadyClicked) {
							alreadyClicked = true;
							uiHandler
									.postDelayed(
											new Runnable() {
												@Override
												public void run() {
													alreadyClicked = false;
												}
											},
											TalrovikApp.DOUBLE_TAP_DELAY);
						} else {
							if (!photo.getIs_liked()
									&& loadedPhotos.contains(photo
											.getStandard_resolution())) {
								like(photo, likeButton);
								
								TalrovikAnimationUtils.playLikeAnimation(mContext,
										likeAnimationImage);
							}

						}
					}
				});

			}

			// With a display width of 1080 and a margin of 120, both the image and its parent
			// frame become 960 high.
			if (needResize) {
				int width = TalrovikApp.getDisplayWidth();

				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iv
						.getLayoutParams();

				params.width = width;
				params.height = width - photoMargin;

				iv.setLayoutParams(params);

				((FrameLayout) iv.getParent()).getLayoutParams().height = width
						- photoMargin;

				((FrameLayout) iv.getParent()).requestLayout();
			}

			if (photoMargin != 0) {
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			// Callbacks compare their captured URL with this tag, so a result arriving for a
			// different URL does not overwrite the image.
			iv.setTag(photo.getStandard_resolution());
			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					emitOnItemClickListener(position);
				}
			});
			// Clicks stay disabled until the first bitmap, thumbnail or full, is delivered.
			enableLike(iv, likeButton, false);
			RequestCallback callback = new RequestCallback() {

				private String tag = photo.getStandard_resolution();

				@Override
				public void onSuccess(Response response) {
					if (tag.equals(iv.getTag())) {
						iv.setImageBitmap(response.getBitmap());

						// A thumbnail result is shown but keeps the progress overlay. Only the
						// full image hides the overlay, reveals the like button, marks the URL
						// loaded and triggers skip.
						if (!response.isResultAThumb()) {
							progressLayout.setVisibility(View.GONE);
							likeButton.setVisibility(View.VISIBLE);
							loadedPhotos.add(tag);
						}

						enableLike(iv, likeButton, true);

						if (!response.isResultAThumb()) {
							skip(photo);
						}
					}
				}

				@Override
				public void onError(MobbError error) {
					// The failure is recorded before the placeholder is set. The report below is
					// sent without a callback.
					failedPhotos.add(tag);
					setFailedPhoto(progressLayout, iv);

					// the server reported the image as corrupted
					if (error.getErrorCode() == 3) {

						String url = "v3/photos/corrupted/<user_id>/<photo_id>/"
								.replace("<photo_id>",
										"" + photo.getPhoto_id()).replace(
										"<user_id>", "" + photo.getUser_id());

						Request.postResource(url, null, null);
					}

					Log.e(TalrovikApp.getAppName()
							+ ProfileLooksAdapter.class.getName(),
							error.getMessage());
				}
			};

			initImage(position, progressBar, iv, progressLayout, callback);

			container.addView(rootView);

		}

		return rootView;
	}

	private void initImage(final int position, final ProgressBar progressBar,
			final ImageView iv, final FrameLayout progressLayout,
			RequestCallback callback) {
		// The progress listener reads the download progress as an Integer in params[1].
		if (!failedPhotos.contains(listPhotos.get(position)
				.getStandard_resolution())) {

			progressLayout.setVisibility(View.VISIBLE);

			Request.getBinaryResource(listPhotos
					.get(position).getStandard_resolution(), callback,
					new SimpleListener() {
						@Override
						public void perform(Object... params) {
							progressBar.setProgress((Integer) params[1]);
						}
					});
		} else {
			setFailedPhoto(progressLayout, iv);
		}
	}

	/**
	 * Clearing every failure and notifying forces all pages to be rebuilt, which requests every
	 * previously failed image again.
	 */
	private View.OnClickListener reloadImageClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			failedPhotos.clear();
			notifyDataSetChanged();
		}
	};

	private void setFailedPhoto(View progressLayout, ImageView photo) {
		progressLayout.setVisibility(View.INVISIBLE);

		photo.setImageResource(R.drawable.reload_image);
		// This replaces the image's double-tap listener, so a failed page reacts to a tap only by
		// reloading.
		photo.setOnClickListener(reloadImageClick);
	}

	private void enableLike(ImageView photo, ImageButton likeButton,
			boolean enable) {
		photo.setClickable(enable);
		likeButton.setClickable(enable);
	}

	/**
	 * Posts meter=1 to the skip endpoint for the profile's user id and this photo's id.
	 */
	private void skip(final Photo photo) {
		if (!skippedPhotos.contains(photo.getStandard_resolution())) {

			HashMap<String, Object> skipParams = new HashMap<String, Object>();
			skipParams.put("meter", 1);

			final String skipUrl = "v3/user/<user_id>/photos/<photo_id>/skip/"
					.replace("<user_id>", "" + userId).replace("<photo_id>",
							"" + photo.getPhoto_id());

			Request.postResource(skipUrl, skipParams, new RequestCallback() {

				String tag = skipUrl;

				@Override
				public void onSuccess(Response response) {
					if (tag.equals(skipUrl)) {
						skippedPhotos.add(photo.getStandard_resolution());
					}
				}

				@Override
				public void onError(MobbError error) {
					Log.e(TalrovikApp.getAppName()
							+ AbstractPhotoListAdapter.class.getName(),
							error.getMessage());
				}
			});
		}
	}

	private void like(final Photo photo, final ImageButton likeButton) {

		// The like is applied optimistically: the photo and button are marked liked before the
		// request completes.
		if (!failedPhotos.contains(photo.getStandard_resolution())
				&& !photo.getIs_liked()) {

			photo.setIs_liked(true);
			likeButton.setSelected(true);
			AnalyticsUtils.like(true, null);

			final String url = "v3/user/<user_id>/photos/<photo_id>/like/"
					.replace("<user_id>", "" + userId).replace("<photo_id>",
							"" + photo.getPhoto_id());

			HashMap<String, Object> likeParams = new HashMap<String, Object>();
			likeParams.put("meter", 1);

			// Storing the URL on the button lets both callbacks check that the response belongs to
			// this like. They match when the tag starts with host plus that URL.
			likeButton.setTag(url);

			Request.postResource(url, likeParams, new RequestCallback() {

				@Override
				public void onSuccess(Response response) {
					try {

						if (response.getTag().startsWith(UrlConstants.host + likeButton.getTag())) {
							// On success, the count from likes_count replaces the photo's local
							// like count.
							photo.setLikesCount(response.getJsonResult().getInt(
									"likes_count"));

						}

					} catch (JSONException e) {
						Log.e("Talrovik/" + ProfileLooksAdapter.this.getClass().getName(),
								e.getMessage());
					}
				}

				@Override
				public void onError(MobbError error) {
					Log.e(TalrovikApp.getAppName()
							+ AbstractPhotoListAdapter.class.getName(),
							error.getMessage());

					// On error, the optimistic like is undone so the photo can be liked again.
					if (error.getTag().startsWith(UrlConstants.host + likeButton.getTag())) {
						photo.setIs_liked(false);
						likeButton.setSelected(false);
					}
				}
			});
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The key object is the page's root view, as returned by instantiateItem.
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	/**
	 * Changes the id used in like and skip URLs and in the own-profile check. Pages already built
	 * keep their listeners until the next rebuild.
	 */
	public void setUserId(long userId) {
		this.userId = userId;

	}

}
