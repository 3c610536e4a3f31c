package com.obmerex.installer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidKeyStoreProvider;
import standin.PlatformServer;

/**
 * The start (not a test; the normal test run leaves it out): does the host's part under Robolectric.
 * It starts the platform stand-in, registers the keystore stand-in, launches MainActivity, runs the
 * main looper until openFlow has replaced the splash and prints the texts of the screen shown.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        PlatformServer platform = PlatformServer.start();
        try {
            AndroidKeyStoreProvider.register();
            MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("splash: " + Screens.texts(app.getWindow().getDecorView()));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
            for (int i = 0; i < 500 && Screens.texts(app.getWindow().getDecorView()).contains("majichat"); i++) {
                Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("screen: " + Screens.texts(app.getWindow().getDecorView()));
        } finally { platform.stop(); }
    }
}
