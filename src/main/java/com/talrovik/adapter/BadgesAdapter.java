/*
 * Lists badges. An active badge shows its name and a placeholder, then an image downloaded at a
 * size picked by display width. An inactive badge shows a local locked image and lock text. Rows
 * are reused through ContentHolder, and the icon's tag holds the requested URL so late responses
 * for a reused row are ignored.
 */
package com.talrovik.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Badge;
import com.sydaro.app.MobbApp;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.ArrayList;
import java.util.List;

public class BadgesAdapter extends BaseAdapter {

	private List<Badge> badges = new ArrayList<Badge>();
	private Context context;

	public BadgesAdapter(Context context, List<Badge> badges) {
		this.badges = badges;
		this.context = context;
	}

	public int getCount() {
		return badges.size();
	}

	/**
	 * getItem and getItemId return null and 0 for every position, so list callbacks get no badge
	 * from them.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ContentHolder holder;

		if (row == null) {
			row = ((Activity) context).getLayoutInflater().inflate(R.layout.badge_item, parent, false);
			holder = new ContentHolder(row);
			row.setTag(holder);
		} else {
			holder = (ContentHolder) row.getTag();
		}

		final ContentHolder capturedHolder = holder;
		final Badge badge = badges.get(position);
		if (badge.getActive()) {
			holder.badgeName.setVisibility(View.VISIBLE);
			holder.badgeName.setText(badge.getName());
			holder.badgeLockText.setVisibility(View.GONE);
			setBadgeThumbImage(holder.badgeIcon);

			String badgeURL;
			// Displays under 300 px wide get the small image; e.g. a width of 240 requests
			// img_small and 720 requests img_standard.
			if (MobbApp.getDisplayWidth() < 300) {
				badgeURL = badge.getImg_small();
			} else {
				badgeURL = badge.getImg_standard();
			}

			holder.badgeIcon.setTag(badgeURL);
			Request.getBinaryResource(badgeURL, new RequestCallback() {

				@Override
				public void onSuccess(Response response) {
					if (response.getTag().equals(capturedHolder.badgeIcon.getTag())) {
						// Thumbnail results are skipped, so the placeholder stays until the full
						// image arrives.
						if(!response.isResultAThumb())
							capturedHolder.badgeIcon.setImageBitmap(response.getBitmap());
					}
				}

				@Override
				public void onError(MobbError error) {
					Log.e(TalrovikApp.getAppName() + "/" + BadgesAdapter.class.toString(), error.getMessage());
				}
			});
		} else {
			// Clearing the tag stops a download started while this recycled row showed an active
			// badge from matching and drawing over the locked image.
			holder.badgeIcon.setTag("");
			setInActiveBadgeImage(holder.badgeIcon);
			holder.badgeName.setVisibility(View.GONE);
			holder.badgeLockText.setVisibility(View.VISIBLE);
		}

		return row;
	}

	/**
	 * Uses the same 300 px threshold as the download choice to pick the 100 or 300 locked
	 * drawable.
	 */
	private void setInActiveBadgeImage(ImageView img) {
		if (TalrovikApp.getDisplayWidth() < 300) {
			img.setImageResource(R.drawable.locked_badge_100);
		} else {
			img.setImageResource(R.drawable.locked_badge_300);
		}
	}

	private void setBadgeThumbImage(ImageView img) {
		if (TalrovikApp.getDisplayWidth() < 300) {
			img.setImageResource(R.drawable.badge_thumb_100);
		} else {
			img.setImageResource(R.drawable.badge_thumb_300);
		}
	}

	static class ContentHolder {
		TextView badgeName;
		TextView badgeLockText;
		ImageView badgeIcon;

		public ContentHolder(View row) {
			badgeName = (TextView) row.findViewById(R.id.badge_name);
			badgeLockText = (TextView) row.findViewById(R.id.badge_lock_text);
			badgeIcon = (ImageView) row.findViewById(R.id.badge_icon);
		}
	}
}
