/*
 * Lists users to choose from, each row showing a name, a full name and a rounded avatar loaded
 * asynchronously. Tapping a row starts ChooseWishActivity with the user's Instagram id, avatar
 * URL, username and full name as extras, then finishes the current activity. The context passed in
 * must be an Activity, because it is cast both to inflate rows and to start the next screen.
 */
package com.talrovik.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.activity.ChooseWishActivity;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.User;
import com.talrovik.util.ImageUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.ArrayList;
import java.util.List;

public class ChooseFriendAdapter extends BaseAdapter {

    /**
     * The log tag is the app name, then "/", then this class's toString, which gives "class "
     * followed by the full class name.
     */
    private final static String TAG = TalrovikApp.getAppName() + "/" + ChooseFriendAdapter.class.toString();

    /**
     * The empty initial list is replaced by the one passed to the constructor.
     */
    private List<User> users = new ArrayList<User>();
    private Context context;

    public ChooseFriendAdapter(Context context, List<User> users) {
        this.users = users;
        this.context = context;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem and getItemId return null and 0 for every position, so callers cannot get a user
        // through them.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ContentHolder holder;

        if (row == null) {
            row = ((Activity) context).getLayoutInflater().inflate(R.layout.choose_friend_item, parent,
                    false);
            holder = new ContentHolder(row);
            row.setTag(holder);
        } else {
            holder = (ContentHolder) row.getTag();
        }

        final ContentHolder capturedHolder = holder;
        final User user = users.get(position);

        holder.userName.setText(user.getName());
        holder.fullName.setText(user.getFullName());

        // The avatar URL stored as the tag lets the callback detect that a recycled row now shows
        // another user.
        holder.avatar.setTag(user.getAvatar());
        Request.getBinaryResource(user.getAvatar(), new RequestCallback() {

            @Override
            public void onSuccess(Response response) {
                // Applies the image only if the row still shows this avatar, passing 200 to
                // getRoundedCornerBitmap before display.
                if (capturedHolder.avatar.getTag().equals(response.getTag())) {
                    capturedHolder.avatar.setImageBitmap(ImageUtils.getRoundedCornerBitmap(response.getBitmap(), 200));
                }
            }

            @Override
            public void onError(MobbError error) {
                // Only the error code is logged; the avatar keeps whatever image the recycled row
                // already had.
                Log.e(TAG, error.getErrorCode() + "");
            }
        });

        // A new listener is set on each bind and captures this position's user, so a recycled row
        // opens the right friend. Finishing after the transition removes this list from the back
        // stack, so going back from ChooseWishActivity does not return here.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int instagramId = user.getInstagram_id();
                String avatar = user.getAvatar();
                String username = user.getName();
                String fullname = user.getFullName();

                Intent intent = new Intent(context, ChooseWishActivity.class);

                // The receiving activity has to read these exact extra keys.
                intent.putExtra("instagramId", instagramId);
                intent.putExtra("avatar", avatar);
                intent.putExtra("username", username);
                intent.putExtra("fullname", fullname);

                ((Activity) context).startActivity(intent);

                ((Activity) context).overridePendingTransition(R.anim.appear_from_right, R.anim.stay);

                ((Activity) context).finish();
            }
        });

        return row;
    }

    /**
     * Holds a row's views; layout is the container that takes the row's clicks.
     */
    static class ContentHolder {
        TextView userName;
        TextView fullName;
        ImageView avatar;
        LinearLayout layout;

        public ContentHolder(View row) {
            userName = (TextView) row.findViewById(R.id.friendName);
            fullName = (TextView) row.findViewById(R.id.friendFullname);
            avatar = (ImageView) row.findViewById(R.id.image);
            layout = (LinearLayout) row.findViewById(R.id.layout);
        }
    }
}
