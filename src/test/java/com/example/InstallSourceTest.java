/*
 * Checks the two copies of InstallPackageChecker, and their two Unity activities, against the
 * installer that Robolectric's package manager holds for the test activity's own package. Each
 * assertion reads whatever installer() set last. Only "com.android.vending" counts as Google Play;
 * another store or a null installer does not. The static getters on the activities give fixed
 * answers until their activity is created, and after that they follow the package manager.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.forgeofgods_androidutil.UnityUtilActivity;
import com.example.forgeofgods_unityandroidutils.UnityAndroidUtilActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class InstallSourceTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private void installer(String installer) {
        // Changes the installer of the running package itself, so the checkers, which are given
        // this activity, see the new value at once.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), installer);
    }

    @Test
    public void onlyGooglePlayCountsAsGooglePlayInBothCheckers() {
        installer("com.android.vending");
        assertEquals("com.android.vending",
                com.example.forgeofgods_androidutil.InstallPackageChecker.GetInstallerPackageName(activity));
        assertTrue(com.example.forgeofgods_androidutil.InstallPackageChecker.InstalledFromGooglePlay(activity));
        assertTrue(com.example.forgeofgods_unityandroidutils.InstallPackageChecker.InstalledFromGooglePlay(activity));

        installer("com.example.store");
        assertFalse(com.example.forgeofgods_androidutil.InstallPackageChecker.InstalledFromGooglePlay(activity));
        assertFalse(com.example.forgeofgods_unityandroidutils.InstallPackageChecker.InstalledFromGooglePlay(activity));

        // With no installer recorded the getter returns null, and neither checker treats that as
        // Google Play.
        installer(null);
        assertNull(com.example.forgeofgods_unityandroidutils.InstallPackageChecker.GetInstallerPackageName(activity));
        assertFalse(com.example.forgeofgods_androidutil.InstallPackageChecker.InstalledFromGooglePlay(activity));
        assertFalse(com.example.forgeofgods_unityandroidutils.InstallPackageChecker.InstalledFromGooglePlay(activity));
    }

    @Test
    public void callDummyRunsAnAsyncTaskInBothCheckers() {
        final AtomicInteger tasks = new AtomicInteger();
        // Counts each task handed to the AsyncTask executor and runs it at once on this thread, so
        // every task has finished before the count is checked.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            tasks.incrementAndGet();
            command.run();
        });
        com.example.forgeofgods_androidutil.InstallPackageChecker.CallDummy(activity);
        com.example.forgeofgods_unityandroidutils.InstallPackageChecker.CallDummy(activity);
        // Exactly one task per CallDummy call, one from each checker.
        assertEquals(2, tasks.get());
    }

    @Test
    public void launchedActivitiesAnswerTheInstallSource() {
        installer("com.example.store");
        // Before either activity exists the statics ignore the installer: one gives "empty", the
        // other true, even though a non-Google store is set.
        assertEquals("empty", UnityUtilActivity.GetInstallerPackageName_Static());
        assertTrue(UnityAndroidUtilActivity.InstalledFromGooglePlay_Static());

        // launchActivity only starts an intent. Robolectric does not open started activities, so
        // the activity is built by hand from the captured intent.
        UnityUtilActivity.launchActivity(activity);
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityUtilActivity.class.getName(), launched.getComponent().getClassName());
        Robolectric.buildActivity(UnityUtilActivity.class, launched).create();
        assertEquals("com.example.store", UnityUtilActivity.GetInstallerPackageName_Static());
        assertFalse(UnityUtilActivity.InstalledFromGooglePlay_Static());

        UnityAndroidUtilActivity.launchActivity(activity);
        launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnityAndroidUtilActivity.class.getName(), launched.getComponent().getClassName());
        Robolectric.buildActivity(UnityAndroidUtilActivity.class, launched).create();
        // The installer changes after creation and the getter still reports the new one, so it is
        // read at call time and not stored when the activity was created.
        installer("com.android.vending");
        assertEquals("com.android.vending", UnityAndroidUtilActivity.GetInstallerPackageName_Static());
        assertTrue(UnityAndroidUtilActivity.InstalledFromGooglePlay_Static());
    }
}
