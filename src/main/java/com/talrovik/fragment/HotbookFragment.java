/*
 * Hotbook screen with three swipeable pages, fans, mutuals and votes, each a HotbookTab, plus a
 * row of indicator layouts that mirror the selected page. switchTab moves the pager and restyles
 * the indicators, swipes restyle them through ViewPagerListener, and currentTab records the tab
 * last styled. Each resume applies tab requests from the launching intent, queries pro status,
 * refreshes likes when hosted by MainActivity and syncs every tab. The public showNewCounters
 * fills the new fans and new mutuals bubbles from UserDao.
 */
package com.talrovik.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrovik.R;
import com.talrovik.activity.MainActivity;
import com.talrovik.activity.core.BillingActivity;
import com.talrovik.dao.UserDao;
import com.talrovik.push.MyPushReceiver;
import com.talrovik.util.MyFlurryAgent;
import com.talrovik.view.hotbook.FanTab;
import com.talrovik.view.hotbook.HotbookTab;
import com.talrovik.view.hotbook.MutualTab;
import com.talrovik.view.hotbook.VoteTab;
import com.sydaro.view.SimplePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class HotbookFragment extends DateFragment {

    /**
     * switchTab and onPageSelected map these to pager pages 0, 1 and 2, matching the order the
     * tabs are added in initViewPager.
     */
    public enum Tab {
        FANS,
        MUTUAL,
        VOTES
    }

    //views for counters
    private TextView fansCount, mutualCount, fansLabel, mutualsLabel, votesLabel;
    //layouts for indicators
    private LinearLayout fans, mutuals, votes;
    //counters
    private int countMutuals, countFans;
    //view pager
    private ViewPager viewPager;
    //current tab
    private Tab currentTab;
    //list of tabs
    private List<HotbookTab> tabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mutual notifications are cleared as soon as the view is created, before any tab is
        // built.
        MyPushReceiver.clearNotifications(getActivity(), MyPushReceiver.MUTUAL);
        final View view = inflater.inflate(R.layout.hotbook_fragment, container, false);
        this.view = view;
        // Both init steps must come before switchTab, which uses viewPager and the indicator
        // views. currentTab is still null here, so the FANS switch always goes through and styles
        // the indicators, even though the pager already shows page 0.
        initViewPager();
        initTabIndicator();
        //set 1st tab as default
        switchTab(Tab.FANS);
        return view;
    }

    /**
     * Init view pager
     */
    private void initViewPager() {
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // List order fixes the page positions: FanTab is 0, MutualTab 1, VoteTab 2.
        tabs = new ArrayList<>();
        tabs.add(new FanTab(this));
        tabs.add(new MutualTab(this));
        tabs.add(new VoteTab(this));
        viewPager.setAdapter(new SimplePagerAdapter((List) tabs));
        viewPager.setOnPageChangeListener(new ViewPagerListener());
    }

    /**
     * Init tabs indicator
     */
    private void initTabIndicator() {
        fans = (LinearLayout) view.findViewById(R.id.fanFilter);
        mutuals = (LinearLayout) view.findViewById(R.id.mutualFilter);
        votes = (LinearLayout) view.findViewById(R.id.votesFilter);
        mutuals.setOnClickListener(new TabIndicatorClickListener(Tab.MUTUAL));
        fans.setOnClickListener(new TabIndicatorClickListener(Tab.FANS));
        votes.setOnClickListener(new TabIndicatorClickListener(Tab.VOTES));
        fansCount = (TextView) view.findViewById(R.id.fansCount);
        mutualCount = (TextView) view.findViewById(R.id.mutualsCount);
        fansLabel = (TextView) view.findViewById(R.id.fansLabel);
        mutualsLabel = (TextView) view.findViewById(R.id.mutualLabel);
        votesLabel = (TextView) view.findViewById(R.id.votesLabel);
    }

    /**
     * Update counter's values for a new data from the DB
     */
    public void showNewCounters() {
        countFans = UserDao.getNewLikesCount();
        countMutuals = UserDao.getNewMutualsCount();
        // A zero or negative count hides the bubble; for example, 3 new fans shows "3", while 0
        // new mutuals hides the mutuals bubble.
        if (countFans > 0) {
            fansCount.setText(countFans + "");
            fansCount.setVisibility(View.VISIBLE);
        } else {
            fansCount.setVisibility(View.GONE);
        }
        if (countMutuals > 0) {
            mutualCount.setText(countMutuals + "");
            mutualCount.setVisibility(View.VISIBLE);
        } else {
            mutualCount.setVisibility(View.GONE);
        }
    }

    /**
     * Switch tab to given
     *
     * @param tab - chosen tab
     */
    private void switchTab(Tab tab) {
        // Choosing the tab already styled does nothing, so tapping the active indicator neither
        // moves the pager nor restyles anything.
        if (currentTab != tab) {
            switch (tab) {
                case FANS:
                    viewPager.setCurrentItem(0);
                    break;
                case MUTUAL:
                    viewPager.setCurrentItem(1);
                    break;
                case VOTES:
                    viewPager.setCurrentItem(2);
                    break;
            }
            // Styles are applied here as well, because setCurrentItem on the page already shown
            // reports no page change and so never reaches ViewPagerListener.
            switchTabIndicator(tab);
        }
    }

    /**
     * Switch indicator of new tab (when click on indicator)
     *
     * @param tab - chosen indicator
     */
    private void switchTabIndicator(Tab tab) {
        fansLabel.setTextAppearance(getDateActivity(), tab == Tab.FANS ? R.style.selectedFilter : R.style.unselectedFilter);
        mutualsLabel.setTextAppearance(getDateActivity(), tab == Tab.MUTUAL ? R.style.selectedFilter : R.style.unselectedFilter);
        votesLabel.setTextAppearance(getDateActivity(), tab == Tab.VOTES ? R.style.selectedFilter : R.style.unselectedFilter);
        fansLabel.setSelected(tab == Tab.FANS);
        mutualsLabel.setSelected(tab == Tab.MUTUAL);
        votesLabel.setSelected(tab == Tab.VOTES);
        // The shadow is set after setTextAppearance so that any shadow coming from those styles
        // does not replace it.
        fansLabel.setShadowLayer(1,0,1, Color.WHITE);
        mutualsLabel.setShadowLayer(1,0,1,Color.WHITE);
        votesLabel.setShadowLayer(1,0,1,Color.WHITE);
        fans.setSelected(tab == Tab.FANS);
        mutuals.setSelected(tab == Tab.MUTUAL);
        votes.setSelected(tab == Tab.VOTES);
        // currentTab is updated here rather than in switchTab, so swipes through ViewPagerListener
        // also keep it current for the guard in switchTab.
        currentTab = tab;
    }

    @Override
    public void onResume() {
        super.onResume();
        setNavBarTitle(getActivity().getString(R.string.hotbook));
        getInfoFromIntent();
        ((BillingActivity) getActivity()).queryIsPro();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateLikes();
        }
        // Every tab syncs on every resume, not only the visible one.
        for (HotbookTab tab : tabs) {
            tab.sync();
        }
    }

    /**
     * Check whether activity was opened with some parameters and react to them
     */
    public void getInfoFromIntent() {
        boolean openMutuals = getActivity().getIntent().getBooleanExtra("mutualOnly", false);
        // Each flag is reset to false once handled, so a later resume with the same intent does
        // not switch tabs again. If both flags are true, mutuals is chosen first and fans last,
        // which leaves FANS selected.
        if (openMutuals) {
            switchTab(Tab.MUTUAL);
            getActivity().getIntent().putExtra("mutualOnly", false);
        }
        boolean openFans = getActivity().getIntent().getBooleanExtra("fansOnly", false);
        if (openFans) {
            switchTab(Tab.FANS);
            getActivity().getIntent().putExtra("fansOnly", false);
        }
    }

    @Override
    public String getAnalyticsName() {
        return "Hotbook Screen";
    }

    @Override
    public void trackOnStart() {
        MyFlurryAgent.logEvent("Navigation - Hotbook", true);
    }

    @Override
    public void trackOnStop() {
        MyFlurryAgent.endTimedEvent("Navigation - Hotbook");
    }

    /**
     * One instance is bound to each indicator layout in initTabIndicator, so a tap moves the pager
     * and restyles the indicators together.
     */
    private class TabIndicatorClickListener implements View.OnClickListener {
        private Tab tab;

        public TabIndicatorClickListener(Tab tab) {
            this.tab = tab;
        }

        @Override
        public void onClick(View view) {
            switchTab(tab);
        }
    }

    /**
     * Make indicator active when scroll
     */
    private class ViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The pager has already moved, so only the indicators are restyled; positions outside
            // 0 to 2 are ignored.
            switch (position) {
                case 0:
                    switchTabIndicator(Tab.FANS);
                    break;
                case 1:
                    switchTabIndicator(Tab.MUTUAL);
                    break;
                case 2:
                    switchTabIndicator(Tab.VOTES);
                    break;
            }
        }
    }
}
