package com.talrovik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.util.HornAnimationUtilLite;
import com.talrovik.view.MySeekBarLite.MySeekStateLite;

/**
 * Hot or not control for old devices: MySeekBarLite only draws, the two fake buttons over its
 * NOT (left) and HOT (right) halves vote on a tap.
 */
public class HornControlLite extends FrameLayout {

    private MySeekBarLite mySeekBar;
    private MySeekStateLite stateBeforePress;

    public HornControlLite(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponents();
    }

    private void initComponents() {
        LayoutInflater.from(getContext()).inflate(R.layout.horn_seek_bar_lite, this, true);
        mySeekBar = (MySeekBarLite) findViewById(R.id.my_seek_bar);
        findViewById(R.id.left_fake_button).setOnTouchListener(new FakeButtonTouchListener(false));
        findViewById(R.id.right_fake_button).setOnTouchListener(new FakeButtonTouchListener(true));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The horn bitmaps are scaled to the display width and this height
        int height = (int) (TalrovikApp.getDisplayWidth() * HornAnimationUtilLite.ratioSeekBar);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While disabled no touch reaches the seek bar or the fake buttons
        return !isEnabled() || super.onInterceptTouchEvent(event);
    }

    public void setVoted(boolean hot) {
        showState(hot ? MySeekStateLite.HOTTED : MySeekStateLite.NOTTED);
    }

    public void reset() {
        mySeekBar.reset();
    }

    private void showState(MySeekStateLite state) {
        mySeekBar.setState(state);
    }

    private boolean canVote(boolean hot) {
        MySeekStateLite state = mySeekBar.getState();
        if (state == MySeekStateLite.NORMAL) {
            return true;
        }
        // After NOT the user may still change his mind to HOT, HOT is final
        return hot && state == MySeekStateLite.NOTTED;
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
                    showState(hot ? MySeekStateLite.HOT_PRESSED : MySeekStateLite.NOT_PRESSED);
                    break;
                case MotionEvent.ACTION_UP:
                    if (event.getX() >= 0 && event.getX() < v.getWidth() && event.getY() >= 0 && event.getY() < v.getHeight()) {
                        // The end of the animation calls onVoteSelected
                        showState(hot ? MySeekStateLite.PLAY_HOT_ANIMATION : MySeekStateLite.PLAY_NOT_ANIMATION);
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
