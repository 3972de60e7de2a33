/*
 * Shows a translucent full-screen dialog. Its ViewPager holds one page per entry of images, each
 * paired with the hint at the same index, and a row of dots follows the current page. The
 * constructor fills images and hints for the chosen tutorial and screen length before initPager
 * and initPagination, which both size themselves from images.length. The next button advances one
 * page at a time and dismisses on the last page. For the find match tutorial it also reports
 * completion to AnalyticsUtils, and onStop writes the tutorial_shown flag.
 */
package com.talrovik.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.util.AnalyticsUtils;
import com.sydaro.view.SimplePagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged hints over screenshots of the find match screen.
 * The find match tutorial records APP pref "tutorial_shown" when it is closed;
 * the photoprofile tutorial explains the photoprofile only.
 */
public class TutorialDialog extends Dialog {

    private boolean photoprofile;
    /**
     * Must have the same length as hints, since initPager reads hints[i] for every index of
     * images.
     */
    private int[] images;
    private int[] hints;
    private ViewPager pager;
    private LinearLayout pagination;

    /**
     * @param photoprofile true for the photoprofile tutorial, false for the find match tutorial
     * @param longScreen   true when the screen is tall enough to show the photoprofile preview
     */
    public TutorialDialog(Activity activity, boolean photoprofile, boolean longScreen) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.photoprofile = photoprofile;
        if (photoprofile) {
            // Two pages for the photoprofile tutorial; each image switches to its long variant
            // when longScreen is true.
            images = new int[]{
                    longScreen ? R.drawable.tutorial_photoprofile_long : R.drawable.tutorial_photoprofile,
                    longScreen ? R.drawable.tutorial_fill_photoprofile_long : R.drawable.tutorial_fill_photoprofile};
            hints = new int[]{R.string.tutorial_hint_0_photoprofile, R.string.tutorial_hint_4};
        } else {
            // Five pages. On a short screen the third page uses the short photoprofile image.
            images = new int[]{
                    longScreen ? R.drawable.tutorial_spark_long : R.drawable.tutorial_spark,
                    longScreen ? R.drawable.tutorial_looks_long : R.drawable.tutorial_looks,
                    longScreen ? R.drawable.tutorial_preview_long : R.drawable.tutorial_photoprofile,
                    longScreen ? R.drawable.tutorial_mutual_long : R.drawable.tutorial_mutual,
                    longScreen ? R.drawable.tutorial_fill_photoprofile_long : R.drawable.tutorial_fill_photoprofile};
            hints = new int[]{R.string.tutorial_hint_0, R.string.tutorial_hint_1,
                    longScreen ? R.string.tutorial_hint_2_long : R.string.tutorial_hint_2,
                    R.string.tutorial_hint_3, R.string.tutorial_hint_4};
        }
        setContentView(R.layout.tutorial);
        initPager();
        initPagination();
        findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with five pages, a tap on index 3 moves to index 4. A tap on index 4
                // gives next 5, which is not below 5, so the dialog closes.
                int next = pager.getCurrentItem() + 1;
                if (next < images.length) {
                    pager.setCurrentItem(next);
                } else {
                    // Completion is reported only through this button, while the preference in
                    // onStop is written however the dialog closes.
                    if (!TutorialDialog.this.photoprofile) {
                        AnalyticsUtils.completeTutorial();
                    }
                    dismiss();
                }
            }
        });
    }

    private void initPager() {
        pager = (ViewPager) findViewById(R.id.pager);
        List<View> pages = new ArrayList<View>();
        for (int i = 0; i < images.length; i++) {
            View page = LayoutInflater.from(getContext()).inflate(R.layout.tutorial_item, pager, false);
            ((ImageView) page.findViewById(R.id.image)).setImageResource(images[i]);
            ((TextView) page.findViewById(R.id.hint)).setText(hints[i]);
            pages.add(page);
        }
        pager.setAdapter(new SimplePagerAdapter(pages));
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectDot(position);
            }
        });
    }

    private void initPagination() {
        pagination = (LinearLayout) findViewById(R.id.pagination);
        // 4 dp converted to pixels with the display density, e.g. 8 px at density 2.0, truncated
        // by the int cast.
        int padding = (int) (4 * getContext().getResources().getDisplayMetrics().density);
        for (int i = 0; i < images.length; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(R.drawable.indicator_dot_state);
            dot.setPadding(padding, 0, padding, 0);
            pagination.addView(dot);
        }
        // The first dot is selected here to match the pager's starting page.
        selectDot(0);
    }

    private void selectDot(int position) {
        for (int i = 0; i < pagination.getChildCount(); i++) {
            pagination.getChildAt(i).setSelected(i == position);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dialog.onStop runs when the dialog is dismissed, so the flag is written whenever the
        // find match tutorial closes. commit writes it synchronously.
        if (!photoprofile) {
            getContext().getSharedPreferences(TalrovikApp.APP_PREF_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean("tutorial_shown", true).commit();
        }
    }
}
