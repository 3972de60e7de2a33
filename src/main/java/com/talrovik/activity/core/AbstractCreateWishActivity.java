/*
 * Base screen for creating a wish. onCreate sets the shared layout first, then lets the subclass
 * read its intent, build its controls and load its data, in that fixed order.
 */
package com.talrovik.activity.core;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.talrovik.R;

public abstract class AbstractCreateWishActivity extends DateInstActivity {
    public int instagramId;
    public String fullname;
    public String username;
    public String avatar;
    public long wishId;
    protected ProgressBar progressbar;
    protected ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Through DateInstActivity.setContentView this also runs initNavBar, so the views exist
        // before readIntent and initControls run.
        setContentView(R.layout.create_wish_activity);
        super.onCreate(savedInstanceState);
        readIntent();
        initControls();
        loadData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out-to-the-right animation after the normal back handling.
        overridePendingTransition(R.anim.appear_from_left, R.anim.disappear_to_right);
    }

    protected abstract void initControls();

    protected abstract void readIntent();

    protected abstract void loadData();

}
