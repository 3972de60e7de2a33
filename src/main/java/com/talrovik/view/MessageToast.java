/*
 * Shows incoming chat messages as a small banner that slides in from the bottom, stays for
 * DURATION milliseconds and then slides out. showToast fills the views from a message Bundle. The
 * first message shows the sender's name, online marker and avatar. Further messages that arrive
 * before the banner leaves replace the text with a running "N new messages" count, and the
 * sender's layout is kept only while every message came from the same user. The end of the
 * in-animation schedules hide() on the Handler, and the end of the out-animation clears
 * messageBundle, counter and alreadyDif so the next message starts fresh. The constructor context
 * must be an Activity, since inflating the layout and opening the chat both cast it.
 */
package com.talrovik.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.activity.PrivateChatActivity;
import com.talrovik.activity.core.DateInstActivity;
import com.talrovik.dto.User;
import com.talrovik.util.ImageUtils;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

public class MessageToast extends LinearLayout {

    /**
     * Milliseconds the banner stays fully shown before the delayed hide() runs; each completed
     * in-animation posts its own hide.
     */
    private static final int DURATION = 3000;
    private View layout;
    private ImageView image;
    private TextView message;
    private TextView name;
    private View status;
    /**
     * isAnimating blocks show() and hide() while an animation runs; isShown blocks show() once the
     * in-animation has finished.
     */
    private boolean isAnimating = false;
    private boolean isShown = false;
    private Animation in;
    private Animation out;
    /**
     * Bundle of the first message in the current showing. Null means nothing is showing, which is
     * how showToast tells a fresh banner from a reshow.
     */
    private Bundle messageBundle;
    private Handler mHandler;
    private OnClickListener messageClickListener;
    private Context context;
    /**
     * Number of extra messages received since the banner appeared; it also decides how many posted
     * hide() calls are skipped.
     */
    private int counter = 0;
    /**
     * Set to true once a message from a second sender arrives, so the generic layout stays until
     * the banner hides, even if later messages come from the first sender again.
     */
    private boolean alreadyDif = false;

    public MessageToast(Context context) {
        this(context, null);
    }

    public MessageToast(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        mHandler = new Handler();
        setupLayout();
        loadAnimations();
    }

    public void show() {
        if (!isAnimating && !isShown)
            layout.startAnimation(in);
    }

    public void hide() {
        if (canHideToast() && !isAnimating)
            layout.startAnimation(out);
    }

    /**
     * Uses up one pending hide while counter is above 1: each such call decrements and refuses.
     * With counter 3, the first two calls return false and the third allows hiding; at counter 0
     * or 1 hiding is allowed at once.
     */
    private boolean canHideToast() {
        boolean canHide = true;
        if (counter > 1) {
            counter--;
            canHide = false;
        }
        return canHide;
    }

    public void setMessageClickListener(OnClickListener messageClickListener) {
        this.messageClickListener = messageClickListener;
    }

    /**
     * A null user selects the generic multi-sender layout with the speech bubble icon; otherwise
     * the sender's own details are shown.
     */
    private void initMessage(final User user, String message) {
        this.message.setText(message);
        if (user == null) {
            initMultipleUserToast();
        } else {
            initUserToast(user);
        }
    }

