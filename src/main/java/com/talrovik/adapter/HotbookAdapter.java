/*
 * Shows fans in a two-column grid with sticky section headers: new fans first, then viewed fans,
 * merged into one users list. The adapter holds newFans and viewedFans by reference and rebuilds
 * users from them on every notifyDataSetChanged. Callers should change those lists and then
 * notify. getView draws placeholder avatars while blur is set, otherwise real user data with an
 * asynchronously loaded avatar. A tap clears the user's new flag and opens ProfileActivity. Header
 * ids and titles derive from the two list sizes, and the tab decides whether a header is hidden.
 */
package com.talrovik.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.activity.MainActivity;
import com.talrovik.activity.stub.ProfileActivity;
import com.talrovik.cache.DateImageStorage;
import com.talrovik.dao.UserDao;
import com.talrovik.dto.User;
import com.talrovik.util.FakeAvatarsUtil;
import com.talrovik.util.ImageUtils;
import com.talrovik.view.hotbook.HotbookTab;
import com.talrovik.view.hotbook.sticky.StickyGridHeadersSimpleAdapter;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.sydaro.util.MyLog;

import java.util.ArrayList;
import java.util.List;

public class HotbookAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    private Context context;
    private boolean blur;
    private List<User> newFans;
    private List<User> viewedFans;
    /**
     * Derived from newFans and viewedFans; only notifyDataSetChanged and the constructor refill
     * it.
     */
    private List<User> users = new ArrayList<>();

    private int columns = 2;
    private HotbookTab tab;

    public HotbookAdapter(Context context, HotbookTab tab, List<User> newFans,
                          List<User> viewedFans) {
        this.context = context;
        this.newFans = newFans;
        this.viewedFans = viewedFans;
        this.tab = tab;
        this.users.addAll(this.newFans);
        this.users.addAll(this.viewedFans);
    }

    @Override
    public void notifyDataSetChanged() {
        users.clear();
        users.addAll(this.newFans);
        users.addAll(this.viewedFans);
        super.notifyDataSetChanged();
    }

    public int getNumColumns() {
        return columns;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int i) {
        return users.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so ids shift when the lists change.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup viewGroup) {
        View resultView = convertView;
        final ContentHolder holder;
        // A recycled view tagged with the string "divider" holds no ContentHolder, so a fresh item
        // is inflated instead.
        if (resultView == null || resultView.getTag().equals("divider")) {
            resultView = ((Activity)context).getLayoutInflater().inflate(R.layout.hotbook_item, viewGroup, false);
            holder = new ContentHolder(resultView);
            resultView.setTag(holder);
        } else {
            holder = (ContentHolder) resultView.getTag();
        }
        if (blur) {
            initFakeItemForColumn(holder, position);
        } else {
            initRealItemForColumn(holder, position);
        }
        return resultView;
    }

    private void initFakeItemForColumn(ContentHolder item, int position) {
        item.fakeStub.setVisibility(View.VISIBLE);
        item.likeItem.setVisibility(View.GONE);
        // The placeholder image is picked by position, so a given cell keeps the same fake avatar
        // across redraws.
        item.fakeStub.setImageResource(FakeAvatarsUtil.getFakeAvatar(position));
    }

    private void initRealItemForColumn(ContentHolder likeItem, final int position) {
        likeItem.fakeStub.setVisibility(View.GONE);
        likeItem.likeItem.setVisibility(View.VISIBLE);
        final User user = users.get(position);
        // The avatar URL as tag lets setAvatar's callbacks skip results for a row that was
        // rebound.
        likeItem.photo.setTag(user.getAvatar());
        setAvatar(likeItem, user);
        likeItem.nameText.setText(users.get(position).getFullName());
        // A deleted user shows "Deleted" instead of an age. Otherwise an age like 25 shows as 25
        // plus the _years string, and an age of 0 or less leaves the field empty.
        if (user.optDeleted())
            likeItem.ageText.setText("Deleted");
        else {
            // Cleared first because the recycled row may still show another user's age.
            likeItem.ageText.setText("");
            if (user.getAge() > 0)
                likeItem.ageText.setText(user.getAge() + context.getString(R.string._years));
        }
        // Only online status 1 shows the indicator; any other value hides it.
        if (user.getOnlineStatus() == 1)
            likeItem.onlineStatus.setVisibility(View.VISIBLE);
        else
            likeItem.onlineStatus.setVisibility(View.GONE);
        // Clicks go to the pressedState overlay, not the whole row.
        likeItem.pressedState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfileActivity(user);
            }
        });
    }

    private void openProfileActivity(User user) {
        // The new flag is cleared and saved before navigating, so the user counts as viewed from
        // now on.
        if (user.isNew()) {
            user.setNew(false);
            UserDao.updateUser(user);
        }
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("userId", user.getUserId());
        intent.putExtra("userName", user.getFullName());
        intent.putExtra("userAge", user.getAge());
        intent.putExtra("userCity", user.getCityName());
        intent.putExtra("userAva", user.getAvatar());
        intent.putExtra("isDeleted", user.optDeleted());

        // Mutual fans are labelled "Mutuals", all others "Your Fans".
        if (user.isMutual()) {
            intent.putExtra("from", "Mutuals");
        }
        else {
            intent.putExtra("from", "Your Fans");
        }

        ((Activity)context).startActivityForResult(intent, MainActivity.DISAPPEAR_TO_RIGHT_REQUEST);
        ((Activity)context).overridePendingTransition(R.anim.appear_from_right, R.anim.stay);
    }

    /**
     * Deleted users get the banned avatar at once, with no request. On success, a null bitmap or
     * either anonymous-avatar tag gives the generic avatar for the user's sex. Anything else is
     * shown with corner radius 250. Errors also fall back to the generic avatar.
     */
    private void setAvatar(final ContentHolder likeItem, final User user) {
        if(user.optDeleted())
            likeItem.photo.setImageBitmap(DateImageStorage.getBannedAvatar());
        else {
            Request.getBinaryResource(
                    user.getAvatar(),
                    new RequestCallback() {
                        @Override
                        public void onSuccess(Response response) {
                            if (response.getTag().equals(likeItem.photo.getTag())) {
                                if (response.getBitmap() != null && !response.getTag().equals(context.getString(R.string.anonymous_avatar))
                                        && !response.getTag().equals(context.getString(R.string.anonymous_avatar_2)))
                                    likeItem.photo.setImageBitmap(ImageUtils.getRoundedCornerBitmap(response.getBitmap(),250));
                                else
                                    likeItem.photo.setImageBitmap(ImageUtils.getAvatar(context,user.getSex()==User.FEMALE));
                            }
                        }

                        @Override
                        public void onError(MobbError error) {
                            // Only errors for the avatar this row still shows are handled; stale
                            // ones are ignored.
                            if (error.getTag().equals(likeItem.photo.getTag())) {
                                if (error.getErrorCode() == 3){
                                    // Error code 3 reports the avatar to the server; e.g. user id
                                    // 42 and updated 17 post to "v3/avatar/corrupted/42/17/".
                                    Request.postResource("v3/avatar/corrupted/<user_id>/<updated>/"
                                            .replace("<user_id>", user.getUserId() + "")
                                            .replace("<updated>", user.getUpdated() + ""), null, null);
                                }
                                likeItem.photo.setImageBitmap(ImageUtils.getAvatar(context,user.getSex()==User.FEMALE));
                                MyLog.e(HotbookAdapter.this, error.getMessage());
                            }
                        }
                    });
        }
    }

    @Override
    public View getHeaderView(int sectionIndex, View convertView, ViewGroup parent) {
        HeaderContentHolder headerHolder;
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.hotbook_item_header, parent, false);
            headerHolder = new HeaderContentHolder(convertView);
            convertView.setTag(headerHolder);
        } else
            headerHolder = (HeaderContentHolder) convertView.getTag();
        if (sectionIndex == 0)
            headerHolder.textView.setText("NEW " + newFans.size());
        else
            headerHolder.textView.setText("VIEWED " + viewedFans.size());
        // The tab can hide a header per section; the view is still returned, just set GONE.
        convertView.setVisibility(tab.hideHeader(sectionIndex) ? View.GONE : View.VISIBLE);
        return convertView;
    }

    public void setBlur(boolean blur) {
        this.blur = blur;
    }

    static class ContentHolder {
        TextView ageText;
        TextView nameText;
        ImageView photo;
        LinearLayout likeItem;
        ImageView onlineStatus;
        ImageView fakeStub;
        View pressedState;

        public ContentHolder(View row) {
            ageText = (TextView) row.findViewById(R.id.age);
            nameText = (TextView) row.findViewById(R.id.name);
            photo = (ImageView) row.findViewById(R.id.image);
            likeItem = (LinearLayout) row.findViewById(R.id.likeItemLayout);
            onlineStatus = (ImageView) row.findViewById(R.id.onlineImage);
            fakeStub = (ImageView) row.findViewById(R.id.fakeStub);
            pressedState = row.findViewById(R.id.pressedState);
        }
    }

    @Override
    public long getHeaderId(int i) {
        // Positions inside newFans get id 1 and the rest id 0. E.g. with 3 new fans, positions 0
        // to 2 give 1 and position 3 onwards gives 0.
        return i >= newFans.size() ? 0 : 1;
    }

    protected class HeaderContentHolder {
        public TextView textView;

        public HeaderContentHolder(View row) {
            textView = (TextView) row.findViewById(R.id.hotbookHeader);
        }
    }
}
