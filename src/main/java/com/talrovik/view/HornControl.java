package com.talrovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.util.HornAnimationUtil;
import com.talrovik.view.MySeekBar.MySeekState;

/**
 * Hot or not slider: the seek bar (dragging the thumb to an end votes) plus two fake buttons over
 * the NOT (left) and HOT (right) ends, which vote on a tap.
 */
public class HornControl extends FrameLayout {

    private MySeekBar mySeekBar;
    private MySeekState stateBeforePress;

    public HornControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents();
    }

    private void initComponents() {
        LayoutInflater.from(getContext()).inflate(R.layout.horn_seek_bar, this, true);
        mySeekBar = (MySeekBar) findViewById(R.id.my_seek_bar);
        findViewById(R.id.left_fake_button).setOnTouchListener(new FakeButtonTouchListener(false));
        findViewById(R.id.right_fake_button).setOnTouchListener(new FakeButtonTouchListener(true));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The horn bitmaps are scaled to the display width and this height
        int height = (int) (TalrovikApp.getDisplayWidth() * HornAnimationUtil.ratioSeekBar);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While disabled no touch reaches the seek bar or the fake buttons
        return !isEnabled() || super.onInterceptTouchEvent(event);
    }

    public void setVoted(boolean hot) {
        showState(hot ? MySeekState.HOTTED : MySeekState.NOTTED);
    }

    public void reset() {
        mySeekBar.reset();
    }

    private void showState(MySeekState state) {
        mySeekBar.setState(state);
        mySeekBar.invalidate();
    }

    private boolean canVote(boolean hot) {
        MySeekState state = mySeekBar.getState();
        if (state == MySeekState.NORMAL) {
            return true;
        }
        // After NOT the user may still change his mind to HOT, HOT is final
        return hot && (state == MySeekState.NOTTED || state == MySeekState.HOT_OVER_NOT);
    }

    private class FakeButtonTouchListener implements OnTouchListener {
        private boolean hot;

        FakeButtonTouchListener(boolean hot) {
            this.hot = hot;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!canVote(hot)) {
                        return false;
                    }
                    stateBeforePress = mySeekBar.getState();
                    showState(hot ? MySeekState.HOT_PRESSED : MySeekState.NOT_PRESSED);
                    break;
                case MotionEvent.ACTION_UP:
                    if (event.getX() >= 0 && event.getX() < v.getWidth() && event.getY() >= 0 && event.getY() < v.getHeight()) {
                        // The end of the animation calls onVoteSelected
                        showState(hot ? MySeekState.PLAY_HOT_ANIMATION : MySeekState.PLAY_NOT_ANIMATION);
                    } else {
                        showState(stateBeforePress);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    showState(stateBeforePress);
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
