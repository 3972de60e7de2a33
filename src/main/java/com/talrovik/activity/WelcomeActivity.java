/*
 * Runs the welcome screen, where a new user chooses their own sex, the sex they are looking for
 * and a city, and then either goes to login or registers a demo account. onCreate wires the
 * controls, fills the radio-id maps and starts the city lookup. As the user edits, validation
 * quietly enables or disables the go button. On click, preRegister makes sure a location is
 * resolved before demoRegister posts the choices to the server. On success, demoRegister stores
 * the returned session, user id and token, then replaces this screen with the demo match screen.
 */
package com.talrovik.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.talrovik.R;
import com.talrovik.activity.stub.DemoFindMatchActivity;
import com.talrovik.adapter.CityAutoCompleteAdapter;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.DateAccount;
import com.talrovik.dto.User;
import com.talrovik.fragment.ProfileFragment;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.CityUtil;
import com.talrovik.util.OurAnalyticsUtils;
import com.sydaro.activity.InstActivity;
import com.sydaro.activity.NoSessionScreen;
import com.sydaro.app.MobbApp;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.sydaro.connect.SimpleListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class WelcomeActivity extends InstActivity implements NoSessionScreen {

	private RadioGroup youMaleFemale;
	private RadioGroup lookingMaleFemale;

	private Button logIn;
	private Button letsGo;
	private AutoCompleteTextView cityEdit;
	private CityUtil cityUtil;

	/**
	 * Maps radio button ids to User sex constants, filled by initIdMap. demoRegister looks up the
	 * checked id here; an unchecked group (-1) would give null, but validate(false) blocks that
	 * case first.
	 */
	private Map<Integer, Integer> id2sex = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> id2lookingFor = new HashMap<Integer, Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_activity);

		TalrovikApp.setDisplayWidth(getWindowManager().getDefaultDisplay().getWidth());
		initControls();
		initIdMap();
		initCity();

		// Keeps the soft keyboard hidden when the screen opens, even though the city field can
		// take focus.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	private void initControls() {
		// On mdpi and ldpi configs the main layout gets zero height with weight 4, so its height
		// comes from the weight share rather than the content.
		if (getResources().getString(R.string.screen_config).equals("mdpi") || getResources().getString(R.string.screen_config).equals("ldpi")) {
			LinearLayout main = (LinearLayout) findViewById(R.id.mainLayout);
			main.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 4));
			main.requestLayout();
		}

		letsGo = (Button) findViewById(R.id.letsgo);
		logIn = (Button) findViewById(R.id.login);

		youMaleFemale = (RadioGroup) findViewById(R.id.youMaleFemale);
		lookingMaleFemale = (RadioGroup) findViewById(R.id.lookingMaleFemale);

		logIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons act only when checkConnection returns true; preRegister checks it
				// again itself.
				if (checkConnection()) {
					openAuthActivity();
				}
			}
		});

		letsGo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkConnection()) {
					preRegister();
				}
			}
		});

		cityEdit = (AutoCompleteTextView) findViewById(R.id.welcomeCityEdit);

		setupValidation();
	}

	private void setupValidation() {
		// One listener serves both groups; validate(true) only toggles the button and never shows
		// a toast.
		android.widget.RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				letsGo.setEnabled(validate(true));
			}
		};
		youMaleFemale.setOnCheckedChangeListener(checkedChangeListener);
		lookingMaleFemale.setOnCheckedChangeListener(checkedChangeListener);

		cityEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				String result = s.toString();
				if (result.length() > 0) {
					// Trims only when the text starts with a space or is all whitespace. For
					// example, " Oslo " becomes "Oslo" and "   " becomes "", but "Oslo " is left
					// as it is.
					if ((result.charAt(0)) == ' ' || TextUtils.isEmpty(result.trim())) {
						result = result.trim();
					}
				}
				// setText fires this watcher again, but on that pass the text already equals the
				// trimmed result, so it does not loop.
				if (!s.toString().equals(result)) {
					cityEdit.setText(result);
				}
				letsGo.setEnabled(validate(true));
			}

		});

		// The only filter caps city input at 30 characters.
		InputFilter[] trimFilter = { new InputFilter.LengthFilter(30) };

		cityEdit.setFilters(trimFilter);
		cityEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Picking a suggestion drops focus and hides the keyboard so the buttons are
				// visible.
				cityEdit.clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(cityEdit.getWindowToken(), 0);
			}
		});

	}

	private void preRegister() {
		if (checkConnection() && validate(false)) {
			// With no known location, the typed name is passed to checkCityName and registration
			// runs from its callback; otherwise registration runs at once.
			if (cityUtil.getLocation() == null) {
				cityUtil.checkCityName(this, cityEdit.getText().toString(), new SimpleListener() {

					@Override
					public void perform(Object... params) {
						demoRegister();
					}
				});
			} else {
				demoRegister();
			}
		}
	}

	/**
	 * Checks city, then own sex, then looked-for sex, and fails on the first empty one. For
	 * example, with a city filled in and no sex picked, the sex toast shows when onType is false.
	 * Returns true only when all three are set.
	 */
	private boolean validate(boolean onType) {
		boolean result = false;

		String cityName;
		cityName = cityEdit.getText().toString();

		if (TextUtils.isEmpty(cityName)) {
			if (!onType) {
				TalrovikApp.showToast(getResources().getString(R.string.city_validation));
			}
		} else if (youMaleFemale.getCheckedRadioButtonId() == -1) {
			if (!onType) {
				TalrovikApp.showToast(getResources().getString(R.string.sex_not_empty));
			}
		} else if (lookingMaleFemale.getCheckedRadioButtonId() == -1) {
			if (!onType) {
				TalrovikApp.showToast(getResources().getString(R.string.looking_for_validation));
			}
		} else {
			result = true;
		}

		return result;
	}

	private void initIdMap() {
		// 1 = male, 2 = female, 3 = both
		id2sex.put(R.id.youMale, User.MALE);
		id2sex.put(R.id.youFemale, User.FEMALE);
		id2lookingFor.put(R.id.lookingMale, User.MALE);
		id2lookingFor.put(R.id.lookingFemale, User.FEMALE);
		id2lookingFor.put(R.id.lookingBoth, User.BOTH);
	}

	private void initCity() {
		cityUtil = new CityUtil();
		// When getCity reports a city, the string in params[0] fills the field, which also re-runs
		// the watcher and validation.
		cityUtil.getCity(this, new SimpleListener() {

			@Override
			public void perform(Object... params) {
				cityEdit.setText((String) params[0]);
			}
		});
		cityEdit.setAdapter(new CityAutoCompleteAdapter(this));
	}

	private void downloadInstagram() {
		// Logs an analytics event, then opens the Instagram store page through a market URI.
		AnalyticsUtils.downloadInstagram();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.instagram.android"));
		startActivity(intent);
	}

	private void openAuthActivity() {
		Intent afterLogin = new Intent(this, AuthActivity.class);
		startActivity(afterLogin);
		this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		// Finishing means Back from the auth screen does not return here.
		this.finish();
		AnalyticsUtils.loginWithInstagram();
	}

	private void demoRegister() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("sex", id2sex.get(youMaleFemale.getCheckedRadioButtonId()));
		params.put("looking_for", id2lookingFor.get(lookingMaleFemale.getCheckedRadioButtonId()));

		// Coordinates are sent only when a location is known; otherwise the server gets just
		// city_name.
		if (cityUtil.getLocation() != null) {
			params.put("longitude", cityUtil.getLocation().getLongitude());
			params.put("latitude", cityUtil.getLocation().getLatitude());
		}

		params.put("city_name", cityEdit.getText().toString());
		params.put("device_id", OurAnalyticsUtils.getDeviceId(this));

		// Token use is off while this request is built and posted. It is turned back on right
		// after postResource returns.
		MobbApp.setUseToken(false);
		showProgressDialog(getString(R.string.hotyootoo_is_doing_magic));
		Request.postResource("v4/demo_user/", params, new RequestCallback() {
			@Override
			public void onSuccess(Response response) {
				hideProgressDialog();
				try {
					// The profile object becomes a User and is bound to the shared account.
					User user = (User) Response.deserializeObject(User.class, response.getJsonResult().getJSONObject("profile"));

					DateAccount account = TalrovikApp.getAccount();
					account.bindProfile(user);
					// commit writes synchronously, so session_id, userId and token are stored
					// before account.reload runs.
					getSharedPreferences(MobbApp.USER_PREF_NAME, MODE_PRIVATE)
						.edit()
						.putString("session_id", response.getJsonResult().getString("session_id"))
						.putLong("userId", user.getUserId())
						.putString("token", response.getJsonResult().getString("token")).commit();

					account.reload();

					openDemoFindMatchActivity();

				} catch (JSONException e) {
					TalrovikApp.showSomeError();
				}
			}

			@Override
			public void onError(MobbError error) {
				hideProgressDialog();
				TalrovikApp.showSomeError();
			}
		});
		MobbApp.setUseToken(true);

	}

	private void openDemoFindMatchActivity() {
		Intent intent = new Intent(this, DemoFindMatchActivity.class);
		// DEMO mode tells the next screen the profile is a demo account.
		intent.putExtra("mode", ProfileFragment.MODE.DEMO);
		startActivity(intent);
		overridePendingTransition(R.anim.appear_from_right, R.anim.stay);
		this.finish();

	}

}
