/*
 * Binds one row per last message for the RightSlideMenu fragment. getView reuses a ContentHolder
 * of child views stored on each row's tag. It finds the message's author in the users list by user
 * id, then fills in the text, unread counter, online indicator, delivery status icon and avatar.
 * The avatar loads asynchronously through Request.getBinaryResource, and the ImageView's tag is
 * used to drop responses that arrive after the row has been rebound. Taps pass the message to the
 * fragment's joinChat; long presses open an action dialog whose choices call back into the
 * fragment to delete the dialog or block the user.
 */
package com.talrovik.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.cache.DateImageStorage;
import com.talrovik.dto.Message;
import com.talrovik.dto.User;
import com.talrovik.fragment.RightSlideMenu;
import com.talrovik.util.ImageUtils;
import com.sydaro.activity.InstActivity;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LastMessageAdapter extends ArrayAdapter<Message> {

    private RightSlideMenu fragment;
    private int layoutResourceId;
    /**
     * Same list passed to the ArrayAdapter constructor, so the base class's count and getView's
     * position both index into it.
     */
    private List<Message> messages = new ArrayList<Message>();
    /**
     * Authors are looked up here by user id for every row; a message whose author is absent gets
     * no name, avatar or click handlers.
     */
    private List<User> users = new ArrayList<User>();
    /**
     * Holds only the most recently opened action dialog; each long press replaces it.
     */
    private AlertDialog dialog;

    public LastMessageAdapter(RightSlideMenu fragment, int layoutResourceId, List<Message> messages, List<User> users) {
        super(fragment.getActivity(), layoutResourceId, messages);
        this.fragment = fragment;
        this.layoutResourceId = layoutResourceId;
        this.messages = messages;
        this.users = users;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        ContentHolder holder;

        // A null row means there is nothing to recycle, so the row is inflated and its child views
        // are cached in a ContentHolder on the row's tag; later calls then skip findViewById.
        if (row == null) {
            LayoutInflater layoutInflater = fragment.getActivity().getLayoutInflater();
            row = layoutInflater.inflate(layoutResourceId, parent, false);

            holder = new ContentHolder(row);
            row.setTag(holder);

        } else {
            holder = (ContentHolder) row.getTag();
        }

        final Message message = messages.get(position);

        // Under the mdpi resource configuration the unread counter is forced to 30dp, converted to
        // pixels by the activity's dp2px.
        if (fragment.getActivity().getResources().getString(R.string.screen_config).equals("mdpi")) {
            holder.newCounter.getLayoutParams().width = ((InstActivity) fragment.getActivity()).dp2px(30);
            holder.newCounter.requestLayout();
        }

        holder.itemMessage.setText(message.getMessage());

        showNewCount(holder, message);

        // Linear search; for example, a message with user_id 42 matches the first user whose id is
        // 42, and null comes back if there is none.
        final User author = getUserByMessage(message);

        if (author != null) {
            initClickOnItem(holder, message, author);
            showOnlineStatus(holder, author);
            holder.itemUserName.setText(author.getFullName());
            loadAvatar(holder.itemImage, author);
        }
        // Runs whether or not the author was found, since the status depends only on the message.
        showMessageStatus(message, holder);

        return row;
    }

    /**
     * Returns the first match, so duplicate ids in users resolve to the earliest entry; returns
     * null when nothing matches.
     */
    private User getUserByMessage(Message message) {
        User user = null;

        for (User candidate : users) {
            if (message.getUser_id() == candidate.getUserId()) {
                user = candidate;
                break;
            }
        }

        return user;
    }

    /**
     * For example, new_count 5 shows the counter as "5" with the new-state background and white
     * text; a count of zero or less hides the counter and restores the default background and the
     * fixed text color.
     */
    private void showNewCount(ContentHolder holder, Message message) {
        if (message.getNew_count() > 0) {
            holder.newCounter.setText("" + message.getNew_count());
            holder.newCounter.setVisibility(View.VISIBLE);
            holder.highlight.setBackgroundResource(R.drawable.chat_state_new);
            holder.itemMessage.setTextColor(Color.WHITE);

        } else {
            holder.newCounter.setVisibility(View.GONE);
            holder.highlight.setBackgroundResource(R.drawable.chat_state_default);
            holder.itemMessage.setTextColor(Color.parseColor("#d99797"));
        }
    }

    /**
     * The listeners are reassigned on every bind because holder views are reused across positions;
     * each closure captures this row's message and author.
     */
    private void initClickOnItem(ContentHolder holder,
                                 final Message message, final User author) {
        holder.highlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(message);
            }
        });

        holder.highlight.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                longClick(author);
                // Returning true consumes the long press, so the short click does not also fire.
                return true;
            }
        });
    }

    private void showOnlineStatus(ContentHolder holder, User author) {
        if (author.getOnlineStatus() == 1) {
            holder.onlineStatus.setVisibility(View.VISIBLE);

        } else {
            holder.onlineStatus.setVisibility(View.GONE);
        }
    }

    private void showMessageStatus(Message message, ContentHolder holder) {
        // Only outgoing messages show a delivery status; incoming ones and the mutual-like text,
        // matched against its string resource, show none.
        if (message.isIncoming() || message.getMessage().equals(getContext().getString(R.string.you_liked_each_other))) {
            holder.dialogStatus.setVisibility(View.GONE);

        } else {
            holder.dialogStatus.setVisibility(View.VISIBLE);
            // -1 hides the indicator; 0, 1 and 2 pick the matching status icon
            switch (message.getStatus()) {
                case -1: {
                    holder.dialogStatus.setVisibility(View.GONE);
                    break;
                }
                case 1: {
                    holder.dialogStatus.setImageResource(R.drawable.chat_status_d);
                    break;
                }
                case 0: {
                    holder.dialogStatus.setImageResource(R.drawable.chat_status_s);
                    break;
                }
                case 2: {
                    holder.dialogStatus.setImageResource(R.drawable.chat_status_r);
                    break;
                }
            }
        }
    }

    private void click(final Message message) {
        fragment.joinChat(message);
    }

    /**
     * User id 1 is offered only the delete action, while every other author gets all three. The
     * array order must match the which indexes handled in openActionsDialog.
     */
    private void longClick(final User author) {
        String[] actions;

        if (author != null) {
            if (author.getUserId() == 1) {
                actions = new String[]{"Delete dialog"};
                openActionsDialog(actions, author);

            } else {
                actions = new String[]{"Delete dialog", "Block user", "Report spam"};
                openActionsDialog(actions, author);
            }
        }
    }

    /**
     * Ordinary users get either a remote load or a sex-based placeholder. After that, fixed images
     * for optDeleted users and for id 1 are set, so these later images replace anything set
     * synchronously above.
     */
    private void loadAvatar(final ImageView iv, final User author) {
        if (!author.isDeleted() && author.getUserId() != 1) {
            String thumbnail = author.getAvatar();

            // A null avatar, or either anonymous-avatar string, gets the placeholder from
            // ImageUtils instead of a network request.
            if (thumbnail != null && !thumbnail.equals(getContext().getString(R.string.anonymous_avatar)) &&
                    !thumbnail.equals(getContext().getString(R.string.anonymous_avatar_2))) {
                // Tagging the view with the URL lets both callbacks ignore responses meant for a
                // row that has since been bound to another user.
                iv.setTag(thumbnail);

                RequestCallback requestCallback = new RequestCallback() {
                    @Override
                    public void onSuccess(Response response) {
                        if (iv.getTag().equals(response.getTag())) {
                            // Thumbnail-stage results are skipped, so only the full image is
                            // drawn, rounded with corner radius 250.
                            if (!response.isResultAThumb()) {
                                iv.setImageBitmap(ImageUtils.getRoundedCornerBitmap(response.getBitmap(), 250));
                            }
                        }
                    }

                    @Override
                    public void onError(MobbError error) {
                        if (error.getTag().equals(iv.getTag())) {
                            // error code 3: report the avatar as corrupted
                            if (error.getErrorCode() == 3) {
                                // Report sent with no callbacks; the path gets the author's id and
                                // updated value substituted, so id 42 yields
                                // v3/avatar/corrupted/42/ followed by that value.
                                Request.postResource("v3/avatar/corrupted/<user_id>/<updated>/"
                                        .replace("<user_id>", author.getUserId() + "")
                                        .replace("<updated>", author.getUpdated() + ""), null, null);
                            }

                            // Any failure for the current tag falls back to the sex-based
                            // placeholder.
                            iv.setImageBitmap(ImageUtils.getAvatar(fragment.getActivity(), author.getSex() == User.FEMALE));
                            Log.e(TalrovikApp.getAppName() + "/" + LastMessageAdapter.class.toString(), "Failed to load avatar " + error.getMessage());
                        }
                    }
                };

                Request.getBinaryResource(thumbnail, requestCallback);

            } else {
                iv.setImageBitmap(ImageUtils.getAvatar(fragment.getActivity(), author.getSex() == User.FEMALE));
            }
        }

        if (author.optDeleted()) {
            iv.setImageBitmap(DateImageStorage.getBannedAvatar());
        }

        if (author.getUserId() == 1) {
            iv.setImageBitmap(DateImageStorage.getDefaultImage(DateImageStorage.SUPPORT_AVATAR));
        }
    }

    /**
     * which is the tapped item's index in actions: 0 deletes the dialog, 1 calls blockUser with
     * false, and 2 calls it with true for the spam report.
     */
    private void openActionsDialog(String[] actions, final User author) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(author == null ? "Dialog" : "Dialog with " + author.getFullName())
                .setItems(actions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                fragment.deleteDialog(author.getUserId());
                                break;
                            }
                            case 1: {
                                fragment.blockUser(author.getUserId(), false);
                                break;
                            }
                            case 2: {
                                fragment.blockUser(author.getUserId(), true);
                                break;
                            }
                        }
                    }
                });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Child view lookups are done once per inflated row and kept on its tag.
     */
    static class ContentHolder {
        ImageView itemImage;
        TextView itemMessage;
        TextView itemUserName;
        TextView newCounter;
        ImageView onlineStatus;
        View highlight;
        ImageView dialogStatus;

        public ContentHolder(View row) {
            itemImage = (ImageView) row.findViewById(R.id.messageListViewItemImage);
            itemMessage = (TextView) row.findViewById(R.id.messageListViewItemMessage);
            itemUserName = (TextView) row.findViewById(R.id.messageListViewItemName);
            newCounter = (TextView) row.findViewById(R.id.newCounter);
            onlineStatus = (ImageView) row.findViewById(R.id.online_image);
            highlight = row.findViewById(R.id.highlight);
            dialogStatus = (ImageView) row.findViewById(R.id.dialogStatus);
        }
    }
}
