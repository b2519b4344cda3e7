/*
 * Checks start-up under Robolectric. The application object is the app's own class, and its static
 * getInstance returns that same object. The app is not flagged as a first run, and analytics
 * records a release build. The armed flag follows its toggle rule, and a plain screen on the
 * shared base activity finishes on back.
 */
package com.elsadex.instaxshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.ui.BaseActivity;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /** A plain screen on the shared base. */
    public static class Screen extends BaseActivity {}

    @Test
    public void applicationStartsUnderItsManifestAndStartsAnalytics() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof InstaxShareAppication);
        assertSame(app, InstaxShareAppication.getInstance());
        // The running app is not reported as a first run.
        assertFalse(InstaxShareAppication.isFirstRun());
        // versionName "1.0" has no "L": a release build
        assertEquals("release", FirebaseAnalytics.getInstance(app).getUserProperty("build"));
    }

    @Test
    public void armedFlagFollowsItsRule() {
        // The application is created anew for each test, so the flag starts unarmed here.
        InstaxShareAppication app = InstaxShareAppication.getInstance();
        assertFalse(app.isArmed());
        app.updateArmed(true);   // first call arms, whatever the argument
        assertTrue(app.isArmed());
        app.updateArmed(false);  // armed: false leaves it
        assertTrue(app.isArmed());
        app.updateArmed(true);   // armed: true disarms
        assertFalse(app.isArmed());
    }

    @Test
    public void baseScreenFinishesOnBack() {
        // Screen is a public static nested class so Robolectric can create it; setup runs it
        // through create, start and resume.
        ActivityController<Screen> c = Robolectric.buildActivity(Screen.class).setup();
        assertFalse(c.get().isFinishing());
        // Back is sent through the activity's back dispatcher.
        c.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(c.get().isFinishing());
    }
}
