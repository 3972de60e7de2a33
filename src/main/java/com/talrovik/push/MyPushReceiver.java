/*
 * Handles incoming push broadcasts for the signed-in user. onReceive drops any push whose
 * recipient_id differs from the account's user id, parses the numeric type extra, records it in
 * analytics and dispatches to one handler per type. While the app is closed, handlers build a
 * system notification whose tap target comes from getNotificationIntent and the ResolvedType
 * mapping. While the app is open, some handlers broadcast an in-app action, show a toast or sync
 * badges, and the rest do nothing. The static message and mutual-like counters grow with each
 * notified push until clearNotifications resets them.
 */
package com.talrovik.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.talrovik.R;
import com.talrovik.activity.MainActivity;
import com.talrovik.activity.stub.PopularActivity;
import com.talrovik.activity.stub.ProfileActivity;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dao.BadgesDao;
import com.talrovik.dto.Badge;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.DialogConfig;
import com.talrovik.util.DialogsStack;
import com.talrovik.view.BadgeSplashDialog;
import com.talrovik.view.ScreenWithMessageToast;
import com.sydaro.app.MobbApp;
import com.sydaro.connect.SimpleListener;

import java.util.ArrayList;
import java.util.List;

public class MyPushReceiver extends BroadcastReceiver {

	/**
	 * Push type codes matching the type extra. Each handler also uses its own code as the
	 * notification id, so a newer push of one type replaces that type's visible notification
	 * instead of stacking.
	 */
	public static final int MESSAGE = 1;
	public static final int LIKE = 2;
	public static final int MUTUAL = 3;
	public static final int LIKED = 6;
    public static final int INVITED = 7;
    public static final int TOP = 8;
    public static final int NEW_BADGE = 19;
    public static final int NEW_FANS= 20;
    public static final int YOUR_WISH_ANSWERED= 26;
	
	/**
	 * Counts message pushes notified since the last reset. Being static, it is shared by every
	 * receiver instance in the process and starts again at 0 with a new process.
	 */
	private static int messagesCount = 0;
	private static int mutualCount = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle msgBundle = intent.getExtras();
		// The id is compared as text, so recipient_id must equal the decimal string of getUserId,
		// for example "42" for 42.
		if(!msgBundle.getString("recipient_id")
				.equals(String.valueOf(TalrovikApp.getAccount().getUserId())))
			return;

