/*
 * Shows the accounts the user follows so one can be chosen while creating a wish, with a local
 * search over that list. loadData fetches v3/following/ and refills the friends list that the main
 * adapter shares. The search bar is opened by a button; pressing the keyboard's search action
 * filters friends by full name or name and puts a temporary adapter on the list, and ending the
 * filter puts the main adapter back. isInFilterMode makes Back close the search before it leaves
 * the screen.
 */
package com.talrovik.activity;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrovik.R;
import com.talrovik.activity.core.AbstractCreateWishActivity;
import com.talrovik.adapter.ChooseFriendAdapter;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.User;
import com.talrovik.view.SearchEditText;
import com.talrovik.view.SearchTextChangedListener;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.sydaro.connect.SimpleListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ChooseFriendActivity extends AbstractCreateWishActivity {

	private static final String TAG = TalrovikApp.getAppName() + "/"
			+ ChooseFriendActivity.class.toString();
	private ChooseFriendAdapter adapter;
	private List<User> friends = new ArrayList<User>();
	private SearchEditText searchView;
	private EditText editText;
	private boolean isInFilterMode;
	private TextView title;
	private ImageButton openSearchButton;
	/**
	 * Static, so it is shared by all instances and set through setContextParent.
	 */
	private static Context contextParent;


	public static void setContextParent(Context context) {
		contextParent = context;
	}

	@Override
	protected void loadData() {
		if (!checkConnection()) {
			progressbar.setVisibility(View.GONE);
			return;
		}

		Request.getResource("v3/following/",
				new HashMap<String, Object>(), new RequestCallback() {

					@Override
					public void onSuccess(Response response) {
						try {
							JSONArray followingsArray = response.getJsonResult()
									.getJSONArray("followings");
							friends.clear();
							friends.addAll(Response.deserializeArray(
									User.class, followingsArray));
							adapter.notifyDataSetChanged();
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage());
						}
						progressbar.setVisibility(View.GONE);
					}

					@Override
					public void onError(MobbError error) {
						Log.e(TAG, "" + error.getErrorCode());
						Toast.makeText(
								ChooseFriendActivity.this,
								getString(R.string.could_not_get_followings),
								Toast.LENGTH_LONG).show();
						progressbar.setVisibility(View.GONE);
					}
				});
	}

	@Override
	protected void readIntent() {
		// A missing "wishId" extra gives 0.
		wishId = getIntent().getLongExtra("wishId", 0);
	}

	@Override
	protected void initControls() {
		// listView and progressbar are assigned here for use by loadData and performSearch.
		listView = (ListView) findViewById(R.id.choose_wish_listView);
		adapter = new ChooseFriendAdapter(this, friends);
		listView.setAdapter(adapter);
		progressbar = (ProgressBar) findViewById(R.id.choose_friend_spinner);
		title = (TextView) findViewById(R.id.title);
		openSearchButton = (ImageButton) findViewById(R.id.open_search_field);
		openSearchButton.setVisibility(View.VISIBLE);
		openSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startFiler();
			}
		});
		searchView = (SearchEditText) findViewById(R.id.filter);
		initSearchView();
	}

	private void initSearchView() {
		// Typing alone does nothing; filtering runs only on the keyboard's search action.
		searchView
				.setOnSearchTextChangedListener(new SearchTextChangedListener() {
					@Override
					public void change(String text) {
					}
				});
		searchView.setOnClearListener(new SimpleListener() {

			@Override
			public void perform(Object... params) {
				endFiler();
			}
		});
		editText = searchView.getEditText();
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Searches only for IME_ACTION_SEARCH with at least one non-space character: "  "
				// strips to "" and is ignored, and focus is posted back to the field. Returning
				// false in that case leaves the event to default handling.
				boolean result = false;
				String queryWithoutSpaces = editText.getText().toString()
						.replaceAll(" ", "");
				if ((actionId == EditorInfo.IME_ACTION_SEARCH)
						&& (queryWithoutSpaces.length() != 0)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							editText.getWindowToken(), 0);
					// The query is passed with its spaces, so "an n" must appear as typed.
					performSearch(editText.getText().toString());
					result = true;
				} else {
					// Keep focus in the search field
					editText.post(new Runnable() {
						@Override
						public void run() {
							editText.requestFocus();
						}
					});
				}
				return result;
			}
		});
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == false) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							editText.getWindowToken(), 0);
				}
			}
		});
	}

	/**
	 * An empty query restores the full adapter. Otherwise matching is a case-insensitive substring
	 * test on full name or name, so "ann" matches "Joanna"; with no friends loaded the current
	 * adapter stays. The no-results text follows the count of whichever adapter is now set.
	 */
	private void performSearch(String searchRequest) {
		if (searchRequest.equals("")) {
			listView.setAdapter(adapter);
		} else if (friends != null && friends.size() != 0) {
			List<User> searchResult = new LinkedList<User>();
			for (User friend : friends) {
				if (friend.getFullName().toLowerCase()
						.contains(searchRequest.toLowerCase())
						|| friend.getName().toLowerCase()
								.contains(searchRequest.toLowerCase())) {
					searchResult.add(friend);
				}
			}
			ChooseFriendAdapter tmpAdapter = new ChooseFriendAdapter(this,
					searchResult);
			listView.setAdapter(tmpAdapter);
		}
		if (listView.getCount() == 0) {
			findViewById(R.id.noResultsText).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.noResultsText).setVisibility(View.GONE);
		}
	}

	private void startFiler() {
		isInFilterMode = true;
		searchView.setVisibility(View.VISIBLE);
		// Simulated touch to focus the search field
		searchView.getEditText().dispatchTouchEvent(
				MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock
						.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		openSearchButton.setVisibility(View.INVISIBLE);
		title.setVisibility(View.INVISIBLE);
	}

	/**
	 * Restores the full list before clearing the text, then hides the bar and asks for the soft
	 * keyboard to be hidden.
	 */
	private void endFiler() {
		performSearch("");
		editText.setText("");
		isInFilterMode = false;
		searchView.setVisibility(View.INVISIBLE);
		openSearchButton.setVisibility(View.VISIBLE);
		title.setVisibility(View.VISIBLE);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	protected void initNavBar() {
		setUpBackButton();
		setNavBarTitle(getString(R.string.choose_a_friend));
	}

	@Override
	public String getAnalyticsName() {
		return "Create wish: Choose a friend";
	}

	@Override
	public void onBackPressed() {
		// While filtering, Back only closes the search; otherwise it leaves with the slide
		// animation.
		if (isInFilterMode == true) {
			endFiler();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.appear_from_left,
					R.anim.disappear_to_right);
		}
	}
}
