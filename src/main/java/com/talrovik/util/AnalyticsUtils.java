/*
 * Collects user and screen state in static fields and sends named analytics events through
 * MyFlurryAgent. Screens report counts through the setters, and start/stop record the current and
 * previous screen names and add time on screen to a running total in SharedPreferences. Each event
 * method builds an EventBuilder and adds literal key/value pairs or Param values, which
 * getInfoByParam resolves from the stored state or the current account, then calls track. Some
 * events attach TIME_IN_APP only the first time they occur, using a boolean preference flag that
 * is set to true on that first call.
 */
package com.talrovik.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.NewsEntity;
import com.talrovik.dto.User;
import com.talrovik.push.MyPushReceiver;
import com.talrovik.view.AnalyticsScreen;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class AnalyticsUtils {

    /**
     * These counters start at 0 and keep whatever value the setters last gave them, so events
     * report 0 until a screen has set them.
     */
    private static int fansCount;
    private static int mutualCount;
    private static int votesCount;
    private static int newFansCount;
    private static int badgesCount;
    private static long lastVoteTimeStamp;
    private static int wishesCount;
    private static int wishAnswersCount;
    /**
     * Both names start empty; start fills currentScreenName, and stop copies it into
     * previousScreenName.
     */
    private static String previousScreenName = "";
    private static String currentScreenName = "";
    private static int newMutualCount;

    /**
     * Returns an empty string for any Param without a case below. AGE, ORIENTATION and GENDER read
     * the live account from TalrovikApp, and the other cases read stored fields.
     */
    public static String getInfoByParam(Param param) {
        String result = "";

        switch (param) {
            case FANS:
                result = "" + fansCount;
                break;
            case MUTUALS:
                result = "" + mutualCount;
                break;
            case VOTES:
                result = "" + votesCount;
                break;
            case NEW_FANS:
                result = "" + newFansCount;
                break;
            case NEW_MUTUALS:
                result = "" + newMutualCount;
                break;
            case BADGES_COUNT:
                result = "" + badgesCount;
                break;
            case AGE:
                result = "" + TalrovikApp.getAccount().getAge();
                break;
            case ORIENTATION:
                // "BOTH" when orientation equals User.BOTH; otherwise "STRAIGHT" when orientation
                // differs from the account's sex, and "GAY" when the two are equal.
                result = TalrovikApp.getAccount().getOrientation() == User.BOTH ? "BOTH" : TalrovikApp.getAccount().getOrientation() != TalrovikApp.getAccount().getSex() ? "STRAIGHT" : "GAY";
                break;
            case GENDER:
                result = TalrovikApp.getAccount().getSex() == User.MALE ? "Male" : "Female";
                break;
            case WISHES:
                result = "" + wishesCount;
                break;
            case WISH_ANSWERS:
                result = "" + wishAnswersCount;
                break;
            case TIME_IN_APP:
                // Appends " min" to the double from getTimeInApp, giving for example
                // "2.083333333333333 min".
                result = getTimeInApp() + " min";
                break;
            case SCREEN:
                result = currentScreenName;
                break;
            case PREVIOUS_SCREEN:
                result = previousScreenName;
                break;
        }
        return result;
    }

    /**
     * Each name() is used as the event parameter key when a Param is added to an EventBuilder.
     */
    public enum Param {
        TIME_IN_APP,
        PREVIOUS_SCREEN,
        SCREEN,
        FANS,
        MUTUALS,
        VOTES,
        NEW_FANS,
        BADGES_COUNT,
        GENDER,
        ORIENTATION,
        AGE,
        WISH_ANSWERS,
        WISHES,
        NEW_MUTUALS,
    }


    /**
     * The flag picks the counter: true updates the mutual count, false updates the fan count.
     */
    public static void setLikesCount(boolean isMutualsScreen, int count) {
        if (isMutualsScreen) {
            mutualCount = count;
        } else {
            fansCount = count;
        }
    }

    public static void setNewLikesCount(boolean isMutualsScreen, int unviwedCount) {
        if (isMutualsScreen) {
            newMutualCount = unviwedCount;
        } else {
            newFansCount = unviwedCount;
        }
    }

    public static void setVotesCount(int votesCount) {
        AnalyticsUtils.votesCount = votesCount;
    }

    public static void setBadgesCount(int badgesCount) {
        AnalyticsUtils.badgesCount = badgesCount;
    }

    public static void setWishesCount(int wishesCount) {
        AnalyticsUtils.wishesCount = wishesCount;
    }

    public static void setWishAnswersCount(int wishAnswersCount) {
        AnalyticsUtils.wishAnswersCount = wishAnswersCount;
    }

    /**
     * Takes an int but stores it in the long field that vote compares with
     * System.currentTimeMillis.
     */
    public static void setLastVoteTimeStamp(int lastVoteTimeStamp) {
        AnalyticsUtils.lastVoteTimeStamp = lastVoteTimeStamp;
    }

    /**
     * Collects string parameters for one named event, and track sends them. A key added twice
     * keeps only its last value.
     */
    public static class EventBuilder {
        private String eventName;
        private HashMap<String, String> params;

        public EventBuilder(String eventName) {
            this.eventName = eventName;
            params = new HashMap<String, String>();
        }

        /**
         * Calls toString on the value, so the value must be non-null; numbers such as SDK_INT
         * become their decimal text.
         */
        private EventBuilder put(String key, Object value) {
            params.put(key, value.toString());
            return this;
        }

        private EventBuilder put(Param param) {
            // Resolves the value when it is added, not when track runs.
            params.put(param.name(), getInfoByParam(param));
            return this;
        }

        private void track() {
            MyFlurryAgent.logEvent(eventName, params);
        }
    }

    private static long openScreenTimeStamp;

    /**
     * Runs the Runnable at once on the caller's thread. Only an AnalyticsScreen with a non-empty
     * name changes currentScreenName, and previousScreenName is set only while it is still empty.
     */
    public static void start(final Object object) {
        new Runnable() {
            @Override
            public void run() {
                if (object instanceof AnalyticsScreen) {
                    AnalyticsScreen screen = (AnalyticsScreen) object;
                    screen.trackOnStart();
                    String name = screen.getAnalyticsName();
                    if (!TextUtils.isEmpty(name)) {
                        currentScreenName = name;
                    }
                }
                if (TextUtils.isEmpty(previousScreenName)) {
                    previousScreenName = currentScreenName;
                }
                // Marks the start of the interval that the next stop adds to time_in_app.
                openScreenTimeStamp = System.currentTimeMillis();
            }
        }.run();
    }

    public static void stop(final Object object) {
        new Runnable() {
            @Override
            public void run() {
                if (object instanceof AnalyticsScreen) {
                    AnalyticsScreen screen = (AnalyticsScreen) object;
                    screen.trackOnStop();
                }
                // Runs before the elapsed time is saved, so the next start and events see this
                // screen as the previous one.
                previousScreenName = currentScreenName;
                SharedPreferences pref = TalrovikApp.getContext().getSharedPreferences(TalrovikApp.APP_PREF_NAME, Context.MODE_PRIVATE);
                long currentTimeInApp = pref.getLong("time_in_app", 0);
                long closeScreenTimeStamp = System.currentTimeMillis();
                // Adds the milliseconds since the last start; for example, opened at 10000 and
                // closed at 70000 adds 60000 ms to the stored total.
                currentTimeInApp += (closeScreenTimeStamp - openScreenTimeStamp);
                pref.edit().putLong("time_in_app", currentTimeInApp).commit();
            }
        }.run();
    }

    /**
     * Converts the stored milliseconds to minutes in steps. The first division is on a long, so it
     * drops the last two digits: 125049 ms gives 1250, then 125.0, then about 2.083 minutes.
     */
    private static double getTimeInApp() {
        SharedPreferences pref = TalrovikApp.getContext().getSharedPreferences(TalrovikApp.APP_PREF_NAME, Context.MODE_PRIVATE);
        long totalTimeInApp = pref.getLong("time_in_app", 0);
        double mins = totalTimeInApp / 100;
        mins = mins / 10;
        mins = mins / 60;
        return mins;
    }

    public static void vote(boolean isUp) {
        Long currentVoteTimeStamp = System.currentTimeMillis();
        EventBuilder eventBuilder = new EventBuilder("Matching - Vote").put("Kind of vote", isUp ? "yes" : "no");
        // Time is added only when an earlier vote is known: last 1000 and now 4000 gives "3000"
        // ms. The first vote after startup sends no Time unless setLastVoteTimeStamp was called.
        if (lastVoteTimeStamp > 0) {
            eventBuilder.put("Time", currentVoteTimeStamp - lastVoteTimeStamp);
        }
        eventBuilder.track();
        // Updated after tracking, so the next vote measures from this one.
        lastVoteTimeStamp = currentVoteTimeStamp;
    }

    public static void yesVote(boolean hasPhotoProfile) {
        EventBuilder eventBuilder = new EventBuilder("Matching - Yes Vote").put("Has photoprofile", hasPhotoProfile ? "yes" : "no");
        eventBuilder.track();
    }

    public static void noVote(boolean hasPhotoProfile) {
        EventBuilder eventBuilder = new EventBuilder("Matching - No Vote").put("Has photoprofile", hasPhotoProfile ? "yes" : "no");
        eventBuilder.track();
    }

    public static void like(boolean isPrivateLike, String category) {
        EventBuilder eb = new EventBuilder("Matching - Like")
                .put(Param.SCREEN)
                .put("Kind of like", isPrivateLike ? "Look" : "PhotoProfile");
        // The category key is left out when the category is null.
        if (category != null) {
            eb.put("PhotoProfile category", category);
        }
        eb.track();
    }

    public static void openPhotoProfile(String section) {
    }

    public static void closePhotoProfile() {
    }


    public static void receiveBadge(String badgeType, boolean shared) {
        EventBuilder ev = new EventBuilder("Matching - Earn badge").put(Param.SCREEN).put("Badge Type", badgeType)
                .put("Share", shared ? "1" : "0");

        SharedPreferences pref = TalrovikApp.getContext().getSharedPreferences(TalrovikApp.APP_PREF_NAME, Context.MODE_PRIVATE);
        // The flag is set before tracking, so only the first badge ever carries TIME_IN_APP; later
        // calls skip that branch.
        if (!pref.getBoolean("DID_USER_EVER_RECEIVE_BADGE", false)) {
            pref.edit().putBoolean("DID_USER_EVER_RECEIVE_BADGE", true).commit();
            ev.put(Param.TIME_IN_APP);
        }
        ev.track();
    }

    public static void changeVote() {
        MyFlurryAgent.logEvent("Matching - Change vote");
    }

    public static void wishesFirstTap(boolean friendsTap) {
        new EventBuilder("Matching - Wishes").put("Type of button choose", friendsTap ? "Instagram friend" : "Wish")
                .track();
    }

    public static void chooseWish(String condition) {
        new EventBuilder("Matching - Choose a wish")
                .put("Type of wish", condition)
                .track();
    }

    public static void answerWish(String wishType, String answerType) {
        new EventBuilder("Matching - Income Wishes")
                .put("Type of wish", wishType)
                .put("Answer", answerType)
                .track();
    }

    public static void openAnswersTab() {
        new EventBuilder("Matching - Wish Answers")
                .put(Param.WISHES)
                .put(Param.WISH_ANSWERS)
                .track();
    }


    public static void receivePush(int type) {
        new EventBuilder("Engagement - Push notification served")
                .put("Push type", getNameOfStaticFieldByValue(MyPushReceiver.class, type))
                .track();
    }

    public static void openAppFromPush(int type) {
        new EventBuilder("Engagement - App opened from push")
                .put("Push message type", getNameOfStaticFieldByValue(MyPushReceiver.class, type))
                .track();
    }

    /**
     * Scans the class's declared fields for the first static final int whose value matches and
     * returns its name. If nothing matches, it returns the value as text, so 7 with no matching
     * constant gives "7"; fields that cannot be read are skipped.
     */
    public static String getNameOfStaticFieldByValue(Class clazz, int value) {
        Field[] fields = clazz.getDeclaredFields();
        String result = value + "";
        for (Field f : fields) {
            if (Modifier.isStatic(f.getModifiers()) &&
                    Modifier.isFinal(f.getModifiers()) && f.getType().equals(int.class)) {
                try {
                    if (f.getInt(null) == value) {
                        result = f.getName();
                        break;
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return result;
    }

    public static void shareBadge(String badgeType, boolean isFromSplash) {
        EventBuilder ev = new EventBuilder("Engagement - Share badge")
                .put("Badge Type", badgeType)
                .put("Section", isFromSplash ? "Badge splash" : "Badge screen");

        SharedPreferences pref = TalrovikApp.getContext().getSharedPreferences(TalrovikApp.APP_PREF_NAME, Context.MODE_PRIVATE);
        // The same first-time pattern as receiveBadge, using its own preference key.
        if (!pref.getBoolean("DID_USER_EVER_SHARE_BADGE", false)) {
            pref.edit().putBoolean("DID_USER_EVER_SHARE_BADGE", true).commit();
            ev.put(Param.TIME_IN_APP);
        }
        ev.track();
    }

    public static void shareNM() {
        new EventBuilder("Engagement - Share NM").put(Param.TIME_IN_APP)
                .track();
    }

    /**
     * Sends the event only once per install; after the flag is set, later invites send nothing.
     */
    public static void inviteUser() {
        SharedPreferences pref = TalrovikApp.getContext().getSharedPreferences(TalrovikApp.APP_PREF_NAME, Context.MODE_PRIVATE);
        if (!pref.getBoolean("DID_USER_EVER_INVITE_USER", false)) {
            pref.edit().putBoolean("DID_USER_EVER_INVITE_USER", true).commit();
            EventBuilder ev = new EventBuilder("Engagement - Invite");
            ev.put(Param.TIME_IN_APP);
            ev.track();
        }
    }

    public static void answerLikeThisApp(boolean like) {
        new EventBuilder("Engagement - Like App")
                .put("Answer", like ? "Yes" : "No")
                .track();
    }

    public static void rateApp(String answer) {
        new EventBuilder("Engagement - Rate the App")
                .put("Type of answer", answer)
                .track();
    }

    public static void sendWish() {
        // Adds the running time plus the current fan, mutual and vote counts that the setters last
        // stored.
        new EventBuilder("Engagement - Send the Wish")
                .put(Param.TIME_IN_APP)
                .put(Param.FANS).put(Param.MUTUALS).put(Param.VOTES)
                .track();
    }

    /**
     * SDK_INT is added as a number and turned into text by put.
     */
    public static void login(boolean isNewUser, boolean isProUser) {
        new EventBuilder("User Status - User Status")
                .put("Registration", isNewUser ? "Registered" : "Not registered")
                .put("Paid Status", isProUser ? "Paid" : "Free")
                .put("Android version", Build.VERSION.SDK_INT)
                .track();
    }

    public static void changePrivacyStatus(boolean isPublic) {
        new EventBuilder("User Status - Instagram Status")
                .put("Status", isPublic ? "Open" : "Hide")
                .track();
    }

    public static void changeLookingFor(String lookingFor) {
        new EventBuilder("User Status - Sexual orientation ").put("Type", lookingFor)
                .track();
    }

    public static void openSidebar(String menuItemPressed) {
        new EventBuilder("Navigation - Sidebar Usage")
                .put("Menu Item", menuItemPressed)
                .track();
    }

    public static void sendMessageToSupport() {
        // Uses the name saved by the last stop, which is the screen the user came from.
        EventBuilder ev = new EventBuilder("Navigation - Support")
                .put(Param.PREVIOUS_SCREEN);
        SharedPreferences pref = TalrovikApp.getContext().getSharedPreferences(TalrovikApp.APP_PREF_NAME, Context.MODE_PRIVATE);
        if (!pref.getBoolean("DID_USER_EVER_SEND_MESSAGE_TO_SUPPORT", false)) {
            pref
                    .edit().putBoolean("DID_USER_EVER_SEND_MESSAGE_TO_SUPPORT", true).commit();
            ev.put(Param.TIME_IN_APP);
        }
        ev.track();
    }

    public static void logout() {
        EventBuilder ev = new EventBuilder("Navigation - Logout")
                .put(Param.SCREEN);
        SharedPreferences pref = TalrovikApp.getContext().getSharedPreferences(TalrovikApp.APP_PREF_NAME, Context.MODE_PRIVATE);
        if (!pref.getBoolean("DID_USER_EVER_LOGOUT", false)) {
            pref.edit().putBoolean("DID_USER_EVER_LOGOUT", true).commit();
            ev.put(Param.TIME_IN_APP);
        }
        ev.track();
    }

    public static void tapOnNews(int newsType) {
        new EventBuilder("Navigation - Newsfeed")
                .put("Type", getNameOfStaticFieldByValue(NewsEntity.class, newsType))
                .track();
    }

    public static void openDialog(String type) {
        new EventBuilder("Navigation - Dialog alerts inside app")
                .put("Notification Type", type)
                .track();
    }

    public static void registrationBegin() {
        MyFlurryAgent.logEvent("Registration - Begin");
    }

    public static void registrationSave() {
        MyFlurryAgent.logEvent("Registration - Save");
    }

    public static void registrationSuccess() {
        MyFlurryAgent.logEvent("Registration - Success");
    }

    public static void changeAvatar(boolean isFromInstagram) {
        new EventBuilder("Navigation - Avatar")
                .put("Avatar Type", isFromInstagram ? "Instagram" : "From own looks")
                .track();
    }

    public static void changeUserInfo(String section) {
        new EventBuilder("Navigation - Change personal info plain wizard")
                .put("Section", section)
                .track();
    }

    /**
     * The section label and the counter follow the same flag, so the mutual screen sends
     * NEW_MUTUALS and the fans screen sends NEW_FANS.
     */
    public static void clearNew(boolean isMutualsScreen) {
        new EventBuilder("Navigation - Clear new")
                .put("Section", isMutualsScreen ? "Mutual" : "Fans")
                .put(isMutualsScreen ? Param.NEW_MUTUALS : Param.NEW_FANS)
                .track();
    }

    public static void editProfilePressed(boolean isPhotoProfileSection) {
        new EventBuilder("Navigation - Edit").put("PhotoProfile Section", isPhotoProfileSection ? "PhotoProfile" : "Personal info")
                .track();
    }

    public static void addPhotoToPhotoProfile(boolean isFromProfile, String category) {
        EventBuilder ev = new EventBuilder("Navigation - Add photo")
                .put("Section", isFromProfile ? "My profile" : "Edit photoprofile")
                .put("Category", category);
        SharedPreferences pref = TalrovikApp.getContext().getSharedPreferences(TalrovikApp.APP_PREF_NAME, Context.MODE_PRIVATE);
        // TIME_IN_APP is attached only to the first photo ever added, tracked by its own flag.
        if (!pref.getBoolean("DID_USER_EVER_ADD_PHOTOPROFILE", false)) {
            pref.edit().putBoolean("DID_USER_EVER_ADD_PHOTOPROFILE", true).commit();
            ev.put(Param.TIME_IN_APP);
        }
        ev.track();
    }

    public static void blockUser() {
        MyFlurryAgent.logEvent("Navigation - Block User");
    }

    public static void loginWithInstagram() {
        MyFlurryAgent.logEvent("User push \"login with instagram\" button");
    }

    public static void downloadInstagram() {
        MyFlurryAgent.logEvent("Navigation - Haven't Instagram");
    }

    public static void completeTutorial() {
        MyFlurryAgent.logEvent("Navigation - Complete tutorial");
    }

    public static void levelUp() {
        // Sends fan and mutual counts with the SDK level, and the running time only on the first
        // call.
        EventBuilder ev = new EventBuilder("Monetization - IAP_subscription_served").put(Param.FANS).put(Param.MUTUALS)
                .put("Android version", Build.VERSION.SDK_INT);
        SharedPreferences pref = TalrovikApp.getContext().getSharedPreferences(TalrovikApp.APP_PREF_NAME, Context.MODE_PRIVATE);
        if (!pref.getBoolean("DID_USER_EVER_GET_SUBSCRIPTION", false)) {
            pref.edit().putBoolean("DID_USER_EVER_GET_SUBSCRIPTION", true).commit();
            ev.put(Param.TIME_IN_APP);
        }
        ev.track();
    }

    public static void onSubscriptionTap(String subscriptionKey) {
        EventBuilder ev = new EventBuilder("Monetization - IAP_subscription_tap")
                .put("Subscription Type", subscriptionKey)
                .put(Param.FANS).put(Param.MUTUALS)
                .put("Android version", Build.VERSION.SDK_INT);
        ev.track();
    }

    public static void onSubscriptionConfirmed(String subscriptionKey) {
        // Adds the stored counters plus the account's age, orientation and gender, which
        // getInfoByParam reads from the current account.
        EventBuilder ev = new EventBuilder("Monetization - IAP_subscription_confirmed")
                .put("Subscription Type", subscriptionKey)
                .put(Param.FANS).put(Param.MUTUALS)
                .put(Param.VOTES).put(Param.BADGES_COUNT).put(Param.AGE).put(Param.ORIENTATION).put(Param.GENDER)
                .put("Android version", Build.VERSION.SDK_INT);
        ev.track();
    }





}
