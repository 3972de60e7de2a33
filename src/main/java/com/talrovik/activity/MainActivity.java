/*
 * Hosts the app's top-level screens as fragments swapped in one container, between a left menu
 * drawer and a right chats drawer. openTopLevelScreen is the single path for switching screens. It
 * shows or creates the fragment, hides the previous one, keeps analytics start and stop paired,
 * and maintains backStack, in which each screen appears at most once with the current screen on
 * top. onBackPressed walks that stack until it is empty, then exits. The static showToastOnResume
 * and toastMessage let other code queue a message toast for the next onResume.
 */
package com.talrovik.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.activity.core.BillingActivity;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dao.LastMessageDao;
import com.talrovik.fragment.BadgesFragment;
import com.talrovik.fragment.HotbookFragment;
import com.talrovik.fragment.LeftSlideMenu;
import com.talrovik.fragment.MyProfileFragment;
import com.talrovik.fragment.PopularFragment;
import com.talrovik.fragment.ProfileFragment;
import com.talrovik.fragment.RightSlideMenu;
import com.talrovik.fragment.WishesFragment;
import com.talrovik.push.MyPushReceiver;
import com.talrovik.push.MyPushRegister;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.DialogsStack;
import com.talrovik.view.MessageToast;
import com.talrovik.view.ScreenWithMessageToast;
import com.sydaro.connect.JsonTaskPool;
import com.sydaro.connect.SimpleListener;

import java.util.Stack;

public class MainActivity extends BillingActivity implements ScreenWithMessageToast {

	/**
	 * Request codes checked in onActivityResult to pick the exit animation of the returning
	 * screen.
	 */
	public static final int DISAPPEAR_TO_RIGHT_REQUEST = 228;
	public static final int DISAPPEAR_TO_BOTTOM = 54;
	private static final String TAG = TalrovikApp.getAppName() + "/" + MainActivity.class.toString();

	public static enum TopLevelScreen {
		FIND_MATCH, POPULAR, HOTBOOK, BADGES, MY_PROFILE, WISHES
	}

	private FragmentManager fm;
	private DrawerLayout drawerLayout;
	private LeftSlideMenu leftSlide;
	private RightSlideMenu rightSlide;
	private TopLevelScreen currentScreen;
	/**
	 * Holds each visited TopLevelScreen at most once, ordered by most recent visit.
	 */
	private Stack<TopLevelScreen> backStack;
	private Fragment current;
	private TextView counter;
    private MessageToast messageToast;
    /**
     * False until the first onResume, so the analytics start already done by openTopLevelScreen
     * during onCreate is not repeated.
     */
    private boolean isOnResumeCalled;

    public static boolean showToastOnResume = false;
    public static Bundle toastMessage;

	public Fragment getCurrentFragment(){
		return this.current;
	}

	public MainActivity() {
		fm = getSupportFragmentManager();
		backStack = new Stack<MainActivity.TopLevelScreen>();
	}

	@Override
	protected void initNavBar() {
		setUpChatsButton();

		setUpMenuButton();
	}

