/*
 * A tab listing votes. Every vote goes into the old list, and the new list stays empty. All
 * headers and the clear button are always hidden.
 */
package com.talrovik.view.hotbook;

import android.view.View;

import com.talrovik.R;
import com.talrovik.dao.UserDao;
import com.talrovik.dto.User;
import com.talrovik.fragment.HotbookFragment;
import com.sydaro.connect.SimpleListener;

import java.util.List;

public class VoteTab extends HotbookTab {

	public VoteTab(HotbookFragment hotbook) {
		super(hotbook, HotbookFragment.Tab.VOTES);
	}

	@Override
	public void showUsers() {
		UserDao.getVotes(new SimpleListener() {
			@Override
			public void perform(Object... params) {
				oldFansList.clear();
				oldFansList.addAll((List<User>) params[0]);
				VoteTab.super.showUsers();
				adapter.notifyDataSetChanged();
				hotbook.showNewCounters();
			}
		});
		// The button is hidden at once, before the asynchronous load returns.
		setClearButtonVisibility(View.INVISIBLE);
	}

	@Override
	public void sync() {
		UserDao.syncVotes(new UserDao.Callback() {
			public void onFinish() {
				showUsers();
			}
		});
	}

	@Override
	public boolean hideHeader(int position) {
		// No headers are shown, since there is no new section here.
		return true;
	}

	@Override
	protected void handleClearNewVisibility(boolean areNewShowen) {
		setClearButtonVisibility(View.INVISIBLE);
	}

	@Override
	protected int getEmptyText() {
		return R.string.you_have_no_votes;
	}

}
