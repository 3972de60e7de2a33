// Stand-in for the "sliding up panel" library view (com.sothree.slidinguppaneldemo.SlidingUpPanelLayout) that the
// app carried as a library module. The first child is the main content above the collapsed panel; the second
// child is the panel, which shows its top panelHeight pixels at the bottom while collapsed and slides up over the
// main content to the top while expanded. It is dragged by its drag view (the whole panel if none is set).
// Slide offset: 0 = expanded, 1 = collapsed. While "prevent touch events" is set (the panel's list is scrolling)
// no drag starts.
package com.sothree.slidinguppaneldemo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Unlike the library, this stub draws no shadow along the panel's top edge.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelExpanded(View panel);

        void onPanelCollapsed(View panel);
    }

    private static final int FULL_SLIDE_DURATION = 300;

    private final int touchSlop;
    private final int minFlingVelocity;

    /**
     * Stays 0 until setPanelHeight is called, so a collapsed panel shows nothing; the library
     * starts from a default height of 68dp.
     */
    private int panelHeight;
    private View dragView;
    private PanelSlideListener panelSlideListener;
    private boolean preventTouchEvents;

    private float slideOffset = 1f;
    private ValueAnimator animator;

    private boolean canDrag;
    private boolean dragging;
    private float downX;
    private float downY;
    private float dragStartY;
    private float dragStartOffset;
    private VelocityTracker velocityTracker;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setDragView(View dragView) {
        this.dragView = dragView;
    }

    public void setPanelHeight(int panelHeight) {
        this.panelHeight = panelHeight;
        requestLayout();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListener = listener;
    }

    public boolean getPreventTouchEvents() {
        return preventTouchEvents;
    }

    public void setPreventTouchEvents(boolean preventTouchEvents) {
        this.preventTouchEvents = preventTouchEvents;
    }

    public boolean isExpanded() {
        return slideOffset == 0f;
    }

    public void expandPane() {
        slideTo(0f);
    }

    public void collapsePane() {
        slideTo(1f);
    }

    private View getPanel() {
        return getChildAt(1);
    }

    private int getSlideRange() {
        return getPanel().getMeasuredHeight() - panelHeight;
    }

    private int getPanelTop(float offset) {
        return getPaddingTop() + Math.round(offset * getSlideRange());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidth = width - getPaddingLeft() - getPaddingRight();
        int childHeight = height - getPaddingTop() - getPaddingBottom();

        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(childHeight - panelHeight, 0), MeasureSpec.EXACTLY));
        getPanel().measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View main = getChildAt(0);
        main.layout(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + main.getMeasuredWidth(), getPaddingTop() + main.getMeasuredHeight());
        View panel = getPanel();
        int top = getPanelTop(slideOffset);
        panel.layout(getPaddingLeft(), top, getPaddingLeft() + panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
    }

    private void setSlideOffset(float offset) {
        float previous = slideOffset;
        slideOffset = Math.max(0f, Math.min(1f, offset));
        if (slideOffset == previous) {
            return;
        }
        View panel = getPanel();
        if (panel.getHeight() > 0) {
            panel.offsetTopAndBottom(getPanelTop(slideOffset) - panel.getTop());
            invalidate();
        }
        if (panelSlideListener != null) {
            panelSlideListener.onPanelSlide(panel, slideOffset);
            if (slideOffset == 0f) {
                panelSlideListener.onPanelExpanded(panel);
            } else if (slideOffset == 1f) {
                panelSlideListener.onPanelCollapsed(panel);
            }
        }
    }

    private void slideTo(float target) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (getPanel().getHeight() == 0 || target == slideOffset) {
            setSlideOffset(target);
            return;
        }
        animator = ValueAnimator.ofFloat(slideOffset, target);
        animator.setDuration((long) (FULL_SLIDE_DURATION * Math.abs(target - slideOffset)));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSlideOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private boolean isInDragView(float x, float y) {
        View view = dragView != null ? dragView : getPanel();
        if (!view.isShown()) {
            return false;
        }
        int[] viewLocation = new int[2];
        int[] location = new int[2];
        view.getLocationOnScreen(viewLocation);
        getLocationOnScreen(location);
        float screenX = location[0] + x;
        float screenY = location[1] + y;
        return screenX >= viewLocation[0] && screenX < viewLocation[0] + view.getWidth()
                && screenY >= viewLocation[1] && screenY < viewLocation[1] + view.getHeight();
    }

    private void startDrag(float y) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        dragging = true;
        dragStartY = y;
        dragStartOffset = slideOffset;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private boolean movedPastSlop(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        float dy = Math.abs(ev.getY() - downY);
        return dy > touchSlop && dy > dx;
    }

    private void endDrag() {
        velocityTracker.computeCurrentVelocity(1000);
        float velocity = velocityTracker.getYVelocity();
        if (velocity > minFlingVelocity) {
            collapsePane();
        } else if (velocity < -minFlingVelocity) {
            expandPane();
        } else {
            slideTo(slideOffset > 0.5f ? 1f : 0f);
        }
    }

    private void resetTouch() {
        canDrag = false;
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetTouch();
                downX = ev.getX();
                downY = ev.getY();
                canDrag = isEnabled() && !preventTouchEvents && isInDragView(downX, downY);
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                }
                if (canDrag && !preventTouchEvents && movedPastSlop(ev)) {
                    startDrag(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetTouch();
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canDrag) {
            return false;
        }
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            velocityTracker.addMovement(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !preventTouchEvents && movedPastSlop(ev)) {
                    startDrag(ev.getY());
                }
                if (dragging) {
                    setSlideOffset(dragStartOffset + (ev.getY() - dragStartY) / getSlideRange());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    endDrag();
                }
                resetTouch();
                break;
        }
        return true;
    }
}
