/*
 * Fills a horizontal strip with one square item per Photo. Each item shows the upper-cased
 * category name and either a placeholder or a bitmap fetched asynchronously through
 * Request.getBinaryResource. getCustomHeight, a quarter of the display width, sets both the strip
 * height in onMeasure and each item's side in setPhotos, so the two stay in step. Only items that
 * have a standard resolution URL get a click handler. That handler forwards the item's index in
 * the photos list to the listener set with setOnItemClickListener.
 */
package com.talrovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Photo;

import java.util.List;

/**
 * A horizontal strip of square photoprofile thumbnails, four fit the screen width. Tapping a
 * thumbnail with a photo reports its position.
 */
public class PhotoprofilePreview extends FrameLayout {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    private LinearLayout scrollLayout;
    private ItemClickListener itemClickListener;

    public PhotoprofilePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.photoprofile_preview, this, true);
        scrollLayout = (LinearLayout) findViewById(R.id.scrollLayout);
    }

    /** Height of the strip in pixels (the side of a thumbnail). */
    public int getCustomHeight() {
        // Integer division: a 1080 px wide display gives 270, and a 1081 px display also gives
        // 270.
        return TalrovikApp.getDisplayWidth() / 4;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming height spec is ignored, so the strip is exactly one thumbnail tall whatever
        // the layout params ask for.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getCustomHeight(), MeasureSpec.EXACTLY));
    }

    public void setPhotos(List<Photo> photos) {
        // Each call replaces every previous item, so setPhotos can be called again with a new
        // list.
        scrollLayout.removeAllViews();
        int size = getCustomHeight();
        for (int i = 0; i < photos.size(); i++) {
            scrollLayout.addView(createItem(photos.get(i), i), new LinearLayout.LayoutParams(size, size));
        }
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    private View createItem(Photo photo, final int position) {
        View item = LayoutInflater.from(getContext()).inflate(R.layout.photoprofile_preview_item, scrollLayout, false);
        final ImageView image = (ImageView) item.findViewById(R.id.photoprofile_photo);
        final ProgressBar spinner = (ProgressBar) item.findViewById(R.id.photoprofilePreviewSpinner);
        TextView categoryName = (TextView) item.findViewById(R.id.photoprofile_category_name);
        if (photo.getCategory_name() != null) {
            categoryName.setText(photo.getCategory_name().toUpperCase());
        }

        if (photo.getStandard_resolution() == null) {
            // Category without a photo: nothing to open
            image.setImageResource(R.drawable.photoprofile_no_photo);
            spinner.setVisibility(View.GONE);
            return item;
        }

        // The callback hides the spinner only for a non-thumb result or on error. A thumb result
        // is drawn but the spinner stays visible over it.
        spinner.setVisibility(View.VISIBLE);
        Request.getBinaryResource(photo.getStandard_resolution(), new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                image.setImageBitmap(response.getBitmap());
                if (!response.isResultAThumb()) {
                    spinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(MobbError error) {
                spinner.setVisibility(View.GONE);
            }
        });
        // The listener field is read at click time, so it has to be set before the first tap. The
        // position passed on is the index in the list given to setPhotos.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(position);
            }
        });
        return item;
    }
}
