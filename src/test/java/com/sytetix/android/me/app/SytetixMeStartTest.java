package com.sytetix.android.me.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.sytetix.android.me.session.SytetixMeSplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app starts from its manifest: the application class it names is created (its onCreate has
 * run when Robolectric hands it out), and the launcher intent resolves to the splash screen, whose
 * class is created from that intent.
 */
@RunWith(RobolectricTestRunner.class)
public class SytetixMeStartTest {
    @Test
    public void manifestCreatesTheApplicationAndTheLauncherActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SytetixMeApplication);
        assertTrue(((SytetixMeApplication) app).getSharedPrefs() != null);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SytetixMeSplashScreenActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).get();
        assertTrue(splash instanceof SytetixMeSplashScreenActivity);
    }
}
