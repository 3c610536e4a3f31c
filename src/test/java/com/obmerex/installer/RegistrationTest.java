/*
 * Runs the registration form and the email-code screen against the platform's device record. Tests
 * type into fields found by their hint and tap buttons by their text, then compare what the
 * platform stored and which screen or toast the app shows. Local checks (empty name, malformed
 * email, short code) are expected to act on the click itself without reaching the platform, while
 * server answers are awaited.
 */
package com.obmerex.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.PlatformServer;

/** Register, verify the email code, resend it, change the data and send again. */
public class RegistrationTest extends AppHarness {
    void fillRegister(String name, String email) {
        // The purpose holds a tab and a newline, so the stored record proves they pass through
        // unchanged.
        type("姓名", name); type("公司(選填)", "Acme"); type("用途 / 備註", "sales\tteam\nnorth"); type("Email", email);
        click("送出");
    }

    void enterCode(String code) { type("6 位驗證碼", code); click("驗證"); }

    /** Launches on code entry for a device whose mailed code is 123456. */
    PlatformServer.Device launchOnCodeEntry() {
        // pending_email with a known code puts the app on code entry at launch and lets tests
        // enter the right code or a wrong one.
        PlatformServer.Device d = device("pending_email");
        d.email = "amy@acme.example"; d.code = "123456";
        launch();
        return d;
    }

    @Test public void registerReachesPlatformAndShowsCodeEntry() {
        launch();
        fillRegister("Amy", "amy@acme.example");
        awaitShows("已寄出 6 位驗證碼到\namy@acme.example");
        PlatformServer.Device d = platform.devices.get(fp);
        assertEquals("Amy|Acme|sales\tteam\nnorth|amy@acme.example|pending_email",
                String.join("|", d.name, d.company, d.purpose, d.email, d.status));
        // installerVer is the failure message; the app must report version 1.0 and an Android
        // version string.
        assertTrue(d.installerVer, "1.0".equals(d.installerVer) && d.androidVer.startsWith("Android "));
    }

    @Test public void formRefusesEmptyNameAndMalformedEmail() {
        launch();
        fillRegister("", "amy@acme.example");
        // Field errors are read without awaiting, so validation must run within the click.
        assertEquals("請輸入", String.valueOf(this.<EditText>view("姓名").getError()));
        fillRegister("Amy", "amy-at-acme");
        assertEquals("email 格式有誤", String.valueOf(this.<EditText>view("Email").getError()));
        // Gives any request the form might have sent time to arrive before checking that none did.
        idleFor(300);
        assertTrue(platform.devices.isEmpty() && shows("註冊啟動器") && view("送出").isEnabled());
    }

    @Test public void failedRegisterReenablesButtonAndToasts() {
        launch();
        // Stopping the platform before sending makes the registration request fail.
        platform.stop();
        fillRegister("Amy", "amy@acme.example");
        await("the send button again", () -> view("送出").isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("錯誤:"));
    }

    @Test public void rightCodeMovesToReviewAndWrongOrShortCodeIsRefused() {
        PlatformServer.Device d = launchOnCodeEntry();
        // Five digits are refused locally with a field error; 654321 reaches the platform and is
        // refused there, leaving the status unchanged.
        enterCode("12345");
        assertEquals("請輸入 6 位", String.valueOf(this.<EditText>view("6 位驗證碼").getError()));
        enterCode("654321");
        awaitToast("驗證碼有誤或已過期");
        await("the verify button again", () -> view("驗證").isEnabled());
        assertEquals("pending_email", d.status);
        // The mailed code moves the record to pending_review and the app to the review screen.
        enterCode("123456");
        awaitShows("審核中");
        assertEquals("pending_review", d.status);
    }

    @Test public void resendMakesNewCodeAndOldOneNoLongerVerifies() {
        PlatformServer.Device d = launchOnCodeEntry();
        // Resending must replace the stored code, after which the first code is refused.
        click("重新寄送(60 秒內限一次)");
        awaitToast("已重新寄送");
        assertNotEquals("123456", d.code);
        enterCode("123456");
        awaitToast("驗證碼有誤或已過期");
        assertEquals("pending_email", d.status);
    }

    @Test public void changeDataFromCodeEntryAndRejectedScreenResubmits() {
        PlatformServer.Device d = device("pending_email");
        d.name = "Amy"; d.company = "Acme"; d.purpose = "sales"; d.email = "amy@acme.example";
        launch();
        // The form is prefilled from the platform's record.
        click("← 改資料");
        assertEquals("Amy|Acme|sales|amy@acme.example", String.join("|", view("姓名").getText(),
                view("公司(選填)").getText(), view("用途 / 備註").getText(), view("Email").getText()));
        type("Email", "amy@acme2.example");
        click("送出");
        awaitShows("已寄出 6 位驗證碼到\namy@acme2.example");
        assertEquals("amy@acme2.example", d.email);

        // A second launch on the same record, now rejected. The record still carries the earlier
        // change, so the code goes to the second email.
        d.status = "rejected"; d.rejectReason = "wrong company";
        launch();
        click("修改資料重新送出");
        assertEquals("Amy", view("姓名").getText().toString());
        type("公司(選填)", "Acme Two");
        click("送出");
        awaitShows("已寄出 6 位驗證碼到\namy@acme2.example");
        assertEquals("Acme Two|pending_email", d.company + "|" + d.status);
    }
}
