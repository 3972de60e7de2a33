/*
 * A drawing-only form of the hot-or-not control: a plain View with no progress or touch handling,
 * whose state is changed from outside through setState. onDraw draws one DateImageStorage bitmap
 * for each state. In a play state it shows the hot or not frames at one per ANIMATION_FRAME_DELAY,
 * then locks to HOTTED or NOTTED and notifies the OnVoteListener. Every onDraw ends with
 * invalidate(), so the view redraws continuously and the frame timer keeps advancing.
 */
package com.talrovik.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.talrovik.cache.DateImageStorage;
import com.talrovik.util.HornAnimationUtilLite;

public class MySeekBarLite extends View {

	private MySeekStateLite state = MySeekStateLite.NORMAL;

	private long animationWasPlayedInTime;
	private int animationFrame;
	private long ANIMATION_FRAME_DELAY = 150;

	private VoteButton.OnVoteListener onVoteListener;
	private boolean notWasSet;
	private int width;

	public static enum MySeekStateLite {
		NORMAL, NOT_PRESSED, HOT_PRESSED, PLAY_HOT_ANIMATION, PLAY_NOT_ANIMATION, HOTTED, NOTTED, HOT_OVER_NOT
	}

	/**
	 * Calls the View constructor directly, so on this path width stays 0 and
	 * HornAnimationUtilLite.init is not run.
	 */
	public MySeekBarLite(Context context) {
		super(context, null);
	}

	public MySeekBarLite(Context context, AttributeSet attrs) {
		super(context, attrs);

		width = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
		HornAnimationUtilLite.init(getResources(), width);
	}

	private void playAnimation(Canvas canvas, boolean isHot) {
		Bitmap bitmap;
		if (System.currentTimeMillis() - animationWasPlayedInTime > ANIMATION_FRAME_DELAY) {
			animationFrame++;
			animationWasPlayedInTime = System.currentTimeMillis();
			// The hot frame count limits both animations; frames 1 up to length minus 2 are each
			// shown for 150 ms.
			if (animationFrame >= HornAnimationUtilLite.hotAnimationIds.length - 1) {
				onAnimationFinished(canvas, isHot);
				return;
			}
		}

		if (isHot) {
			bitmap = DateImageStorage.getDefaultImage("hotanimation" + animationFrame);
		} else {
			bitmap = DateImageStorage.getDefaultImage("notanimation" + animationFrame);
		}
		canvas.drawBitmap(bitmap, 0, 0, new Paint());

		super.onDraw(canvas);
	}

	private void onAnimationFinished(Canvas canvas, boolean isHot) {
		animationWasPlayedInTime = 0;
		animationFrame = 0;
		if (isHot) {
			setState(MySeekStateLite.HOTTED);
			// The listener is called without a null check, so it must be set before an animation
			// finishes.
			onVoteListener.onVoteSelected(true);
		} else {
			setState(MySeekStateLite.NOTTED);
			onVoteListener.onVoteSelected(false);
		}
		invalidate();
		super.onDraw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap;
		switch (state) {
			case PLAY_HOT_ANIMATION:
				playAnimation(canvas, true);
				break;
			case PLAY_NOT_ANIMATION:
				playAnimation(canvas, false);
				break;
			case HOTTED:
				bitmap = DateImageStorage.getDefaultImage("hotButtonLocked");
				canvas.drawBitmap(bitmap, 0, 0, new Paint());
				break;
			case NOTTED:
				bitmap = DateImageStorage.getDefaultImage("notButtonLocked");
				canvas.drawBitmap(bitmap, 0, 0, new Paint());
				break;
			case NOT_PRESSED:
				bitmap = DateImageStorage.getDefaultImage("notPressedBitmap");
				canvas.drawBitmap(bitmap, 0, 0, new Paint());
				break;
			case HOT_PRESSED:
				bitmap = DateImageStorage.getDefaultImage("hotPressedBitmap");
				canvas.drawBitmap(bitmap, 0, 0, new Paint());
				break;
			// NORMAL and HOT_OVER_NOT both fall through to here and show the neutral image.
			default:
				bitmap = DateImageStorage.getDefaultImage("bothBitmap");
				canvas.drawBitmap(bitmap , 0, 0, new Paint());
				break;
		}

		super.onDraw(canvas);
		invalidate();
	}

	/**
	 * Entering NOTTED sets notWasSet, which stays true until reset(); the invalidate makes the new
	 * state show on the next frame.
	 */
	public void setState(MySeekStateLite newState) {
		state = newState;
		if (newState == MySeekStateLite.NOTTED) {
			notWasSet = true;
		}
		invalidate();
	}

	public MySeekStateLite getState() {
		return state;
	}

	public void setOnVoteListener(VoteButton.OnVoteListener onVoteListener) {
		this.onVoteListener = onVoteListener;
	}

	public void reset() {
		notWasSet = false;
		setState(MySeekStateLite.NORMAL);
		invalidate();
	}

	public boolean isSet() {
		return state == MySeekStateLite.HOTTED || state == MySeekStateLite.NOTTED;
	}

	public boolean isNotWasSet() {
		return notWasSet;
	}
}
