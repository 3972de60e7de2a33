/*
 * Builds the app's dialogs: invite, mutual match, app rating, N/M statistics, browser prompt,
 * wishes and join-us. All but join-us go to DialogsStack, and most are bound to ProfileFragment,
 * so they wait their turn and show only on that screen. The rating flow keeps two counters in app
 * preferences. showRateDialogIfNeeded counts calls until it asks whether the user likes the app.
 * Once that question has been dismissed, it hands off to showPlaystoreDialogIfNeeded, which counts
 * calls before offering the store page.
 */
package com.talrovik.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.activity.PrivateChatActivity;
import com.talrovik.activity.WizardActivity;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dao.LastMessageDao;
import com.talrovik.dto.Photo;
import com.talrovik.dto.User;
import com.talrovik.dto.Wish;
import com.talrovik.fragment.ProfileFragment;
import com.talrovik.view.TalrovikUserDialog;
import com.talrovik.view.PlaystoreRateDialog;
import com.talrovik.view.SimpleDialog;
import com.talrovik.view.WishSplashDialog;

import java.util.List;

public class DialogsUtils {

    /**
     * Names passed to AnalyticsUtils.openDialog to tag which dialog was opened.
     */
    private static String NM_DIALOG = "NM dialog";
    private static String TUTORIAL = "Tutorial dialog";
    private static String INVITE_USER = "Invite user dialog";
    private static String MUTUAL = "Mutual dialog";
    private static String RATE = "Rate app dialog";

    /**
     * These three arrays are indexed by orientation, 0 to 3; index 0 adds nothing, and a value
     * outside that range throws ArrayIndexOutOfBoundsException in showJoinUsDialog.
     */
    private static String[] girlsBoys = new String[]{"", " boys", " girls", " boys/girls"};
    private static String[] girlBoy = new String[]{"", " boy", " girl", " boy/girl"};
    private static String[] replaceTexts = new String[]{"", "him", "her", "him/her"};

