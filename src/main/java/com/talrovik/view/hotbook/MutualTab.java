/*
 * A tab listing new and old users from the local database. The tab value chooses mutuals or fans,
 * and sync fetches fresh likes before reloading.
 */
package com.talrovik.view.hotbook;

import android.view.View;

import com.talrovik.R;
import com.talrovik.activity.MainActivity;
import com.talrovik.dao.UserDao;
import com.talrovik.dto.User;
import com.talrovik.fragment.HotbookFragment;
import com.sydaro.connect.SimpleListener;

import java.util.List;

public class MutualTab extends HotbookTab {

	public MutualTab(HotbookFragment hotbook) {
		super(hotbook, HotbookFragment.Tab.MUTUAL);
	}

	public MutualTab(HotbookFragment hotbook, HotbookFragment.Tab tab) {
		super(hotbook, tab);
	}

	@Override
	public void showUsers() {
		// params[0] holds the new users and params[1] the old ones. The shared lists are refilled
		// before the base showUsers, so the empty text and the sync see fresh data.
		UserDao.getDBFansLists(tab == HotbookFragment.Tab.MUTUAL, new SimpleListener() {
			@Override
			public void perform(Object... params) {
				newFansList.clear();
				newFansList.addAll((List<User>) params[0]);
				oldFansList.clear();
				oldFansList.addAll((List<User>) params[1]);
				MutualTab.super.showUsers();
				adapter.notifyDataSetChanged();
				hotbook.showNewCounters();
			}
		});
	}

	@Override
	public void sync() {
		// After the likes sync finishes, the lists are reloaded and the likes count is refreshed
		// when MainActivity is the host.
		UserDao.syncLikes(new UserDao.Callback() {
			public void onFinish() {
				showUsers();
				if (getActivity() instanceof MainActivity) {
					((MainActivity) getActivity()).updateLikes();
				}
			}
		});
	}


	@Override
	public boolean hideHeader(int position) {
		return (newFansList.isEmpty()) && (position == 0);
	}


	@Override
	protected int getEmptyText() {
		return R.string.you_have_no_mutual;
	}

	@Override
	protected void handleClearNewVisibility(boolean areNewShowen) {
		// The clear button shows only when there are new users and the new section is near the top
		// of the view.
		if (newFansList.isEmpty() || !areNewShowen) {
			setClearButtonVisibility(View.INVISIBLE);
		} else {
			setClearButtonVisibility(View.VISIBLE);
		}
	}

}
