/*
 * Shows the demo find-match screen with join and login buttons. The back key goes through the
 * profile fragment found by tag, so an expanded panel collapses before the activity is closed.
 */
package com.talrovik.activity.stub;

import android.os.Bundle;

import com.talrovik.R;
import com.talrovik.activity.core.DateInstActivity;
import com.talrovik.fragment.ProfileFragment;

public class DemoFindMatchActivity extends DateInstActivity {

    @Override
    protected void initNavBar() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.demo_find_match_activity);
        setUpJoinsUsButton();
        setUpLoginButton();
    }

    @Override
    public String getAnalyticsName() {
        return "Demo Find Match";
    }

    @Override
    public void onBackPressed() {
        // The cast requires the fragment registered under the tag string resource to be a
        // ProfileFragment.
        ProfileFragment pf = (ProfileFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.profile_activity_fragment_tag));

        // While the panel is expanded, back only collapses it, or is ignored while the panel
        // blocks touch events; in neither case does the activity close.
        if(pf.isPanelExpanded()) {
            if(!pf.isPanelPreventsTouchEvents()) {
                pf.collapsePane();

            }
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
        }
    }

}