    /*
     * Invite this user
     */
    public static void showInviteThisUserDialog(final Context context, final User user, final Photo photo, final int inviteStatus, final OnDismissListener dismissListener) {

        // These values are captured before the dialog opens and passed, with inviteStatus, to
        // InviteHandler.invite when Invite is tapped.
        final String url = photo.getMedia_url();
        final String id = photo.getMedia_id();
        final String userId = "" + user.getUserId();

        final SimpleDialog dialog = new SimpleDialog(context);
        dialog.setText(context.getString(R.string.invite_this_user))
                .tuneNoButton(context.getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                })
                .tuneYesButton(context.getString(R.string.invite), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InviteHandler.invite(context, inviteStatus, url, id, userId);
                    }
                });
        AnalyticsUtils.openDialog(INVITE_USER);

        // DialogsStack overwrites this listener with its own when it shows the dialog, and that
        // one calls the config's listener, so dismissListener still runs through the config.
        dialog.setOnDismissListener(dismissListener);
        DialogsStack.showDialog(dialog, new DialogConfig().setDismissListener(dismissListener).setAttachTo(ProfileFragment.class));
    }

    /*
     * Mutual dialog
     */
    public static void showDialogMutual(final Activity activity, final User user) {

        // An empty full name falls back to the plain name for the dialog text.
        String userName = user.getFullName().equals("") ? user.getName() : user.getFullName();
        TalrovikUserDialog dialog = new TalrovikUserDialog(activity, true, user,
                activity.getString(R.string.hots_you_as_well),
                userName,
                true);
        dialog.tuneNoButton(activity.getString(R.string.open_chat), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the chat opening to LastMessageDao before PrivateChatActivity starts
                // with the companion's id, name, avatar and sex.
                LastMessageDao.onMutualDialogOpenChat(user.getUserId());
                Bundle params = new Bundle();
                params.putLong("companionId", user.getUserId());
                params.putString("userName", user.getFullName());
                params.putString("avatar", user.getAvatar());
                params.putBoolean("isCompanionFemale", user.getSex() == User.FEMALE);
                params.putString("from", "MutualHot");
                Intent intent = new Intent(activity, PrivateChatActivity.class);
                intent.putExtras(params);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.appear_from_right, R.anim.disappear_to_left);
            }
        });
        dialog.tuneYesButton(activity.getString(R.string.keep_playing), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The "show_1st_mutual" flag is cleared when the dialog is queued, before it is actually
        // on screen.
        activity.getSharedPreferences(TalrovikApp.APP_PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean("show_1st_mutual", false).commit();
        AnalyticsUtils.openDialog(MUTUAL);
        DialogsStack.showDialog(dialog, new DialogConfig().setAttachTo(ProfileFragment.class));
    }

    /*
     * Playstore dialog
     */
    public static void showPlaystoreDialogIfNeeded(Activity activity, boolean force) {
        final SharedPreferences preferences = activity.getSharedPreferences(TalrovikApp.APP_PREF_NAME, Context.MODE_PRIVATE);
        // rate_dialog_delay of -1 means never show again; 0 or more counts calls. Starting at 0,
        // the first thirty calls raise it to 30 and the thirty-first shows the dialog, unless
        // force shows it sooner.
        int delay = preferences.getInt("rate_dialog_delay", 0);
        if (delay >= 0) {
            // Showing the dialog does not change the counter; it stays at 30 until one of the
            // buttons writes 0 or -1.
            if (delay >= 30 || force) {
                final PlaystoreRateDialog dialog = new PlaystoreRateDialog(activity);
                dialog.setSureClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsUtils.rateApp("Sure");
                        // Both Sure and Never store -1, after which this method does nothing.
                        preferences.edit().putInt("rate_dialog_delay", -1).commit();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(activity.getResources().getString(R.string.market_url)));
                        activity.startActivity(intent);
                        dialog.dismiss();
                    }
                });
                dialog.setLaterClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsUtils.rateApp("Not Now");
                        // Not Now restarts the count from 0, so the next offer comes thirty calls
                        // later.
                        preferences.edit().putInt("rate_dialog_delay", 0).commit();
                        dialog.dismiss();
                    }
                });
                dialog.setNeverClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsUtils.rateApp("Don't show again");
                        preferences.edit().putInt("rate_dialog_delay", -1).commit();
                        dialog.dismiss();
                    }
                });
                DialogsStack.showDialog(dialog, new DialogConfig().setAttachTo(ProfileFragment.class));
            } else {
                delay++;
                preferences.edit().putInt("rate_dialog_delay", delay).commit();
            }
        }
    }

    /*
     * Dialog that asks user, whether he likes the app
     */
    public static void showRateDialogIfNeeded(final Activity activity) {
        final SharedPreferences preferences = activity.getSharedPreferences(TalrovikApp.APP_PREF_NAME, Context.MODE_PRIVATE);
        // A negative hot_taps means the like question has already been dismissed, so calls go on
        // to the store dialog counter.
        int hotTaps = preferences.getInt("hot_taps", 0);
        if (hotTaps < 0) {
            showPlaystoreDialogIfNeeded(activity, false);
        } else {
            // The first five calls raise the counter from 0 to 5; the sixth shows the question.
            if (hotTaps < 5) {
                hotTaps++;
                preferences.edit().putInt("hot_taps", hotTaps).commit();
            } else {
                SimpleDialog dialog = new SimpleDialog(activity);
                dialog.setText(activity.getString(R.string.do_you_like_us));
                dialog.tuneYesButton(activity.getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsUtils.answerLikeThisApp(true);
                        showPlaystoreDialogIfNeeded(activity, true);
                    }
                });
                dialog.tuneNoButton(activity.getString(R.string.no), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsUtils.answerLikeThisApp(false);
                        Intent intent = new Intent(activity, PrivateChatActivity.class);
                        // No opens a support chat with companion id 1 instead of the store.
                        intent.putExtra("companionId", 1L);
                        intent.putExtra("userName", "HotYooToo Support");
                        intent.putExtra("isCompanionFemale", false);
                        intent.putExtra("support", true);
                        intent.putExtra("from", "MutualHot");
                        activity.startActivity(intent);
                    }
                });
                AnalyticsUtils.openDialog(RATE);
                DialogsStack.showDialog(dialog, new DialogConfig().setDismissListener(new OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Any dismissal stores -1, so later calls move on to the store counter.
                        preferences.edit().putInt("hot_taps", -1).commit();
                    }
                }).setAttachTo(ProfileFragment.class));
                // Written right after queuing, so the counter reads 0 while the dialog waits to be
                // shown; the -1 above replaces it on dismissal.
                preferences.edit().putInt("hot_taps", 0).commit();
            }
        }
    }

    /*
     * N/M dialog
     */
    public static void showNMDialogIfNeeded(final Context context, final int n, final int m, final boolean showTitle) {
        // The flag is set before the dialog is built and never cleared here, so later calls do
        // nothing while it stays true.
        if (!TalrovikApp.isNMDialogShowen) {
            TalrovikApp.isNMDialogShowen = true;

            final android.app.Dialog dialog = new android.app.Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(R.layout.nism_dialog);
           
            // Setting the height to the display width makes the content area as tall as the screen
            // is wide.
            dialog.findViewById(R.id.mainLayout).getLayoutParams().height = TalrovikApp.getDisplayWidth();
            dialog.findViewById(R.id.mainLayout).requestLayout();
            
            ((TextView) dialog.findViewById(R.id.nm_dialog_n)).setText(n + "");
            ((TextView) dialog.findViewById(R.id.nm_dialog_m)).setText(m + "");
            // The header keeps the layout's default visibility unless showTitle is true.
            if (showTitle) {
                dialog.findViewById(R.id.header).setVisibility(View.VISIBLE);
            }
            
            dialog.findViewById(R.id.share_nm_to_instagram).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsUtils.shareNM();
                    // The share uses the same n, m and showTitle, so the image matches the dialog.
                    ImageUtils.shareNM(context, n, m, showTitle);
                }
            });
            dialog.findViewById(R.id.nm_dialog_ok_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            AnalyticsUtils.openDialog(NM_DIALOG);
            DialogsStack.showDialog(dialog, new DialogConfig().setAttachTo(ProfileFragment.class));
        }
    }

    public static void showOpenBrowserDialog(final Context context, final int instagramId, final String avatar, final String username, final String fullname, final long wishId) {
        SimpleDialog dialog = new SimpleDialog(context, context.getString(R.string.open_instagram_web_view));
        dialog.tuneYesButton("Okay", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteHandler.openInstagramWeb(context, instagramId, avatar, username, fullname, wishId);
            }
        });
        // An empty config has no bound screen, so this dialog can show on any screen once it
        // reaches the front of the queue.
        DialogsStack.showDialog(dialog, new DialogConfig());
    }

    public static void showWishes(final Context context, Class<?> attach, final User user, List<Wish> wishes) {
        if (wishes.size() > 0) {
            for (Wish wish : wishes) {
                // Each wish becomes its own dialog; DialogsStack shows them one after another, and
                // only while the current screen is attach.
                DialogsStack.showDialog(new WishSplashDialog(context, user, wish), new DialogConfig().setAttachTo(attach));
            }
        }
    }

    /*
     * Join Us dialog
     */
    public static void showJoinUsDialog(final Activity activity, int hotCount, int orientation) {
        // Unlike the other dialogs, this one bypasses DialogsStack and shows at once, even while a
        // queued dialog is open.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.join_us_dialog, null, false);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        view.findViewById(R.id.joinNot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.joinYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                WizardActivity.openDemoWizard(activity);
            }
        });
        String title;
        // The plural branch keeps the message text from the layout. For example, hotCount 3 with
        // orientation 2 gives "You liked 3 girls". hotCount 1 with orientation 1 gives "You liked
        // 1 boy", plus good_start with "them" replaced by "him".
        if (hotCount > 1) {
            title = "You liked " + hotCount + girlsBoys[orientation];
        } else {
            title = "You liked " + hotCount + girlBoy[orientation];
            ((TextView) view.findViewById(R.id.joinMessage)).setText(activity.getResources()
                    .getString(R.string.good_start)
                    .replace("them", replaceTexts[orientation]));
        }
        ((TextView) view.findViewById(R.id.joinTitle)).setText(title);
        dialog.show();
    }
}
