/*
 * Plays the like animation on an ImageView, showing the view when the animation starts and hiding
 * it again when the animation ends.
 */
package com.talrovik.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.talrovik.R;

public class TalrovikAnimationUtils {
    public static void playLikeAnimation(Context context,
            final ImageView view) {
        Animation like = AnimationUtils.loadAnimation(context, R.anim.like);
        like.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        // Fill after keeps the final frame's transformation once the animation ends, and the
        // listener then hides the view.
        like.setFillEnabled(true);
        like.setFillAfter(true);
        like.reset();
        view.startAnimation(like);
    }

}
