/*
 * The base for the hotbook tabs. It inflates a shared layout with a sticky-header grid, an
 * empty-state text and a clear-new button, and binds the grid to an adapter over two lists, new
 * users and old users. Subclasses fill those lists in showUsers and then call this showUsers. On
 * the first pass, this runs a one-time sync of the listed users, then shows or hides the empty
 * text. Scrolling drives the clear button's visibility through the subclass.
 */
package com.talrovik.view.hotbook;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.activity.MainActivity;
import com.talrovik.activity.core.DateInstActivity;
import com.talrovik.adapter.HotbookAdapter;
import com.talrovik.dao.UserDao;
import com.talrovik.dto.User;
import com.talrovik.fragment.HotbookFragment;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.view.hotbook.sticky.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

public abstract class HotbookTab extends FrameLayout {

	protected TextView emptyText;
	private Button clearNew;

	protected HotbookFragment hotbook;
	protected HotbookAdapter adapter;
	/**
	 * The adapter keeps these two list objects, so subclasses must refill them in place rather
	 * than assign new lists.
	 */
	protected List<User> newFansList = new ArrayList<User>();
	protected List<User> oldFansList = new ArrayList<User>();
	protected StickyGridHeadersGridView gridView;
	protected HotbookFragment.Tab tab = HotbookFragment.Tab.FANS;
	/**
	 * This becomes true once the first sync finishes and stays true afterwards, so the sync runs
	 * at most once per tab instance.
	 */
	protected boolean userSyncPerformed = false;

	public HotbookTab(HotbookFragment hotbook, HotbookFragment.Tab tab) {
		super(hotbook.getActivity(), null, 0);
		this.hotbook = hotbook;
		this.tab = tab;
		((LayoutInflater) hotbook.getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.hotbook_tab,
				this, true);
		// initControls calls the abstract getEmptyText from this constructor, so overrides must
		// not depend on subclass fields.
		initControls();
		initGridView();
	}

	protected void showUsers() {
		performUserSync();
		handleEmptyTextVisibility();
	}

	protected void handleEmptyTextVisibility() {
		if (newFansList.isEmpty() && oldFansList.isEmpty()) {
			emptyText.setVisibility(View.VISIBLE);
		} else {
			emptyText.setVisibility(View.GONE);
		}
	}

	private void initControls() {
		emptyText = (TextView) findViewById(R.id.emptyText);
		emptyText.setText(getEmptyText());
		clearNew = (Button) findViewById(R.id.clearNew);
		clearNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clearNew();
			}
		});
	}

	private void initGridView() {
		gridView = (StickyGridHeadersGridView) findViewById(R.id.hotbookListView);
		adapter = new HotbookAdapter(getDateActivity(), this, newFansList, oldFansList);
		gridView.setOnScrollListener(getScrollListener());
		// The display width in pixels picks the column count. A width of 540 or more gives three
		// columns, and 480 gives two.
		if (getActivity().getWindowManager()
				.getDefaultDisplay().getWidth() >= 540) {
			gridView.setNumColumns(3);
		} else {
			gridView.setNumColumns(2);
		}
		gridView.setAdapter(adapter);
	}

	/**
	 * Clears the new flags in the database for mutuals or fans, depending on the tab. It then
	 * reloads through showUsers and refreshes the likes count when hosted by MainActivity.
	 */
	private void clearNew() {
		if (tab == HotbookFragment.Tab.MUTUAL) {
			UserDao.clearNewMutuals();
		} else {
			UserDao.clearNewFans();
		}
		AnalyticsUtils.clearNew(tab == HotbookFragment.Tab.MUTUAL);
		showUsers();

		if (getContext() instanceof MainActivity) {
			((MainActivity) getContext()).updateLikes();
		}
	}

	protected abstract int getEmptyText();

	protected void setClearButtonVisibility(final int visibility) {
		// Acts only when the wanted visibility differs. The button slides 150 up into place, or
		// 150 down out of view, over 200 ms. Its visibility changes only when the slide ends.
		if (clearNew.getVisibility() != visibility) {
			if (visibility == View.VISIBLE) {
				// A request that arrives while a slide is still running is dropped. The visibility
				// has not changed yet, so the next scroll call retries it.
				if (clearNew.getAnimation() == null
						|| clearNew.getAnimation().hasEnded()) {
					Animation anim = new TranslateAnimation(0, 0, 150, 0);
					anim.setDuration(200);
					anim.setFillEnabled(true);
					anim.setFillAfter(true);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							clearNew.setVisibility(visibility);
						}
					});
					clearNew.startAnimation(anim);
				}
			} else {
				if (clearNew.getAnimation() == null
						|| clearNew.getAnimation().hasEnded()) {
					Animation anim = new TranslateAnimation(0, 0, 0, 150);
					anim.setDuration(200);
					anim.setFillEnabled(true);
					anim.setFillAfter(true);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							clearNew.setVisibility(visibility);
						}
					});
					clearNew.startAnimation(anim);
				}
			}
		}
	}

	private AbsListView.OnScrollListener getScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {}
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// This is true while the first visible item is fewer than three positions past the
				// new users. With 5 new users, item 7 gives 2 (true) and item 8 gives 3 (false).
				handleClearNewVisibility(firstVisibleItem - newFansList.size() < 3);
			}
		};
	}

	protected abstract void handleClearNewVisibility(boolean areNewShowen);
	public abstract void sync();
	public abstract boolean hideHeader(int position);

	/**
	 * When the sync finishes it calls showUsers again, which subclasses use to reload the lists.
	 * The flag is set before that call, so the second pass does not sync again.
	 */
	private void performUserSync() {
		if (!userSyncPerformed) {
			List<User> forUpdate = new ArrayList<User>();
			forUpdate.addAll(newFansList);
			forUpdate.addAll(oldFansList);

			UserDao.syncUsers(forUpdate, new UserDao.Callback() {
				public void onFinish() {
					userSyncPerformed = true;
					showUsers();
				}
			});
		}
	}

	protected DateInstActivity getDateActivity() {
		return (DateInstActivity) getActivity();
	}

	protected Activity getActivity() {
		return hotbook.getActivity();
	}

}
