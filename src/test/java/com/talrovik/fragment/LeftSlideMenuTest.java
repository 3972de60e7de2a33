package com.talrovik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.sydaro.connect.JsonTaskPool;
import com.talrovik.App;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.activity.WelcomeActivity;
import com.talrovik.app.TalrovikApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class LeftSlideMenuTest {

    private StandInServer server;

    @Before
    public void serve() {
        JsonTaskPool.getInstance().clearQueue(); // a request an earlier test left under way would hold it up
        server = Start.serve();
    }

    @After
    public void stop() {
        server.stop(); // what an earlier test left under way then fails instead of reaching the next test's server
    }

    @Test
    public void theLogoutConfirmsUnregistersTheDeviceAndReturnsToWelcome() {
        App.signIn(2, "anna", 1002);
        Activity main = App.launch();
        Idle.until(() -> server.requests.contains("POST /api/v3/user/devices/android/?session_id=s-anna&token=t-anna"));
        main.findViewById(R.id.menu).performClick();

        main.findViewById(R.id.btn_logout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to log out?", ((TextView) confirm.findViewById(R.id.tv_dialog_message)).getText().toString());
        confirm.findViewById(R.id.b_dialog_no).performClick();
        assertFalse(confirm.isShowing());
        assertTrue(TalrovikApp.getAccount().isAuthorized());

        main.findViewById(R.id.btn_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.b_dialog_yes).performClick();
        assertTrue(App.next() instanceof WelcomeActivity);
        assertTrue(server.requests.contains("POST /api/v3/user/devices/android/del/?session_id=s-anna&token=t-anna"));
        assertTrue(main.isFinishing());
        assertFalse(TalrovikApp.getAccount().isAuthorized());
    }
}
