/*
 * Base for the app's screens: subclasses store their inflated root in view, and each resume
 * refreshes the chats count when hosted by MainActivity, then asks DialogsStack to show its next
 * dialog.
 */
package com.talrovik.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

import com.talrovik.activity.MainActivity;
import com.talrovik.activity.core.DateInstActivity;
import com.talrovik.util.DialogsStack;
import com.talrovik.view.AnalyticsScreen;

public abstract class DateFragment extends Fragment implements AnalyticsScreen {
    protected View view;

    public DateInstActivity getDateActivity() {
        // The host must be a DateInstActivity; any other host makes this cast throw.
        return ((DateInstActivity) getActivity());
    }

    protected void setNavBarTitle(String text) {
        getDateActivity().setNavBarTitle(text);
    }

    @Override
    public void trackOnStart(){}

    @Override
    public void trackOnStop(){}

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateChatsCount();
        }
        DialogsStack.showNextDialog();
    }
}
