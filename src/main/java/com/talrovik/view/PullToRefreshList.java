/*
 * Stacks a header and a ListView vertically and shows or hides the header through its negative top
 * margin. onInterceptTouchEvent takes a downward drag away from the list only while the list is at
 * its top. onTouchEvent then moves the header and switches between PULL_TO_REFRESH and
 * RELEASE_TO_REFRESH around headerHeight. Releasing in RELEASE_TO_REFRESH calls refresh, which
 * pins the header fully open and calls the listener. While REFRESHING, every touch goes to the
 * list until onRefreshComplete or resetHeader runs.
 */
package com.talrovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrovik.R;

/**
 * A list with a pull to refresh header above it. The header is hidden above the top edge; pulling
 * the list down from its top shows it, releasing after the whole header came into view calls
 * {@link OnRefreshListener#onRefresh()}, {@link #onRefreshComplete()} hides it again.
 */
public class PullToRefreshList extends LinearLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * Values of state; REFRESHING blocks the pull gesture until resetHeader.
     */
    private static final int PULL_TO_REFRESH = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;

    private View header;
    private ImageView headerImage;
    private ProgressBar headerProgress;
    private TextView headerText;
    private ListView listView;

    private RotateAnimation flipAnimation;
    private RotateAnimation reverseFlipAnimation;

    private OnRefreshListener onRefreshListener;
    private int state = PULL_TO_REFRESH;
    private int headerHeight;
    private int touchSlop;
    /**
     * Y of the last ACTION_DOWN, shared by intercept and touch handling, so the pull distance is
     * measured from where the finger went down.
     */
    private float downY;

    public PullToRefreshList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents();
    }

    private void initComponents() {
        setOrientation(VERTICAL);
        // Minimum drag before a move counts as a pull rather than a tap or jitter.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        header = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_header, this, false);
        headerImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
        headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
        headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = new ListView(getContext());
        addView(listView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The arrow turns 180° about its centre when the pull passes headerHeight, and turns back
        // when the pull drops below it. fillAfter keeps the turned pose after the 250 ms run.
        flipAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        flipAnimation.setInterpolator(new LinearInterpolator());
        flipAnimation.setDuration(250);
        flipAnimation.setFillAfter(true);
        reverseFlipAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        reverseFlipAnimation.setInterpolator(new LinearInterpolator());
        reverseFlipAnimation.setDuration(250);
        reverseFlipAnimation.setFillAfter(true);

        // The header is measured with unspecified specs before any layout, so headerHeight is
        // known in the constructor. It is measured only this once, and later size changes do not
        // update it.
        header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = header.getMeasuredHeight();
        // Starts hidden: an offset of 0 gives a top margin of minus headerHeight.
        resetHeader();
    }

    public ListView getListView() {
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        listView.setOnScrollListener(listener);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void onRefreshComplete() {
        resetHeader();
    }

    /** Hides the header and brings it back to its "pull to refresh" look. */
    public void resetHeader() {
        state = PULL_TO_REFRESH;
        setHeaderOffset(0);
        headerProgress.setVisibility(View.GONE);
        headerImage.clearAnimation();
        headerImage.setVisibility(View.VISIBLE);
        headerText.setText(R.string.pull_to_refresh);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing, gestures pass straight to the list.
        if (state == REFRESHING) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Take over the gesture when the list already shows its top and is pulled down
                return event.getY() - downY > touchSlop && isListAtTop();
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (state == REFRESHING) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                // Claims the gesture only when the list is at its top, so a down on a scrolled
                // list starts no pull.
                return isListAtTop();
            case MotionEvent.ACTION_MOVE:
                // Half of the finger way, so the pull feels elastic
                int offset = (int) Math.max(0, (event.getY() - downY) / 2);
                setHeaderOffset(offset);
                // Example: with headerHeight 60, a 130 px drag gives offset 65, so the state
                // becomes RELEASE_TO_REFRESH. Dragging back to 110 px gives 55 and switches it
                // back.
                if (offset >= headerHeight && state == PULL_TO_REFRESH) {
                    state = RELEASE_TO_REFRESH;
                    headerText.setText(R.string.release_to_refresh);
                    headerImage.clearAnimation();
                    headerImage.startAnimation(flipAnimation);
                } else if (offset < headerHeight && state == RELEASE_TO_REFRESH) {
                    state = PULL_TO_REFRESH;
                    headerText.setText(R.string.pull_to_refresh);
                    headerImage.clearAnimation();
                    headerImage.startAnimation(reverseFlipAnimation);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A release below headerHeight closes the header without refreshing.
                if (state == RELEASE_TO_REFRESH) {
                    refresh();
                } else {
                    resetHeader();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                resetHeader();
                return true;
            default:
                return true;
        }
    }

    private void refresh() {
        state = REFRESHING;
        // Keeps the whole header in view, showing the progress bar instead of the arrow, until
        // onRefreshComplete.
        setHeaderOffset(headerHeight);
        headerImage.clearAnimation();
        headerImage.setVisibility(View.GONE);
        headerProgress.setVisibility(View.VISIBLE);
        headerText.setText(R.string.loading);
        // With no listener, the header stays in REFRESHING until onRefreshComplete or resetHeader
        // is called.
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh();
        }
    }

    private boolean isListAtTop() {
        // An empty list counts as being at its top. Otherwise position 0 must be the first visible
        // item, with its top not above the list's top padding.
        return listView.getChildCount() == 0
                || (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop());
    }

    /** Shows offset pixels of the header; 0 hides it, headerHeight shows all of it. */
    private void setHeaderOffset(int offset) {
        // Example: headerHeight 60 and offset 20 give a top margin of -40, so the bottom 20 px of
        // the header show and the list moves down by 20.
        LayoutParams params = (LayoutParams) header.getLayoutParams();
        params.topMargin = offset - headerHeight;
        header.setLayoutParams(params);
    }
}
