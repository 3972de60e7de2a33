/*
 * Hosts the profile screen. It puts the PROFILE mode into its launching intent before inflating
 * the layout, and exposes a MessageToast through ScreenWithMessageToast. On back it collapses the
 * profile fragment's panel when that panel is expanded.
 */
package com.talrovik.activity.stub;

import android.os.Bundle;
import android.view.View;

import com.talrovik.R;
import com.talrovik.activity.core.DateInstActivity;
import com.talrovik.fragment.ProfileFragment;
import com.talrovik.view.MessageToast;
import com.talrovik.view.ScreenWithMessageToast;

public class ProfileActivity extends DateInstActivity implements ScreenWithMessageToast {

    private MessageToast messageToast;

    @Override
    protected void initNavBar() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Written into the activity's own intent before setContentView, so the "mode" extra is
        // already present when the layout's fragments are created.
        getIntent().putExtra("mode", ProfileFragment.MODE.PROFILE);
        setContentView(R.layout.profile_activity);
        setUpBackButton();
        initMessageToast();
    }

    @Override
    public String getAnalyticsName() {
        return null;
    }

    @Override
    public void onBackPressed() {
        ProfileFragment pf = (ProfileFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.profile_activity_fragment_tag));

        // Back with the panel open only collapses it, or does nothing while the panel blocks touch
        // events; the activity closes only when the panel is not expanded.
        if(pf.isPanelExpanded()) {
            if(!pf.isPanelPreventsTouchEvents()) {
                pf.collapsePane();

            }
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
        }
    }

    @Override
    public void initMessageToast() {
        messageToast = (MessageToast) findViewById(R.id.messageToast);
        // The click listener has an empty body, so tapping the toast does nothing on this screen.
        messageToast.setMessageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    @Override
    public void showToast(Bundle arguments) {
        messageToast.showToast(arguments);
    }
}
