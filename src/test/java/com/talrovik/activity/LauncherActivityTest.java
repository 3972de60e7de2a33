package com.talrovik.activity;

import static org.junit.Assert.assertTrue;

import com.talrovik.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Start;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void withNoSessionTheLauncherOpensWelcome() {
        Start.serve();
        assertTrue(App.launch() instanceof WelcomeActivity);
    }
}
