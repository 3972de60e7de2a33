/*
 * Feeds a list with a news feed whose row 0 is a refresh header and whose other rows each show one
 * NewsEntity. getCount adds one slot for the header, and getView maps list position p to entity p
 * - 1. The header view is inflated once and cached, and setShowLoader swaps its refresh icon for a
 * spinner and back; that has effect only after getView has built the header. Each content row
 * shows the alert text with the user's names bolded and a relative date. It also starts
 * asynchronous loads for the avatar and an optional photo, whose callbacks compare view tags so a
 * recycled row is not overwritten by a reply meant for an earlier entity.
 */
package com.talrovik.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.cache.DateImageStorage;
import com.talrovik.dto.NewsEntity;
import com.talrovik.dto.User;
import com.talrovik.util.ImageUtils;
import com.talrovik.util.TimeUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends BaseAdapter {

    /**
     * Views of the header row, kept so setShowLoader can toggle them after inflation.
     */
    static class HeaderHolder {
        View view;
        ImageView refreshNews;
        FrameLayout refreshNewsLayout;
        ProgressBar refreshNewsLoader;
    }

    /**
     * Child views of a news row, stored as the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    static class ContentHolder {
        ImageView itemAvatar;
        ImageView itemType;
        ImageView itemImage;
        TextView itemText;
        TextView itemDate;

        public ContentHolder(View row) {
            itemAvatar = (ImageView) row.findViewById(R.id.newsAvatar);
            itemType = (ImageView) row.findViewById(R.id.newsType);
            itemImage = (ImageView) row.findViewById(R.id.newsPhoto);
            itemText = (TextView) row.findViewById(R.id.text);
            itemDate = (TextView) row.findViewById(R.id.date);
        }
    }

    private Context context;
    private List <NewsEntity> newsEntities;

    public NewsAdapter(Context context, List<NewsEntity> newsEntities) {
        this.context = context;
        this.newsEntities = newsEntities;
    }

    @Override
    public int getCount() {
        // The extra slot is the header at position 0, so an empty list still shows the header
        // alone.
        return newsEntities.size() + 1;
    }

    @Override
    public NewsEntity getItem(int position) {
        return newsEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Created lazily by getSlidingMenuNewsHeader and reused afterwards, so every request for
     * position 0 gets the same View instance; it is null until then.
     */
    private HeaderHolder slidingMenuNewsHeader;

    /**
     * Returns the cached header, or inflates it once and wires the refresh click. The view is
     * tagged "header" so getView can tell it apart from content rows when it comes back as
     * convertView.
     */
    private View getSlidingMenuNewsHeader(ViewGroup parent) {
        if (slidingMenuNewsHeader != null){
            return slidingMenuNewsHeader.view;
        }
        slidingMenuNewsHeader = new HeaderHolder();
        // The context is cast to Activity, so the adapter must be built with an Activity context.
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        slidingMenuNewsHeader.view = inflater.inflate(R.layout.news_header, parent, false);

        slidingMenuNewsHeader.refreshNews = (ImageView) slidingMenuNewsHeader.view.findViewById(R.id.news_refresh);
        slidingMenuNewsHeader.refreshNewsLoader = (ProgressBar) slidingMenuNewsHeader.view.findViewById(R.id.news_loader);
        slidingMenuNewsHeader.refreshNewsLayout = (FrameLayout) slidingMenuNewsHeader.view.findViewById(R.id.news_refresh_layout);
        slidingMenuNewsHeader.refreshNewsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener field is read at click time, so a listener set later through
                // setRefreshClickListener still takes effect.
                if (refreshClickListener != null)
                    refreshClickListener.onClick(view);
            }
        });
        slidingMenuNewsHeader.view.setTag("header");
        return slidingMenuNewsHeader.view;
    }

    private View.OnClickListener refreshClickListener;

    public void setRefreshClickListener(View.OnClickListener listener) {
        refreshClickListener = listener;
    }

    /**
     * While loading, the refresh area stops accepting clicks. Icon and spinner switch with
     * INVISIBLE rather than GONE, so the header keeps its size.
     */
    public void setShowLoader(boolean isShow) {
        if (slidingMenuNewsHeader != null) {
            if (isShow) {
                slidingMenuNewsHeader.refreshNewsLayout.setClickable(false);
                slidingMenuNewsHeader.refreshNews.setVisibility(View.INVISIBLE);
                slidingMenuNewsHeader.refreshNewsLoader.setVisibility(View.VISIBLE);
            } else {
                slidingMenuNewsHeader.refreshNewsLayout.setClickable(true);
                slidingMenuNewsHeader.refreshNews.setVisibility(View.VISIBLE);
                slidingMenuNewsHeader.refreshNewsLoader.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        // Position 0 always returns the shared header and ignores convertView.
        if (position == 0) {
            row = getSlidingMenuNewsHeader(parent);
        } else {
            final ContentHolder rowHolder;
            // A recycled header cannot serve as a content row, so a row tagged "header" is
            // inflated afresh, just like a null one.
            if (row == null || row.getTag().equals("header")) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(R.layout.news_item, parent, false);
                rowHolder = new ContentHolder(row);
                row.setTag(rowHolder);
            }
            else {
                rowHolder = (ContentHolder) row.getTag();
            }

            // Shift by one for the header: list position 1 shows newsEntities.get(0).
            final NewsEntity entity = newsEntities.get(position - 1);

            // Non-empty name variants are collected in the order name, full name, old full name,
            // so highlightUserName can bold whichever of them appear in the alert.
            List<String> names = new ArrayList <String>();
            if (entity.getName() != null && ! entity.getName().equals(""))
                names.add(entity.getName());
            if (entity.getFull_name() != null && ! entity.getFull_name().equals(""))
                names.add(entity.getFull_name());
            if (entity.getFull_name_old() != null && ! entity.getFull_name_old().equals(""))
                names.add(entity.getFull_name_old());

            rowHolder.itemText.setText(Html.fromHtml(highlightUserName(entity.getAlert(), names)), TextView.BufferType.SPANNABLE);



            // TimeUtils.getAgo yields an optional number and a string. With a null number only the
            // string is shown; otherwise both are joined with no separator, e.g. 5 and "m" give
            // "5m".
            Pair<Integer, String> timeAgo = TimeUtils.getAgo(System.currentTimeMillis(), entity.getCreated().longValue());

            String date = "";
            if (timeAgo.first != null)
                date += timeAgo.first + "" + timeAgo.second;
            else
                date += timeAgo.second;

            rowHolder.itemDate.setText(date);

            // The avatar URL becomes the tag, and the callbacks compare each reply's tag with it,
            // so a reply for an entity whose row has since been recycled is dropped.
            rowHolder.itemAvatar.setTag(entity.getAvatar());
            Request.getBinaryResource(entity.getAvatar(), new RequestCallback() {
                @Override
                public void onSuccess(Response response) {
                    if (response.getTag().equals(rowHolder.itemAvatar.getTag())) {
                        // A non-null bitmap is rounded and shown unless the URL equals one of the
                        // two anonymous-avatar strings. Those cases and a null bitmap fall back to
                        // the default avatar chosen by the entity's sex.
                        if (response.getBitmap() != null &&
                                !(response.getTag().equals(context.getString(R.string.anonymous_avatar)) || response.getTag().equals(context.getString(R.string.anonymous_avatar_2)))) {
                            rowHolder.itemAvatar.setImageBitmap(ImageUtils.getRoundedCornerBitmap(response.getBitmap(), 90));
                        } else {
                            rowHolder.itemAvatar.setImageBitmap(DateImageStorage.getRoundedDefaultAvatar(entity.getSex().intValue() == User.FEMALE));
                        }
                    }
                }

                @Override
                public void onError(MobbError error) {
                    if (error.getTag().equals(rowHolder.itemAvatar.getTag())) {
                        // With error code 3 the user id and update value are posted to the
                        // corrupted-avatar path without a callback; the default avatar is shown on
                        // every matching error.
                        if (error.getErrorCode() == 3) {
                            String url = "v3/avatar/corrupted/<user_id>/<updated>/";
                            url = url.replace("<user_id>", "" + entity.getUser_id());
                            url = url.replace("<updated>", "" + entity.getUpdated());
                            Request.postResource(url, null, null);
                        }

                        rowHolder.itemAvatar.setImageBitmap(DateImageStorage.getRoundedDefaultAvatar(entity.getSex().intValue() == User.FEMALE));
                    }
                }
            });

            // The photo is hidden when the photo id is not positive or the news type is one of the
            // four listed types.
            boolean isPhotoInvisible = entity.getPhoto_id() <= 0 || entity.getType().intValue() == NewsEntity.NEW_MUTUAL_PHOTOS_FEW ||
                    entity.getType().intValue() == NewsEntity.EDIT_PROFILE_MANY ||
                    entity.getType().intValue() == NewsEntity.YOU_IN_TOP_100 ||
                    entity.getType().intValue() == NewsEntity.YOUR_MUTUAL_IN_TOP_100;
            if (isPhotoInvisible) {
                rowHolder.itemImage.setVisibility(View.GONE);
            } else {
                // The tag is set before the request so the callback can match it; a failed load
                // hides the image instead of leaving an old bitmap from a recycled row.
                rowHolder.itemImage.setTag(entity.getLow_resolution());
                rowHolder.itemImage.setVisibility(View.VISIBLE);
                Request.getBinaryResource(entity.getLow_resolution(), new RequestCallback() {
                    @Override
                    public void onSuccess(Response response) {
                        if (response.getTag().equals(rowHolder.itemImage.getTag())) {
                            rowHolder.itemImage.setImageBitmap(response.getBitmap());
                        }
                    }

                    @Override
                    public void onError(MobbError error) {
                        if (error.getTag().equals(rowHolder.itemImage.getTag())) {
                            rowHolder.itemImage.setVisibility(View.GONE);
                        }
                    }
                });
            }

            // The type icon is set synchronously from DateImageStorage on every bind.
            rowHolder.itemType.setImageBitmap(DateImageStorage.getNewsTypeImage(entity.getType()));
        }
        return row;

    }


    // returns the text with the user names wrapped in bold white HTML markup
    private String highlightUserName(String text, List<String> names) {
        // A null alert renders as an empty string.
        if (text == null)
            return "";

        // Names missing from the text are skipped. A name of 20 or more characters is replaced in
        // the text by its first 17 characters plus "...", and that 20-character form is what gets
        // highlighted. Duplicates are kept out so one name is not wrapped twice.
        List<String> filteredNames = new ArrayList <String> ();
        for (String name: names) {
            if (!text.contains(name))
                continue;
            if (name.length() >= 20) {
                String newName = "" + name.substring(0, 17) + "...";

                text = text.replace(name, newName);
                if (!filteredNames.contains(newName))
                    filteredNames.add(newName);
                continue;
            }
            if (!filteredNames.contains(name))
                filteredNames.add(name);
        }

        // Only the first occurrence of each name is wrapped, since indexOf finds the first match.
        for (String name: filteredNames) {
            // The markup ends with a space and the text resumes one character after the name, so
            // the character after the name is replaced by that space. Math.min keeps the index in
            // range when the name ends the text. For example, "Ann likes you" keeps " likes you"
            // after the bold "Ann".
            if (text.contains(name))
                text = text.substring(0, text.indexOf(name)) + "<font color='#ffffff'><b>" + name + "</b></font> " +
                        text.substring(Math.min(text.indexOf(name) + name.length() + 1, text.length()), text.length());
        }
        return text;
    }

}
