/*
 * Checks which screen openFlow leads to for each device status the platform reports, relaunching
 * MainActivity after each change to the record. Also checks the connection-error screen shown when
 * the platform cannot be reached.
 */
package com.obmerex.installer;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.PlatformServer;

/** openFlow fetches /v1/mine and route shows the screen for device.status. */
public class RouteTest extends AppHarness {
    @Test public void freshPhoneLandsOnRegisterForm() {
        // No device record exists for this fp, so the app lands on the register form.
        launch();
        assertTrue(texts().toString(), shows("註冊啟動器") && shows("送出"));
    }

    @Test public void eachStatusLandsOnItsScreen() {
        PlatformServer.Device d = device("pending_email");
        d.email = "a@b.example";
        launch();
        assertTrue(texts().toString(), shows("輸入驗證碼") && shows("已寄出 6 位驗證碼到\na@b.example"));

        d.status = "pending_review";
        launch();
        assertTrue(texts().toString(), shows("審核中") && shows("註冊已送出,請等待管理員核准。"));

        d.status = "rejected"; d.rejectReason = "unknown company";
        launch();
        assertTrue(texts().toString(), shows("註冊未通過") && shows("理由:unknown company") && shows("修改資料重新送出"));

        d.status = "suspended"; d.rejectReason = "lost phone";
        launch();
        assertTrue(texts().toString(), shows("已停權") && shows("此裝置已被停權,請聯絡管理員。\n理由:lost phone"));

        d.status = "approved";
        launch();
        assertTrue(texts().toString(), shows("我的 LINE 多開") && shows("尚無多開,點右下角 ＋ 申請"));

        // A status that no screen covers is shown as its raw value.
        d.status = "archived";
        launch();
        assertTrue(texts().toString(), shows("狀態:archived"));
    }

    @Test public void noPlatformShowsConnectionErrorWhoseButtonRetries() throws Exception {
        platform.stop();
        launch();
        assertTrue(texts().toString(), shows("連線失敗") && shows("無法連到授權伺服器,請確認網路後重試。"));
        // Assigned to the field so the harness's teardown stops this platform rather than the one
        // already stopped.
        platform = PlatformServer.start();
        click("重新整理");
        awaitShows("註冊啟動器");
    }
}
