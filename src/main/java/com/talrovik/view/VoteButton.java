/*
 * A compound vote control that shows either a horn control with a seek bar for voting, or a single
 * state button whose text and click action depend on the state passed to setState. Below Honeycomb
 * it inflates a lite layout and casts its parts to the Lite classes, and it uses the full classes
 * otherwise. The listener is handed to the seek bar when it is set. The state button calls the
 * listener's chat, invite or refresh methods on click.
 */
package com.talrovik.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.talrovik.R;

public class VoteButton extends FrameLayout {
	/**
	 * The seek bar delivers the vote result through this listener. The state button calls onChat
	 * for CHAT, onInvite for INVITE, and onRefresh for both TRY_AGAIN and COME_BACK.
	 */
	public static interface OnVoteListener {
		void onVoteSelected(boolean isHot);
		void onChat();
		void onInvite();
		void onRefresh();
	}

	/**
	 * VOTE, HOT and NOT show the horn control. The other states hide it and show the state button
	 * with their own text.
	 */
	public static final int VOTE = 0;
	public static final int HOT = 1;
	public static final int NOT = 2;
	
	public static final int CHAT = 3;
	public static final int INVITE = 4;
	public static final int TRY_AGAIN = 5;
	public static final int COME_BACK = 6;
	public static final int BANNED = 7;
	
	private FrameLayout hornControl;
	private View mySeekBar;
	private Button stateIcon;
	private OnVoteListener onVoteListener;
	
	/**
	 * The state button reads the field only when it is clicked, so this may come before or after
	 * setState. The seek bar receives the listener only here.
	 */
	public void setOnVoteListener(OnVoteListener onVoteListener) {
		this.onVoteListener = onVoteListener;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			((MySeekBarLite)mySeekBar).setOnVoteListener(onVoteListener);
		} else {
			((MySeekBar)mySeekBar).setOnVoteListener(onVoteListener);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		hornControl.setEnabled(enabled);
	}

	public VoteButton(Context context) {
		super(context);
		initComponents();
	}

	public VoteButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initComponents();
	}
	
	public VoteButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        initComponents();
    }
	
	/**
	 * The inflater is taken from the context, so the view must be built with an Activity context.
	 * The layout is attached to this view, so the lookups below search the inflated tree.
	 */
	private void initComponents() {
		// Every later cast picks the Lite or full class by this same test, so each layout must
		// hold the matching horn control and seek bar classes.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
	    	((Activity) getContext())
	    	.getLayoutInflater()
	    	.inflate(R.layout.vote_button_lite, this, true);
        } else {
        	((Activity) getContext())
        	.getLayoutInflater()
        	.inflate(R.layout.vote_button, this, true);
        }
		
		hornControl = (FrameLayout) findViewById(R.id.hornControl);
		mySeekBar = hornControl.findViewById(R.id.my_seek_bar);
		stateIcon = (Button) findViewById(R.id.state_ic);
	}

	/**
	 * Ids outside 0 to 7 fall to default and change nothing.
	 */
	public void setState(int id) {
		switch(id) {
			case(VOTE):
				initVote();
				break;
			case(HOT):
				initHot();
				break;
			case(NOT):
				initNot();
				break;
			case(CHAT):
				initChat();
				break;
			case(INVITE):
				initInvite();
				break;
			case(TRY_AGAIN):
				initTryAgain();
				break;
			case(COME_BACK):
				initComeBack();
				break;
			case(BANNED):
				initBanned();
				break;
			default:
				break;
		}
	}
	
	/**
	 * VOTE never calls setVoted, so a HOT or NOT marking from an earlier state stays until
	 * resetHornControl is called.
	 */
	private void initVote() {
		stateIcon.setVisibility(View.GONE);
		hornControl.setVisibility(View.VISIBLE);
	}
	
	private void initHot() {
		stateIcon.setVisibility(View.GONE);
		hornControl.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			((HornControlLite)hornControl).setVoted(true);
		} else {
			((HornControl)hornControl).setVoted(true);
		}
	}

	private void initNot() {
		stateIcon.setVisibility(View.GONE);
		hornControl.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			((HornControlLite)hornControl).setVoted(false);
		} else {
			((HornControl)hornControl).setVoted(false);
		}
	}
	
	private void initChat() {
		stateIcon.setVisibility(View.VISIBLE);
		hornControl.setVisibility(View.GONE);
		stateIcon.setText("Open chat");
		stateIcon.setTextColor(Color.parseColor("#b33d3d"));
		stateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	onVoteListener.onChat();
            }
        });
	}

	private void initInvite() {
		stateIcon.setVisibility(View.VISIBLE);
		hornControl.setVisibility(View.GONE);
		stateIcon.setText("Invite");
		stateIcon.setTextColor(Color.parseColor("#769db3"));
		stateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	onVoteListener.onInvite();
            }
        });	
	}

	private void initTryAgain() {
		stateIcon.setVisibility(View.VISIBLE);
		hornControl.setVisibility(View.GONE);
		stateIcon.setText("TRY AGAIN");
		stateIcon.setTextColor(Color.parseColor("#b33d3d"));
		stateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	onVoteListener.onRefresh();
            }
        });	
	}

	private void initBanned() {
		stateIcon.setVisibility(View.VISIBLE);
		hornControl.setVisibility(View.GONE);
		stateIcon.setText("BANNED");
		stateIcon.setTextColor(Color.parseColor("#b33d3d"));
		// An empty listener replaces the one from the earlier state, so a click no longer runs
		// that state's action.
		stateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });	
	}

	private void initComeBack() {
		stateIcon.setVisibility(View.VISIBLE);
		hornControl.setVisibility(View.GONE);
		stateIcon.setText("I Came... Back");
		stateIcon.setTextColor(Color.parseColor("#b33d3d"));
		stateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	onVoteListener.onRefresh();
            }
        });
	}

	public void resetHornControl() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			((HornControlLite) hornControl).reset();
        } else {
        	((HornControl)hornControl).reset();
        }
	}

}
