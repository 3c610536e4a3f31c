package com.obmerex.installer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.AndroidKeyStoreProvider;
import standin.PlatformServer;

/**
 * A phone (Robolectric, with the keystore stand-in) and the platform stand-in, as the start joins
 * them. Each test gets its own ANDROID_ID, so its device_fp is new to the platform.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    PlatformServer platform;
    String fp;
    ActivityController<MainActivity> controller;
    MainActivity app;

    @Before public void phoneAndPlatform() throws Exception {
        AndroidKeyStoreProvider.register();
        platform = PlatformServer.start();
        String id = UUID.randomUUID().toString();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
        fp = "ssaid:" + id;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /**
     * The app's process ends with the test, as a killed one would: its background threads (status
     * and build pollers among them) are interrupted out of their sleeps, so none reaches a later test.
     */
    @After public void endAppAndPlatform() throws InterruptedException {
        List<Thread> appThreads = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (t != Thread.currentThread() && e.getClassName().startsWith(MainActivity.class.getName())) { appThreads.add(t); break; }
        for (Thread t : appThreads) t.interrupt();
        platform.stop();
        for (Thread t : appThreads) t.join(5000);
    }

    /** The administrator's record of this phone, in the given status. */
    PlatformServer.Device device(String status) {
        PlatformServer.Device d = new PlatformServer.Device(status);
        platform.devices.put(fp, d);
        return d;
    }

    PlatformServer.License license(String status, String suffix, String baseVer) {
        PlatformServer.License l = platform.addLicense(fp, "line " + suffix);
        l.status = status; l.suffix = suffix; l.baseVer = baseVer;
        return l;
    }

    /** Launches MainActivity and runs the main looper until openFlow has replaced the splash. */
    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        await("openFlow to replace the splash", () -> !shows("majichat"));
    }

    /** Runs the main looper while background threads work, until done holds (at most 12 s). */
    static void await(String what, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 12000; System.currentTimeMillis() < end; step())
            if (done.getAsBoolean()) return;
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper for a while in real time, for checks that something does not happen. */
    static void idleFor(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) step();
    }

    /** Runs what the main looper holds, then gives the background threads 20 ms. */
    private static void step() {
        shadowOf(Looper.getMainLooper()).idle();
        try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    List<String> texts() { return Screens.texts(app.getWindow().getDecorView()); }
    boolean shows(String text) { return texts().contains(text); }
    void awaitShows(String text) { await("the screen to show " + text, () -> shows(text)); }
    static void awaitToast(String text) { await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast())); }

    /** The view on the screen, or in the latest dialog, whose text or hint is the given one. */
    <T extends TextView> T view(String text) {
        TextView v = find(app.getWindow().getDecorView(), text);
        Dialog d = ShadowDialog.getLatestDialog();
        if (v == null && d != null && d.isShowing()) v = find(d.getWindow().getDecorView(), text);
        if (v == null) fail("no view " + text + " in " + texts());
        @SuppressWarnings("unchecked") T t = (T) v;
        return t;
    }
    /** Taps the view, then lets the main looper handle what the tap posted. */
    void click(String text) { view(text).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
    void type(String hint, String value) { this.<EditText>view(hint).setText(value); }

    private static TextView find(View v, String text) {
        if (v instanceof TextView && (text.equals(((TextView) v).getText().toString())
                || text.equals(String.valueOf(((TextView) v).getHint())))) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }
}