    private void initUserToast(final User user) {
        // The online status int is passed straight to setVisibility, so it has to hold a View
        // visibility constant.
        status.setVisibility(user.getOnlineStatus());
        name.setText(user.getFullName());
        name.setVisibility(View.VISIBLE);
        message.setGravity(Gravity.TOP | Gravity.LEFT);
        image.setVisibility(VISIBLE);
        // The listener is replaced on each call, so a tap opens the chat with whichever user was
        // passed last.
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                joinChat(user);
            }
        });
        // The avatar arrives asynchronously; until then the ImageView keeps whatever bitmap it
        // showed before.
        loadImage(user.getAvatar());
    }

    private void initMultipleUserToast() {
        name.setVisibility(View.GONE);
        message.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
        status.setVisibility(View.INVISIBLE);
        image.setImageResource(R.drawable.common_icon_speech_bubble);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the tap does nothing.
                if (messageClickListener != null) {
                    messageClickListener.onClick(v);
                }
            }
        });
    }

    /**
     * Opens the private chat screen for the sender, passing the user fields as extras under the
     * keys that screen reads, and starts it for a result with the CHAT_DEFAULT request code.
     */
    private void joinChat(final User user) {
        Bundle params = new Bundle();
        params.putBoolean("isDeleted", user.optDeleted());
        params.putLong("companionId", user.getUserId());
        params.putString("userName", user.getFullName());
        params.putString("avatar", user.getAvatar());
        params.putInt("online", user.getOnlineStatus());
        params.putBoolean("isCompanionFemale", user.getSex() == User.FEMALE);
        params.putString("from", "Chats");
        Intent privateChatScreen = new Intent(context, PrivateChatActivity.class);
        privateChatScreen.putExtras(params);
        ((Activity) context).startActivityForResult(privateChatScreen, DateInstActivity.CHAT_DEFAULT);
        ((Activity) context).overridePendingTransition(R.anim.appear_from_right, R.anim.stay);
    }

    public void showToast(Bundle messageBundle) {
        // if this is new or old message from other user.
        if (this.messageBundle == null) {
            this.messageBundle = messageBundle;
            initMessage(bundleToUser(messageBundle), messageBundle.getString("message"));
        } else {
            // Reshowing compares the senders of the first and the newest message.
            // prepareToastForReshowing increments counter before the text is built, so the second
            // message reads "2 new messages" and the third "3 new messages".
            User old = bundleToUser(this.messageBundle);
            User newUser = bundleToUser(messageBundle);
            prepareToastForReshowing();
            if (old.getUserId() == newUser.getUserId() && !alreadyDif) {
                initMessage(old, (counter + 1) + " new messages");
            } else {
                alreadyDif = true;
                initMessage(null, (counter + 1) + " new messages");
            }
        }
        show();
    }

    /**
     * Forces both flags off so show() restarts the in-animation even if one is running or has
     * finished; the layout is hidden so that onAnimationStart makes it visible again.
     */
    private void prepareToastForReshowing() {
        isAnimating = false;
        isShown = false;
        layout.setVisibility(INVISIBLE);
        counter++;
    }

    /**
     * user_id is stored as a string and parsed with Long.parseLong, which throws
     * NumberFormatException if it is missing or not numeric. The other fields take the Bundle
     * defaults (0, false, null) when absent.
     */
    private User bundleToUser(Bundle bundle) {
        User user = new User();
        user.setSex(bundle.getInt("sex"));
        user.setDeleted(bundle.getBoolean("is_deleted"));
        user.setUserId(Long.parseLong(bundle.getString("user_id")));
        user.setFullName(bundle.getString("full_name"));
        user.setAvatar(bundle.getString("avatar"));
        user.setOnlineStatus(bundle.getInt("online"));
        return user;
    }

    private void loadAnimations() {
        in = AnimationUtils.loadAnimation(context, R.anim.appear_from_bottom);
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
                // Visibility is switched on here rather than in show(), so the view appears only
                // as the animation starts.
                layout.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
                isShown = true;
                // Each finished in-animation queues one hide(); when several messages arrived,
                // several hides are queued and canHideToast skips them while counter is above 1.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                }, DURATION);
            }
        });

        out = AnimationUtils.loadAnimation(context, R.anim.disappear_to_bottom);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
                isShown = false;
                // Clearing these makes the next showToast treat its message as the first of a new
                // banner.
                messageBundle = null;
                counter = 0;
                alreadyDif = false;
                layout.setVisibility(INVISIBLE);
            }
        });
    }

    private void setupLayout() {
        View toast = ((Activity) context).getLayoutInflater().inflate(R.layout.message_toast, this, true);
        image = (ImageView) toast.findViewById(R.id.image);
        message = (TextView) toast.findViewById(R.id.message);
        name = (TextView) toast.findViewById(R.id.name);
        status = toast.findViewById(R.id.status);
        layout = toast.findViewById(R.id.messageToastLayout);
    }

    private void loadImage(String url) {
        Request.getBinaryResource(url, new RequestCallback()
        {
            @Override
            public void onSuccess(Response response) {
                // Thumbnail results are ignored, so only the full image is set, with a corner
                // radius of 200. onError does nothing and leaves the previous image in place.
                if (!response.isResultAThumb()) {
                    image.setImageBitmap(ImageUtils.getRoundedCornerBitmap(
                            response.getBitmap(), 200));
                    image.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onError(MobbError errorObj) {
            }
        });
    }
}
