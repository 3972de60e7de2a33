/*
 * Shows the user's photos as a grid of square cells, each with its like count, and loads each
 * thumbnail asynchronously behind a progress bar. A thumbnail whose load fails is remembered by
 * URL in failedPhotos, and later binds show a reload image for it instead of requesting again.
 * Tapping that image clears every failure and redraws, so all failed cells retry. Cell taps go by
 * position to an optional OnItemClickListener. The context must be an Activity because getView
 * casts it to inflate rows.
 */
package com.talrovik.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Photo;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.sydaro.connect.SimpleListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MyProfileLooksAdapter extends BaseAdapter {

    private Context context;
    private List<Photo> photos;
    private AdapterView.OnItemClickListener listener;
    /**
     * Thumbnail URLs whose last load failed; because this is a set, repeated failures of one URL
     * are stored once.
     */
    private Set<String> failedPhotos = new HashSet<String>();
    /**
     * One listener shared by every failed cell: clearing the whole set means a single tap retries
     * all failed photos, not just the tapped one.
     */
    private View.OnClickListener reloadImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            failedPhotos.clear();
            notifyDataSetChanged();
        }
    };

    public MyProfileLooksAdapter(Context context, List<Photo> photos) {
        this.context = context;
        this.photos = photos;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only the position carries meaning here; parent, view and id are passed as null, null and 0.
     */
    private void emitOnItemClickListener(int position) {
        if (listener != null) {
            listener.onItemClick(null, null, position, 0);
        }
    }

    @Override
    public List<Photo> getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        final ContentHolder holder;
        final Photo photo = photos.get(position);

        if (row == null) {
            row = ((Activity) context).getLayoutInflater().inflate(R.layout.my_profile_photos_grid_item, parent, false);

            holder = new ContentHolder(row);
            row.setTag(holder);
            // Sizing happens only at inflation; recycled rows keep the square size they already
            // have.
            sizeItem(row);

        } else {
            holder = (ContentHolder) row.getTag();
        }

        holder.likeCounter.setText(String.valueOf(photo.getLikesCount()));

        initImage(position, row, holder, photo);

        return row;
    }

    private void initImage(final int position, View row, final ContentHolder holder, final Photo photo) {
        if (!failedPhotos.contains(photo.getThumbnail())) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emitOnItemClickListener(position);
                }
            });
            // setOnClickListener makes a view clickable even with a null listener, so clickable is
            // reset to false to let taps reach the row's listener instead of the image.
            holder.photo.setOnClickListener(null);
            holder.photo.setClickable(false);

            holder.progressBar.setVisibility(View.VISIBLE);
            loadPhoto(holder, photo);

        } else {
            setFailedPhoto(holder);
        }
    }

    private void setFailedPhoto(ContentHolder holder) {
        holder.progressBar.setVisibility(View.INVISIBLE);
        holder.photo.setImageResource(R.drawable.reload_image);
        holder.photo.setOnClickListener(reloadImageClick);
    }

    private void loadPhoto(final ContentHolder holder, final Photo photo) {
        holder.photo.setTag(photo.getThumbnail());

        RequestCallback callback = new RequestCallback() {
            // The URL is captured when the request starts and compared with the view's current
            // tag, so results for a cell that has since been rebound are dropped.
            private String tag = photo.getThumbnail();

            @Override
            public void onSuccess(Response response) {
                if (tag.equals(holder.photo.getTag())) {
                    holder.photo.setImageBitmap(response.getBitmap());

                    // A thumbnail-stage result is shown immediately but leaves the progress bar
                    // up; the bar is hidden only once the full image arrives.
                    if (!response.isResultAThumb()) {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError(MobbError error) {
                Log.e(TalrovikApp.getAppName() + MyProfileLooksAdapter.class.getName(), error.getMessage());
                // Recorded even if the cell now shows another photo, so the next bind of this
                // photo shows the reload image.
                failedPhotos.add(tag);
                if (tag.equals(holder.photo.getTag())) {
                    setFailedPhoto(holder);
                }

                // error code 3: report the photo as corrupted
                if (error.getErrorCode() == 3) {
                    Request.postResource("v3/photos/corrupted/<user_id>/<photo_id>/"
                            .replace("<photo_id>", photo.getPhoto_id() + "")
                            .replace("<user_id>", photo.getUser_id() + ""), null, null);
                }
            }
        };

        Request.getBinaryResource(photo.getThumbnail(), callback, new SimpleListener() {
            @Override
            public void perform(Object... params) {
                // The listener's second argument is used as the progress value for the bar.
                holder.progressBar.setProgress((Integer) params[1]);
            }
        });
    }

    private void sizeItem(View row) {
        // Two columns across the display; a 1080 px wide screen, for example, gives 540 by 540
        // cells.
        int width = TalrovikApp.getDisplayWidth() / 2;
        row.getLayoutParams().width = width;
        row.getLayoutParams().height = width;
        row.requestLayout();
    }

    static class ContentHolder {
        ImageView photo;
        TextView likeCounter;
        ProgressBar progressBar;

        public ContentHolder(View row) {
            photo = (ImageView) row.findViewById(R.id.my_profile_photo);
            likeCounter = (TextView) row.findViewById(R.id.my_profile_like_counter);
            progressBar = (ProgressBar) row.findViewById(R.id.my_profile_progress_layout);
        }
    }
}
