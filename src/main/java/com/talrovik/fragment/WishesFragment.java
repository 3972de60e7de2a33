/*
 * Shows the user's wish answers in an expandable list, caching the raw server JSON as a string
 * under "answers" in private SharedPreferences. Each resume first draws from that cache, then
 * requests "v3/answers/"; on success the cache is overwritten and the list is drawn again. Every
 * draw parses the JSON into Answer objects, puts unread answers with text first and reports wish
 * and answer counts to analytics. The create button opens the friend chooser.
 */
package com.talrovik.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.talrovik.R;
import com.talrovik.activity.ChooseFriendActivity;
import com.talrovik.activity.ChooseWishActivity;
import com.talrovik.adapter.WishAnswersAdapter;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Answer;
import com.talrovik.util.AnalyticsUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WishesFragment extends DateFragment {

	private ExpandableListView listView;

	private WishAnswersAdapter adapter;

	private SharedPreferences preferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = inflater.inflate(R.layout.wishes_fragment, container, false);
		preferences = getActivity().getSharedPreferences(
				TalrovikApp.USER_PREF_NAME, Context.MODE_PRIVATE);
		// Both chooser activities receive the host activity through a static setter before either
		// can be started from this screen.
		ChooseFriendActivity.setContextParent(getActivity());
		ChooseWishActivity.setContextParent(getActivity());
		initControls();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		setNavBarTitle(getActivity().getString(R.string.secret_wishes));
		loadAnswers();
	}

	private void initControls() {
		listView = (ExpandableListView) view.findViewById(R.id.expList);
		adapter = new WishAnswersAdapter(getActivity());
		adapter.setList(listView);
		listView.setAdapter(adapter);
		view.findViewById(R.id.createWish).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AnalyticsUtils.wishesFirstTap(true);
						Intent intent = new Intent(getActivity(), ChooseFriendActivity.class);
						startActivity(intent);
						getActivity().overridePendingTransition(
								R.anim.appear_from_right, R.anim.stay);
					}
				});
	}

	private View createWishesPage() {
		LinearLayout wishesPage = (LinearLayout) getActivity()
				.getLayoutInflater().inflate(R.layout.wishes_page, null);
		wishesPage.findViewById(R.id.choose_wish).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AnalyticsUtils.wishesFirstTap(false);
						Intent intent = new Intent(getActivity(),
								ChooseWishActivity.class);
						startActivity(intent);
						getActivity().overridePendingTransition(
								R.anim.appear_from_right, R.anim.stay);
					}
				});
		return wishesPage;
	}

	private void loadAnswers() {
		// Drawing from the cache first keeps the list filled while the request runs; an error
		// leaves the cached list shown.
		setAnswers();
		RequestCallback callback = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {
				saveAnswers(response.getJsonResult());
				setAnswers();
			}

			@Override
			public void onError(MobbError error) {
			}
		};
		Request.getResource("v3/answers/", new HashMap<String, Object>(),
				callback);
	}

	private void saveAnswers(JSONObject json) {
		preferences.edit().putString("answers", json.toString())
				.commit();
	}

	private void setAnswers() {
		try {
			String ansString = preferences.getString("answers", "");
			// The empty-string default means nothing is cached yet; then the adapter is left
			// untouched and no analytics are sent.
			if (!ansString.equals("")) {
				JSONObject json = new JSONObject(ansString);
				Response response = new Response(json);
				List<Answer> answers = response.parseJSON(Answer.class);
				// sortAnswers removes items from its argument, so it gets a copy and answers keeps
				// every entry for the counts in sendAnalytics.
				adapter.setAnswers(sortAnswers(new ArrayList<Answer>(answers)));
				sendAnalytics(answers);
			}
		} catch (JSONException e) {
			Log.e(TalrovikApp.getAppName() + "/" + WishesFragment.class.getName(),
					e.getMessage());
		}
	}
	
	private void sendAnalytics(List<Answer> answers){
		int answeredWishCount = 0;
		for(Answer answer : answers){
			// Any type other than 0 counts as answered, e.g. types [0, 2, 1] report 2 answered out
			// of 3 wishes.
			if(answer.getAnswer_type() != 0){
				answeredWishCount++;
			}
		}
		AnalyticsUtils.setWishAnswersCount(answeredWishCount);
		AnalyticsUtils.setWishesCount(answers.size());
	}

	// Unread answers with text go first, the rest keep their order
	private List<Answer> sortAnswers(List<Answer> answers) {
		List<Answer> ret = new ArrayList<Answer>();
		for (Answer answer : answers) {
			if (!answer.isRead() && !answer.getAnswer_text().equals("")) {
				ret.add(answer);
			}
		}
		// Example: [a read, b unread with text, c unread with empty text] gives ret [b], leaves
		// [a, c], and returns [b, a, c].
		for (Answer answer : ret) {
			answers.remove(answer);
		}
		ret.addAll(answers);
		return ret;
	}

	@Override
	public String getAnalyticsName() {
		return "Wishes screen";
	}

}
