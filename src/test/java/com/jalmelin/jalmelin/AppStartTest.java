/*
 * Checks under Robolectric that the manifest's launcher entry resolves to MainActivity, and that
 * the activity can be created, started and resumed from that intent.
 */
package com.jalmelin.jalmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class AppStartTest {

    // Starts the app as the launcher does: from the MAIN/LAUNCHER activity of the manifest.
    @Test
    public void launcherStartsMainActivity() {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage gives null when the manifest has no MAIN/LAUNCHER activity. A
        // missing entry therefore fails on the next line with a NullPointerException, not with an
        // assertion.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible, so an exception in any of
        // MainActivity's lifecycle methods fails the test.
        assertTrue(Robolectric.buildActivity(MainActivity.class, launch).setup().get().isResumed());
    }
}
