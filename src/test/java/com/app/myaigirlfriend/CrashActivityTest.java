package com.app.myaigirlfriend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

@RunWith(RobolectricTestRunner.class)
public class CrashActivityTest {

    @Test
    @SuppressWarnings("removal")
    public void restart_goes_to_the_splash() {
        // What CustomActivityOnCrash hands its error activity, with the config _app applied.
        Intent intent = new Intent().putExtra("cat.ereza.customactivityoncrash.EXTRA_CONFIG", CustomActivityOnCrash.getConfig());
        CrashActivity activity = Robolectric.buildActivity(CrashActivity.class, intent).setup().get();

        // The library ends the process after the restart; here that must not end the test run.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            activity.findViewById(R.id.button_crash_restart).performClick();
        } catch (SecurityException expected) {
            // the process would end here
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
