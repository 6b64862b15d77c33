/*
 * Checks which screen SplashActivity opens: the main screen by default, and FbWrapper once the
 * int_legacy_new preference is true.
 */
package com.pelnelia.fbwrapper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Builds SplashActivity from the package's launcher intent, runs onCreate, and returns the
     * class name of the first activity it started.
     */
    private String launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).create().get();
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launch_opensMainScreen_orLegacyWhenSet() {
        assertEquals(FbFragmentActivity.class.getName(), launch());
        // commit() writes synchronously, so the second launch already sees the flag.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("int_legacy_new", true).commit();
        assertEquals(FbWrapper.class.getName(), launch());
    }
}