		Object typeIdObj = msgBundle.get("type");
		if(typeIdObj != null) {
			// The type extra must be a String holding a decimal number; a push without it is
			// ignored entirely, with no analytics call.
			int typeId = Integer.parseInt((String)(msgBundle.get("type")));
			
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Analytics runs before dispatch, so codes with no case below, such as 4 or 5, are
            // still counted but show nothing.
            AnalyticsUtils.receivePush(typeId);
			switch (typeId) {
				case MESSAGE:
					pushMessageNotification(context, msgBundle, notificationManager);
					break;
				case MUTUAL:
	                pushMutualNotification(context, msgBundle, notificationManager);
					break;
				case LIKE:
		            pushNewFanNotification(context, msgBundle, notificationManager);
					break;
				case LIKED:
	                pushLikedNotification(context, msgBundle, notificationManager);
                    break;
                case INVITED:
                    pushInvitedNotification(context, msgBundle, notificationManager);
                    break;
                case NEW_BADGE:
                    pushBadgeNotification(context, msgBundle, notificationManager);
                    break;
                case TOP:
                    pushTopNotification(context, msgBundle, notificationManager);
                    break;
                case NEW_FANS:
                    pushNewFansNotification(context, msgBundle, notificationManager);
                    break;
                case YOUR_WISH_ANSWERED:
                    pushWishNotification(context, msgBundle, notificationManager);
                    break;
			}
		}
	}

    /**
     * Notifies only while the app is closed. The push's alert text is both ticker and body, and a
     * tap opens MainActivity with the shouldOpenAnswers extra.
     */
    private void pushWishNotification(Context context, Bundle msgBundle, NotificationManager notificationManager) {
        if(!MobbApp.isAppOpened()) {
            Notification notification = getBasicNotification(msgBundle.getString("alert"));

            PendingIntent notificationIntent = PendingIntent.getActivity(context, YOUR_WISH_ANSWERED, getNotificationIntent(context, YOUR_WISH_ANSWERED), YOUR_WISH_ANSWERED);
            notification = withLatestEventInfo(context, notification, TalrovikApp.getAppName(), msgBundle.getString("alert"), notificationIntent);
            notificationManager.notify(YOUR_WISH_ANSWERED, notification);
        }

    }

    private void pushNewFansNotification(Context context, Bundle msgBundle, NotificationManager notificationManager) {
        if(!MobbApp.isAppOpened()) {
            Notification notification = getBasicNotification(msgBundle.getString("alert"));
            PendingIntent notificationIntent = PendingIntent.getActivity(context, NEW_FANS, getNotificationIntent(context, NEW_FANS), LIKE);
            notification = withLatestEventInfo(context, notification, TalrovikApp.getAppName(), msgBundle.getString("alert"), notificationIntent);
            notificationManager.notify(NEW_FANS, notification);
        }
    }

    /**
     * While the app is open there is no notification; syncBadges instead queues a dialog for each
     * unread active badge. Otherwise the notification opens MainActivity with shouldOpenBadges.
     */
    private void pushBadgeNotification(Context context, Bundle msgBundle, NotificationManager notificationManager) {

        if(MobbApp.isAppOpened()) {
            syncBadges();
        } else {
            Notification notification = getBasicNotification(msgBundle.getString("alert"));

            PendingIntent notificationIntent = PendingIntent.getActivity(context, TOP, getNotificationIntent(context, NEW_BADGE), TOP);
            notification = withLatestEventInfo(context, notification, TalrovikApp.getAppName(), msgBundle.getString("alert"), notificationIntent);
            notificationManager.notify(NEW_BADGE, notification);
        }
    }

    private void pushTopNotification(Context context, Bundle msgBundle, NotificationManager notificationManager) {
        if(!MobbApp.isAppOpened()) {
            Notification notification = getBasicNotification(msgBundle.getString("alert"));
            PendingIntent notificationIntent = PendingIntent.getActivity(context, TOP, getNotificationIntent(context, TOP), TOP);
            notification = withLatestEventInfo(context, notification, TalrovikApp.getAppName(), msgBundle.getString("alert"), notificationIntent);
            notificationManager.notify(TOP, notification);
        }
    }

    /**
     * Passing the push bundle makes the intent carry the sender's id, name, city, age and avatar
     * for ProfileActivity. FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code
     * LIKED take the new extras, so a tap opens the latest sender.
     */
    private void pushLikedNotification(Context context, Bundle msgBundle, NotificationManager notificationManager) {
        if(!MobbApp.isAppOpened()) {
            Notification notification = getBasicNotification(msgBundle.getString("alert"));
            PendingIntent notificationIntent = PendingIntent.getActivity(context, LIKED, getNotificationIntent(context, LIKED, msgBundle), PendingIntent.FLAG_UPDATE_CURRENT);
            notification = withLatestEventInfo(context, notification, TalrovikApp.getAppName(), msgBundle.getString("alert"), notificationIntent);
            notificationManager.notify(LIKED, notification);
        }
    }

    private void pushInvitedNotification(Context context, Bundle msgBundle, NotificationManager notificationManager) {
        if(!MobbApp.isAppOpened()) {
            Notification notification = getBasicNotification(msgBundle.getString("alert"));
            // The intent is resolved as LIKED, so an invite also opens ProfileActivity with
            // fromPush set to 6. The INVITED request code keeps it a separate PendingIntent from a
            // liked notification.
            PendingIntent notificationIntent = PendingIntent.getActivity(context, INVITED, getNotificationIntent(context, LIKED, msgBundle), PendingIntent.FLAG_UPDATE_CURRENT);
            notification = withLatestEventInfo(context, notification, TalrovikApp.getAppName(), msgBundle.getString("alert"), notificationIntent);
            notificationManager.notify(INVITED, notification);
        }
    }

    private void pushMutualNotification(Context context, Bundle msgBundle, NotificationManager notificationManager) {
        if(!MobbApp.isAppOpened()) {
            // The counter grows only for notified pushes, so after three pushes with the app
            // closed the text reads "You have 3 new mutual likes!". With the app open, the count
            // is untouched and screens are told through the ON_NEW_LIKE_ACTION broadcast.
            ++MyPushReceiver.mutualCount;
            String notificationText = "You have " + mutualCount + " new mutual likes!";
            Notification notification = getBasicNotification(notificationText);
            PendingIntent notificationIntent = PendingIntent.getActivity(context, MUTUAL, getNotificationIntent(context, MUTUAL), LIKE);
            notification = withLatestEventInfo(context, notification, TalrovikApp.getAppName(), notificationText, notificationIntent);
            notificationManager.notify(MUTUAL, notification);
        } else
            context.sendBroadcast(new Intent("com.talrovik.ON_NEW_LIKE_ACTION"));
    }

    private void pushMessageNotification(Context context, Bundle msgBundle, NotificationManager notificationManager) {
        if(!MobbApp.isAppOpened()) {
            MyPushReceiver.messagesCount++;
            String notificationText;
            // The first unread message shows the push's own alert text; from the second on, a
            // summary replaces it, for example count 2 gives "You have 2 unread messages".
            if(MyPushReceiver.messagesCount == 1 && msgBundle != null)
                notificationText = msgBundle.getString("alert");
            else
                notificationText = "You have " + MyPushReceiver.messagesCount + " unread messages";
            Notification notification = getBasicNotification(notificationText);
            PendingIntent notificationIntent = PendingIntent.getActivity(context, MESSAGE, getNotificationIntent(context, MESSAGE), MESSAGE);
            notification = withLatestEventInfo(context, notification, TalrovikApp.getAppName(), notificationText, notificationIntent);
            notificationManager.notify(MESSAGE, notification);
        } else {
            context.sendBroadcast(new Intent("com.talrovik.ON_NEW_MESSAGE_ACTION"));

            // A current screen implementing ScreenWithMessageToast shows the toast at once.
            // Otherwise the bundle is left in MainActivity's static toastMessage with
            // showToastOnResume set.
            if(MobbApp.getContext() instanceof ScreenWithMessageToast)
                ((ScreenWithMessageToast)MobbApp.getContext()).showToast(msgBundle);
            else {
                MainActivity.showToastOnResume = true;
                MainActivity.toastMessage = msgBundle;
            }
        }
    }

	/**
	 * Uses fixed one-fan text with no counter, so repeated likes while the app is closed keep
	 * replacing the same notification.
	 */
	private void pushNewFanNotification(Context context, Bundle msgBundle, NotificationManager notificationManager) {
		if(!MobbApp.isAppOpened()) {
            PendingIntent notificationIntent = PendingIntent.getActivity(context, LIKE, getNotificationIntent(context, LIKE), LIKE);
            Notification notification = getBasicNotification("You have 1 new fan");
            notification = withLatestEventInfo(context, notification, TalrovikApp.getAppName(), "You have 1 new fan!", notificationIntent);
			notificationManager.notify(LIKE, notification);
		} else
            context.sendBroadcast(new Intent("com.talrovik.ON_NEW_LIKE_ACTION"));
	}

    /**
     * Builds the tap intent from ResolvedType: the target activity, fromPush holding the raw type
     * code, and each flag name as a true boolean extra. The optional bundle is read only at index
     * 0 and adds the sender's profile fields.
     */
    private Intent getNotificationIntent(Context context, int type, Bundle... msgBundle) {
        ResolvedType rType = ResolvedType.resolve(type);
        Intent intent = new Intent(context, rType.destination);
        intent.putExtra("fromPush", type);
        for(String flag:rType.flags)
            intent.putExtra(flag, true);
        if(msgBundle.length > 0) {
            Bundle bundle = msgBundle[0];
            // user_id may arrive as a long or as a string. Bundle.getLong yields 0 for a missing
            // or string value, so "42" falls through to Long.parseLong and becomes 42; the bundle
            // therefore needs user_id in one of the two forms.
            long userId = bundle.getLong("user_id");
            if(userId == 0)
                userId = Long.parseLong(bundle.getString("user_id"));
            intent.putExtra("userId", userId);
            intent.putExtra("userName", bundle.getString("full_name"));
            intent.putExtra("userCity", bundle.getString("city"));
            intent.putExtra("userAge", bundle.getInt("age"));
            intent.putExtra("userAva", bundle.getString("avatar"));
            intent.putExtra("from", "notificationLikeAndInvite");
        }
        return intent;
    }

    /**
     * Sets the icon, ticker text and timestamp, turns on default sound and vibration, and adds
     * FLAG_AUTO_CANCEL so that a tap dismisses the notification.
     */
    private Notification getBasicNotification(String notificationText) {
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, notificationText, when);
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    private Notification withLatestEventInfo(Context context, Notification basic, String title, String text, PendingIntent intent) {
        Notification notification = new Notification.Builder(context).setSmallIcon(basic.icon).setTicker(basic.tickerText)
                .setWhen(basic.when).setDefaults(basic.defaults).setContentTitle(title).setContentText(text)
                .setContentIntent(intent).build();
        // The Builder takes no flags from the basic notification, so its flags, FLAG_AUTO_CANCEL
        // included, are OR-ed in after build; without this step, the notification would stay after
        // a tap.
        notification.flags |= basic.flags;
        return notification;
    }

    /**
     * Resets only the two counter-backed types, messages and mutual likes.
     */
    public static void clearNotifications(Context context) {
        clearNotifications(context, MESSAGE);
        clearNotifications(context, MUTUAL);
    }

    public static void clearNotifications(Context context, int channel) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any other channel matches no case and does nothing, not even a cancel.
        switch(channel) {
            case MESSAGE:
                MyPushReceiver.messagesCount = 0;
                notificationManager.cancel(MESSAGE);
                break;
            case MUTUAL:
                MyPushReceiver.mutualCount = 0;
                notificationManager.cancel(MUTUAL);
                break;
        }
    }

    /**
     * Chains two calls: getBadges runs inside the syncBadges callback, so the local list is read
     * only after syncing finishes. vars[0] is cast to a List of Badge.
     */
    private void syncBadges() {
        BadgesDao.syncBadges(new SimpleListener() {
            @Override
            public void perform(Object... vars) {
                BadgesDao.getBadges(new SimpleListener() {
                    @Override
                    public void perform(Object... vars) {
                        List<Badge> badges = (List<Badge>) vars[0];
                        for (Badge badge: badges) {
                            // Only unread, active badges get a dialog. On dismiss, the badge is
                            // logged with whether it was shared, then marked read and saved, so
                            // this filter skips it next time.
                            if(!badge.getRead() && badge.getActive()) {
                                final Badge _badge = badge;
                                final BadgeSplashDialog badgeSplashDialog = new BadgeSplashDialog(TalrovikApp.getContext(), badge);
                                DialogsStack.showDialog(badgeSplashDialog, new DialogConfig().setDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        AnalyticsUtils.receiveBadge(_badge.getName(), badgeSplashDialog.shared);
                                        _badge.setRead(true);
                                        BadgesDao.updateBadge(_badge);
                                    }
                                }));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Maps a type code to the activity a notification opens and the boolean extra names that steer
     * it. Codes without a case, INVITED among them, leave destination null;
     * pushInvitedNotification resolves LIKED instead.
     */
    static class ResolvedType {
        Class destination;
        List<String> flags;

        ResolvedType() {
            // The list starts empty so getNotificationIntent can loop over it for types such as
            // LIKED and TOP that add no flags.
            flags = new ArrayList<String>();
        }

        static ResolvedType resolve(int type) {
            ResolvedType rType = new ResolvedType();
            switch(type) {
                case MESSAGE:
                    rType.destination = MainActivity.class;
                    rType.flags.add("shouldOpenDialogs");
                    break;
                case MUTUAL:
                    rType.destination = MainActivity.class;
                    rType.flags.add("shouldOpenHotbook");
                    rType.flags.add("mutualOnly");
                    break;
                case LIKE:
                case NEW_FANS:
                    rType.destination = MainActivity.class;
                    rType.flags.add("shouldOpenHotbook");
                    break;
                case NEW_BADGE:
                    rType.destination = MainActivity.class;
                    rType.flags.add("shouldOpenBadges");
                    break;
                case LIKED:
                    rType.destination = ProfileActivity.class;
                    break;
                case TOP:
                    rType.destination = PopularActivity.class;
                    break;
                case YOUR_WISH_ANSWERED:
                    rType.destination = MainActivity.class;
                    rType.flags.add("shouldOpenAnswers");
                    break;
            }
            return rType;
        }
    }
}
