/*
 * Shows photo thumbnails in a grid and tracks which ones the user has selected, measured against
 * the list passed in as initially selected. getView makes each cell a square a third of the
 * display width wide and loads the thumbnail asynchronously. A tap toggles the photo through
 * setupSelected and then passes the position to the GridView's own item click listener. The shared
 * selected list drives the highlight in getView and the added/deleted diff. setMultiSelection
 * switches to single-choice mode, where switchVisibleChecks stashes and restores the one
 * selection.
 */
package com.talrovik.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Photo;
import com.sydaro.activity.InstActivity;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.ArrayList;
import java.util.List;

public class ChoosePhotoAdapter extends ArrayAdapter<Integer> {

	private List<Photo> photos;
    private List<Photo> initiallySelected;
	private Context context;
	private int layoutResourceId;
	/**
	 * Starts as a separate copy of initiallySelected; contains and remove here rely on
	 * Photo.equals.
	 */
	private ArrayList<Photo> selected = new ArrayList<Photo>();
	private boolean multiSelection = true;
	/**
	 * Holds the single-mode choice while switchVisibleChecks(true) has the checks hidden;
	 * switchVisibleChecks(false) puts it back.
	 */
	private Photo selectedInSingleTouchPhoto;

	public ChoosePhotoAdapter(Context context, int layoutResourceId, List<Photo> photos, List<Photo> initiallySelected) {
		super(context, layoutResourceId);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.photos = photos;
	    this.initiallySelected = initiallySelected;
        selected.addAll(initiallySelected);
	}

	/**
	 * Appends without a duplicate check and without notifyDataSetChanged, so the highlight shows
	 * only on the next getView.
	 */
	public void selectPhoto(Photo selectedPhoto){
		selected.add(selectedPhoto);
	}

	@Override
	public int getCount() {
		// Counts the photos list; the ArrayAdapter's own storage, empty from this constructor, is
		// never used.
		return photos.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ContentHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new ContentHolder(row);
			row.setTag(holder);
		} else {
			holder = (ContentHolder) row.getTag();
		}

		// Rows are recycled, so background, spinner and image left from an earlier position are
		// reset before binding this one.
		holder.itemImage.setBackgroundResource(R.drawable.image_default);
		holder.progress.setVisibility(View.INVISIBLE);

		holder.itemImage.setImageResource(0);

		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) holder.itemImage.getLayoutParams();
		// E.g. a 1080 px wide display gives 360; if dp2px(15) returns 45, the cell is 315 x 315.
		param.width = Math.round(TalrovikApp.getDisplayWidth() / 3) - ((InstActivity)context).dp2px(15);
		param.height = param.width;
		holder.itemImage.setLayoutParams(param);

		// A photo whose media id is "loader" is a placeholder that shows only the spinner and
		// takes no clicks.
		if (photos.get(position).getMedia_id().equals("loader")) {
			holder.progress.setVisibility(View.VISIBLE);
			holder.itemImage.setImageDrawable(null);
			// An empty tag makes any pending thumbnail response for this recycled row fail the tag
			// check below.
			holder.itemImage.setTag("");
			holder.layout.setOnClickListener(null);
		} else {
			final ContentHolder callbackHolder = holder;

			holder.itemImage.setTag(photos.get(position).getThumbnail());

			Request.getBinaryResource(photos.get(position).getThumbnail(), new RequestCallback() {
						@Override
						public void onSuccess(Response response) {
                            // A late response for a row already rebound to another photo fails
                            // this comparison and is dropped.
                            if (response.getTag().equals(callbackHolder.itemImage.getTag())) {
                                callbackHolder.itemImage.setImageBitmap(response.getBitmap());
                            }
						}

						@Override
						public void onError(MobbError error) {
                        }
					});
			// toggles the selection and forwards the click to the grid's item click listener
			holder.layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Selection is updated first so the forwarded listener sees the new state; it
					// gets null views and id 0, so only position is usable. The cast assumes
					// holder.layout sits directly in the GridView.
					setupSelected(callbackHolder, photos.get(position));
					GridView gridView = ((GridView) v.getParent());
					AdapterView.OnItemClickListener l = gridView.getOnItemClickListener();
					if (l != null)
						l.onItemClick(null, null, position, 0);
				}
			});

	        if (selected.contains(photos.get(position))){
				holder.itemImage.setBackgroundResource(R.drawable.image_selected);
			}
		}

		return row;
	}
	
	/**
	 * Multi mode: tapping a selected photo unselects it. Single mode: tapping the selected photo
	 * does nothing, tapping another replaces it. notifyDataSetChanged repaints the other rows'
	 * highlights.
	 */
	private void setupSelected(ContentHolder holder, Photo thumb){
		if (selected.contains(thumb)) {
			if (multiSelection) {
				selected.remove(thumb);
				holder.itemImage.setBackgroundResource(R.drawable.image_default);
			}
		} else {
			if (!multiSelection)
				selected.clear();
			selected.add(thumb);
			holder.itemImage.setBackgroundResource(R.drawable.image_selected);
		}
        notifyDataSetChanged();
	}

	public void setMultiSelection(boolean value) {
		multiSelection = value;
	}

	/**
	 * Only acts in single mode. true stashes the current choice, or photos[0] if none, and clears
	 * it; false restores the stash or photos[0]. An empty photos list throws here.
	 */
	public void switchVisibleChecks(boolean photoTouched) {
		if(!multiSelection) {
			if (photoTouched) {
				if(!selected.isEmpty())
					selectedInSingleTouchPhoto = selected.get(0);
				else
					selectedInSingleTouchPhoto = photos.get(0);
				selected.clear();
			} else if (!photoTouched) {
				selected.clear();
				if (selectedInSingleTouchPhoto != null)
					selected.add(selectedInSingleTouchPhoto);
				else
					selected.add(photos.get(0));
			}
            notifyDataSetChanged();
		}
	}


	static class ContentHolder {
		ImageView itemImage;
		ProgressBar progress;
		FrameLayout layout;

		public ContentHolder(View row) {
			itemImage = (ImageView) row.findViewById(R.id.bestPhotoImageView);
			layout = (FrameLayout) row.findViewById(R.id.layout);
			progress = (ProgressBar) row.findViewById(R.id.screenLoader);
		}
	}

    /**
     * E.g. initial [A, B] and selected [B, C] give added [C]; getDeletedPhotos gives [A].
     */
    public List<Photo> getAddedPhotos(){
        List<Photo> added = new ArrayList<>();
        for (Photo photo  : selected){
            if (!initiallySelected.contains(photo))
                added.add(photo);
        }
        return added;
    }

    public ArrayList<Photo> getDeletedPhotos(){
        ArrayList<Photo> deleted = new ArrayList<>();
        for (Photo seletedBefore  : initiallySelected){
            if (!selected.contains(seletedBefore))
                deleted.add(seletedBefore);
        }
        return deleted;
    }
	/**
	 * Returns the live list, so changes by the caller alter the adapter's selection.
	 */
	public ArrayList<Photo> getSelected() {
		return selected;
	}
}
