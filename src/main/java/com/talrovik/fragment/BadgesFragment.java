/*
 * Shows the user's badges in a three-column grid and pops up a splash dialog for each newly earned
 * one. Creating the view binds the shared badges list to the adapter and fills it from the local
 * database without splashes. Every resume asks BadgesDao to sync, and the sync callback reloads
 * the list with splashes enabled. Dismissing a splash logs the badge, marks it read and saves it,
 * so later reloads skip it. Tapping a cell opens AchievementActivity with that cell's position.
 */
package com.talrovik.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.talrovik.R;
import com.talrovik.activity.AchievementActivity;
import com.talrovik.activity.MainActivity;
import com.talrovik.adapter.BadgesAdapter;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dao.BadgesDao;
import com.talrovik.dto.Badge;
import com.talrovik.util.AnalyticsUtils;
import com.talrovik.util.DialogConfig;
import com.talrovik.util.DialogsStack;
import com.talrovik.util.MyFlurryAgent;
import com.talrovik.view.BadgeSplashDialog;
import com.sydaro.connect.SimpleListener;

import java.util.ArrayList;
import java.util.List;

public class BadgesFragment extends DateFragment {

    private BadgesAdapter adapter;
    private GridView gridView;
    private List<Badge> badges = new ArrayList<Badge>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.badges_fragment, container, false);
        this.view = view;
        super.onCreate(savedInstanceState);
        // initComponents has to run before showDBBadges, because the load callback calls
        // adapter.notifyDataSetChanged and the adapter is created in initComponents.
        initComponents();
        showDBBadges(false);
        return view;
    }

    /**
     * Get list of badges from DB and update UI
     */
    private void showDBBadges(final boolean showBadgeSplash) {
        BadgesDao.getBadges(new SimpleListener() {
            @Override
            public void perform(Object... objects) {
                // The list is refilled in place rather than replaced, since this same list object
                // was handed to BadgesAdapter in initComponents.
                badges.clear();
                badges.addAll((List<Badge>) objects[0]);
                adapter.notifyDataSetChanged();
                // Only the post-sync reload passes true; the first load from onCreateView shows no
                // splashes.
                if (showBadgeSplash) {
                    showUnreadAsSplash();
                }
            }
        });
    }

    /**
     * Shows unread badges as a popup dialog
     */
    private void showUnreadAsSplash() {
        for (Badge badge : badges) {
            // Each badge with read false and active true gets its own dialog; for example, an
            // unread but inactive badge is skipped, and so is any read badge whatever its active
            // flag.
            if (!badge.getRead() && badge.getActive()) {
                Badge _badge = badge;
                BadgeSplashDialog badgeSplashDialog = new BadgeSplashDialog(TalrovikApp.getContext(), badge);
                DialogsStack.showDialog(badgeSplashDialog, new DialogConfig().setDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The shared flag is read from the dialog at dismiss time; then the badge
                        // is marked read and written back through BadgesDao so the next reload
                        // skips it.
                        AnalyticsUtils.receiveBadge(_badge.getName(), badgeSplashDialog.shared);
                        _badge.setRead(true);
                        BadgesDao.updateBadge(_badge);
                    }
                }).setAttachTo(BadgesFragment.class));
            }
        }
    }

    /**
     * Initializes views
     */
    private void initComponents() {
        gridView = (GridView) view.findViewById(R.id.badges_grid_view);
        adapter = new BadgesAdapter(getActivity(), badges);
        gridView.setAdapter(adapter);
        gridView.setNumColumns(3);

        //listener for opening badge page
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Bundle params = new Bundle();
                // Only the tapped grid position goes to AchievementActivity, not the badge itself.
                params.putInt("position", position);

                final Intent intent = new Intent(getActivity(), AchievementActivity.class);
                intent.putExtras(params);
                // The request code from MainActivity goes with startActivityForResult on the host
                // activity, and the transition override comes after the start call so it applies
                // to this launch.
                getActivity().startActivityForResult(intent, MainActivity.DISAPPEAR_TO_RIGHT_REQUEST);
                getActivity().overridePendingTransition(R.anim.appear_from_right, R.anim.stay);
            }
        });
    }

    /**
     * Send request to sync badges
     */
    private void syncBadges() {
        BadgesDao.syncBadges(new SimpleListener() {
            @Override
            public void perform(Object... objects) {
                showDBBadges(true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setNavBarTitle(getActivity().getString(R.string.badges));
        syncBadges(); //synchronizes badges
    }

    @Override
    public String getAnalyticsName() {
        return "Badges Screen";
    }

    @Override
    public void trackOnStart() {
        MyFlurryAgent.logEvent("Navigation - Badges", true);
    }

    @Override
    public void trackOnStop() {
        MyFlurryAgent.endTimedEvent("Navigation - Badges");
    }
}
