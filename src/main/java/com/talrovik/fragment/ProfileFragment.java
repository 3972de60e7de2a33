/*
 * Shows one user's profile at a time: a pager of photos, an avatar and info header, a sliding
 * panel with a second photo list, and a vote button. The photos come from a single profile request
 * in PROFILE mode and from a server-chosen next user in the other modes. sendRequest fires the
 * network call, and HornCallback receives it. onNewUser parses the JSON into the user and photo
 * lists, and bindProfile pushes that state into the views. Voting goes through the same path, so
 * in matching modes each vote loads the next user. Counters in SharedPreferences decide when the
 * tutorial, invite, join and mutual dialogs appear.
 */
package com.talrovik.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.activity.MainActivity;
import com.talrovik.activity.PrivateChatActivity;
import com.talrovik.adapter.NewPhotoProfileAdapter;
import com.talrovik.adapter.ProfileLooksAdapter;
import com.talrovik.app.TalrovikApp;
import com.talrovik.cache.DateImageStorage;
import com.talrovik.dao.UserDao;
import com.talrovik.dto.Photo;
import com.talrovik.dto.User;
import com.talrovik.dto.Wish;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.DialogConfig;
import com.talrovik.util.DialogsStack;
import com.talrovik.util.DialogsUtils;
import com.talrovik.util.HornAnimationUtil;
import com.talrovik.util.HornUtils;
import com.talrovik.util.ImageUtils;
import com.talrovik.util.InviteHandler;
import com.talrovik.util.MyFlurryAgent;
import com.talrovik.view.PhotoprofilePreview;
import com.talrovik.view.SimpleDialog;
import com.talrovik.view.TutorialDialog;
import com.talrovik.view.VoteButton;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.sothree.slidinguppaneldemo.SlidingUpPanelLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends DateFragment {

    private static final String TAG = TalrovikApp.getAppName() + "/" + ProfileFragment.class.toString();

    /**
     * Minimum number of hot votes, counted in matching mode, between two invite dialogs;
     * handleInviteFindMatchLogic requires the gap to exceed this.
     */
    private static final int INVITE_DIALOG_SHOWING_INTERVAL = 15;
    /**
     * Number of demo votes that must pass before the join dialog shows again; handleJoinUsLogic
     * requires the gap to reach at least this.
     */
    private static final int JOIN_US_DIALOG_SHOWING_INTERVAL = 5;

    /**
     * Read from the intent in readIntent, falling back to FIND_MATCH. It decides which request is
     * sent and whether a vote keeps the current user or moves on.
     */
    public MODE mode = MODE.FIND_MATCH;
    private User user;
    private TutorialDialog tutorialDialog;
    private TutorialDialog photoprofileTutorialDialog;
    private View dragView;


     enum ProfileError {
        NO_LOOKS,
        NO_PROFILE,
        USER_BANNED,
        EMPTY_STACK
    }

    enum Action {
        SHOW_PROFILE,
        START_HOT_OR_NOT,
        VOTE_HOT,
        VOTE_NOT
    }

    private PreviousScreen previousScreen;
    public enum PreviousScreen {
        TOP_100,
        CHAT
    }

    public enum MODE {
        PROFILE,
        FIND_MATCH,
        DEMO,
        MY_PROFILE
    }

    private ProfileLooksAdapter looksAdapter;
    private ViewPager looksPager;
    private View nextArrow;
    private View previousArrow;
    private List<Photo> looks = new ArrayList<Photo>();
    private TextView info;

    private ImageView avatarImage;
    private TextView username;
    private Button openInInstagramButton;
    private PhotoprofilePreview photoprofilePreview;
    private VoteButton voteButton;
    private VoteButton.OnVoteListener onVoteListener;

    private NewPhotoProfileAdapter listPhotoProfileAdapter;
    /**
     * Photos handed to the small preview. onNewUser drops null-resolution entries from it only
     * while it holds more than four.
     */
    private List<Photo> photoprofile = new ArrayList<Photo>();
    /**
     * Full list behind the sliding panel's list adapter, with every null-resolution entry removed.
     * When it is empty, the panel is locked.
     */
    private List<Photo> photoprofileList = new ArrayList<Photo>();
    private ListView listView;
    private SlidingUpPanelLayout slidingUpPanel;
    private LinearLayout looksHandlerLayout;

    private ViewGroup  firstPage;
    private LinearLayout userLayout;
    private int firstPageHeight;

    private ProgressBar spinner;

    /**
     * Id of the photo to scroll to once a profile is bound; it comes from the "photoId" extra and
     * defaults to 0.
     */
    private long autoScrollphotoId;
    private boolean shouldOpenPhotoprofile;

    private int photoMargin = 0;
    /**
     * The 56 is only a starting value. onCreateView replaces it with a fraction of the display
     * width before initVoting and adjustPhotoprofileSize read it.
     */
    private int VOTE_BUTTONS_HEIGHT = 56;
    /**
     * Set by adjustPhotoprofileSize when the preview fits. It is passed to the tutorial dialogs,
     * which are created once and keep the value they were built with.
     */
    private boolean longScreen = false;
    /**
     * Set when the panel is opened from a preview tap, so the expand analytics can report the
     * source; it is reset on each expand.
     */
    private boolean previewClicked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view field must be set before the init methods below, because they all look up
        // children through it.
        View view = inflater.inflate(R.layout.profile_fragment, container, false);
        this.view = view;


        // readIntent must run first: looksAdapter, initList and every request use the user id and
        // mode it sets.
        readIntent();
        super.onCreate(savedInstanceState);
        getActivity().getSharedPreferences(TalrovikApp.USER_PREF_NAME,  Context.MODE_PRIVATE).edit().putBoolean("show_wizard", true).commit();

        looksAdapter = new ProfileLooksAdapter(getActivity(), user.getUserId());
        // VOTE_BUTTONS_HEIGHT has to be computed before initVoting and adjustPhotoprofileSize,
        // which size the photo area around it.
        VOTE_BUTTONS_HEIGHT = (int) (TalrovikApp.getDisplayWidth() * HornAnimationUtil.ratioSeekBar);

        // Order matters here. initVoting sets photoMargin, which getHeader (inside initList) uses
        // to size the photo area. initList creates the adapter and the panel that
        // disablePhotoprofile touches. adjustPhotoprofileSize sets longScreen before the tutorial
        // dialog is built.
        initVoting();
        initList();
        initVoteButton();
        initProgress();
        adjustPhotoprofileSize();
        sendRequest();
        disablePhotoprofile();
        if (mode == MODE.FIND_MATCH) {
            showTutorialIfNeeded();
        }


        return view;
    }


    /**
     * True while the photo list is scrolling, because the scroll listener in initList sets the
     * panel flag for any state other than idle.
     */
    public boolean isPanelPreventsTouchEvents() {
        return slidingUpPanel.getPreventTouchEvents();
    }

    public void sendRequest() {
        // PROFILE mode loads the specific user by id; every other mode asks for the next
        // candidate.
        if (mode == MODE.PROFILE) {
            sendRequest(Action.SHOW_PROFILE);
        } else {
            sendRequest(Action.START_HOT_OR_NOT);
        }
    }


    /**
     * Shows the spinner and checks the connection. When offline, a vote offers a retry dialog and
     * anything else shows the NO_PROFILE placeholder. When online, the vote button stays disabled
     * until the callback re-enables it.
     */
    public void sendRequest(Action action) {

        spinner.setVisibility(View.VISIBLE);
        if (!getDateActivity().checkConnection()){
            spinner.setVisibility(View.GONE);
            if (action == Action.VOTE_HOT || action == Action.VOTE_NOT) {
                showCouldntLikeDialog(action == Action.VOTE_HOT);
            } else {
                setInvalidProfile(ProfileError.NO_PROFILE);
            }
        } else {
            voteButton.setEnabled(false);
            // A vote in PROFILE mode keeps the current profile on screen. Every other request
            // fades the profile out, locks and collapses the panel, and waits for new data.
            if (mode != MODE.PROFILE || (action != Action.VOTE_NOT && action != Action.VOTE_HOT)) {
                fadeOutProfile();
                disablePhotoprofile();
                slidingUpPanel.collapsePane();
            }
            switch (action) {
                case SHOW_PROFILE:
                    // The user id is substituted into the path template; the empty map means no
                    // query parameters.
                    Request.getResource("v3/users/<user_id>/".replace("<user_id>", "" + user.getUserId()), new HashMap<String, Object>(), new HornCallback(Action.SHOW_PROFILE));
                    break;
                case START_HOT_OR_NOT:
                    HornUtils.getHorn(new HornCallback(Action.START_HOT_OR_NOT));
                    break;
                case VOTE_HOT:
                    // The fourth argument is true only in FIND_MATCH and DEMO modes.
                    HornUtils.vote(true, user.getUserId(), null, mode == MODE.FIND_MATCH || mode == MODE.DEMO, new HornCallback(Action.VOTE_HOT));
                    break;
                case VOTE_NOT:
                    HornUtils.vote(false, user.getUserId(), null, mode == MODE.FIND_MATCH || mode == MODE.DEMO, new HornCallback(Action.VOTE_NOT));
                    break;
            }
        }
    }

    /**
     * Handles the result of one sendRequest call. The action it was built with decides whether the
     * screen stays on the current user or loads the next one.
     */
    class HornCallback implements RequestCallback {

        private Action action;
        public HornCallback(Action action) {
            this.action = action;
        }

        @Override
        public void onSuccess(Response response) {
            // The panel is unlocked first. The PROFILE branch below locks it again when the user
            // has no panel photos.
            enablePhotoprofile();
            spinner.setVisibility(View.GONE);

            boolean next = true;
            SharedPreferences preferences = getActivity().getSharedPreferences(TalrovikApp.USER_PREF_NAME, Context.MODE_PRIVATE);
            // A hot vote in matching mode raises the persisted hot counter. The invite check sees
            // the raised value before it is saved; for example, a stored 18 becomes 19 and the
            // invite check tests 19.
            if (mode == MODE.FIND_MATCH && action == Action.VOTE_HOT) {
                int hotCount = preferences.getInt("hot_count_in_find_match", 0);
                hotCount++;
                handleMutualFindMatchLogic(response.getJsonResult(), preferences);
                // Returns false when the invite dialog is shown, so the next user is loaded only
                // when that dialog is dismissed.
                next = handleInviteFindMatchLogic(response.getJsonResult(), next, preferences, hotCount);
                preferences.edit().putInt("hot_count_in_find_match", hotCount).commit();
            }
            sendAnalytics();
            // Votes in PROFILE mode keep the same user and only update the button and title. The
            // is_mutual and invite checks can move the button to CHAT or INVITE, and INVITE wins
            // if both apply.
            if (mode == MODE.PROFILE && (action == Action.VOTE_NOT || action == Action.VOTE_HOT)) {
                voteButton.setEnabled(true);
                if (photoprofileList.size() == 0) {
                    // A touch listener that returns true consumes every touch, so the panel cannot
                    // be dragged open with nothing to show.
                    slidingUpPanel.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                    listPhotoProfileAdapter.setEmptyHandler();
                }
                if (response.getJsonResult().optBoolean("is_mutual")) {
                    setNavBarTitle(getActivity().getString(R.string.spark));
                    voteButton.setState(VoteButton.CHAT);
                }
                if (action == Action.VOTE_HOT && user.getInviteStatus() != 0 && !looks.isEmpty() && mode != MODE.FIND_MATCH) {
                    voteButton.setState(VoteButton.INVITE);
                }
            } else {
                // In every mode other than PROFILE-vote, DEMO votes feed the join-dialog counter,
                // and then the response is bound as the next user unless the invite dialog
                // deferred it.
                if (mode == MODE.DEMO && (action == Action.VOTE_NOT || action == Action.VOTE_HOT)) {
                    handleJoinUsLogic(preferences, action == Action.VOTE_HOT);

                }
                if (next) {
                    onNewUser(response.getJsonResult());
                }
            }
        }

        /**
         * Vote analytics record whether the user had any panel photos.
         */
        private void sendAnalytics() {
            if (action == Action.VOTE_HOT) {
                AnalyticsUtils.yesVote(!photoprofileList.isEmpty());
            }
            if (action == Action.VOTE_NOT) {
                AnalyticsUtils.noVote(!photoprofileList.isEmpty());
            }
        }

        @Override
        public void onError(MobbError error) {
            // A failed vote re-enables the button and offers a retry. A failed load shows a
            // generic error and the NO_PROFILE placeholder, after fading the profile back in so
            // the placeholder is visible.
            if (action == Action.VOTE_HOT || action == Action.VOTE_NOT) {
                voteButton.setEnabled(true);
                showCouldntLikeDialog(action == Action.VOTE_HOT);
            } else {
                TalrovikApp.showSomeError();
                fadeInProfile();
                setInvalidProfile(ProfileError.NO_PROFILE);
            }
            spinner.setVisibility(View.GONE);
            Log.e(TalrovikApp.getAppName() + "/" + ProfileFragment.class.getName(), error.getMessage());
        }
    }

    /**
     * Shows the invite dialog only if the response has a non-zero invite_status and there are
     * photos to attach. It also needs either no dialog shown yet (stored value 0) or more than 15
     * hot votes since the last one. Example: last shown at hot count 3, next possible at 19, since
     * 19 − 3 = 16 > 15. The method returns the next flag, cleared when it defers loading.
     */
    private boolean handleInviteFindMatchLogic(JSONObject json, boolean next, SharedPreferences preferences, int hotCount) {
        final JSONObject finalJson = json;
        final int inviteStatus = json.optInt("invite_status");
        if (inviteStatus != 0 && !looks.isEmpty()) {
            if (mode == MODE.FIND_MATCH) {
                int hotCountWhenLastDialogShown = preferences.getInt("last_invite_dialog_shown_hot_count", 0);
                if (hotCountWhenLastDialogShown == 0 || hotCount - hotCountWhenLastDialogShown > INVITE_DIALOG_SHOWING_INTERVAL) {
                    DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            onNewUser(finalJson);
                        }
                    };
                    // A random photo goes with the invite, which is why looks must be non-empty.
                    // Dismissing the dialog binds the pending response.
                    DialogsUtils.showInviteThisUserDialog(getActivity(), user, getRandomLook(), inviteStatus, dismissListener);
                    next = false;
                    preferences.edit().putInt("last_invite_dialog_shown_hot_count", hotCount).commit();
                }
            } else {
                voteButton.setState(VoteButton.INVITE);
            }
        }
        return next;
    }

    /**
     * On a mutual match, likes are synced and the right menu refreshed, both through a cast of the
     * host to MainActivity. With a positive mutual_count, the mutual dialog appears only once
     * ever, gated by a preference flag; otherwise it appears every time.
     */
    private void handleMutualFindMatchLogic(JSONObject json, SharedPreferences preferences) {
        if (json.optBoolean("is_mutual")) {
            UserDao.syncLikes(new UserDao.Callback() {
                @Override
                public void onFinish() {
                    ((MainActivity)getActivity()).updateLikes();
                }
            });
            ((MainActivity) getActivity()).updateRightSlideMenu();
            if (json.optInt("mutual_count", 0) > 0) {
                boolean showFirstMutual = preferences.getBoolean("show_1st_mutual", true);
                if (showFirstMutual) {
                    DialogsUtils.showDialogMutual(getActivity(), user);
                    preferences.edit().putBoolean("show_1st_mutual", false).commit();
                }
            } else {
                DialogsUtils.showDialogMutual(getActivity(), user);
            }
        }
    }

    /**
     * Counts every demo vote, and on hot votes also a hot counter. The join dialog shows when the
     * vote count has grown by at least five since the value stored at the last showing. Example:
     * stored 0, fifth vote hot, 5 − 0 ≥ 5, so it shows and stores 5. The next chance comes on a
     * hot vote at count 10 or later.
     */
    private void handleJoinUsLogic(SharedPreferences preferences, boolean isHot) {
        if (mode == MODE.DEMO) {
            int voteCount = preferences.getInt("vote_count_in_demo_find_match", 0);
            voteCount++;
            preferences.edit().putInt("vote_count_in_demo_find_match", voteCount).commit();
            if (isHot) {
                int hotCount = preferences.getInt("hot_count_in_demo_find_match", 0);
                hotCount++;
                preferences.edit().putInt("hot_count_in_demo_find_match", hotCount).commit();
                int hotCountWhenLastDialogShown = preferences.getInt("last_join_us_dialog_shown_hot_count", 0);
                if (voteCount - hotCountWhenLastDialogShown >= JOIN_US_DIALOG_SHOWING_INTERVAL) {
                    DialogsUtils.showJoinUsDialog(getActivity(), hotCount, TalrovikApp.getAccount().getOrientation());
                    preferences.edit().putInt("last_join_us_dialog_shown_hot_count", voteCount).commit();
                }
            }
        }
    }

    /**
     * Precondition: looks must be non-empty, since Random.nextInt(0) throws
     * IllegalArgumentException.
     */
    private Photo getRandomLook() {
        Random r = new Random();
        int index = r.nextInt(looks.size());
        return looks.get(index);
    }

    /**
     * Binds a server response as the current user. A response without "user" clears everything,
     * and bindProfile then shows the empty-stack state. Any of photos, photoprofile or wishes that
     * is absent leaves the previous contents of that list untouched.
     */
    private void onNewUser(JSONObject json) {
        showNMDialogIfNeeded(json);
        fadeInProfile();

        if (json != null) {
            try {
                if (!json.has("user")) {
                    user = null;
                    looks.clear();
                    photoprofile.clear();
                    photoprofileList.clear();
                    bindProfile();
                    return;
                }
                user = Response.deserializeObject(User.class, json.getJSONObject("user"));
                if (json.has("is_mutual")) {
                    user.setMutual(json.optBoolean("is_mutual"));
                }
                if (json.has("photos")) {
                    JSONArray jsonPhotos = json.getJSONArray("photos");
                    looks.clear();
                    looks.addAll(Response.deserializeArray(Photo.class, jsonPhotos));
                }
                if (json.has("photoprofile")) {
                    JSONArray jsonPhotos = json.getJSONArray("photoprofile");
                    photoprofile.clear();
                    photoprofileList.clear();
                    photoprofile.addAll(Response.deserializeArray(Photo.class, jsonPhotos));
                    photoprofileList.addAll(Response.deserializeArray(Photo.class, jsonPhotos));
                    // Trims the preview list only while it has more than four entries. Example:
                    // six photos with nulls at positions 0, 2 and 4; removing two brings the size
                    // to 4, the loop stops, and the third null stays.
                    Iterator<Photo> i = photoprofile.iterator();
                    while (i.hasNext() && photoprofile.size() > 4) {
                        if (i.next().getStandard_resolution() == null) {
                            i.remove();
                        }
                    }
                    // The panel list drops every photo with no standard resolution, whatever the
                    // count.
                    i = photoprofileList.iterator();
                    while (i.hasNext()) {
                        if (i.next().getStandard_resolution() == null) {
                            i.remove();
                        }
                    }
                }
                if (json.has("wishes")) {
                    JSONArray wishArray = json.getJSONArray("wishes");
                    List<Wish> wishes = new ArrayList<Wish>();
                    for (int i = 0; i < wishArray.length(); i++) {
                        Wish wish = Wish.createFromJson(wishArray.getJSONObject(i));
                        wishes.add(wish);
                    }
                    DialogsUtils.showWishes(getActivity(), ProfileFragment.class, user, wishes);
                }
                bindProfile();
            } catch (JSONException ex) {
                Log.e(TAG, ex.getMessage());
            }
        }
        // Only another user's profile can be voted on; on your own profile the button stays
        // disabled.
        if (user.getUserId() != TalrovikApp.getAccount().getUserId().longValue()) {
            voteButton.setEnabled(true);
        }
    }

    private void showWishesIfNeeded(JSONObject json) {
    }


    /**
     * A fans_popularity of 1 or more requires fans_count and photos_count in the same JSON. If
     * either is missing, getInt throws, and the exception is only logged. A popularity above 1 is
     * passed as the boolean flag.
     */
    private void showNMDialogIfNeeded(JSONObject json) {
        try {
            int popularity = json.optInt("fans_popularity", 0);
            if (popularity > 0) {
                int n = json.getInt("fans_count");
                int m = json.getInt("photos_count");
                DialogsUtils.showNMDialogIfNeeded(getActivity(), n, m, popularity > 1);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Created lazily and cached, so initVoteButton and the retry dialog share one listener
     * instance.
     */
    private VoteButton.OnVoteListener getVoteListener() {
        if (onVoteListener == null) {
            onVoteListener = new VoteButton.OnVoteListener() {

                @Override
                public void onVoteSelected(boolean hot) {
                    // Outside FIND_MATCH and DEMO, the title is updated right away to show the
                    // chosen vote and a changed vote is tracked. Matching modes log the vote
                    // instead.
                    if (mode != MODE.FIND_MATCH && mode != MODE.DEMO) {
                        if (user.getIs_voted()) {
                            AnalyticsUtils.changeVote();
                            if (hot) {
                                setNavBarTitle(getActivity().getString(R.string.spark));
                            }
                        } else {
                            if (!hot) {
                                setNavBarTitle(getActivity().getString(R.string.no_spark));
                            } else {
                                setNavBarTitle(getActivity().getString(R.string.spark));
                            }
                        }
                    } else {
                        AnalyticsUtils.vote(hot);
                    }
                    // The rate dialog may be offered after any vote except in DEMO mode.
                    if (mode != MODE.DEMO) {
                        DialogsUtils.showRateDialogIfNeeded(getActivity());
                    }

                    sendRequest(hot ? Action.VOTE_HOT : Action.VOTE_NOT);

                    // Runs after the request is sent, so the vote counter for the panel tutorial
                    // is raised once per vote choice, including retries.
                    showPhotoprofileTutorial();
                }

                @Override
                public void onChat() {
                    openChat();
                }

                @Override
                public void onInvite() {
                    invite();

                }
                @Override
                public void onRefresh() {
                    sendRequest();
                }
            };
        }
        return onVoteListener;
    }

    private void openChat() {
        // When opened from a chat, going back returns to that chat instead of opening a second
        // one.
        if (previousScreen != null && previousScreen == PreviousScreen.CHAT) {
            getActivity().onBackPressed();
        } else {
            Intent intent = new Intent(getActivity(), PrivateChatActivity.class);
            intent.putExtra("companionId", user.getUserId());
            intent.putExtra("avatar", user.getAvatar());
            intent.putExtra("userName", user.getFullName());
            intent.putExtra("isCompanionFemale", user.getSex() == User.FEMALE);
            intent.putExtra("from", "Profile");
            startActivity(intent);
        }
    }

    private void invite() {
        Photo photo = getRandomLook();
        InviteHandler.invite(getActivity(), user.getInviteStatus(), photo.getMedia_url(), photo.getMedia_id(), "" + user.getUserId());
    }


    /**
     * Shown only while the app-wide "tutorial_shown" flag is false, and attached to this fragment
     * through DialogsStack.
     */
    private void showTutorialIfNeeded() {
        boolean tutorialShown = getActivity()
                .getSharedPreferences(TalrovikApp.APP_PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean("tutorial_shown", false);
        if (!tutorialShown){
            DialogsStack.showDialog(getTutorialDialog(), new DialogConfig().setAttachTo(ProfileFragment.class));
        }
    }

    private TutorialDialog getTutorialDialog() {
        if (tutorialDialog == null) {
            tutorialDialog = new TutorialDialog(getActivity(), false, longScreen);
        }
        return tutorialDialog;
    }

    private TutorialDialog getPhotoprofileTutorialDialog() {
        if (photoprofileTutorialDialog == null) {
            photoprofileTutorialDialog = new TutorialDialog(getActivity(), true, longScreen);
        }
        return photoprofileTutorialDialog;
    }

    /**
     * Counts votes in FIND_MATCH mode across sessions. The dialog appears when the stored count is
     * exactly 3 before the increment, that is on the fourth counted vote.
     */
    private void showPhotoprofileTutorial() {
        if (mode == MODE.FIND_MATCH) {
            SharedPreferences preferences = getActivity().getSharedPreferences(TalrovikApp.APP_PREF_NAME, Context.MODE_PRIVATE);
            int totalVotes = preferences.getInt("total_inapp_votes", 0);
            if (totalVotes == 3) {
                DialogsStack.showDialog(getPhotoprofileTutorialDialog(), new DialogConfig().setAttachTo(ProfileFragment.class));
            }
            preferences.edit().putInt("total_inapp_votes", totalVotes + 1).commit();
        }
    }


    private void initProgress() {
        spinner = (ProgressBar) view.findViewById(R.id.profile_spinner);
    }



    /**
     * Only the matching modes set a title here. Profile titles are set by bindProfile and
     * initVoteButtonWithUser.
     */
    protected void setNavbarTitle() {
        switch (this.mode) {
            case FIND_MATCH:
            case DEMO:
                setNavBarTitle(getActivity().getString(R.string.have_a_spark));
                break;
        }
    }

    /**
     * Free height is the screen minus the status bar, two 48dp bars and a square photo area as
     * wide as the screen. Example: 1920 high, 75 status bar, 144px per bar and 1080 wide gives
     * 1920 − 75 − 288 − 1080 = 477. If the vote buttons need 500, photoMargin becomes 23 and the
     * photo area shrinks by that much.
     */
    private void initVoting() {
        int freeSpace = (getDisplayHeight() - getStatusBarHeight()) - getDateActivity().dp2px(48) * 2 - TalrovikApp.getDisplayWidth();
        if (freeSpace < VOTE_BUTTONS_HEIGHT) {
            photoMargin = VOTE_BUTTONS_HEIGHT - freeSpace;
        }
    }

    private void initList() {
        listView = (ListView) view.findViewById(R.id.profileFragmentListView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (listPhotoProfileAdapter != null) {
                    // Blocking panel touches while the list scrolls keeps a vertical fling from
                    // also dragging the panel.
                    slidingUpPanel.setPreventTouchEvents(scrollState != SCROLL_STATE_IDLE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        looksHandlerLayout = (LinearLayout) view.findViewById(R.id.looksHandlerLayout);
        looksHandlerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the panel handle jumps the list back to its first row.
                listView.setSelection(0);
            }
        });
        getHeader();

        slidingUpPanel = (SlidingUpPanelLayout) view.findViewById(R.id.sliding_layout);
        dragView = view.findViewById(R.id.looksHandlerLayout);
        slidingUpPanel.setDragView(dragView);
        slidingUpPanel.setPanelHeight(getResources().getDimensionPixelSize(R.dimen.topbar_height));
        // The slide offset is turned into pixels of the first page. While that value is under one
        // header height, the navbar is pushed up by the difference. Example: header 144, padding
        // 50 gives top padding −94. Near zero (within 15dp) counts as expanded, and near the full
        // usable height counts as collapsed.
        slidingUpPanel.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                int headerHeight = getResources().getDimensionPixelSize(R.dimen.topbar_height);
                int padding = (int) (firstPageHeight * slideOffset);
                if (padding < headerHeight) {
                    getDateActivity().getNavbar().setPadding(0, padding - headerHeight, 0, 0);
                } else {
                    getDateActivity().getNavbar().setPadding(0, 0, 0, 0);
                }
                if (padding <= getDateActivity().dp2px(15)) {
                    ProfileFragment.this.onPanelExpanded();
                } else if (padding >= getDisplayHeight() - getStatusBarHeight() - headerHeight - getDateActivity().dp2px(15)) {
                    ProfileFragment.this.onPanelCollapsed();
                }
            }

            @Override
            public void onPanelExpanded(View panel) {
            }

            @Override
            public void onPanelCollapsed(View panel) {
            }
        });

        // Built with the user id from the intent; bindProfile updates the id when a new user
        // arrives. It shares photoprofileList, so changes to that list appear after
        // notifyDataSetChanged.
        listPhotoProfileAdapter = new NewPhotoProfileAdapter(this, R.layout.popular_item, user.getUserId(), photoprofileList);
        listView.setAdapter(listPhotoProfileAdapter);

        listView.setSmoothScrollbarEnabled(true);
    }

    private void onPanelExpanded() {
        AnalyticsUtils.openPhotoProfile(previewClicked ? "Preview" : "PhotoProfileButton");
        previewClicked = false;
        // When expanded, the in-list handler is hidden and the fixed handle layout shown;
        // collapsing reverses this and scrolls the list to the top.
        listPhotoProfileAdapter.setHandlerVisibility(View.INVISIBLE);
        listPhotoProfileAdapter.notifyDataSetChanged();
        looksHandlerLayout.setVisibility(View.VISIBLE);

    }

    private void onPanelCollapsed() {
        AnalyticsUtils.closePhotoProfile();
        listPhotoProfileAdapter.setHandlerVisibility(View.VISIBLE);
        listPhotoProfileAdapter.notifyDataSetChanged();
        looksHandlerLayout.setVisibility(View.INVISIBLE);
        listView.setSelection(0);
    }

    /**
     * Uses photoMargin from initVoting. If the photo area already had to shrink, the preview is
     * hidden. Otherwise it is kept only when the space left after the vote buttons reaches the
     * preview's height, and then longScreen is set.
     */
    private void adjustPhotoprofileSize() {
        photoprofilePreview = (PhotoprofilePreview) view.findViewById(R.id.photoprofilePreview);
        if (photoMargin == 0) {
            int freeSpace = (getDisplayHeight() - getStatusBarHeight()) - getDateActivity().dp2px(48) * 2 - TalrovikApp.getDisplayWidth() - VOTE_BUTTONS_HEIGHT;
            if (freeSpace < photoprofilePreview.getCustomHeight()) {
                photoprofilePreview.setVisibility(View.GONE);
            } else {
                longScreen = true;
            }
        } else {
            photoprofilePreview.setVisibility(View.GONE);
        }
    }

    private void getHeader() {
        firstPage = (ViewGroup) view.findViewById(R.id.first_page);
        userLayout = (LinearLayout) view.findViewById(R.id.user_layout);

        // The first page fills the screen below the status bar and one 48dp bar. Its photo area is
        // a square of screen width, reduced by photoMargin.
        firstPageHeight = getDisplayHeight() - getStatusBarHeight() - getDateActivity().dp2px(48);
        firstPage.getLayoutParams().height = firstPageHeight;
        firstPage.findViewById(R.id.layout).getLayoutParams().height = TalrovikApp.getDisplayWidth() - photoMargin;
        firstPage.findViewById(R.id.layout).requestLayout();

        looksPager = (ViewPager) firstPage.findViewById(R.id.viewPager);
        looksPager.setAdapter(looksAdapter);
        looksPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {
                // Arrows follow the page. Example with three looks: page 0 shows only next, page 1
                // shows both, page 2 shows only previous.
                if (looks.size() - 1 > page) {
                    nextArrow.setVisibility(View.VISIBLE);
                } else {
                    nextArrow.setVisibility(View.INVISIBLE);
                }
                if (page > 0) {
                    previousArrow.setVisibility(View.VISIBLE);
                } else {
                    previousArrow.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        avatarImage = (ImageView) firstPage.findViewById(R.id.avatar);
        avatarImage.setClickable(true);
        username = (TextView) firstPage.findViewById(R.id.username);
        previousArrow = firstPage.findViewById(R.id.looks_previous);
        nextArrow = firstPage.findViewById(R.id.looks_next);
        info = (TextView) firstPage.findViewById(R.id.info);
        openInInstagramButton = (Button) firstPage.findViewById(R.id.instagram_button);

        // The arrow clicks check the adapter's bounds, so taps at either end do nothing.
        firstPage.findViewById(R.id.looks_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (looksPager.getCurrentItem() + 1 < looksAdapter.getCount()) {
                    looksPager.setCurrentItem(looksPager.getCurrentItem() + 1);
                }
            }
        });

        firstPage.findViewById(R.id.looks_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (looksPager.getCurrentItem() - 1 >= 0) {
                    looksPager.setCurrentItem(looksPager.getCurrentItem() - 1);
                }
            }
        });
    }

    public int getDisplayHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Looks up the platform's status_bar_height dimension and returns 0 when the resource id is
     * not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Builds a partial User from intent extras, enough to request and bind a profile before the
     * server answers. Missing numeric extras default to 0, and a missing or null mode becomes
     * FIND_MATCH.
     */
    private void readIntent() {
        user = new User();
        Intent intent = getActivity().getIntent();
        user.setUserId(intent.getLongExtra("userId", 0));
        user.setName(intent.getStringExtra("userName"));
        user.setCityName(intent.getStringExtra("userCity"));
        user.setAge(intent.getIntExtra("userAge", 0));
        user.setAvatar(intent.getStringExtra("userAva"));
        user.setDeleted(intent.getBooleanExtra("isDeleted", false));
        Serializable previousScreenObj = intent.getSerializableExtra("previousScreen");
        if (previousScreenObj != null) {
            previousScreen = (PreviousScreen) previousScreenObj;
        }
        shouldOpenPhotoprofile = intent.getBooleanExtra("shouldOpenPhotoprofile", false);
        autoScrollphotoId = intent.getLongExtra("photoId", 0);
        mode = (MODE) intent.getSerializableExtra("mode");
        if (mode == null) {
            mode = MODE.FIND_MATCH;
        }
    }

    private void initVoteButton() {
        voteButton = (VoteButton) view.findViewById(R.id.voteButton);
        voteButton.setOnVoteListener(getVoteListener());
    }

    /**
     * Retry runs the shared vote listener again, so analytics, the title and the request all
     * repeat. Cancel rebuilds the button from the user's stored vote and brings the profile back.
     */
    private void showCouldntLikeDialog(final boolean hot) {
        SimpleDialog dialog = new SimpleDialog(getActivity());
        dialog.setText(getString(R.string.like_dialog_message));
        dialog.tuneYesButton(getString(R.string.retry), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onVoteListener.onVoteSelected(hot);
            }
        });
        dialog.tuneNoButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initVoteButtonWithUser();
                fadeInProfile();
            }
        });
        dialog.show();
    }


    /**
     * Both fades take 500ms. Fade-out hides the layout when it ends, and fade-in shows it when it
     * starts, so the animation is visible in both directions.
     */
    private void fadeOutProfile() {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(500);
        userLayout.startAnimation(fadeOut);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                userLayout.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
    }

    private void fadeInProfile() {
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(500);
        userLayout.startAnimation(fadeIn);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                userLayout.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
    }

    private void enableInstagramButton() {

        openInInstagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a random look's media URL, so the button is enabled only when looks is
                // non-empty.
                InviteHandler.showInstagramProfile(getActivity(), getRandomLook().getMedia_url());
            }
        });
        openInInstagramButton.setVisibility(View.VISIBLE);
    }

    private void disableInstagramButton() {
        openInInstagramButton.setVisibility(View.GONE);
    }

    /**
     * Pushes the current user into the views. The pager is reset to page 0 before anything else,
     * so the arrow logic and autoscroll start from the first look. A null user shows the empty
     * stack, and a deleted user the banned state. Otherwise it fills the header, panel and
     * preview, picks the placeholder, title, scroll target and Instagram button, and finally sets
     * the vote button.
     */
    private void bindProfile() {
        looksPager.setCurrentItem(0);
        if (user == null) {
            setInvalidProfile(ProfileError.EMPTY_STACK);
        } else {
            username.setText(user.getFullName());
            info.setText(user.getProfileInfoString());
            if (user.isDeleted() != null && user.isDeleted()) {
                setInvalidProfile(ProfileError.USER_BANNED);
            } else {
                if (photoprofileList.size() == 0) {
                    slidingUpPanel.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return true;
                        }
                    });
                } else {
                    enablePhotoprofile();
                }
                photoprofilePreview.setPhotos(photoprofile);
                photoprofilePreview.setOnItemClickListener(new PhotoprofilePreview.ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // Preview taps are ignored when the panel list is empty. Otherwise the
                        // list is scrolled one past the tapped position before expanding, the same
                        // offset autoscrollPhotoprofile uses.
                        if (photoprofileList.size() > 0) {
                            listView.setSelection(position + 1);
                            previewClicked = true;
                            slidingUpPanel.expandPane();
                        }
                    }
                });
                listPhotoProfileAdapter.setUserId(user.getUserId());
                listPhotoProfileAdapter.notifyDataSetChanged();

                looksAdapter.setUserId(user.getUserId());
                looksAdapter.setPhotos(looks);
                if (looks.size() == 0) {
                    setInvalidProfile(ProfileError.NO_LOOKS);
                } else {
                    setInvalidProfile(false);
                }

                // Title reads as the look label plus "1/" and the look count, matching the reset
                // to page 0 above.
                setNavBarTitle(getActivity().getString(R.string.look) + "1/" + looksAdapter.getCount());

                // The panel autoscroll is used only when the intent asked for it and there are
                // panel photos; otherwise the pager scrolls to the requested look.
                if (shouldOpenPhotoprofile && !photoprofileList.isEmpty()) {
                    autoscrollPhotoprofile();
                } else {
                    autoscrollLooks();
                }

                loadAvatar();

                // For other users the button needs a non-zero Instagram id; for your own profile
                // it needs is_public. Both also need at least one look.
                if (user.getUserId() != TalrovikApp.getAccount().getUserId().longValue()) {
                    if (user.getInstagram_id() != 0 && looks.size() > 0) {
                        enableInstagramButton();
                    } else {
                        disableInstagramButton();
                    }
                } else {
                    if (user.getIs_public() && looks.size() > 0) {
                        enableInstagramButton();
                    } else {
                        disableInstagramButton();
                    }
                }

                initVoteButtonWithUser();
            }
        }
    }

    /**
     * Priority of states for a user already voted on: INVITE when there is an invite status and
     * looks, then CHAT for a mutual hot vote, then HOT, else NOT. Unvoted users get VOTE. On your
     * own profile the title is overwritten last.
     */
    private void initVoteButtonWithUser() {
        voteButton.resetHornControl();
        voteButton.setState(VoteButton.VOTE);
        if (user.getIs_voted()) {
            setNavBarTitle(getActivity().getString(R.string.spark));
            if (user.getInviteStatus() != 0 && !looks.isEmpty()) {
                voteButton.setState(VoteButton.INVITE);
            } else if (user.getIs_hot()) {
                if (user.isMutual()) {
                    voteButton.setState(VoteButton.CHAT);
                } else {
                    voteButton.setState(VoteButton.HOT);
                }
            } else {
                voteButton.setState(VoteButton.NOT);
                setNavBarTitle(getActivity().getString(R.string.no_spark));
            }
        } else {
            voteButton.setState(VoteButton.VOTE);
            setNavBarTitle(getActivity().getString(R.string.have_a_spark));
        }
        if (user.getUserId() == TalrovikApp.getAccount().getUserId().longValue()) {
            setNavBarTitle(getActivity().getString(R.string.your_profile));
        }
    }

    /**
     * The valid state hides the placeholder image. With one look or none, both arrows are hidden;
     * with more, only next is shown, since the pager sits on page 0.
     */
    private void setInvalidProfile(boolean invalid) {
        if (!invalid) {
            view.findViewById(R.id.iv_no_looks).setVisibility(View.INVISIBLE);

            if (looks.size() <= 1) {
                firstPage.findViewById(R.id.looks_previous).setVisibility(View.INVISIBLE);
                firstPage.findViewById(R.id.looks_next).setVisibility(View.INVISIBLE);
            } else {
                firstPage.findViewById(R.id.looks_next).setVisibility(View.VISIBLE);
                firstPage.findViewById(R.id.looks_previous).setVisibility(View.INVISIBLE);
            }

            getDateActivity().showNavbar();
        } else {
            view.findViewById(R.id.iv_no_looks).setVisibility(View.VISIBLE);
            firstPage.findViewById(R.id.looks_next).setVisibility(View.INVISIBLE);
            firstPage.findViewById(R.id.looks_previous).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each error sets its own placeholder image. Every case hides the Instagram button and ends in
     * the invalid state with both arrows hidden. NO_LOOKS leaves the avatar, button and panel as
     * they were, while the other three also replace the avatar, set a button state and lock the
     * panel.
     */
    private void setInvalidProfile(ProfileError error) {

        switch (error) {
            case NO_LOOKS:
                ((ImageView) view.findViewById(R.id.iv_no_looks)).setImageResource(R.drawable.no_photo_profile);
                openInInstagramButton.setVisibility(View.INVISIBLE);
                break;
            case NO_PROFILE:
                ((ImageView) view.findViewById(R.id.iv_no_looks)).setImageResource(R.drawable.no_profile);
                avatarImage.setImageBitmap(ImageUtils.getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.no_avatar), 200));
                voteButton.setState(VoteButton.TRY_AGAIN);
                openInInstagramButton.setVisibility(View.INVISIBLE);
                disablePhotoprofile();
                break;
            case USER_BANNED:
                ((ImageView) view.findViewById(R.id.iv_no_looks)).setImageResource(R.drawable.banned_profile);
                avatarImage.setImageBitmap(ImageUtils.getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.banned_avatar), 200));
                voteButton.setState(VoteButton.BANNED);
                openInInstagramButton.setVisibility(View.INVISIBLE);
                disablePhotoprofile();
                getDateActivity().hideNavbar();
                break;
            case EMPTY_STACK:
                ((ImageView) view.findViewById(R.id.iv_no_looks)).setImageResource(R.drawable.empty_stack);
                avatarImage.setImageBitmap(ImageUtils.getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.empty_avatar), 200));
                voteButton.setState(VoteButton.COME_BACK);
                openInInstagramButton.setVisibility(View.INVISIBLE);
                username.setText("");
                info.setText("");
                disablePhotoprofile();
                getDateActivity().hideNavbar();
                break;
        }
        setInvalidProfile(true);
    }

    /**
     * Clearing the preview and marking the adapter invalid hides panel content. The consuming
     * touch listener stops the panel from being dragged until enablePhotoprofile removes it.
     */
    private void disablePhotoprofile() {
        photoprofilePreview.setPhotos(new ArrayList<Photo>());
        listPhotoProfileAdapter.setInvalidPhotoprofile(true);
        slidingUpPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    private void enablePhotoprofile() {
        listPhotoProfileAdapter.setInvalidPhotoprofile(false);
        slidingUpPanel.setOnTouchListener(null);
    }


    /**
     * Scans all looks, so if several match the id the last one wins. With no match the pager stays
     * on page 0.
     */
    private void autoscrollLooks() {
        for (int i = 0; i < looks.size(); i++) {
            Photo p = looks.get(i);
            if (p.getPhoto_id() == autoScrollphotoId){
                looksPager.setCurrentItem(i);
            }
        }
    }

    /**
     * Expands the panel, then posts the selection so it runs after the list has laid out. The
     * index is shifted by one, as in the preview click handler.
     */
    private void autoscrollPhotoprofile() {

        slidingUpPanel.expandPane();
        for (int i = 0; i < photoprofileList.size(); i++) {
            Photo p = photoprofileList.get(i);
            if (p.getPhoto_id() == autoScrollphotoId){
                final int index = i;
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(index + 1);
                    }
                });
            }
        }
    }




    private void loadAvatar() {
        Request.getBinaryResource(user.getAvatar(), new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                // Falls back to the default avatar for the user's sex when no bitmap came back or
                // when the response tag equals either anonymous-avatar string.
                if (response.getBitmap() == null || response.getTag().equals(ProfileFragment.this.getString(R.string.anonymous_avatar)) || response.getTag().equals(ProfileFragment.this.getString(R.string.anonymous_avatar_2))) {
                    avatarImage.setImageBitmap(DateImageStorage.getRoundedDefaultAvatar(user.getSex() == User.FEMALE));
                } else {
                    avatarImage.setImageBitmap(ImageUtils.getRoundedCornerBitmap(response.getBitmap(), 200));
                }
            }

            @Override
            public void onError(MobbError error) {
                // Only error code 3 triggers a report to the corrupted-avatar endpoint. The report
                // carries the user id and updated value, with no callback. The default avatar is
                // shown in every error case.
                if (error.getErrorCode() == 3) {
                    Request.postResource("v3/avatar/corrupted/<user_id>/<updated>/".replace("<user_id>", "" + user.getUserId()).replace("<updated>", "" + user.getUpdated())
                            , null, null);
                }
                avatarImage.setImageBitmap(DateImageStorage.getRoundedDefaultAvatar(user.getSex() == User.FEMALE));
                Log.e(TAG, error.getMessage());

            }
        });
    }

    @Override
    public String getAnalyticsName() {
        String s;

        // MY_PROFILE has no case of its own and reports as "Find Match".
        switch (mode) {
            case FIND_MATCH:     s = "Find Match"; break;
            case DEMO:           s = "Demo Find Match"; break;
            case PROFILE:        s = "Profile Screen"; break;
            default:             s = "Find Match"; break;
        }
        return s;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Session start and stop are skipped when the host is MainActivity.
        if (!(getActivity() instanceof MainActivity)) {
            AnalyticsUtils.start(this);
        }
        setNavbarTitle();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!(getActivity() instanceof MainActivity)) {
            AnalyticsUtils.stop(this);
        }
    }



    @Override
    public void trackOnStart() {
        // Matching modes start timed events that trackOnStop ends. PROFILE logs a one-off event
        // tagged with the current screen section, so it has nothing to end.
        switch (mode) {
            case FIND_MATCH:
                    MyFlurryAgent.logEvent("Matching - Find Match", true);
                break;
            case DEMO:
                    MyFlurryAgent.logEvent("Matching - Find Match Demo", true);
                break;
            case PROFILE:
                Map<String, String> params = new HashMap<String, String>();
                params.put("Section", AnalyticsUtils.getInfoByParam(AnalyticsUtils.Param.SCREEN));
                MyFlurryAgent.logEvent("Navigation - Open User's Profile", params);
                break;
        }
    }

    @Override
    public void trackOnStop() {
        switch (mode) {
            case FIND_MATCH:
                MyFlurryAgent.endTimedEvent("Matching - Find Match");
                // Also resets the last vote timestamp when leaving a matching mode.
                AnalyticsUtils.setLastVoteTimeStamp(0);
                break;
            case DEMO:
                MyFlurryAgent.endTimedEvent("Matching - Find Match Demo");
                AnalyticsUtils.setLastVoteTimeStamp(0);
                break;
        }
    }



    public boolean isPanelExpanded() {
        return slidingUpPanel.isExpanded();
    }

    public void collapsePane() {
        slidingUpPanel.collapsePane();
    }
}
