/*
 * A horizontal hot-or-not voting slider built on SeekBar, with a range of 0 to 100 and a starting
 * value of 50. Dragging to 90 or above, or to 10 or below, switches to a play-animation state.
 * onDraw then draws frames from DateImageStorage at one per ANIMATION_FRAME_DELAY; when the frames
 * run out, the state locks to HOTTED or NOTTED and the OnVoteListener receives the result. When
 * the thumb is released short of either end, the overridden setProgress glides the progress in
 * steps of 2 every 5 ms to the nearest snap point. After a NOT vote the thumb can still be dragged
 * back towards hot, which passes through HOT_OVER_NOT.
 */
package com.talrovik.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

import com.talrovik.R;
import com.talrovik.cache.DateImageStorage;
import com.talrovik.util.HornAnimationUtil;

public class MySeekBar extends SeekBar {

	private Drawable thumb;
	private Drawable redThumb;
	private Drawable transparentThumb;
	private Drawable selectedRedThumb;
	private Drawable blueThumb;
	private Drawable selectedBlueThumb;

	private MySeekState state = MySeekState.NORMAL;

	/**
	 * Start time and index of the current animation frame. Both are zeroed when an animation
	 * finishes, so the first draw of the next run advances straight to frame 1.
	 */
	private long animationWasPlayedInTime;
	private int animationFrame;
	private long ANIMATION_FRAME_DELAY = 100;

	private VoteButton.OnVoteListener onVoteListener;
	/**
	 * Set once the state becomes NOTTED and kept until reset(); it switches release snapping to
	 * two points and lets a later drag pass through HOT_OVER_NOT.
	 */
	private boolean notWasSet;
	private int width;

	public static enum MySeekState {
		NORMAL, NOT_PRESSED, HOT_PRESSED, PLAY_HOT_ANIMATION, PLAY_NOT_ANIMATION, HOTTED, NOTTED, HOT_OVER_NOT
	}

	public MySeekBar(Context context) {
		this(context, null);
	}

	public MySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Screen width in pixels; the thumb bitmaps are sized from it through the
		// HornAnimationUtil ratios.
		width = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
		HornAnimationUtil.init(getResources(), width);

