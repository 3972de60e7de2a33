package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sydaro.connect.UrlConstants;
import com.talrovik.activity.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the stand-in server on 127.0.0.1 and the app from its launcher activity under Robolectric
 * (the app's host here), with the server settings pointed at it. Prints each screen that opens; the server prints
 * the requests it gets. Run it with: mvn -q test -Dtest=standin.Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Starts the stand-in server and points the app's server settings at it. */
    public static StandInServer serve() {
        StandInServer server = StandInServer.start("stubs/server/standin/seed.json");
        UrlConstants.host = server.url() + "api/";
        UrlConstants.instagramHost = server.url() + "instagram/";
        UrlConstants.login = UrlConstants.instagramHost
                + "oauth/authorize/?client_id=talrovik&response_type=code&redirect_uri=" + UrlConstants.host + "v3/auth/instagram/";
        return server;
    }

    @Test
    public void run() throws Exception {
        StandInServer server = serve();
        Activity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
        }
        server.stop();
    }
}
