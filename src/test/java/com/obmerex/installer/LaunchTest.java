/*
 * Launches MainActivity without the platform or keystore setup and checks the splash text straight
 * after setup, before the looper runs on, along with the package identity from the manifest.
 */
package com.obmerex.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launchShowsSplashAndManifestIdentity() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screens.texts(a.getWindow().getDecorView()).contains("majichat"));
        PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
        assertEquals("com.obmerex.installer", pi.packageName);
        // InstallTest's installer-version tests compare the platform's version against this code.
        assertEquals(1L, pi.getLongVersionCode());
    }
}