	protected void setUpMenuButton() {

		ImageButton button = (ImageButton) findViewById(R.id.menu);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DrawerLayout dl = getDrawer();
				// Closing the opposite drawer before opening this one keeps at most one drawer
				// open; the chats button below mirrors this for the right side.
				if (dl.isDrawerOpen(Gravity.START)) {
					dl.closeDrawer(Gravity.START);
				} else {
					dl.closeDrawer(Gravity.END);
					dl.openDrawer(Gravity.START);
				}
			}
		});
	}

	protected void setUpChatsButton() {
		TextView button = (TextView) findViewById(R.id.newDialogsNavbarCounter);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				DrawerLayout dl = getDrawer();
				if (dl.isDrawerOpen(Gravity.END)) {
					dl.closeDrawer(Gravity.END);
				} else {
					dl.closeDrawer(Gravity.START);
					dl.openDrawer(Gravity.END);
				}
			}
		});

	}

	public DrawerLayout getDrawer() {
		return drawerLayout;
	}

	public void updateLikes() {
		leftSlide.updateLikes();
	}

	public void updateUserInfo() {
		leftSlide.bindUserInfo();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setScrimColor(Color.TRANSPARENT);
		drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				// Only the drawer whose view is tagged "right_slide" resets the messages list
				// header on close.
				if(drawerView.getTag()!=null&&drawerView.getTag().equals("right_slide")){
					rightSlide.getMessageslistView().resetHeader();
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}
		});
		// The drawer fragments are looked up before readIntent, because openTopLevelScreen calls
		// rightSlide.syncDBMessages.
		leftSlide = (LeftSlideMenu) fm.findFragmentByTag("left_slide");
		rightSlide = (RightSlideMenu) fm.findFragmentByTag("right_slide");

		readIntent();
		MyPushRegister.checkGCM(this);

        initMessageToast();
	}

	private void readIntent() {
		// The extras are checked in priority order: answers, then hotbook, then badges, then the
		// default find-match screen. Only in that default case can "shouldOpenDialogs" also open
		// the right drawer.
		boolean shouldOpenAnswers = getIntent().getBooleanExtra("shouldOpenAnswers", false);

		if(shouldOpenAnswers){
			openTopLevelScreen(TopLevelScreen.WISHES);
		}else{
			boolean shouldOpenHotbook = getIntent().getBooleanExtra("shouldOpenHotbook", false);
			if (shouldOpenHotbook) {
				openTopLevelScreen(TopLevelScreen.HOTBOOK);
			}else{
				boolean shouldOpenBadges = getIntent().getBooleanExtra("shouldOpenBadges", false);
				if (shouldOpenBadges) {
					openTopLevelScreen(TopLevelScreen.BADGES);
				}else{
					boolean shouldOpenDialogs = getIntent().getBooleanExtra("shouldOpenDialogs", false);
					openTopLevelScreen(TopLevelScreen.FIND_MATCH);
					if(shouldOpenDialogs){
						drawerLayout.openDrawer(Gravity.END);
					}

				}
			}
		}
	}

	@Override
	protected void changeUIAfterPurchase() {
		// The static flag limits the login analytics event to once per process, however many times
		// a purchase updates the UI.
		if (!TalrovikApp.isSessionStarted)//hack: we should call login only once
		{
			AnalyticsUtils.login(true, TalrovikApp.isProVersion);
			TalrovikApp.isSessionStarted = true;
		}
	}

	public void openTopLevelScreen(TopLevelScreen newScreen) {
		drawerLayout.closeDrawers();
		// Reopening the screen already shown only closes the drawers and changes nothing else.
		if (currentScreen == null || !currentScreen.equals(newScreen)) {

			FragmentTransaction t = fm.beginTransaction();
			Fragment f = fm.findFragmentByTag(newScreen.toString());
			if (f != null) {
				t.show(f);
				// A fragment that is only shown again is not resumed by the transaction, so
				// onResume is called directly to refresh it.
				f.onResume();

			} else {
				f = instantiateFragment(newScreen);
				// A new fragment takes the current intent extras as arguments, so after
				// onNewIntent it sees the new extras.
				f.setArguments(getIntent().getExtras());
				t.add(R.id.fragment, f, newScreen.toString());
			}

			AnalyticsUtils.start(f);
			if (current != null) {
				t.hide(current);
				AnalyticsUtils.stop(current);
			}

			t.commit();
			// Executing the transaction at once means the fragment is attached and visible before
			// the state below is updated.
			fm.executePendingTransactions();

			// Removing before pushing moves a revisited screen to the top instead of duplicating
			// it; for example, [FIND_MATCH, HOTBOOK] reopening FIND_MATCH gives [HOTBOOK,
			// FIND_MATCH].
			backStack.remove(newScreen);

			current = f;
			currentScreen = newScreen;
			backStack.push(currentScreen);
			DialogsStack.setCurrentScreen(current.getClass());
			rightSlide.syncDBMessages();
		}

	}

	public void updateChatsCount() {
		if (counter == null) {
			counter = (TextView) findViewById(R.id.newDialogsNavbarCounter);
		}
		LastMessageDao.countMessages(new SimpleListener() {

			@Override
			public void perform(Object... params) {
				int count = (Integer) params[0];
				// A count of zero shows as an empty string, so the badge goes blank; 3 shows "3".
				// The text is only set when it differs from what is shown.
				String s = "";
				if (count > 0) {
					s = count + "";
				}
				String oldText = counter.getText().toString();
				if (!s.equals(oldText)) {
					counter.setText(s);
				}
			}
		});
	}

	public void updateRightSlideMenu() {
		rightSlide.onResume();
	}

	private Fragment instantiateFragment(TopLevelScreen screen) {
		Fragment f = null;
		// Each of the six enum values has a case, so the result is never null; FIND_MATCH maps to
		// ProfileFragment.
		switch (screen) {
			case FIND_MATCH:
				f = new ProfileFragment();
				break;

			case HOTBOOK:
				f = new HotbookFragment();
				break;

			case POPULAR:
				f = new PopularFragment();
				break;
			case BADGES:
				f = new BadgesFragment();
				break;
			case MY_PROFILE:
				f = new MyProfileFragment();
				break;

			case WISHES:
				f = new WishesFragment();
				break;
		}
		return f;
	}

	@Override
	public void onBackPressed() {
		// An expanded profile panel takes back presses first. It collapses unless it currently
		// blocks touch events, and the press is consumed either way.
		if (current instanceof ProfileFragment && ((ProfileFragment) current).isPanelExpanded()) {
			ProfileFragment pf = (ProfileFragment) current;
			if (!pf.isPanelPreventsTouchEvents())
				pf.collapsePane();
			return;
		} else {
			// For example, with [FIND_MATCH, WISHES] on WISHES, removing WISHES leaves FIND_MATCH
			// on top, which is reopened. A later back press empties the stack and exits.
			backStack.remove(currentScreen);
			if (!backStack.isEmpty()) {
				openTopLevelScreen(backStack.peek());
			} else {

				// The pending request queue is cleared before the activity exits.
				JsonTaskPool.getInstance().clearQueue();

				TalrovikApp.isNMDialogShowen = false;
			
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case DISAPPEAR_TO_BOTTOM:
				overridePendingTransition(R.anim.stay, R.anim.disappear_to_bottom);
				break;
			case DISAPPEAR_TO_RIGHT_REQUEST:
				overridePendingTransition(R.anim.stay, R.anim.disappear_to_right);
				break;
		}

	}

	@Override
	protected void onResume() {
		// After the first resume, each onResume restarts the analytics that onStop stopped for the
		// current fragment.
		if (current != null && isOnResumeCalled ) {
			AnalyticsUtils.start(current);
		}
        isOnResumeCalled = true;
		super.onResume();
		leftSlide.updateNews();
		rightSlide.updateChats();

		//clear notification statusbar
		MyPushReceiver.clearNotifications(this);
		DialogsStack.setCurrentScreen(current.getClass());

        // Shows a message queued through the static fields while this screen was not visible. The
        // flag is reset so it shows only once.
        if (showToastOnResume) {
            messageToast.showToast(toastMessage);
            showToastOnResume = false;
        }
	}

	@Override
	public void onStop() {
		if (current != null) {
			AnalyticsUtils.stop(current);
		}
		super.onStop();
	}

    @Override
    public void initMessageToast() {
        messageToast = (MessageToast) findViewById(R.id.messageToast);
        messageToast.setMessageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.END);
            }
        });
    }

    @Override
    public void showToast(Bundle params) {
        messageToast.showToast(params);
        // The static queued message is cleared once it has been shown directly.
        toastMessage = null;
    }

	@Override
	public String getAnalyticsName() {
		return null;
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets readIntent and new fragments read the extras of the
        // newest launch.
        setIntent(intent);
        readIntent();

    }
}
