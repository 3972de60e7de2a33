/*
 * Shows a pull-to-refresh list holding the latest message of each chat, backed by two
 * index-aligned lists, messages and users, that the adapter reads directly. A server sync through
 * LastMessageDao.syncLastMessages ends in updateChats, which refreshes the activity's chat count
 * and rebuilds both lists from the local store in showDBMessages. Syncs start on resume, on pull,
 * on a new-message broadcast and after a dialog is deleted or a user is blocked. Scrolling syncs
 * each visible user's data once per fragment instance. The broadcast receiver is registered with
 * the host activity in onCreateView and removed in onDestroy.
 */
package com.talrovik.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talrovik.R;
import com.talrovik.activity.MainActivity;
import com.talrovik.activity.PrivateChatActivity;
import com.talrovik.activity.core.DateInstActivity;
import com.talrovik.adapter.LastMessageAdapter;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dao.LastMessageDao;
import com.talrovik.dao.PrivateChatDao;
import com.talrovik.dao.UserDao;
import com.talrovik.dto.Message;
import com.talrovik.dto.User;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.view.PullToRefreshList;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RightSlideMenu extends DateFragment {

	private PullToRefreshList messageslistView;
	
	private LastMessageAdapter messageAdapter;

	/**
	 * Handed to the adapter as these same list objects, so they are only cleared and refilled in
	 * place; showDBMessages keeps them aligned so users.get(i) belongs to messages.get(i).
	 */
	private List<Message> messages = new ArrayList<Message>();
	private List<User> users = new ArrayList<User>();
	/**
	 * User ids already synced by the scroll listener; never cleared, so each user is synced from
	 * scrolling at most once while this fragment lives.
	 */
	private List<Long> updated = new ArrayList<Long>();
	
	private TextView emptyText;
	
	private Button support;

	private BroadcastReceiver messageReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stored in the inherited view field before initControls, which finds every child view
		// through it.
		view = inflater.inflate(R.layout.right_sliding_menu, container, false);
		initControls();
		registerMessageReceiver();
		return view;
	}

	private void initControls() {
		messageslistView = (PullToRefreshList) view
				.findViewById(R.id.list);

		messageslistView.getListView().setSelector(R.drawable.chats_selector);
		messageslistView.getListView().setDividerHeight(1);
		messageslistView.setOnRefreshListener(new PullToRefreshList.OnRefreshListener() {

			@Override
			public void onRefresh() {
				updateOnPull();
			}
		});
		messageAdapter = new LastMessageAdapter(this,
				R.layout.last_message_list_item, messages, users);
		
		messageslistView.setAdapter(messageAdapter);
		
		// Refresh user data once for each chat that scrolls into view
		messageslistView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				List<User> forUpdate = new ArrayList<User>();
				// Positions past the end of messages are skipped, e.g. firstVisibleItem 8 and
				// visibleItemCount 4 with 10 messages checks only 8 and 9.
				for(int i = firstVisibleItem; i < (firstVisibleItem + visibleItemCount); i++){
					if(i < messages.size()){
						User user = UserDao.getUserById(messages.get(i).getUser_id());
						if(user != null){
							// The id is marked before the sync returns, so a failed sync is not
							// retried for that user from scrolling.
							if(!updated.contains(user.getUserId())){
								forUpdate.add(user);
								updated.add(user.getUserId());
							}
						}
					}
				}
				if(!forUpdate.isEmpty()){
					UserDao.syncUsers(forUpdate, new UserDao.Callback() {
						
						@Override
						public void onFinish() {
							// The callback can arrive after the fragment has left its
							// MainActivity; instanceof is also false when getActivity() returns
							// null, so nothing is redrawn then.
							if (getActivity() instanceof MainActivity) {
								showDBMessages();
							}
						}
					});
				}
			}
		});
		
		support = (Button) view.findViewById(R.id.supportButton);
		support.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				openSupportChat();
			}
		});

		emptyText = (TextView) view.findViewById(R.id.emptyText);
	}

	public void updateChats() {
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).updateChatsCount();
			showDBMessages();
		}
	}

	private void registerMessageReceiver() {
		messageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A new-message broadcast only starts a server sync; the list is redrawn when that
				// sync succeeds.
				if (intent.getAction().equals("com.talrovik.ON_NEW_MESSAGE_ACTION")) {
					syncDBMessages();
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.talrovik.ON_NEW_MESSAGE_ACTION");
		getActivity().registerReceiver(messageReceiver, intentFilter);
		
	}

	private void openSupportChat() {
		Intent intent = new Intent(getActivity(), PrivateChatActivity.class);
		// Opens the chat with companion id 1 in support mode; the result returns to the activity
		// under request code CHAT_SUPPORT.
		intent.putExtra("companionId", 1L);
		intent.putExtra("userName", "HotYooToo Support");
		intent.putExtra("isCompanionFemale", false);
		intent.putExtra("support", true);
		intent.putExtra("from", "Chats");
		getActivity().startActivityForResult(intent, DateInstActivity.CHAT_SUPPORT);
		getActivity().overridePendingTransition(R.anim.appear_from_bottom,
				R.anim.stay);
	}

	private void updateOnPull() {
		// When offline, the header is reset at once so the refresh indicator stops without a
		// request being sent.
		if (!getDateActivity().checkConnection()){
			messageslistView.resetHeader();
			return;
		}
		RequestCallback callback = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {
				updateChats();
				// onRefreshComplete is called on both success and error so the pull header is
				// hidden in either case.
				messageslistView.onRefreshComplete();
			}

			@Override
			public void onError(final MobbError error) {
				Log.e("Message fragement loading messages", error.getMessage());
				messageslistView.onRefreshComplete();
			}
		};
		LastMessageDao.syncLastMessages(callback);
	}

	public void showDBMessages() {
		messages.clear();
		messages.addAll(LastMessageDao.getLastMessages());
		users.clear();
		Iterator<Message> iterator = messages.iterator();
		while(iterator.hasNext()){
			Message message = iterator.next();
			User user = UserDao.getUserById(message.getUser_id());
			// Example: entries for A (valid), B (blocked) and C (no local user) leave messages [A]
			// and users [A]; B's stored last message is deleted, while C's entry is only dropped
			// from the list and stays in the store.
			if(user != null && !user.isBlocked() && !user.optDeleted()){
				users.add(user);
			} else {
				iterator.remove();
				if(user != null){
					LastMessageDao.deleteMessage(user.getUserId());
				}
			}
		}
		getActivity().registerForContextMenu(messageslistView.getListView());
		messageAdapter.notifyDataSetChanged();
		handleEmptyTextVisibility();
	}

	private void handleEmptyTextVisibility() {
		if (messages.isEmpty()) {
			emptyText.setVisibility(View.VISIBLE);
		} else {
			emptyText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Unlike updateOnPull, this skips the connection check and touches no refresh header; errors
	 * are only logged.
	 */
	public void syncDBMessages() {
		RequestCallback callback = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {
				updateChats();
			}

			@Override
			public void onError(final MobbError error) {
				Log.e("Message fragement loading messages", error.getMessage());
			}
		};
		LastMessageDao.syncLastMessages(callback);
	}

	public void joinChat(Message message) {
		User user = UserDao.getUserById(message.getUser_id());
		Bundle params = new Bundle();
		params.putBoolean("isDeleted", user.optDeleted());
		params.putLong("companionId", user.getUserId());
		params.putString("userName", user.getFullName());
		params.putString("avatar", user.getAvatar());
		params.putInt("online", user.getOnlineStatus());
		params.putBoolean("isCompanionFemale", user.getSex() == User.FEMALE);
		params.putString("from", "Chats");
		params.putLong("created", message.getCreated());
		// Only an entry without a message id has its new count set to zero and written back before
		// the chat opens.
		if (message.getMessage_id() == null) {
			message.setNew_count(0);
			LastMessageDao.updateMessage(message);
		}
		// Clears the activity's loading queues before handing over to the chat screen.
		getDateActivity().clearLoadingQueues();
		Intent intent = new Intent(getActivity(), PrivateChatActivity.class);
		intent.putExtras(params);
		getActivity().startActivityForResult(intent, DateInstActivity.CHAT_DEFAULT);
		getActivity().overridePendingTransition(R.anim.appear_from_right,
				R.anim.stay);
	}
	
	public void deleteDialog(final long userId){
		// Local data for the dialog is removed only after the server confirms the delete; on error
		// the local state stays as it was.
		final String url = "v3/pm/" + userId + "/";
		Request.deleteResource(url, new HashMap<String, Object>(), new RequestCallback() {
			
			@Override
			public void onSuccess(Response response) {
				LastMessageDao.deleteMessage(userId);
				PrivateChatDao.deleteDialog(userId);
				syncDBMessages();
			}
			
			@Override
			public void onError(MobbError error) {
				Log.e(TalrovikApp.getAppName() + RightSlideMenu.class.getName(), error.getMessage());
			}
		});
	}
	
	public void blockUser(final long userId, final boolean isSpam){
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("is_report", isSpam);
		// e.g. userId 42 gives "v3/users/42/"; is_report carries the spam flag.
		String url = "v3/users/<user_id>/".replace("<user_id>", "" + userId);
		
		Request.deleteResource(url, params, new RequestCallback() {
			
			@Override
			public void onSuccess(Response response) {
				AnalyticsUtils.blockUser();
				// The toast is shown only while hosted by MainActivity, but the sync runs
				// regardless.
				if (getActivity() instanceof MainActivity) {
					Toast.makeText(getActivity(), R.string.successful_block, 2000).show();
				}
				syncDBMessages();
			}
			
			@Override
			public void onError(MobbError error) {
				Log.e(TalrovikApp.getAppName() + RightSlideMenu.class.getName(), error.getMessage());
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(messageReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows the stored list right away, then syncs, so cached chats appear before the server
		// answers.
		updateChats();
		syncDBMessages();
	}
	
	@Override
	public String getAnalyticsName() {
		return null;
	}

	public PullToRefreshList getMessageslistView() {
		return messageslistView;
	}

}