		// The thumbs are built just before the first draw and the listener then removes itself, so
		// initThumbs runs once per view.
		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				initThumbs();
				getViewTreeObserver().removeOnPreDrawListener(this);
				return true;
			}
		});
		// The application receives a screen refresh after initializing the thumb
		setMax(0);
        setMax(100);

		// Runs after the view is attached. It repeats the max toggle and places progress at 50
		// through super, so the stepping override is bypassed.
		post(new Runnable() {
			@Override
			public void run() {
				setMax(0);
				setMax(100);
				MySeekBar.super.setProgress(50);
			}
		});

		setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// In NOTTED the draw pins progress at 11, so a value above 11 means the thumb was
				// moved towards hot. The blue thumbs, hidden with alpha 0 in NOTTED, are made
				// opaque again.
				if (state == MySeekState.NOTTED && getProgress() > 11 && notWasSet) {
					// Make "HOT" button enabled, when NOT button was pressed and user wants to go to the "HOT"
					setState(MySeekState.HOT_OVER_NOT);
					((Activity) getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							blueThumb.setAlpha(255);
							selectedBlueThumb.setAlpha(255);
						}
					});
				}

				if (getProgress() >= 90 && state != MySeekState.HOTTED) {
					setState(MySeekState.PLAY_HOT_ANIMATION);
				}

				// Reaching 10 or below before any NOT vote plays the not animation; once notWasSet
				// is true, the state returns straight to NOTTED without animation.
				if (getProgress() <= 10 && !isSet()) {
					if (!notWasSet) {
						setState(MySeekState.PLAY_NOT_ANIMATION);
					} else {
						setState(MySeekState.NOTTED);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (!((MySeekBar) seekBar).isSet()) {
					// Auto move to correct position let the user understand that
					// Hot or Not was set right
					// This happens when the user stopped and the finger isn't
					// touching the screen
					if (!notWasSet) {
						// Snap points when no NOT vote was made: a release at 60 or 40 glides back
						// to 50, at 70 or more glides to 100 (passing 90 starts the hot
						// animation), and at 30 or less glides to 0. A release at exactly 50 stays
						// put.
						if (seekBar.getProgress() > 50 && seekBar.getProgress() < 70) {
							seekBar.setProgress(50);
						} else if (seekBar.getProgress() > 30 && seekBar.getProgress() < 50) {
							seekBar.setProgress(50);
						} else if (seekBar.getProgress() >= 70) {
							seekBar.setProgress(100);
						} else if (seekBar.getProgress() <= 30) {
							seekBar.setProgress(0);
						}
					} else {
						// After a NOT vote there is no middle point: the thumb goes to the nearer
						// end, with 50 counting as hot.
						if (seekBar.getProgress() >= 50) {
							seekBar.setProgress(100);
						} else {
							seekBar.setProgress(0);
						}
					}
				}
			}
		});
	}

	private void initThumbs() {
		// Thumb height is a fraction of the screen width, and thumb width follows from the thumb
		// aspect ratio; all four thumbs share these sizes.
		int h = Math.round(width * HornAnimationUtil.ratioSeekBarWithoutMargins);
		int w = Math.round(h * HornAnimationUtil.ratioThumb);
		Bitmap bmpOrg = ((BitmapDrawable) getResources().getDrawable(R.drawable.hotornot_thumb_pressed)).getBitmap();
		Bitmap bmpScaled = Bitmap.createScaledBitmap(bmpOrg, w, h, true);
		selectedRedThumb = new BitmapDrawable(getResources(), bmpScaled);
		selectedRedThumb.setBounds(0, 0, selectedRedThumb.getIntrinsicWidth(), selectedRedThumb.getIntrinsicHeight());
		bmpScaled = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.hotornot_thumb_normal)).getBitmap(), w, h, true);
		redThumb = new BitmapDrawable(getResources(), bmpScaled);
		redThumb.setBounds(0, 0, redThumb.getIntrinsicWidth(), redThumb.getIntrinsicHeight());

		bmpScaled = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.hotornot_thumb_normal_ice)).getBitmap(), w, h, true);
		blueThumb = new BitmapDrawable(getResources(), bmpScaled);
		// The blue thumbs take their bounds from the red thumb, which has the same scaled size.
		blueThumb.setBounds(0, 0, redThumb.getIntrinsicWidth(), redThumb.getIntrinsicHeight());
		bmpScaled = Bitmap.createScaledBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.hotornot_thumb_pressed_ice)).getBitmap(), w, h, true);
		selectedBlueThumb = new BitmapDrawable(getResources(), bmpScaled);
		selectedBlueThumb.setBounds(0, 0, redThumb.getIntrinsicWidth(), redThumb.getIntrinsicHeight());

		// A fully transparent thumb that hides the knob while animation or locked bitmaps are
		// drawn.
		transparentThumb = new ColorDrawable(0x00000000);
	}

	/**
	 * Moves one step of 2 per call and reposts itself every 5 ms until it reaches the target. From
	 * 57 to 100: 57 is odd so it becomes 56, a call is posted because 56 differs from 100, and
	 * progress becomes 58; later calls give 60, 62, up to 100, and the call that finds 100 posts
	 * nothing. Stepping stops as soon as the state locks.
	 */
	@Override
	public synchronized void setProgress(final int progress) {
		// Progress can't be changed once hot or not was set
		if (!isSet()) {
			// Step by 2, so an odd progress is first made even
			if (getProgress() % 2 != 0) {
				super.setProgress(getProgress() - 1);
			}

			// Keep stepping towards the desired progress every 5 ms
			if (getProgress() != progress) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						MySeekBar.this.setProgress(progress);
					}
				}, 5);
			}

			// two cases: Progress can be upper or lower desired progress.
			if (getProgress() > progress) {
				super.setProgress(getProgress() - 2);
			}

			if (getProgress() < progress) {
				super.setProgress(getProgress() + 2);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// To prevent that user catch the thumb and will move, but only if he touches the thumb
		if (getThumb() != null) {
			// Touches are passed on only when x lies inside the thumb's bounds shifted by the
			// thumb offset; all other touches are consumed, so tapping the track cannot make the
			// progress jump.
			if (event.getX() > getThumb().getBounds().left - getThumbOffset() && event.getX() < getThumb().getBounds().right - getThumbOffset()) {
				return super.onTouchEvent(event);
			}
			return true;
		} else {
			// Before a thumb exists, all touches go to SeekBar.
			return super.onTouchEvent(event);
		}
	}

	/**
	 * Returns the drawable last passed to setThumb, including the transparent one used while the
	 * knob is hidden.
	 */
	@Override
	public Drawable getThumb() {
		return thumb;
	}

	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);

		// Need to save thumb, to use it even when we hides the thumb to change it to transparency
		this.thumb = thumb;
	}

	private void playAnimation(Canvas canvas, boolean isHot) {
		Bitmap bitmap;
		// A frame advances only after 100 ms, so redraws in between repeat the current frame. The
		// hot frame count limits both animations, and frames 1 up to length minus 2 are drawn;
		// reaching the last index finishes without drawing.
		if (System.currentTimeMillis() - animationWasPlayedInTime > ANIMATION_FRAME_DELAY) {
			animationFrame++;
			animationWasPlayedInTime = System.currentTimeMillis();
			if (animationFrame >= HornAnimationUtil.hotAnimationIds.length - 1) {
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
		setThumb(transparentThumb);
		super.onDraw(canvas);
	}

	/**
	 * onVoteListener has to be set before an animation completes, because it is called here
	 * without a null check.
	 */
	private void onAnimationFinished(Canvas canvas, boolean isHot) {
		animationWasPlayedInTime = 0;
		animationFrame = 0;
		if (isHot) {
			setState(MySeekState.HOTTED);
			onVoteListener.onVoteSelected(true);
		} else {
			setState(MySeekState.NOTTED);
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
			// Locked states draw a fixed bitmap, and setProgress ignores calls while either of
			// them is active.
			case HOTTED:
				bitmap = DateImageStorage.getDefaultImage("hotButtonLocked");
				canvas.drawBitmap(bitmap, 0, 0, new Paint());
				setThumb(transparentThumb);
				break;
			case NOTTED:
				bitmap = DateImageStorage.getDefaultImage("notButtonLocked");
				canvas.drawBitmap(bitmap, 0, 0, new Paint());
				if (isPressed()) {
					setThumb(selectedBlueThumb);
				} else {
					setThumb(blueThumb);
				}
				// The blue thumb is hidden with alpha 0 and progress is pinned to 11 through
				// super, just above the 10 threshold, so any increase is read as a drag back
				// towards hot.
				thumb.setAlpha(0);
				super.setProgress(11);
				break;
			case NOT_PRESSED:
				bitmap = DateImageStorage.getDefaultImage("notPressedBitmap");
				canvas.drawBitmap(bitmap, 0, 0, new Paint());
				break;
			case HOT_PRESSED:
				bitmap = DateImageStorage.getDefaultImage("hotPressedBitmap");
				canvas.drawBitmap(bitmap, 0, 0, new Paint());
				break;
			case HOT_OVER_NOT:
				drawWhenMoving(canvas, true);
				if (isPressed()) {
					setThumb(selectedBlueThumb);
				} else {
					setThumb(blueThumb);
				}

				break;
			case NORMAL:
				drawWhenMoving(canvas, false);
				if (isPressed()) {
					setThumb(selectedRedThumb);
				} else {
					setThumb(redThumb);
				}

				break;
			default:
				break;
		}

		super.onDraw(canvas);
	}

	private void drawWhenMoving(Canvas canvas, boolean coolarrow) {
		// Overlay alpha grows by 5 for each step away from 50: progress 70 gives alpha 100, and
		// progress 0 or 100 gives 250. At exactly 50 only the base image shows. coolarrow selects
		// the arrow variant of the not image, used in HOT_OVER_NOT.
		canvas.drawBitmap(DateImageStorage.getDefaultImage("bothBitmap"), 0, 0, new Paint());
		Paint p = new Paint();
		if (getProgress() > 50) {
			int offset = getProgress() - 50;
			p.setAlpha(offset * 5);
			canvas.drawBitmap(DateImageStorage.getDefaultImage("hotBitmap"), 0, 0, p);
		}

		if (getProgress() < 50) {
			int offset = 50 - getProgress();
			p.setAlpha(offset * 5);
			if (coolarrow) {
				canvas.drawBitmap(DateImageStorage.getDefaultImage("notBitmapArrow"), 0, 0, p);
			} else {
				canvas.drawBitmap(DateImageStorage.getDefaultImage("notBitmap"), 0, 0, p);
			}

		}
	}

	/**
	 * Only records the state and, for NOTTED, sets notWasSet; unlike the lite view it does not
	 * call invalidate.
	 */
	public void setState(MySeekState newState) {
		state = newState;
		if (newState == MySeekState.NOTTED) {
			notWasSet = true;
		}
	}

	public MySeekState getState() {
		return state;
	}

	public void setOnVoteListener(VoteButton.OnVoteListener onVoteListener) {
		this.onVoteListener = onVoteListener;
	}

	/**
	 * Returns the control to the middle in NORMAL with the red thumb and clears the NOT flag.
	 * super.setProgress jumps straight to 50 without gliding and is not blocked by a locked state.
	 */
	public void reset() {
		setThumb(redThumb);
		notWasSet = false;
		super.setProgress(50);
		setState(MySeekState.NORMAL);
		invalidate();
	}

	/**
	 * True only in the two locked vote states.
	 */
	public boolean isSet() {
		return state == MySeekState.HOTTED || state == MySeekState.NOTTED;
	}

	public boolean isNotWasSet() {
		return notWasSet;
	}
}
