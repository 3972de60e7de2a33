/*
 * Shows a one-to-one chat as a list of message bubbles, drawing the backing list in reverse so its
 * last element is at the top of the list view. getView picks an incoming or outgoing row layout
 * and caches that row's views in a ContentHolder kept as the row tag. It then fills in the text
 * and time and hands off to initIncoming or initOutgoing. Incoming rows load the companion's
 * avatar asynchronously and open the companion's profile on click. Outgoing rows show a
 * delivery-status icon. The companion setters must run before rows are drawn, because getView
 * reads those fields on every call.
 */
package com.talrovik.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.activity.core.DateInstActivity;
import com.talrovik.activity.stub.ProfileActivity;
import com.talrovik.cache.DateImageStorage;
import com.talrovik.dto.Message;
import com.talrovik.fragment.ProfileFragment;
import com.talrovik.util.ImageUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PrivateChatAdapter extends ArrayAdapter<Message> {

	private Context context;
	private List<Message> messages = new ArrayList<Message>();
	private boolean isSupport;

	private String companionAvatar;
	private boolean isCompanionFemale;
	private boolean isCompanionDeleted;

	private String myAvatar;
	private boolean isIamFemale;
	private long companionId;

	public PrivateChatAdapter(Context context, long companionId,
			int layoutResourceId, List<Message> messages, boolean isSupport) {

		super(context, layoutResourceId, messages);
		this.context = context;
		this.messages = messages;
		this.isSupport = isSupport;
		this.companionId = companionId;
	}

	public void setCompanionAvatar(String companionAvatarUrl,
			boolean isCompanionFemale) {
		companionAvatar = companionAvatarUrl;
		this.isCompanionFemale = isCompanionFemale;
	}

	public void setMyAvatar(String myAvatarUrl, boolean isFemale) {
		myAvatar = myAvatarUrl;
		isIamFemale = isFemale;
	}

	public void setIsCompanionDeleted(boolean companionDeleted) {
		this.isCompanionDeleted = companionDeleted;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ContentHolder holder;
		// Position p maps to index size - p - 1, so with 5 messages, position 0 shows index 4 and
		// position 4 shows index 0.
		final Message message = messages.get(messages.size() - position - 1);
		View row = convertView;

		LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		if (row == null) {
			if (message.isIncoming()) {
				row = inflater.inflate(R.layout.private_chat_incoming_list_item,
						parent, false);
			} else {
				row = inflater.inflate(R.layout.private_chat_list_item, parent,
						false);
			}
			holder = new ContentHolder(row, message.isIncoming());

			row.setTag(holder);
		} else {
			holder = (ContentHolder) row.getTag();

			// A recycled row of the other direction has a different layout, and its holder may
			// lack avatar and pressedState, so a fresh row is inflated.
			if (holder.isIncoming != message.isIncoming()) {
				if (message.isIncoming()) {
					row = inflater.inflate(
							R.layout.private_chat_incoming_list_item, parent,
							false);
				} else {
					row = inflater.inflate(R.layout.private_chat_list_item,
							parent, false);
				}

				holder = new ContentHolder(row, message.isIncoming());

				row.setTag(holder);
			}

		}

		showMessageText(holder, message);

		showMessageTime(holder, message);

		if (message.isIncoming()) {
			initIncoming(holder, message);
		} else {
			initOutgoing(holder, message);
		}

		return row;
	}

	private void showMessageText(ContentHolder holder, final Message message) {
		holder.itemMessage.setText(message.getMessage());
	}

	private void showMessageTime(ContentHolder holder, final Message message) {

		// getCreated is in seconds. Values of zero or below act as markers: -1 becomes -1000 and
		// shows the send-error text, and -10000 becomes -10000000 and clears the time.
		long millis = message.getCreated() * 1000L;
		if (millis > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(millis);
			Date date = cal.getTime();

			// Today's messages show only the time, such as "3:05 pm". Older ones add day and
			// month, such as "07.03 3:05 pm". Both are lowercased.
			if (DateUtils.isToday(millis)) {
				String timeString = new SimpleDateFormat("h:mm a").format(date);
				holder.itemMessageTime.setText(timeString.toLowerCase());
			} else {
				String timeString = new SimpleDateFormat("dd.MM h:mm a")
						.format(date);

				holder.itemMessageTime.setText(timeString.toLowerCase());
			}

		} else {
			if (millis == -1000) {
				holder.itemMessageTime.setText(R.string.send_error);
			}
			
			if (millis == -10000000) {
				holder.itemMessageTime.setText("");
			}
			
		}

	}

	private void initIncoming(final ContentHolder holder, Message message) {
		holder.layout.setGravity(Gravity.LEFT);

		holder.itemMessage.setBackgroundDrawable(context.getResources()
				.getDrawable(R.drawable.private_chat_incoming_bubble));
		holder.itemMessage.setPadding(30, 15, 10, 15);

		// A network load is started only when the avatar URL is known, the companion is not
		// deleted, and the companion id is not 1, which gets the fixed support image below.
		if (companionAvatar != null && (!isCompanionDeleted)
				&& (companionId != 1)) {

			// The view tag lets onError ignore failures that belong to a URL other than the one
			// this row last requested. onSuccess compares the response tag with companionAvatar
			// instead.
			holder.avatar.setTag(companionAvatar);

			Request.getBinaryResource(companionAvatar, new RequestCallback() {

				@Override
				public void onSuccess(Response response) {
					if (companionAvatar.equals(response.getTag())) {

						// A missing bitmap, or either of the two anonymous-avatar URLs, falls back
						// to the rounded default avatar for the companion's sex.
						if (response.getBitmap() != null
								&& !response
										.getTag()
										.equals(context
												.getString(R.string.anonymous_avatar))
								&& !response
										.getTag()
										.equals(context
												.getString(R.string.anonymous_avatar_2))) {
							holder.avatar.setImageBitmap(ImageUtils
									.getRoundedCornerBitmap(
											response.getBitmap(), 90));
						} else {

							holder.avatar
									.setImageBitmap(DateImageStorage
											.getRoundedDefaultAvatar(isCompanionFemale));
						}

					}
				}

				@Override
				public void onError(MobbError error) {

					if (error.getTag().equals(holder.avatar.getTag())) {
						holder.avatar
								.setImageBitmap(DateImageStorage
										.getRoundedDefaultAvatar(isCompanionFemale));
					}

				}
			});
		}

		// With no avatar URL and the companion not deleted, the default avatar is drawn directly.
		if (companionAvatar == null && !isCompanionDeleted) {
			holder.avatar.setImageBitmap(DateImageStorage
					.getRoundedDefaultAvatar(isCompanionFemale));
		}

		if (companionId == 1) {
			holder.avatar.setImageBitmap(ImageUtils.getRoundedCornerBitmap(
					DateImageStorage.getDefaultImage(DateImageStorage.SUPPORT_AVATAR), 100));
		}

		// This check comes after the others, so a deleted companion always ends with the banned
		// avatar. No request was started for that case.
		if (isCompanionDeleted) {
			holder.avatar.setImageBitmap(DateImageStorage.getBannedAvatar());
		}

		// Outside support chats, the tappable overlay opens ProfileActivity with the companion id
		// and CHAT as the previous screen. The context must be a DateInstActivity for this cast.
		if (!isSupport) {
			holder.pressedState.setVisibility(View.VISIBLE);

			holder.pressedState.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Bundle bundle = new Bundle();
					bundle.putLong("userId", companionId);
					bundle.putSerializable("previousScreen",
							ProfileFragment.PreviousScreen.CHAT);

					((DateInstActivity) context).navigateTo(
							ProfileActivity.class, bundle);

					((Activity) context).overridePendingTransition(
							R.anim.appear_from_right,
							R.anim.disappear_to_left);
				}
			});
		}

	}

	private void initOutgoing(final ContentHolder holder, Message message) {
		holder.layout.setGravity(Gravity.RIGHT);

		holder.itemMessage.setBackgroundDrawable(context.getResources()
				.getDrawable(R.drawable.private_chat_outcoming_bubble));
		holder.itemMessage.setPadding(10, 15, 30, 15);

		// The status logic takes the message's index in the backing list from indexOf, not the
		// display position.
		showMessageStatus(messages.indexOf(message), message, holder);
	}

	private void showMessageStatus(int position, final Message message,
			final ContentHolder holder) {

		// The status icon is shown only for outgoing messages that are not the mutual-like notice
		// and have no incoming message at an equal or lower list index. For [out, in, out], index
		// 2 finds the incoming message at index 1 and hides its icon, while index 0 shows its
		// icon.
		if (!message.isIncoming()
				&& !message.getMessage().equals(
						getContext().getString(R.string.you_liked_each_other))
				&& !isThereAnyIncomingMessageBelowPosition(position)) {

			holder.messageStatus.setVisibility(View.VISIBLE);

			switch (message.getStatus()) {

			// While sending, the icon is hidden and the time text is replaced with the sending
			// label. Statuses 0, 1 and 2 pick the three status drawables.
			case -1:
				holder.messageStatus.setVisibility(View.INVISIBLE);
				holder.itemMessageTime.setText(R.string.sending___);
				break;

			case 0:
				holder.messageStatus.setImageResource(R.drawable.message_status_s);
				break;

			case 1:
				holder.messageStatus.setImageResource(R.drawable.message_status_d);
				break;

			case 2:
				holder.messageStatus.setImageResource(R.drawable.message_status_r);
				break;

			}

		} else {
			holder.messageStatus.setVisibility(View.INVISIBLE);
		}

	}

	private boolean isThereAnyIncomingMessageBelowPosition(int position) {
		boolean result = false;

		// The loop scans from the given index down to 0. Lower indices are drawn lower on screen
		// because of the reversal in getView.
		for (int i = position; i >= 0; i--) {

			Message m = messages.get(i);

			if (m.isIncoming()) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Holds the row's views. avatar and pressedState are looked up only for incoming layouts and
	 * stay null otherwise. isIncoming records which layout the row was built from, and getView
	 * uses it to decide whether a recycled row can be reused.
	 */
	static class ContentHolder {
		TextView itemMessage;
		TextView itemMessageTime;
		ImageView avatar;
		ImageView messageStatus;
		LinearLayout layout;
		boolean isIncoming = false;
		View pressedState;

		public ContentHolder(View row, boolean isIncomingChat) {
			if (isIncomingChat) {
				avatar = (ImageView) row.findViewById(R.id.avatar);
				pressedState = row.findViewById(R.id.pressedState);
			}

			itemMessage = (TextView) row.findViewById(R.id.chatMessage);
			layout = (LinearLayout) row.findViewById(R.id.chatMessage_layout);

			itemMessageTime = (TextView) row.findViewById(R.id.messageTime);
			messageStatus = (ImageView) row.findViewById(R.id.messageStatus);
			this.isIncoming = isIncomingChat;
		}

	}
}
