/*
 * The fans tab. For users without the pro version it blurs the grid, locks scrolling, hides all
 * headers and the empty text, and shows a subscribe panel whose button opens the subscribe screen.
 * Pro users get the plain mutual-tab behaviour with the fans list loaded.
 */
package com.talrovik.view.hotbook;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.talrovik.R;
import com.talrovik.activity.MainActivity;
import com.talrovik.activity.SubscribeActivity;
import com.talrovik.app.TalrovikApp;
import com.talrovik.fragment.HotbookFragment;
import com.talrovik.util.AnalyticsUtils;

public class FanTab extends MutualTab {
	private View subscribeDialog;

	/**
	 * Returning true for ACTION_MOVE consumes drags so the grid cannot scroll. Taps and other
	 * actions pass through.
	 */
	private OnTouchListener noScroll = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return event.getAction() == MotionEvent.ACTION_MOVE;
		}
	};

	public FanTab(HotbookFragment hotbook) {
		super(hotbook, HotbookFragment.Tab.FANS);
		createSubscribeDialog();
	}

	private void handleBlurVisibility() {
		if (!TalrovikApp.isProVersion) {
			adapter.setBlur(true);
			// Posting the call delays the jump to the first row until after any pending layout of
			// the grid.
			gridView.post(new Runnable() {
				public void run() {
					gridView.setSelection(0);
				}
			});
			gridView.setOnTouchListener(noScroll);
			gridView.setVerticalScrollBarEnabled(false);
			subscribeDialog.setVisibility(View.VISIBLE);
		} else {
			adapter.setBlur(false);
			gridView.setOnTouchListener(null);
			gridView.setVerticalScrollBarEnabled(true);
			if (subscribeDialog != null) subscribeDialog.setVisibility(View.GONE);
		}
	}

	@Override
	public void showUsers() {
		handleBlurVisibility();
		super.showUsers();
	}

	@Override
	protected void handleEmptyTextVisibility() {
		if (!TalrovikApp.isProVersion) {
			emptyText.setVisibility(View.GONE);
		} else {
			super.handleEmptyTextVisibility();
		}
	}

	@Override
	public boolean hideHeader(int position) {
		// Non-pro users see no headers at all. For pro users, only the first header is hidden, and
		// only when there are no new fans.
		return (newFansList.isEmpty() && position == 0) || !TalrovikApp.isProVersion;
	}

	private void createSubscribeDialog() {
		// The panel lives in the hotbook_tab layout that the base constructor has already inflated
		// into this view.
		subscribeDialog = findViewById(R.id.levelUpDialog);
		subscribeDialog.findViewById(R.id.subscribe_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openLevelUpActivity();
			}
		});
	}

	private void openLevelUpActivity() {
		AnalyticsUtils.levelUp();
		Intent intent = new Intent(getContext(), SubscribeActivity.class);
		((Activity) getContext()).startActivityForResult(intent, MainActivity.DISAPPEAR_TO_BOTTOM);
		((Activity) getContext()).overridePendingTransition(R.anim.appear_from_bottom, R.anim.stay);
	}

	@Override
	protected int getEmptyText() {
		return R.string.you_have_no_fans;
	}
}
