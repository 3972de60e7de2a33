/*
 * Lists profile photo slots, one per category, for editing. A Photo with a thumbnail renders as a
 * filled, draggable slot with a delete button. One without renders as an empty slot with an add
 * button and dimmer category text. Every tap goes through EditClickListener to the hosting
 * PhotoprofileEditActivity, which must be the context. The listener calls deletePhoto or
 * choosePhoto with the row position.
 */
package com.talrovik.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.activity.PhotoprofileEditActivity;
import com.talrovik.dto.Photo;
import com.talrovik.util.ImageUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.ArrayList;
import java.util.List;

public class EditPhotoprofileAdapter extends BaseAdapter {

    /**
     * The initializer is replaced by the constructor's list, which is held by reference, so the
     * activity's edits appear after notifyDataSetChanged.
     */
    private List<Photo> photoprofile = new ArrayList<>();
    private Context context;

    public EditPhotoprofileAdapter(Context context, List<Photo> photos) {
        this.context = context;
        this.photoprofile = photos;
    }

    @Override
    public int getCount() {
        return photoprofile.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows read photoprofile by position directly; getItem and getItemId carry no data.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ContentHolder holder;

        if (convertView == null) {
            // The context is cast to Activity here and to PhotoprofileEditActivity in the
            // listener, so another context type throws.
            view = ((Activity)context).getLayoutInflater().inflate(R.layout.edit_photoprofile_item, parent, false);
            holder = new ContentHolder(view);
            view.setTag(holder);
        } else {
            holder = (ContentHolder) view.getTag();
        }

        Photo photo = photoprofile.get(position);
        // A null thumbnail marks an empty slot.
        if (photo.getThumbnail() != null) {
            // Tagging with the thumbnail URL lets the callback tell whether the row still shows
            // this photo.
            holder.imageView.setTag(photo.getThumbnail());

            final ContentHolder callbackHolder = holder;

            Request.getBinaryResource(photo.getThumbnail(), new RequestCallback() {
                @Override
                public void onSuccess(Response response) {
                    // A response for a row since rebound to another photo no longer matches the
                    // tag and is ignored.
                    if (response.getTag().equals(callbackHolder.imageView.getTag())) {
                        callbackHolder.imageView.setImageBitmap(ImageUtils.getRoundedCornerBitmap(response.getBitmap(),20));
                    }
                }

                @Override
                public void onError(MobbError error) {
                }
            });
            holder.dragCategoryName.setTextColor(Color.parseColor("#453E3E"));
            holder.dragCategoryName.setText(photo.getCategory_name().toUpperCase());
            holder.editButton.setImageResource(R.drawable.editphotoprofile_delete_state);
            holder.noDragCategoryName.setVisibility(View.GONE);
            holder.drag.setVisibility(View.VISIBLE);
        } else {
            // Clearing tag and bitmap drops the previous photo from a recycled row and makes its
            // pending response fail the tag check.
            holder.imageView.setTag("");
            holder.imageView.setImageBitmap(null);
            holder.noDragCategoryName.setVisibility(View.VISIBLE);
            holder.noDragCategoryName.setTextColor(Color.parseColor("#A49A98"));
            holder.noDragCategoryName.setText(photo.getCategory_name().toUpperCase());
            holder.editButton.setImageResource(R.drawable.editphotoprofile_add_state);
            holder.drag.setVisibility(View.GONE);
        }
        // New listeners on every bind carry the current position into the recycled row.
        holder.editButton.setOnClickListener(new EditClickListener(position, true));
        holder.imageViewLayout.setOnClickListener(new EditClickListener(position, false));

        return view;
    }

    class EditClickListener implements View.OnClickListener {
        private int position;
        private boolean deleteModeAllowed;

        public EditClickListener(int pos, boolean delete) {
            position = pos;
            deleteModeAllowed = delete;
        }

        /**
         * Filled slot: the button deletes and the image chooses a replacement. Empty slot: both
         * choose. The thumbnail is checked at click time, not at bind time.
         */
        @Override
        public void onClick(View v) {
            if (photoprofile.get(position).getThumbnail() != null) {
                if (deleteModeAllowed)
                    ((PhotoprofileEditActivity) context).deletePhoto(position);
                else ((PhotoprofileEditActivity) context).choosePhoto(position);
            } else ((PhotoprofileEditActivity) context).choosePhoto(position);
        }
    }

    class ContentHolder {
        ImageView imageView;
        TextView dragCategoryName;
        TextView noDragCategoryName;
        ImageButton editButton;
        FrameLayout imageViewLayout;
        LinearLayout drag;


        public ContentHolder(View v) {
            imageView = (ImageView) v.findViewById(R.id.image);
            dragCategoryName = (TextView) v.findViewById(R.id.photoprofile_category_name_drag);
            noDragCategoryName = (TextView) v.findViewById(R.id.photoprofile_category_name_no_drag);
            editButton = (ImageButton) v.findViewById(R.id.edit_photoprofile_item_button);
            imageViewLayout = (FrameLayout) v.findViewById(R.id.image_view_layout);
            drag = (LinearLayout) v.findViewById(R.id.photoprofile_edit_drag);
        }
    }
}
