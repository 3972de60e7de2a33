/*
 * Adds a header cell, the handler, in front of the photos of the shared photo list adapter. The
 * header is inflated once and cached. Its photo count and red or fixed-color styling are refreshed
 * on each bind and can also be changed from outside through setHandlerVisibility, setEmptyHandler
 * and setInvalidPhotoprofile. Photo rows are delegated to the base class with the position shifted
 * down by one, and every row belongs to the single userId.
 */
package com.talrovik.adapter;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.dto.Photo;
import com.talrovik.util.AnalyticsUtils;

import java.util.List;

public class NewPhotoProfileAdapter extends AbstractPhotoListAdapter {

    /**
     * Cached header row; it stays null until the list first asks for position 0.
     */
    private View handlerView;
    private long userId;
    private int redColor;

    private View photoprofileShadow;
    private FrameLayout photoprofileHandler;

    public NewPhotoProfileAdapter(Fragment fragment, int layoutResourceId, long userId, List<Photo> photosList) {
        super(fragment, layoutResourceId, photosList);
        this.userId = userId;
        redColor = fragment.getResources().getColor(R.color.official_red);
    }

    @Override
    public int getCount() {
        // One extra slot for the header, so 3 photos give a count of 4.
        return photosList.size() + 1;
    }

    // position 0 is the handler header; photo rows are shifted by one
    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled view tagged "handler" is the cached header, so it is passed on as null and
        // the base class inflates a new photo row instead of reusing the header.
        return position == 0 ? getHandlerView(parent) : super.getView(position - 1, row != null && row.getTag().equals("handler") ? null : row, parent);
    }

    @Override
    protected long getUserId(int position) {
        // Every position maps to the same user, set in the constructor or by setUserId.
        return userId;
    }

    public void setUserId(long id) {
        this.userId = id;
    }

    @Override
    protected void initContent(int position, AbstractPhotoListAdapter.ContentHolder holder) {
        holder.popularItemFooter.setVisibility(View.GONE);
        holder.photoprofileCategoryName.setText(photosList.get(position).getCategory_name());
    }

    @Override
    protected void sendLikeAnalytics(Photo photo) {
        AnalyticsUtils.like(false, photo.getCategory_name());
    }

    public void setHandlerVisibility(int visibility) {
        // Does nothing until the header has been inflated, since the shadow and handler views are
        // only found during that inflation.
        if (handlerView != null) {
            photoprofileShadow.setVisibility(visibility);
            photoprofileHandler.setVisibility(visibility);
            handlerView.postInvalidate();
        }
    }

    /**
     * Applies the same muted state as the empty-list branch of getHandlerView, but leaves the
     * shadow as it is.
     */
    public void setEmptyHandler() {
        ((TextView) handlerView.findViewById(R.id.photoprofileHandlerText)).setTextColor(Color.parseColor("#d0cdc7"));
        handlerView.findViewById(R.id.redTriangle).setVisibility(View.GONE);
        handlerView.findViewById(R.id.counterLayout).setVisibility(View.INVISIBLE);
    }

    /**
     * true switches the text to the fixed color and hides the triangle and counter; false restores
     * redColor and shows both; the shadow is not touched.
     */
    public void setInvalidPhotoprofile(boolean invalidPhotoprofile) {
        if (handlerView != null) {

            if (invalidPhotoprofile) {
                ((TextView) handlerView.findViewById(R.id.photoprofileHandlerText)).setTextColor(Color.parseColor("#d0cdc7"));
                handlerView.findViewById(R.id.redTriangle).setVisibility(View.GONE);
                handlerView.findViewById(R.id.counterLayout).setVisibility(View.INVISIBLE);

            } else {
                ((TextView) handlerView.findViewById(R.id.photoprofileHandlerText)).setTextColor(redColor);
                handlerView.findViewById(R.id.redTriangle).setVisibility(View.VISIBLE);
                handlerView.findViewById(R.id.counterLayout).setVisibility(View.VISIBLE);
            }
        }
    }

    private View getHandlerView(ViewGroup parent) {
        if (handlerView == null) {
            LayoutInflater layoutInflater = fragment.getActivity().getLayoutInflater();
            handlerView = layoutInflater.inflate(R.layout.photoprofile_handler, parent, false);
            photoprofileShadow = handlerView.findViewById(R.id.photoprofileHandlerShadow);
            photoprofileHandler = (FrameLayout) handlerView.findViewById(R.id.photoprofileHandler);
            handlerView.setTag("handler");
        }

        ((TextView) handlerView.findViewById(R.id.photoprofileCount)).setText(photosList.size() + "");

        // An empty list gets the fixed text color, with the triangle removed and the counter and
        // shadow hidden. With 4 photos, for example, the header instead shows "4" in redColor with
        // the triangle, counter and shadow all visible.
        if (photosList.size() == 0) {
            ((TextView) handlerView.findViewById(R.id.photoprofileHandlerText)).setTextColor(Color.parseColor("#d0cdc7"));
            handlerView.findViewById(R.id.redTriangle).setVisibility(View.GONE);
            handlerView.findViewById(R.id.counterLayout).setVisibility(View.INVISIBLE);
            photoprofileShadow.setVisibility(View.INVISIBLE);
        } else {
            ((TextView) handlerView.findViewById(R.id.photoprofileHandlerText)).setTextColor(redColor);
            handlerView.findViewById(R.id.redTriangle).setVisibility(View.VISIBLE);
            handlerView.findViewById(R.id.counterLayout).setVisibility(View.VISIBLE);
            photoprofileShadow.setVisibility(View.VISIBLE);
        }

        return handlerView;
    }
}
