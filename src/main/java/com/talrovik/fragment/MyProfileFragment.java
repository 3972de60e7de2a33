/*
 * Shows the signed-in user's own profile: fan and mutual counters, a rounded avatar, and one grid
 * that switches between a two-column looks list and a one-column photoprofile list. onResume first
 * binds a User built from the cached account so the screen fills at once, then loadProfile fetches
 * the profile from the server, rewrites the stored profile photos through ProfilePhotosDao and
 * binds again. bindProfile is the shared sink for both passes: it sets the counters, updates the
 * account, loads the avatar, refills both photo lists in place and notifies both adapters. Edit
 * actions open other activities from a context menu on the edit button, from the avatar overlay
 * and from grid items, passing the current lists as intent extras.
 */
package com.talrovik.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrovik.R;
import com.talrovik.activity.ChooseActivity;
import com.talrovik.activity.MainActivity;
import com.talrovik.activity.PhotoDetailsActivity;
import com.talrovik.activity.PhotoprofileEditActivity;
import com.talrovik.activity.WizardActivity;
import com.talrovik.adapter.MyProfileLooksAdapter;
import com.talrovik.adapter.PhotoProfileAdapter;
import com.talrovik.app.TalrovikApp;
import com.talrovik.cache.DateImageStorage;
import com.talrovik.dao.ProfilePhotosDao;
import com.talrovik.dto.DateAccount;
import com.talrovik.dto.Photo;
import com.talrovik.dto.User;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.ImageUtils;
import com.sydaro.cache.ImageMemoryCache;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileFragment extends DateFragment {
    /**
     * Overlay on the avatar; tapping it opens the avatar chooser.
     */
    private View pressedState;

    /**
     * Last bound user. onResume binds the cached account user before anything reads it, and
     * chooseAvatar, openGallery, editProfile and loadAvatar all read its fields.
     */
    private User profile;
    private TextView fansText;
    private TextView mutualText;

    private ImageView avatarView;

    private GridView gridView;

    private Button looksButton;
    private Button photoprofileButton;
    private FrameLayout editButton;

    /**
     * Tracks which adapter the grid shows. It starts true to match initControls, which attaches
     * the looks adapter first, and selectLooks and selectPhotoprofile check it so a second tap on
     * the active tab does nothing.
     */
    private boolean looksSelected = true;
    /**
     * Taken from the account when the view is created; loadProfile sends no request while it is
     * zero.
     */
    private long userId;

    private MyProfileLooksAdapter looksAdapter;
    /**
     * Refilled in place by bindProfile and given to the looks adapter at construction, so clear,
     * addAll and notifyDataSetChanged refresh the grid. It is also sent as an extra to the chooser
     * and wizard.
     */
    private ArrayList<Photo> looks = new ArrayList<Photo>();
    private PhotoProfileAdapter photoprofileAdapter;
    /**
     * Same handling as looks, but for the photoprofile adapter; choosePhoto indexes into it by
     * grid position.
     */
    private ArrayList<Photo> photoprofile = new ArrayList<Photo>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = TalrovikApp.getAccount().getUserId();

        // The view field must be set before initControls, because every lookup there goes through
        // it.
        view = inflater.inflate(R.layout.my_profile_fragment, container, false);
        initControls();

        // The extra works as a one-shot flag. The photoprofile tab is selected, then the flag is
        // reset on the activity's intent so a later recreation of this fragment opens on looks.
        if (getActivity().getIntent().getBooleanExtra("shouldShowPhotoprofile", false)) {
            selectPhotoprofile();
            getActivity().getIntent().putExtra("shouldShowPhotoprofile", false);
        }
        return view;
    }

    private void initControls() {
        gridView = (GridView) view.findViewById(R.id.gridView);
        looksAdapter = new MyProfileLooksAdapter(getActivity(), looks);
        // Tapping a look opens the photo details screen at the tapped index.
        looksAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openGallery(position);
            }
        });
        photoprofileAdapter = new PhotoProfileAdapter(this, R.layout.photoprofile_item, TalrovikApp.getAccount()
                .getUserId(), photoprofile);

        // The grid starts on looks, in line with looksSelected being true.
        gridView.setAdapter(looksAdapter);
        initButtons();
        editButton = (FrameLayout) view.findViewById(R.id.editProfile);
        editButton.setOnClickListener(new View.OnClickListener() {
            // Tapping the edit button opens its context menu directly, so no long press is needed.
            @Override public void onClick(View v) {
                getActivity().openContextMenu(v);
            }
        });
        // Registration is what makes onCreateContextMenu run for this view, both for a long press
        // and for the openContextMenu call above.
        registerForContextMenu(editButton);
        avatarView = (ImageView) view.findViewById(R.id.photo);
        pressedState = view.findViewById(R.id.pressedState);
        pressedState.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                chooseAvatar();
            }
        });
        fansText = (TextView) view.findViewById(R.id.fansCountText);
        mutualText = (TextView) view.findViewById(R.id.mutualCountText);
        // The two counters must be found before this call, because it attaches listeners to them.
        openHotbookByClickOnCounters();
    }

    private void openHotbookByClickOnCounters() {
        fansText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The flag goes on the host activity's intent, where the hotbook screen can read
                // it. The cast below requires the host to be a MainActivity.
                getActivity().getIntent().putExtra("fansOnly", true);
                ((MainActivity) getActivity()).openTopLevelScreen(MainActivity.TopLevelScreen.HOTBOOK);
            }
        });
        mutualText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Same as the fans counter, but the hotbook is filtered to mutual matches.
                getActivity().getIntent().putExtra("mutualOnly", true);
                ((MainActivity) getActivity()).openTopLevelScreen(MainActivity.TopLevelScreen.HOTBOOK);
            }
        });
    }


    /**
     * Builds the edit menu from a resource and wires each item to a private method. Each listener
     * returns false, so the item is not consumed and the activity's normal context-item handling
     * still runs.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        menu.setHeaderTitle("Edit");
        inflater.inflate(R.menu.edit_profile_menu, menu);

        menu.findItem(R.id.chooseLooks).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                chooseLooks();
                return false;
            }
        });

        menu.findItem(R.id.editProfile).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                editProfile();
                return false;
            }
        });
        menu.findItem(R.id.editPhotoprofile).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                editPhotoprofile();
                return false;
            }
        });
    }

    /**
     * Opens the chooser in looks mode with the current looks preselected and saveAfterChoose set.
     * It uses startActivity with no request code, so new looks only appear after the next onResume
     * reload.
     */
    private void chooseLooks() {
        Intent intent = new Intent(getActivity(), ChooseActivity.class);
        intent.putExtra("mode", ChooseActivity.Mode.LOOKS);
        intent.putExtra("initially_selected", looks);
        intent.putExtra("saveAfterChoose", true);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.appear_from_right, R.anim.stay);
    }

    /**
     * The analytics flag is true here and false in editProfile, which separates the two edit
     * paths. Nothing opens when the connection check fails.
     */
    private void editPhotoprofile() {
        AnalyticsUtils.editProfilePressed(true);
        if (getDateActivity().checkConnection()) {
            Intent intent = new Intent(getActivity(), PhotoprofileEditActivity.class);
            getActivity().startActivityForResult(intent, MainActivity.DISAPPEAR_TO_BOTTOM);
            getActivity().overridePendingTransition(R.anim.appear_from_bottom, R.anim.stay);
        }
    }

    /**
     * position indexes photoprofile, and must be in range or get throws. That entry's category id
     * and name tell the chooser which slot is being filled, and the whole list is sent along with
     * it.
     */
    public void choosePhoto(int position) {
        Intent intent = new Intent(getActivity(), ChooseActivity.class);

        Photo photo = photoprofile.get(position);
        AnalyticsUtils.addPhotoToPhotoProfile(true, photo.getCategory_name());

        intent.putExtra("category_id", photo.getCategory_id());
        intent.putExtra("category_name", photo.getCategory_name());
        intent.putExtra("saveAfterChoose", true);
        intent.putExtra("photoprofile", photoprofile);
        intent.putExtra("mode", ChooseActivity.Mode.PHOTOPROFILE);
        getActivity().startActivityForResult(intent, MainActivity.DISAPPEAR_TO_RIGHT_REQUEST);
        getActivity().overridePendingTransition(R.anim.appear_from_right, R.anim.stay);
    }


    /**
     * Opens the wizard in edit mode (isWizard false), prefilled from the bound profile and the
     * current looks.
     */
    private void editProfile() {
        AnalyticsUtils.editProfilePressed(false);
        if (getDateActivity().checkConnection()) {
            try {
                Intent intent = new Intent(getActivity(), WizardActivity.class);
                intent.putExtra("isWizard", false);
                intent.putExtra("instagramName", profile.getName());
                intent.putExtra("fullName", profile.getFullName());
                intent.putExtra("city", profile.getCityName());
                intent.putExtra("age", profile.getAge());
                intent.putExtra("gender", profile.getSex());
                intent.putExtra("lookingFor", profile.getLooking_for());
                intent.putExtra("isPublic", profile.getIs_public());
                intent.putExtra("looks", looks);
                getActivity().startActivityForResult(intent, MainActivity.DISAPPEAR_TO_BOTTOM);
                getActivity().overridePendingTransition(R.anim.appear_from_bottom, R.anim.stay);
            } catch (NullPointerException exception) {
                Toast.makeText(getActivity(), R.string.connection_error, 2000).show();
            }
        }
    }

    /**
     * Opens the chooser in avatar mode with the current avatar, expecting a result under the
     * slide-to-right request code.
     */
    private void chooseAvatar() {
        Intent intent = new Intent(getActivity(), ChooseActivity.class);
        intent.putExtra("mode", ChooseActivity.Mode.AVATAR);
        intent.putExtra("avatar", profile.getAvatar());
        getActivity().startActivityForResult(intent, MainActivity.DISAPPEAR_TO_RIGHT_REQUEST);
        getActivity().overridePendingTransition(R.anim.appear_from_right, R.anim.stay);
    }

    /**
     * Opens the photo details screen for this user at the tapped index; the gender comes from the
     * bound profile.
     */
    private void openGallery(int initialPosition) {
        Intent intent = new Intent(getActivity(), PhotoDetailsActivity.class);
        intent.putExtra("position", initialPosition);
        intent.putExtra("userId", userId);
        intent.putExtra("gender", profile.getSex());
        getActivity().startActivityForResult(intent, 0);
    }

    private void initButtons() {
        looksButton = (Button) view.findViewById(R.id.looksButton);
        looksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectLooks();
            }
        });
        // Only the looks button is styled here; the photoprofile button keeps its layout style
        // until a tab switch.
        selectButton(looksButton, true);

        photoprofileButton = (Button) view.findViewById(R.id.photoprofileButton);
        photoprofileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPhotoprofile();
            }
        });
    }


    /**
     * Switching to looks swaps the adapter back, uses two columns and empties the shared in-memory
     * image cache. All of this happens only when photoprofile was showing.
     */
    private void selectLooks() {
        if (!looksSelected) {
            looksSelected = true;
            selectButton(looksButton, true);
            selectButton(photoprofileButton, false);
            gridView.setAdapter(looksAdapter);
            gridView.setNumColumns(2);
            ImageMemoryCache.getInstance().clear();
        }
    }

    /**
     * This mirrors selectLooks: photoprofile uses one column, and the image cache is cleared on
     * each real switch.
     */
    private void selectPhotoprofile() {
        if (looksSelected) {
            looksSelected = false;
            selectButton(looksButton, false);
            selectButton(photoprofileButton, true);
            gridView.setAdapter(photoprofileAdapter);
            gridView.setNumColumns(1);
            ImageMemoryCache.getInstance().clear();
        }
    }

    /**
     * Sets both the selected state and the text colour, so the active tab gets the first colour
     * and the other tab the grey.
     */
    private void selectButton(Button buton, boolean selected) {
        buton.setSelected(selected);
        if (selected) {
            buton.setTextColor(Color.parseColor("#b33d3d"));
        } else {
            buton.setTextColor(Color.parseColor("#454545"));
        }
    }

    /**
     * Fills the user id into the path template and sends no parameters. Nothing happens unless the
     * reply holds a "user" object. In that case the profile is parsed, the stored photos are
     * wiped, the "photos" and "photoprofile" arrays are stored in order, and the result is bound.
     */
    public void loadProfile() {
        if (userId != 0) {
            Request.getResource("v3/users/<user_id>/".replace("<user_id>", "" + userId),
                                new HashMap<String, Object>(), new RequestCallback() {
                        @Override public void onSuccess(Response response) {
                            JSONObject jsonObject = response.getJsonResult();
                            if (jsonObject != null) {
                                try {
                                    if (jsonObject.has("user")) {
                                        profile =
                                                Response.deserializeObject(User.class, jsonObject.
                                                        getJSONObject("user"));
                                        // The wipe runs before the inserts, so photos that are
                                        // gone from the server do not stay in local storage.
                                        ProfilePhotosDao.deleteUserPhotos();
                                        if (jsonObject.has("photos")) {
                                            JSONArray jsonPhotos = jsonObject.getJSONArray("photos");
                                            for (int i = 0; i < jsonPhotos.length(); i++) {
                                                Photo photo =
                                                        Response.deserializeObject(Photo.class, jsonPhotos.
                                                                getJSONObject(i));
                                                // The array index is stored as the position, so the
                                                // first look is 0, the second 1, and so on.
                                                ProfilePhotosDao.createPhoto(photo, i);
                                            }
                                        }
                                        if (jsonObject.has("photoprofile")) {
                                            JSONArray jsonPhotos = jsonObject.getJSONArray("photoprofile");
                                            for (int i = 0; i < jsonPhotos.length(); i++) {
                                                Photo photo =
                                                        Response.deserializeObject(Photo.class, jsonPhotos.
                                                                getJSONObject(i));
                                                // Indexing restarts at 0 here. bindProfile later
                                                // reads the two sets back separately through
                                                // getPhotos(true) and getPhotos(false).
                                                ProfilePhotosDao.createPhoto(photo, i);
                                            }
                                        }
                                        bindProfile(profile);
                                    }
                                } catch (JSONException exception) {
                                    // On a parse error nothing is bound, so the screen keeps
                                    // whatever the cached pass showed.
                                    Log.e(TalrovikApp.getAppName(), exception.getMessage());
                                }
                            }
                        }

                        @Override public void onError(MobbError error) {
                            // Request errors are only logged; the cached profile stays on screen.
                            Log.e(TalrovikApp.getAppName() + "My Profile Activity", error.getMessage());
                        }
                    });
        }
    }

    /**
     * The field must be assigned first, because loadAvatar reads this.profile and not the
     * parameter.
     */
    private void bindProfile(User profile) {
        this.profile = profile;

        fansText.setText("" + profile.getLikedCount());
        mutualText.setText("" + profile.getMutualCount());

        DateAccount account = TalrovikApp.getAccount();
        // Copying server data into the account lets the next onResume's cached user show the
        // latest values.
        account.bindProfile(profile);
        loadAvatar();

        looks.clear();
        // Both lists come from the DAO, not from the response, so the cached pass in onResume
        // shows whatever the last successful load stored.
        looks.addAll(ProfilePhotosDao.getPhotos(false));

        photoprofile.clear();
        photoprofile.addAll(ProfilePhotosDao.getPhotos(true));

        looksAdapter.notifyDataSetChanged();
        photoprofileAdapter.notifyDataSetChanged();
        // The host's user info is refreshed only when it is a MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateUserInfo();
        }
    }

    /**
     * Fetches the avatar image asynchronously and shows it rounded, falling back to the default
     * avatar for the user's sex.
     */
    private void loadAvatar() {
        Request.getBinaryResource(profile.getAvatar(), new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                // A detached fragment has a null activity, which fails this check, so late replies
                // do not touch the view.
                if (!(getActivity() instanceof MainActivity)) {
                    return;
                }
                // The real image is shown only when a bitmap arrived and its tag matches neither
                // anonymous-avatar string; otherwise the default avatar is used.
                if (response.getBitmap() != null &&
                        !response.getTag().equals(getString(R.string.anonymous_avatar)) &&
                        !response.getTag().equals(getString(R.string.anonymous_avatar_2))) {
                    avatarView.setImageBitmap(ImageUtils.getRoundedCornerBitmap(response.getBitmap(), 180));
                } else {
                    avatarView.setImageBitmap(DateImageStorage.getRoundedDefaultAvatar(profile.getSex() == User.FEMALE));
                }
            }

            @Override
            public void onError(MobbError error) {
                if (error.getErrorCode()==3)
                {
                    //report the avatar as corrupted
                    Request.postResource("v3/avatar/corrupted/<user_id>/<updated>/".replace("<user_id>",""+profile.getUserId()).replace("<updated>",""+profile.getUpdated()),null,null);
                }
                // The default avatar is shown after every error, whether or not a report was
                // posted.
                avatarView.setImageBitmap(DateImageStorage.getRoundedDefaultAvatar(profile.getSex() == User.FEMALE));
                Log.e(TalrovikApp.getAppName() + String.valueOf(MyProfileFragment.class), error.getMessage());
            }
        });
    }


    @Override
    public void onResume() {
        // Builds a User from the account's cached fields and binds it at once, so counters, lists
        // and the avatar appear before the network reply; loadProfile then refreshes them
        // asynchronously.
        User cacheUser = new User();
        cacheUser.setFullName(TalrovikApp.getAccount().getFullName());
        cacheUser.setName(TalrovikApp.getAccount().getUserName());
        cacheUser.setAvatar(TalrovikApp.getAccount().getAvatar());
        cacheUser.setMutualCount(TalrovikApp.getAccount().getMutualCount());
        cacheUser.setLikedCount(TalrovikApp.getAccount().getFansCount());
        cacheUser.setSex(TalrovikApp.getAccount().getSex());
        cacheUser.setAge(TalrovikApp.getAccount().getAge());
        cacheUser.setLooking_for(TalrovikApp.getAccount().getOrientation());
        cacheUser.setCityName(TalrovikApp.getAccount().getCityName());
        bindProfile(cacheUser);
        loadProfile();
        // profile is the cached user here, because the reply is asynchronous. The title is set
        // only when the full name is non-empty, and it is shown in upper case.
        if (!TextUtils.isEmpty(profile.getFullName())) {
            setNavBarTitle(profile.getFullName().toUpperCase());
        }

        // The superclass call comes last, after the cached bind and the load request.
        super.onResume();
    }

    @Override
    public String getAnalyticsName() {
        // Screen name reported to analytics.
        return "My Profile Screen";
    }

}
