/*
 * Binds a list of photos to full-width rows, downloading each image with progress and letting the
 * user like a photo with the like button or a double tap. getView reuses rows through
 * ContentHolder, then initImage either starts a download or shows a reload image for URLs in
 * failedPhotos. Subclasses supply the user id, the row content and the like analytics. Async
 * callbacks compare their URL with the tag stored on the row's views, so a recycled row ignores
 * stale results. Likes update the Photo and the row at once and are rolled back if the request
 * fails.
 */
package com.talrovik.adapter;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Photo;
import com.talrovik.util.TalrovikAnimationUtils;
import com.sydaro.activity.InstActivity;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.sydaro.connect.SimpleListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractPhotoListAdapter extends ArrayAdapter<Photo> {

    /**
     * Caches a row's child views so a recycled row skips the lookups; likeable becomes true only
     * once the full image has loaded, and it gates double-tap likes.
     */
    static class ContentHolder {
        FrameLayout mainLayout;
        ImageView photo;
        ProgressBar imageProgressBar;
        FrameLayout progressLayout;
        ImageView likeAnimationImage;

        boolean likeable;
        ImageButton likeButton;
        View popularItemFooter;
        TextView userName;
        TextView info;
        ImageView avatar;
        View pressedState;

        View photoprofileItemFooter;
        TextView photoprofileCategoryName;

        TextView likeCount;

        /**
         * Both the popular and photo-profile footer views are looked up; any view absent from the
         * inflated layout stays null.
         */
        public ContentHolder(View row) {
            likeable = false;

            mainLayout = (FrameLayout) row.findViewById(R.id.mainLayout);
            photo = (ImageView) row.findViewById(R.id.photo);
            imageProgressBar = (ProgressBar) row.findViewById(R.id.progressImage);
            progressLayout = (FrameLayout) row.findViewById(R.id.progressLayout);
            likeAnimationImage = (ImageView) row.findViewById(R.id.likeAnimationImage);
            likeButton = (ImageButton) row.findViewById(R.id.likeButton);
            popularItemFooter = row.findViewById(R.id.popularItemFooter);
            userName = (TextView) row.findViewById(R.id.username);
            info = (TextView) row.findViewById(R.id.info);
            avatar = (ImageView) row.findViewById(R.id.avatar);
            pressedState = row.findViewById(R.id.pressedState);

            photoprofileItemFooter = row.findViewById(R.id.photoprofileItemFooter);
            photoprofileCategoryName = (TextView) row.findViewById(R.id.photoprofileCategoryName);

            likeCount = (TextView) row.findViewById(R.id.photoprofileLikesCounter);
        }
    }

    protected Fragment fragment;
    protected List<Photo> photosList = null;
    private int layoutResourceId;
    /**
     * URLs whose download failed; while a URL is listed, its row shows the reload image instead of
     * loading, and like() does nothing for it.
     */
    private Set<String> failedPhotos = new HashSet<String>();
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the adapter;
     * it resets the double-tap window.
     */
    private Handler uiHandler;

    /**
     * One listener is shared by every failed row: clearing the whole set and refreshing makes
     * every failed photo retry, not only the tapped one.
     */
    private View.OnClickListener reloadImageClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            failedPhotos.clear();
            notifyDataSetChanged();

        }
    };

    public AbstractPhotoListAdapter(Fragment fragment, int layoutResourceId, List<Photo> photosList) {
        super(fragment.getActivity(), layoutResourceId, photosList);
        this.layoutResourceId = layoutResourceId;
        this.fragment = fragment;
        this.photosList = photosList;
        this.uiHandler = new Handler();
    }

    @Override
    public int getCount() {
        return photosList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ContentHolder holder = null;
        // Sizing is applied only to freshly inflated rows; recycled rows keep the sizes set when
        // they were created.
        boolean needResize = false;
        if (row == null) {
            LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ContentHolder(row);
            row.setTag(holder);
            needResize = true;
        } else {
            holder = (ContentHolder) row.getTag();
        }
        if (needResize) {
            // The photo is a square as wide as the display, and the row is 58dp taller for the
            // footer; e.g. on a 1080px display where dp2px(58) gives 174, the row is 1080 by 1254
            // px.
            holder.mainLayout.getLayoutParams().width = TalrovikApp.getDisplayWidth();
            holder.mainLayout.getLayoutParams().height = TalrovikApp.getDisplayWidth()
                    + ((InstActivity) getContext()).dp2px(58.0F);
            holder.photo.getLayoutParams().width = TalrovikApp.getDisplayWidth();
            holder.photo.getLayoutParams().height = TalrovikApp.getDisplayWidth();
            holder.mainLayout.requestLayout();
        }
        // Reset on every bind, so a recycled row accepts no double-tap like until its new image
        // finishes loading.
        holder.likeable = false;
        Photo photo = photosList.get(position);
        long userId = getUserId(position);
        // initImage runs before initContent, so subclasses bind their content after the image and
        // like controls are set.
        initImage(holder, photo, userId);
        initContent(position,  holder);
        return row;
    }

    protected abstract long getUserId(int position);

    /**
     * Shows the like count and wires the controls; for an already-liked photo the button is
     * selected and both the button and the photo are made unclickable, so a photo can only be
     * liked once.
     */
    private void initLike(final ContentHolder holder, final Photo photo, final long userId) {
        holder.likeCount.setText(photo.getLikesCount() + "");
        if (photo.getIs_liked()) {
            holder.likeButton.setSelected(true);
            holder.likeButton.setClickable(false);
            holder.photo.setClickable(false);
        } else {
            holder.photo.setClickable(true);
            // The photo is not liked in this branch, so this always deselects, clearing a
            // selection left on a recycled row.
            holder.likeButton.setSelected(photo.getIs_liked());
            holder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    like(photo, userId, holder);
                }
            });
            holder.photo.setOnClickListener(new View.OnClickListener() {
                // Per-listener flag: the first tap sets it and schedules a reset after
                // DOUBLE_TAP_DELAY; a tap while it is still set counts as the double tap.
                boolean alreadyClicked = false;

                @Override
                public void onClick(View view) {
                    // Taps are ignored until the full image has loaded and set likeable.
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
                            // second tap within the delay counts as a double tap
                            if (!photo.getIs_liked()) {
                                // Re-checked because the like button may have liked the photo
                                // after this listener was attached.
                                like(photo, userId, holder);
                                TalrovikAnimationUtils.playLikeAnimation(fragment.getActivity(), holder.likeAnimationImage);
                            }
                        }
                    }
                }
            });
        }
    }

    protected abstract void sendLikeAnalytics(Photo photo);

    protected abstract void initContent(int position, final ContentHolder holder);

    /**
     * For a URL not in failedPhotos, it shows the progress layout, starts the download and wires
     * the likes; otherwise it shows the reload image.
     */
    protected void initImage(ContentHolder holder, Photo photo, long userId) {
        if(!failedPhotos.contains(photo.getStandard_resolution())) {
            holder.progressLayout.setVisibility(View.VISIBLE);
            loadPhoto(holder, photo, userId);
            initLike(holder, photo, userId);
        } else {
            setFailedPhoto(holder);
        }

    }

    /**
     * Hides the like controls and tags the photo and the progress bar with the URL before
     * requesting, so callbacks from an earlier binding of this row can tell they are stale.
     */
    private void loadPhoto(final ContentHolder holder, final Photo photo, final long userId) {
        holder.likeButton.setVisibility(View.INVISIBLE);
        holder.likeCount.setVisibility(View.GONE);

        holder.photo.setTag(photo.getStandard_resolution());
        holder.progressLayout.setVisibility(View.VISIBLE);
        holder.imageProgressBar.setTag(photo.getStandard_resolution());
        RequestCallback callback = new RequestCallback() {

            @Override
            public void onSuccess(Response response) {
                // A recycled row may now carry a different URL; only a response with the matching
                // tag is applied.
                if (response.getTag().equals(holder.photo.getTag())) {
                    holder.photo.setImageBitmap(response.getBitmap());
                    // When isResultAThumb is true, the bitmap is shown but the progress overlay
                    // stays and likes remain disabled; only the full result finishes the load.
                    if (!response.isResultAThumb()) {
                        holder.progressLayout.setVisibility(View.GONE);
                        // Resets the bar so the row's next download starts from zero.
                        holder.imageProgressBar.setProgress(0);

                        holder.likeButton.setVisibility(View.VISIBLE);
                        holder.likeable = true;
                        holder.likeCount.setVisibility(View.VISIBLE);

                    }
                }
            }

            @Override
            public void onError(MobbError error) {
                Log.e(TalrovikApp.getAppName() + AbstractPhotoListAdapter.class.getName(), error.getMessage());
                // Recorded whatever the tag, so later binds of this photo go straight to the
                // reload image.
                failedPhotos.add(photo.getStandard_resolution());
                if (error.getTag().equals(holder.photo.getTag())) {
                    setFailedPhoto(holder);
                }
                // error code 3: the downloaded photo is corrupted, report it
                if(error.getErrorCode() == 3) {
                    // Fills the placeholders; e.g. user 7 and photo 42 give
                    // "v3/photos/corrupted/7/42/", posted with no body and no callback.
                    String corruptedPhotoURL = "v3/photos/corrupted/<user_id>/<photo_id>/"
                            .replace("<photo_id>", "" + photo.getPhoto_id())
                            .replace("<user_id>", "" + userId);
                    Request.postResource(corruptedPhotoURL, null, null);
                }
            }
        };

        SimpleListener sl = new SimpleListener() {
            // Captured when the listener is created, so progress updates are checked against this
            // binding's URL.
            String tag = photo.getStandard_resolution();

            @Override
            public void perform(Object... params) {
                if (holder.imageProgressBar.getTag().equals(tag)) {
                    // The progress value is read from the second param as an Integer; updates for
                    // a row now showing another URL are dropped.
                    holder.imageProgressBar.setProgress((Integer) params[1]);
                }
            }
        };

        // The callback and listener close over holder, so they reach the row even after it is
        // rebound; the tag checks decide whether they still apply.
        Request.getBinaryResource(photo.getStandard_resolution(), callback, sl);
    }

    /**
     * Shows the reload image and routes taps on it to reloadImageClick, replacing the double-tap
     * listener on the photo.
     */
    private void setFailedPhoto(final ContentHolder holder) {
        holder.progressLayout.setVisibility(View.INVISIBLE);
        holder.photo.setImageResource(R.drawable.reload_image);
        holder.photo.setClickable(true);
        holder.photo.setOnClickListener(reloadImageClick);
    }

    /**
     * Optimistically marks the photo liked, adds one to the count in the row and in the Photo, and
     * blocks further likes before posting to the server; it does nothing if the photo's URL is in
     * failedPhotos.
     */
    private void like(final Photo photo, final long userId, final ContentHolder holder) {
        if(!failedPhotos.contains(photo.getStandard_resolution())) {
            sendLikeAnalytics(photo);
            photo.setIs_liked(true);
            holder.likeButton.setSelected(true);
            holder.likeButton.setClickable(false);
            // Read before the increment below, so the display and the model both end at the old
            // count plus one; e.g. 9 likes shows and stores 10.
            holder.likeCount.setText(String.valueOf(photo.getLikesCount() + 1));
            holder.photo.setClickable(false);

            photo.setLikesCount(photo.getLikesCount() + 1);
            // E.g. user 7 and photo 42 give "v3/user/7/photos/42/like/", posted with an empty map.
            final String likeURL = "v3/user/<user_id>/photos/<photo_id>/like/"
                    .replace("<user_id>", "" + userId)
                    .replace("<photo_id>", "" + photo.getPhoto_id());

            Request.postResource(likeURL, new HashMap<String, Object>(), new RequestCallback() {
                // Captured at request time, so the rollback touches the row only if it still shows
                // this photo.
                String tag = photo.getStandard_resolution();

                @Override
                public void onSuccess(Response response) {
                }

                @Override
                public void onError(MobbError error) {
                    Log.e(TalrovikApp.getAppName() + AbstractPhotoListAdapter.class.getName(), error.getMessage());
                    // The Photo itself is rolled back even if the row has been rebound; e.g. a
                    // count of 10 drops back to 9.
                    photo.setIs_liked(false);
                    photo.setLikesCount(photo.getLikesCount() - 1);
                    if (tag.equals(holder.photo.getTag())) {
                        // Restores the visible count, the button state and photo taps only on a
                        // row still bound to this photo.
                        holder.likeCount.setText("" + photo.getLikesCount());
                        holder.likeButton.setSelected(false);
                        holder.photo.setClickable(true);
                    }
                }
            });
        }
    }

}
