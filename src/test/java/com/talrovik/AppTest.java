package com.talrovik;

import com.billing.IabHelper;
import com.sydaro.connect.BinaryTaskPool;
import com.sydaro.connect.JsonTaskPool;
import com.talrovik.activity.MainActivity;
import com.talrovik.app.TalrovikApp;
import com.talrovik.util.DialogsStack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.Start;

/**
 * A test of the app against the stand-in server. Robolectric runs all tests in one process, and the app keeps state in
 * static fields (the one-at-a-time request queue, the dialog queue, the pro flag, ...): each test starts with the state
 * of a new process and a freshly seeded server, and ends with its screens closed and nothing it started still under way.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The server of the running test (static: App.signIn uses it too); a test may stop it and serve a new one. */
    protected static StandInServer server;

    /** The requests the server got so far, as "METHOD path?query": a copy, as the server adds to its log meanwhile. */
    protected static List<String> requests() {
        return new ArrayList<String>(server.requests);
    }

    @Before
    public void startProcess() {
        // A test that failed earlier may have left state behind, so the reset also runs before
        // each test.
        freshProcess();
        server = Start.serve();
    }

    @After
    public void endProcess() {
        try {
            App.closeAll();
            // Settling before the server stops lets requests still in flight get their answers.
            Idle.settle();
        } finally {
            server.stop();
            freshProcess();
        }
    }

    /** Gives the app's static fields the values of a new process; a test's purchase ends with it. */
    private static void freshProcess() {
        // Queues are cleared first, so nothing left over runs against the next server.
        JsonTaskPool.getInstance().clearQueue();
        BinaryTaskPool.clearQueue();
        try {
            // DialogsStack has no reset, so its static fields are cleared by name; renaming them
            // breaks this.
            Field current = DialogsStack.class.getDeclaredField("current");
            Field queue = DialogsStack.class.getDeclaredField("dialogQueue");
            current.setAccessible(true);
            queue.setAccessible(true);
            current.set(null, null);
            ((Queue<?>) queue.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        DialogsStack.setCurrentScreen(null);
        TalrovikApp.isProVersion = false;
        TalrovikApp.isSessionStarted = false;
        TalrovikApp.isNMDialogShowen = false;
        MainActivity.showToastOnResume = false;
        MainActivity.toastMessage = null;
        IabHelper.setTestPurchase(null);
    }
}
