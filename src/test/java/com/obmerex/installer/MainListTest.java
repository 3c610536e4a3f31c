/*
 * Checks the approved phone's main screen: the licence cards drawn from the platform's records,
 * the refresh button, the install-permission prompt, the licence request dialog and a card
 * updating after a build without any tap. cards() turns the list column into one comparable string
 * per card, so each test asserts the whole list at once. Changes made to platform records after
 * launch stand for the administrator or the builder acting while the app runs.
 */
package com.obmerex.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PlatformServer;

/** The licence list, requesting a clone and build polling. */
public class MainListTest extends AppHarness {
    /** Each card as "label|status text|its buttons, with (off) for a disabled one". */
    List<String> cards() {
        List<String> out = new ArrayList<>();
        // Only ViewGroup children of listCol count as cards; other children are skipped.
        ViewGroup list = app.listCol;
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            // The card's visible texts joined by |, then the disabled markers. For example, a
            // licence with an empty suffix and a disabled button gives the label ending in its
            // space, the status, then "安裝(off)".
            if (card instanceof ViewGroup) out.add(String.join("|", Screens.texts(card))
                    + buttons(card, new StringBuilder()));
        }
        return out;
    }
    private static String buttons(View v, StringBuilder b) {
        // Appends (off) for each disabled Button and nothing for an enabled one; the marker lands
        // right after the button text because that text is the card's last.
        if (v instanceof Button) b.append(v.isEnabled() ? "" : "(off)");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) buttons(((ViewGroup) v).getChildAt(i), b);
        return b.toString();
    }

    @Test public void eachCardShowsItsStatusAndTheButtonsItAllows() {
        device("approved");
        // Six licences, one per status, all with an empty suffix. The expected list shows install
        // enabled only for build_success and build_failed, in the order the licences were added.
        for (String st : new String[]{"requested", "building", "build_success", "build_failed", "rejected", "revoked"}) license(st, "", "1");
        launch();
        assertEquals(List.of("line |● 申請中(待核准)|安裝(off)", "line |● 建立中|安裝(off)", "line |● 已建立|安裝",
                "line |● 建立失敗|安裝", "line |● 已駁回|安裝(off)", "line |● 已撤銷|安裝(off)"), cards());
    }

    @Test public void emptyListShowsHintAndRefreshRefetches() {
        device("approved");
        launch();
        // With no licences the list shows the hint text instead of cards.
        assertTrue(shows("尚無多開,點右下角 ＋ 申請"));
        // Added after launch, so only the refresh tap can bring this card.
        license("build_success", "a1", "1");
        click("⟳ 重新整理");
        await("the new card", () -> cards().equals(List.of("line a1|● 已建立|安裝")));
    }

    @Test public void installPromptOpensTheSettingsPage() {
        // Overrides the harness's grant, so the app shows its permission prompt at launch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        device("approved");
        launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("允許安裝應用程式", shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // performClick alone does not run the main looper the way the harness's click does. Idling
        // lets anything the button posted run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:com.obmerex.installer", started.getDataString());
    }

    @Test public void requestCreatesLicenceAndShowsItsCard() {
        device("approved");
        launch();
        click("＋");
        // The typed note becomes the licence label, as both the card and the platform record show.
        type("備註(選填,例如:業務二線)", "sales line 2");
        click("送出申請");
        awaitToast("已送出申請,等待核准");
        await("the new card", () -> cards().equals(List.of("sales line 2|● 申請中(待核准)|安裝(off)")));
        // The platform held no licences before, so the first value is the one just requested.
        PlatformServer.License l = platform.licenses.values().iterator().next();
        assertEquals(fp + "|sales line 2|requested", l.fp + "|" + l.label + "|" + l.status);
    }

    @Test public void refusedRequestToastsAndKeepsTheDialog() {
        PlatformServer.Device d = device("approved");
        launch();
        // Suspending after launch keeps the main screen while making the platform refuse the
        // request.
        d.status = "suspended";
        click("＋");
        click("送出申請");
        await("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("申請失敗:"));
        // The dialog stays open for another try, and no licence was stored.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing() && platform.licenses.isEmpty());
    }

    @Test public void buildEndingIsShownWithoutClick() {
        device("approved");
        PlatformServer.License l = license("building", "", "1");
        launch();
        assertEquals(List.of("line |● 建立中|安裝(off)"), cards());
        // Only the platform record changes. The card must update with no tap, so the app has to
        // poll while a build runs.
        l.status = "build_success";
        await("the built card", () -> cards().equals(List.of("line |● 已建立|安裝")));
    }
}
