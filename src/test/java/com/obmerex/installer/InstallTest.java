/*
 * Drives clone installation end to end against the platform. Each test sets up the phone's device
 * and licence records, launches the app and taps a card button, then plays the phone's package
 * installer itself. The app's work shows up as PackageInstaller sessions and as the PendingIntent
 * it commits a session with. report sends that PendingIntent a result intent the way the installer
 * would, and the tests check the toast, the redrawn card or the activity the app starts. launch
 * must have run before sessions, statusReceiver or report, since they use installer and app.
 */
package com.obmerex.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.SessionInfo;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import standin.PlatformServer;

/** Installing a clone, opening and removing it, updating its base, the installer's own update. */
public class InstallTest extends AppHarness {
    /**
     * The package name the app gives the clone of licence suffix a1, built from the platform's
     * prefix; putOnPhone registers it so the app sees that clone as installed.
     */
    static final String PKG = PlatformServer.CLONE_PACKAGE_PREFIX + "a1";

    /**
     * Taken once per test in launch; sessions() lists the sessions created through it.
     */
    PackageInstaller installer;

    /** Launches the app and takes its PackageInstaller before any thread of the app can make a second one. */
    @Override void launch() {
        super.launch();
        installer = app.getPackageManager().getPackageInstaller();
    }

    List<SessionInfo> sessions() { return installer.getAllSessions(); }

    /** The IntentSender the app committed the session with, as the phone's installer holds it. */
    PendingIntent statusReceiver(int sid) {
        // FLAG_NO_CREATE makes this return null until the app itself has created a broadcast
        // PendingIntent with request code sid and an equal intent (action ACTION_INSTALL, this
        // package). A non-null result therefore shows that the app prepared the commit callback
        // for that very session; this method never makes one of its own.
        return PendingIntent.getBroadcast(app, sid, new Intent(MainActivity.ACTION_INSTALL).setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    /** Waits until the download went whole into a session that was committed; returns its id. */
    int awaitCommitted() {
        // Three conditions must hold: a session exists, the app has made the callback for the
        // first listed session, and the latest alert dialog, the download's progress dialog, is no
        // longer showing. With several sessions only the first listed one is checked and returned.
        await("a committed session", () -> !sessions().isEmpty() && statusReceiver(sessions().get(0).getSessionId()) != null
                && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return sessions().get(0).getSessionId();
    }

    /** The phone's installer reporting a session's result to the app. */
    void report(int sid, Intent result) throws Exception {
        // send delivers the app's own broadcast with result filled in, so the app receives the
        // status extras as it would from the system installer; the app handles it on the main
        // looper, which the following await runs.
        statusReceiver(sid).send(app, 0, result);
    }

    void putOnPhone(String pkg) {
        // Registers pkg with a launcher activity pkg.Main, so a lookup of the package finds it;
        // the MAIN/LAUNCHER filter is what makes that activity the package's entry point.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo(); info.packageName = pkg;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN); f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, f);
    }

    /** An approved phone with one built clone, whose Install button is tapped. */
    void installBuiltClone() {
        device("approved");
        license("build_success", "a1", "1");
        launch();
        click("安裝");
    }

    @Test public void installStreamsCommitsAndSuccessShowsOpenAndUninstall() throws Exception {
        installBuiltClone();
        int sid = awaitCommitted();
        putOnPhone(PKG);
        // The package is put on the phone before the success report, so the redraw that follows
        // finds it installed.
        report(sid, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        awaitToast("安裝完成!");
        // shows compares whole texts, so 安裝 does not match 解除安裝; the card must gain open and
        // uninstall and lose install.
        await("the installed card", () -> shows("開啟") && shows("解除安裝") && !shows("安裝"));
    }

    @Test public void failureToastsAndRedrawsAndPendingActionOpensConfirmScreen() throws Exception {
        installBuiltClone();
        int sid = awaitCommitted();
        // The installer's status message is appended to the toast text, so the awaited text pins
        // both the prefix and the message.
        report(sid, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK"));
        awaitToast("安裝未完成:INSTALL_FAILED_INVALID_APK");
        // After a failure the install button must be enabled again for a retry.
        assertTrue(view("安裝").isEnabled());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A second report on the same session: STATUS_PENDING_USER_ACTION carries the confirm
        // intent in EXTRA_INTENT, and the app must start it with FLAG_ACTIVITY_NEW_TASK. Only the
        // action and that flag are compared.
        report(sid, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        await("the confirm screen", () -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && confirm.getAction().equals(started.getAction())
                    && (started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
        });
    }

    @Test public void cancellingDuringDownloadAbandonsTheSession() throws Exception {
        installBuiltClone();
        awaitCommitted();   // a first, whole install, so that the progress dialog is quick to show the second time
        click("安裝");
        await("the progress dialog", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        while (sessions().size() < 2) Thread.sleep(5);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Only the first install's session may remain, and the dialog must be gone.
        await("the second session to go", () -> sessions().size() == 1 && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Abandoning on cancel must stay silent: no toast appeared at all in this test.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test public void refusedDownloadToasts() {
        device("approved");
        PlatformServer.License l = license("build_success", "a1", "1");
        launch();
        // Revoked after launch, so the card drawn from the earlier fetch still offers install
        // while the platform now refuses the download.
        l.status = "revoked";
        click("安裝");
        awaitToast("下載失敗 HTTP 409");
        // The refusal must come before any session is opened.
        assertTrue(sessions().isEmpty());
    }

    @Test public void installedCloneOpensAndUninstalls() {
        device("approved");
        license("build_success", "a1", "1");
        putOnPhone(PKG);
        launch();
        click("開啟");
        // The app may target the clone by component or by package alone; either form is accepted.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(PKG, open.getComponent() != null ? open.getComponent().getPackageName() : open.getPackage());
        click("解除安裝");
        Intent delete = shadowOf(app).getNextStartedActivity();
        // Uninstall must go through the system's ACTION_DELETE with a package: URI for the clone.
        assertEquals(Intent.ACTION_DELETE + " package:" + PKG, delete.getAction() + " " + delete.getDataString());
    }

    @Test public void raisedBaseOffersUpdateThatRebuildsAndInstalls() {
        device("approved");
        PlatformServer.License l = license("build_success", "a1", "1");
        putOnPhone(PKG);
        // The platform's base version now exceeds the licence's 1, which the card offers as an
        // update. Tapping it must lead to a rebuild that raises the licence's baseVer to 2 and
        // then to a committed install.
        platform.currentBaseVer = "2";
        launch();
        click("更新 LINE");
        awaitCommitted();
        assertEquals("2", l.baseVer);
    }

    @Test public void higherInstallerVersionOffersSelfUpdateThatCommits() {
        // Higher than the app's own version code, which LaunchTest pins at 1.
        platform.installerVersion = 2;
        device("approved");
        launch();
        await("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("安裝器有新版", shadowOf(prompt).getTitle().toString());
        // Accepting the prompt must download the installer's update into a session and commit it,
        // like a clone.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitCommitted();
    }

    @Test public void equalInstallerVersionShowsNoDialog() {
        device("approved");
        launch();
        // Runs 1.5 s of real time so a late version check could show a dialog. None may have been
        // created at all, which also depends on the harness granting install permission so that
        // the permission prompt stays away.
        idleFor(1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
