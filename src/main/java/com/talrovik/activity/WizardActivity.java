/*
 * Lets a user fill in or edit a profile and post it to the profile endpoint. The profile covers
 * name, city, age, own gender and wanted gender, plus a set of photos in wizard mode. The
 * launching intent supplies the mode flags and the starting values, which are kept for later
 * comparison. Every input change reruns validate silently to enable the done button. presave runs
 * it with toasts and may resolve the typed city before save sends the request. Photo choice
 * happens on other screens and returns through onActivityResult, which merges the result into
 * looks and redraws the strip.
 */
package com.talrovik.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.talrovik.R;
import com.talrovik.activity.core.DateInstActivity;
import com.talrovik.adapter.CityAutoCompleteAdapter;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Photo;
import com.talrovik.dto.User;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.CityUtil;
import com.talrovik.util.DialogConfig;
import com.talrovik.util.DialogsStack;
import com.talrovik.util.EditLooksHelper;
import com.talrovik.util.OurAnalyticsUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.sydaro.connect.SimpleListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class WizardActivity extends DateInstActivity {
    private final static String TAG = TalrovikApp.getAppName() + "/" + WizardActivity.class.toString();

    public static final int CHOOSE_LOOKS_RESULT_CODE = 1;
    /**
     * onActivityResult reacts to RESULT_AUTH_SUCCESS by the result code alone, whatever request
     * code came back with it.
     */
    public static final int AUTH_REQUEST_CODE = 123;
    public static final int RESULT_AUTH_SUCCESS = 555;
    /**
     * Side length in pixels of each photo tile. The 100 is replaced in initControls by a quarter
     * of the display width, so a 1080-pixel-wide display gives 270.
     */
    private int LOOKS_HEIGHT = 100;

    /**
     * isWizard defaults to true when the extra is absent. False means editing an existing profile:
     * the privacy row and photo controls are hidden, the button reads Save, and validate skips the
     * photo count.
     */
    private  boolean isWizard;
    /**
     * Only read by onBackPressed, where it decides whether back closes the screen or calls
     * relogin.
     */
    private  boolean isDemo;

    private RadioGroup youMaleFemale;
    private RadioGroup lookingMaleFemale;
    private Button doneButton;
    private LinearLayout privacy;
    private EditText nameEdit;
    private AutoCompleteTextView cityEdit;
    private Spinner ageEdit;

    private LinearLayout looksLayout;

    /**
     * Working photo list shown in the strip and sent on save. It starts as a copy of the intent's
     * photos, so intentLooks keeps the starting set for EditLooksHelper to compare against.
     */
    private ArrayList<Photo> looks = new ArrayList<>();

    /**
     * Starting values from the intent are kept unchanged so that save and the analytics methods
     * can compare the final form against them.
     */
    private String intentFullName;
    private String intentInstagramName;
    private String intentCity;
    private int intentAge;
    private int intentGender;
    private int intentLookingFor;
    private boolean intentShowLink;
    private List<Photo> intentLooks = new ArrayList<>();

    private CityUtil cityUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before initControls, which reads isWizard to set the button text and privacy
        // row.
        readIntent();

        setContentView(R.layout.wizard);

        // Resize mode applies while the views are built. The later call keeps resize and adds
        // always-hidden, so the keyboard stays closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        initControls();
        // Runs after initControls because it writes into the views found there, and setLooks needs
        // looksLayout.
        fillControlsWithIntentData();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void initCity() {
        cityUtil = new CityUtil();
        // The detected city arrives later through this callback. A non-empty intent city wins over
        // it, so editing keeps the stored city. params[0] is expected to be a String.
        cityUtil.getCity(this, new SimpleListener() {
            @Override
            public void perform(Object... params) {
                if(!TextUtils.isEmpty(intentCity)) {
                    cityEdit.setText(intentCity);
                } else {
                    cityEdit.setText((String) params[0]);
                }
            }
        });

        CityAutoCompleteAdapter adapter = new CityAutoCompleteAdapter(this);
        cityEdit.setAdapter(adapter);
        // Picking a suggestion drops focus and hides the keyboard, since the field is then
        // complete.
        cityEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cityEdit.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(cityEdit.getWindowToken(), 0);
            }
        });
    }

    private void initControls() {
        // Example: a 1080-pixel display width gives 270-pixel square tiles.
        LOOKS_HEIGHT = TalrovikApp.getDisplayWidth() / 4;

        youMaleFemale = (RadioGroup) findViewById(R.id.youMaleFemale);
        lookingMaleFemale = (RadioGroup) findViewById(R.id.lookingMaleFemale);
        cityEdit = (AutoCompleteTextView) findViewById(R.id.welcomeCityEdit);

        nameEdit = (EditText) findViewById(R.id.name);
        cityEdit = (AutoCompleteTextView) findViewById(R.id.welcomeCityEdit);
        ageEdit = (Spinner) findViewById(R.id.age);
        // Index 0 is the "age" hint, followed by ages 12 through 99. So index = age - 11 and age =
        // index + 11; index 14 is age 25. Both fillControlsWithIntentData and save rely on this
        // mapping.
        List<String> ages = new ArrayList<>();
        ages.add("age");
        for (int i = 12; i < 100; i++) {
            ages.add(i + "");
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ages);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ageEdit.setAdapter(spinnerArrayAdapter);
        // Must follow the cityEdit lookup, since both the city callback and the adapter write into
        // that view.
        initCity();

        looksLayout = (LinearLayout) findViewById(R.id.looksLayout);

        privacy = (LinearLayout) findViewById(R.id.privacy);
        // The row, its text and its image all open the same dialog, so a tap on any child is
        // caught.
        privacy.setOnClickListener(showPrivacyListener);
        findViewById(R.id.privacyText).setOnClickListener(showPrivacyListener);
        findViewById(R.id.privacyImage).setOnClickListener(showPrivacyListener);

        doneButton = (Button) findViewById(R.id.done);
        if(!isWizard) {
            doneButton.setText("Save");
            privacy.setVisibility(View.GONE);
        }

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presave();
            }
        });
        // Runs last, because the listeners it attaches call doneButton, which must already be
        // found.
        setupValidation();
    }


    private void setupValidation() {
        // A single 30-character LengthFilter array, shared by the name and city fields. It only
        // caps length; trimming is done in the text watchers.
        InputFilter[] trimFilter = new InputFilter[1];
        trimFilter[0] = new InputFilter.LengthFilter(30);
        nameEdit.setFilters(trimFilter);
        nameEdit.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Trims only when the text starts with a space or is all blanks. So " Ann" becomes
            // "Ann", while "Ann " keeps its trailing space for typing a second word. setText
            // re-enters this watcher, but the second pass finds nothing to change and stops.
            public void afterTextChanged(Editable s) {
                String result = s.toString();
                if(result.length() > 0 && (result.charAt(0) == ' ' || TextUtils.isEmpty(result.trim()))) {
                    result = result.trim();
                }

                if(!s.toString().equals(result)) {
                    nameEdit.setText(result);
                }
                // Silent validation toggles the button on each keystroke without showing toasts.
                doneButton.setEnabled(validate(true));
            }
        });
        // Selecting the hint at index 0 makes validate fail, which disables the button.
        ageEdit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                doneButton.setEnabled(validate(true));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                doneButton.setEnabled(validate(true));
            }
        });
        // A single listener serves both radio groups, since either change can alter validity.
        RadioGroup.OnCheckedChangeListener itemChecked = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                doneButton.setEnabled(validate(true));
            }
        };

        youMaleFemale.setOnCheckedChangeListener(itemChecked);
        lookingMaleFemale.setOnCheckedChangeListener(itemChecked);

        cityEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Uses the same leading-blank trim as the name watcher.
            public void afterTextChanged(Editable s) {
                String result = s.toString();
                if(result.length() > 0 && (result.charAt(0) == ' ' || TextUtils.isEmpty(result.trim()))) {
                    result = result.trim();
                }

                if(!s.toString().equals(result)) {
                    cityEdit.setText(result);
                }
                doneButton.setEnabled(validate(true));
            }
        });
        cityEdit.setFilters(trimFilter);
    }

    private void readIntent() {
        // Each getter falls back to its default when the extra is absent: wizard mode, not demo,
        // ages and codes 0.
        isWizard = getIntent().getBooleanExtra("isWizard", true);
        isDemo = getIntent().getBooleanExtra("isDemo", false);
        intentFullName = getIntent().getStringExtra("fullName");
        intentInstagramName = getIntent().getStringExtra("instagramName");
        intentCity = getIntent().getStringExtra("city");
        // An age of 0 means none was given. It maps to the hint position when the spinner is
        // filled.
        intentAge = getIntent().getIntExtra("age", 0);
        intentGender = getIntent().getIntExtra("gender", 0);
        intentLookingFor = getIntent().getIntExtra("lookingFor", 0);
        intentShowLink = getIntent().getBooleanExtra("isPublic", true);

        // The working list is seeded only when photos were passed; otherwise both lists start
        // empty.
        if (getIntent().hasExtra("looks")) {
            intentLooks = getIntent().getParcelableArrayListExtra("looks");
            looks.addAll(intentLooks);
        }
    }

    private void fillControlsWithIntentData() {
        // Falls back to intentInstagramName when no full name was passed; that value may itself be
        // null.
        if(!TextUtils.isEmpty(intentFullName)) {
            nameEdit.setText(intentFullName);
        } else {
            nameEdit.setText(intentInstagramName);
        }
        // initCity's asynchronous callback may set this field again later. It uses this same value
        // when it is non-empty.
        cityEdit.setText(intentCity);

        // position 0 is the "age" hint (no age given), position 1 is age 12
        ageEdit.setSelection(Math.max(intentAge - 11, 0), false);
        // Any other code leaves the group unchecked; getSelectedGender then reports MALE.
        switch (intentGender) {
            case User.MALE:
                youMaleFemale.check(R.id.youMale);
                break;
            case User.FEMALE:
                youMaleFemale.check(R.id.youFemale);
                break;
            default:
                break;
        }
        switch (intentLookingFor) {
            case User.MALE:
                lookingMaleFemale.check(R.id.lookingMale);
                break;
            case User.FEMALE:
                lookingMaleFemale.check(R.id.lookingFemale);
                break;
            case User.BOTH:
                lookingMaleFemale.check(R.id.lookingBoth);
                break;
            default:
                break;
        }

        // Photos are shown and editable only in the wizard; edit mode hides both photo views.
        if(isWizard) {
            setLooks();
        } else {
            findViewById(R.id.addlooks).setVisibility(View.GONE);
            findViewById(R.id.looks).setVisibility(View.GONE);
        }
    }

    View.OnClickListener showPrivacyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPrivacyPolicy();
        }
    };

    private void showPrivacyPolicy() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final LayoutInflater layoutInflater = getLayoutInflater();
        final View layout = layoutInflater.inflate(R.layout.privacy_dialog, null);

        dialogBuilder.setView(layout);
        final AlertDialog dialog = dialogBuilder.create();
        // The dialog closes on a tap outside it, as well as on back.
        dialog.setCanceledOnTouchOutside(true);

        DialogsStack.showDialog(dialog, new DialogConfig());
    }

    private void setLooks() {
        // Rebuilds the strip from scratch each time, so repeated calls from onActivityResult don't
        // stack tiles.
        looksLayout.removeAllViews();
        // With no photos, the plus tile spans the row width less 24dp. Otherwise it is one square
        // tile placed before the photos.
        if (looks.size() == 0) {
            addPlusButton(looksLayout, true);
        } else {
            addPlusButton(looksLayout, false);
        }

        for (int i = 0; i < looks.size(); i++) {
            addLook(looks.get(i), looksLayout);
        }
    }

    private void addPlusButton(LinearLayout layout, boolean big) {
        View mWizardPlusButtonView = getLayoutInflater().inflate(R.layout.wizard_plus_button, layout, false);
        int height = LOOKS_HEIGHT;
        ImageView plusButton = (ImageView) mWizardPlusButtonView.findViewById(R.id.plus_button);
        plusButton.getLayoutParams().width = height;
        plusButton.getLayoutParams().height = height;
        plusButton.requestLayout();
        if(big) {
            // Example: display width 1080 at a density where 24dp is 72 pixels gives a 1008 by 270
            // tile.
            layout.addView(mWizardPlusButtonView, new LinearLayout.LayoutParams(TalrovikApp.getDisplayWidth() - dp2px(24.0F), height));
        } else {
            layout.addView(mWizardPlusButtonView, new LinearLayout.LayoutParams(height, height));
        }
        // The listener is set on the whole row. A tap on any tile, not only the plus, starts
        // onChooseLooks.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChooseLooks();
            }
        });
    }

    private void addLook(Photo photo, LinearLayout layout) {
        View photoprofileGridView = getLayoutInflater().inflate(R.layout.looks_wizard_item, layout, false);
        final int height = LOOKS_HEIGHT;
        final ImageView imageView = (ImageView) photoprofileGridView.findViewById(R.id.photoprofile_photo);
        imageView.getLayoutParams().width = height;
        imageView.getLayoutParams().height = height;
        imageView.requestLayout();

        final ProgressBar photoprofileProgressSpinner = (ProgressBar) photoprofileGridView.findViewById(R.id.photoprofilePreviewSpinner);
        // A photo without a low-resolution URL shows its empty image view at once, with no load.
        if (photo.getLow_resolution() != null) {
            // The image and spinner are both tagged with the URL. Each callback compares the
            // response tag to them, so a reply only touches views still waiting for that URL.
            imageView.setTag(photo.getLow_resolution());
            photoprofileProgressSpinner.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.INVISIBLE);
            photoprofileProgressSpinner.setTag(photo.getLow_resolution());

            Request.getBinaryResource(photo.getLow_resolution(), new RequestCallback() {
                @Override
                public void onSuccess(Response response) {
                    if (response.getTag().equals(imageView.getTag())) {
                        // Thumb results are skipped, leaving the spinner up until a non-thumb
                        // result arrives.
                        if(!response.isResultAThumb()) {
                            imageView.setImageBitmap(response.getBitmap());
                            imageView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (response.getTag().equals(photoprofileProgressSpinner.getTag())) {
                        if(!response.isResultAThumb()) {
                            photoprofileProgressSpinner.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onError(MobbError error) {
                    // On failure the spinner goes away and the blank image view is revealed.
                    if (error.getTag().equals(photoprofileProgressSpinner.getTag())) {
                        photoprofileProgressSpinner.setVisibility(View.GONE);
                    }
                    if (error.getTag().equals(imageView.getTag())) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            imageView.setVisibility(View.VISIBLE);
        }

        layout.addView(photoprofileGridView, new LinearLayout.LayoutParams(height, height));
    }

    private void presave() {
        // Non-silent validation shows a toast for the first failing check, tried in order: name,
        // city, age, photos.
        if (checkConnection() && validate(false)) {
            // With no resolved location, checkCityName looks up the typed name first and save runs
            // from its callback. Otherwise save runs at once with the known coordinates.
            if (cityUtil.getLocation() == null) {
                cityUtil.checkCityName(WizardActivity.this, cityEdit.getText().toString(), new SimpleListener() {
                    @Override
                    public void perform(Object... params) {
                        save();
                    }
                });
            } else {
                save();
            }
        }
    }

    private void save() {
        // The progress dialog is hidden in both request callbacks.
        showProgressDialog();

        final User user = new User();
        user.setFullName(nameEdit.getText().toString());
        // Inverse of the spinner mapping: position + 11.
        user.setAge(ageEdit.getSelectedItemPosition() + 11);
        user.setSex(getSelectedGender());
        user.setLooking_for(getSelectedLookingFor());
        // Every save sends is_public as true.
        user.setIs_public(true);
        user.setCityName(cityEdit.getText().toString());

        HashMap<String, Object> mParams = new HashMap<>();
        mParams.put("full_name", user.getFullName());
        Calendar today = Calendar.getInstance();
        // Birthday is derived from age, using today's month and day. Calendar.MONTH is zero-based,
        // hence the +1. With year Y, age 25, MONTH 2 and day 7, the value is "(Y-25)-3-7", without
        // zero padding.
        mParams.put("birthday", (today.get(Calendar.YEAR) - user.getAge()) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DAY_OF_MONTH));
        mParams.put("sex", user.getSex());
        mParams.put("looking_for", user.getLooking_for());
        mParams.put("is_public", user.getIs_public());

        // Coordinates are added only when known; city_name is sent either way.
        if (cityUtil.getLocation() != null) {
            mParams.put("longitude", cityUtil.getLocation().getLongitude());
            mParams.put("latitude", cityUtil.getLocation().getLatitude());
        }
        mParams.put("city_name", user.getCityName());
        // Builds the photo payload from the working list against the starting one. The same JSON
        // later feeds the edit analytics.
        final JSONObject looksJson = EditLooksHelper.prepareLooksJSON(looks, intentLooks);
        mParams.put("photos", looksJson);

        Request.postResource("v3/profile/", mParams, new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                hideProgressDialog();

                // Updates the local account with the submitted values, then reloads it.
                TalrovikApp.getAccount().bindProfile(user);
                TalrovikApp.getAccount().reload();

                if (isWizard) {
                    AnalyticsUtils.registrationSuccess();
                    // In the wizard, sends the finish-all broadcast, then opens the main screen
                    // and finishes this one.
                    sendBroadcast(new Intent("com.sydaro.FINISH_ALL_ACTIVITIES_ACTION"));
                    gotoProfile();
                } else {
                    trackDiffAnalytics(user, looksJson);

                    // In edit mode, onBackPressed just finishes with the slide-down animation,
                    // since isWizard is false.
                    onBackPressed();
                }

            }

            @Override
            public void onError(MobbError error) {
                hideProgressDialog();
                Log.e("Talrovik/" + getClass().getName(), error.getMessage());
                TalrovikApp.showSomeError();
            }
        });

        // These run right after the request is queued, before its result is known.
        trackLookingForAnalytics(user.getSex(), user.getLooking_for());
        if(isWizard) {
            AnalyticsUtils.registrationSave();
        }

        FlurryAgent.setAge(user.getAge());
        // The gender code is cast to byte for FlurryAgent.
        FlurryAgent.setGender((byte) user.getSex());
    }

    private int getSelectedGender() {
        // MALE is returned both when male is checked and when nothing is checked.
        int result = User.MALE;
        switch (youMaleFemale.getCheckedRadioButtonId()) {
            case R.id.youFemale:
                result = User.FEMALE;
                break;

            default:
                break;
        }
        return result;
    }

    private int getSelectedLookingFor() {
        int result = User.MALE;
        switch (lookingMaleFemale.getCheckedRadioButtonId()) {
            case R.id.lookingFemale:
                result = User.FEMALE;
                break;
            case R.id.lookingBoth:
                result = User.BOTH;
                break;

            default:
                break;
        }
        return result;
    }

    private void trackDiffAnalytics(User user, JSONObject looksJson) {
        // A null starting name or city makes equals false, so a missing starting value counts as
        // changed.
        if(!user.getFullName().equals(intentFullName)) {
            AnalyticsUtils.changeUserInfo("name");
        }
        if(!user.getCityName().equals(intentCity)) {
            AnalyticsUtils.changeUserInfo("city");
        }
        // Recomputed from the spinner with the same index + 11 mapping used in save.
        int currentAge = ageEdit.getSelectedItemPosition() + 11;
        if(currentAge != intentAge) {
            AnalyticsUtils.changeUserInfo("age");
        }
        if(user.getSex() != intentGender) {
            AnalyticsUtils.changeUserInfo("gender");
        }
        if(user.getLooking_for() != intentLookingFor) {
            AnalyticsUtils.changeUserInfo("looking for");
        }


        // Photo changes are tracked from the payload JSON by EditLooksHelper.
        EditLooksHelper.trackDiffAnalytics(looksJson);
    }

    @Override
    protected void initNavBar() {
        // The wizard gets a back button and the new-profile title; edit mode gets a down button
        // and the edit title.
        if (isWizard) {
            setUpBackButton();
            setNavBarTitle(getString(R.string.new_profile_header));
        } else {
            setUpDownButton();
            setNavBarTitle(getString(R.string.edit_profile_header));
        }
    }

    private void trackLookingForAnalytics(int gender, int looking_for) {
        // Reports only when gender or wanted gender changed, or always in the wizard. BOTH reports
        // "both". Otherwise equal codes report "gay" and different codes "straight"; MALE seeking
        // FEMALE is "straight".
        if(intentGender != gender || intentLookingFor != looking_for || isWizard) {
            switch (looking_for) {
                case User.BOTH:
                    AnalyticsUtils.changeLookingFor("both");
                    break;
                default:
                    if(looking_for != gender) {
                        AnalyticsUtils.changeLookingFor("straight");
                    } else {
                        AnalyticsUtils.changeLookingFor("gay");
                    }
                    break;
            }
        }
    }

    /**
     * silentMode true only computes the result for the button; false also toasts the first
     * failure. Checks stop at the first failing field. In wizard mode 1 to 20 photos are required,
     * so 0 or 21 fail.
     */
    private boolean validate(boolean silentMode) {
        boolean result = false;
        if(TextUtils.isEmpty(nameEdit.getText().toString())) {
            if(!silentMode) {
                Toast.makeText(this, getString(R.string.name_validation), Toast.LENGTH_LONG).show();
            }
        } else if(TextUtils.isEmpty(cityEdit.getText().toString())) {
            if(!silentMode) {
                Toast.makeText(this, R.string.city_validation, Toast.LENGTH_LONG).show();
            }
        } else if (ageEdit.getSelectedItemPosition() == 0) {
            if(!silentMode) {
                Toast.makeText(this, R.string.age_validation, Toast.LENGTH_LONG).show();
            }
        } else if(isWizard && (looks.size() == 0 || looks.size() > 20)) {
            if(!silentMode) {
                Toast.makeText(this, R.string.looks_validation, Toast.LENGTH_LONG).show();
            }
        } else {
            result = true;
        }
        return result;
    }

    private void gotoProfile() {
        Intent intent = new Intent(WizardActivity.this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Finishing here keeps the wizard off the back stack below the main screen.
        finish();
    }

    private void onChooseLooks() {
        // Without an access token the user signs in first. onActivityResult then opens chooseLooks
        // on RESULT_AUTH_SUCCESS.
        if (TextUtils.isEmpty(TalrovikApp.getAccount().getInstagramAccessToken())) {
            openAuthActivity();
        } else {
            chooseLooks();
        }
    }

    private void openAuthActivity() {
        Intent intent = new Intent(this, AuthActivity.class);
        intent.putExtra("isDemo", true);
        startActivityForResult(intent, AUTH_REQUEST_CODE);
        overridePendingTransition(R.anim.appear_from_right, R.anim.stay);
    }

    private void chooseLooks() {
        Intent intent = new Intent(this, ChooseActivity.class);
        intent.putExtra("mode", ChooseActivity.Mode.LOOKS);
        // Passes the current list so the chooser opens with those photos selected.
        intent.putExtra("initially_selected", looks);
        startActivityForResult(intent, CHOOSE_LOOKS_RESULT_CODE);
        overridePendingTransition(R.anim.appear_from_right, R.anim.stay);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHOOSE_LOOKS_RESULT_CODE) {
            // A null data intent leaves the list and strip untouched.
            if(data != null) {
                ArrayList<Photo> choosenLooks = data.getParcelableArrayListExtra("looks");
                List<Photo> deletedMediaThumbnails = data.getParcelableArrayListExtra("deletedMediaThumbnails");

                // Deletions match on the thumbnail string rather than on equals. Iterator.remove
                // avoids a ConcurrentModificationException during the scan.
                for(Photo deletedMediaThumbnail:deletedMediaThumbnails) {
                    Iterator<Photo> i = looks.iterator();
                    while(i.hasNext()) {
                        Photo photo = i.next();
                        if(photo.getThumbnail().equals(deletedMediaThumbnail.getThumbnail())) {
                            i.remove();
                        }
                    }
                }

                // removeAll then addAll drops any chosen photos already present (by Photo.equals)
                // and re-appends all chosen ones at the end, in the chooser's order. Example:
                // looks [A,B,C] with chosen [C,D] gives [A,B,C,D]; chosen [B] gives [A,C,B].
                looks.removeAll(choosenLooks);
                looks.addAll(choosenLooks);
                setLooks();

                doneButton.setEnabled(validate(true));
            }
        }
        // Checked by result code alone, after the looks branch, whatever the request code.
        if(resultCode == RESULT_AUTH_SUCCESS) {
            chooseLooks();
        }
        // The slide-out animation runs for every result.
        overridePendingTransition(R.anim.stay, R.anim.disappear_to_right);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The static session flag makes the registration-begin and login events fire once per
        // process, not on every resume.
        if(isWizard) {
            if(!TalrovikApp.isSessionStarted) {
                AnalyticsUtils.registrationBegin();
                AnalyticsUtils.login(false, false);
                TalrovikApp.isSessionStarted = true;
            }
        }
    }

    /**
     * Opens the wizard in demo mode, prefilled with the account's city, gender and orientation. No
     * name or age is passed, so the age spinner starts at the hint.
     */
    public static void openDemoWizard(Activity activity) {
        OurAnalyticsUtils.onJoinUsPressed(activity);

        Intent wizardIntent = new Intent(activity, WizardActivity.class);
        wizardIntent.putExtra("isWizard", true);
        wizardIntent.putExtra("isDemo", true);
        wizardIntent.putExtra("city", TalrovikApp.getAccount().getCityName());
        wizardIntent.putExtra("gender", TalrovikApp.getAccount().getSex());
        wizardIntent.putExtra("lookingFor", TalrovikApp.getAccount().getOrientation());
        activity.startActivityForResult(wizardIntent, MainActivity.DISAPPEAR_TO_BOTTOM);
        activity.overridePendingTransition(R.anim.appear_from_bottom, R.anim.stay);
    }

    @Override
    public void onBackPressed() {
        // In a non-demo wizard, back calls TalrovikApp.relogin instead of leaving. Demo and edit
        // modes close with the slide-down animation.
        if(isWizard && !isDemo) {
            TalrovikApp.relogin();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.disappear_to_bottom, R.anim.stay);
        }
    }

    @Override
    public String getAnalyticsName() {
        // The analytics screen name follows the mode.
        return isWizard ? "Wizard Screen" : "Edit Profile Screen";
    }

}
