/*
 * Changes to the platform record can reach the app only through a fresh fetch; pausing and
 * resuming the controller stand for leaving and returning to the app.
 */
package com.obmerex.installer;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.PlatformServer;

/** The waiting screen polls /v1/mine and routes on a change, but not while the app is left; suspended waits without polling. */
public class WaitingTest extends AppHarness {
    @Test public void approvalWhileWaitingBringsMainScreenWithoutClick() {
        PlatformServer.Device d = device("pending_review");
        launch();
        assertTrue(shows("審核中"));
        d.status = "approved";
        awaitShows("我的 LINE 多開");
    }

    @Test public void leavingTheAppStopsThePollAndComingBackRefetches() {
        PlatformServer.Device d = device("pending_review");
        launch();
        controller.pause();
        d.status = "approved";
        // Five seconds of real time while paused must not bring the approval, so no poll may run
        // while the app is left.
        idleFor(5000);
        assertTrue(texts().toString(), shows("審核中"));
        controller.resume();
        awaitShows("我的 LINE 多開");
    }

    @Test public void suspendedShowsReasonDoesNotPollAndRefetchesOnResume() {
        PlatformServer.Device d = device("suspended");
        d.rejectReason = "lost phone";
        launch();
        assertTrue(shows("此裝置已被停權,請聯絡管理員。\n理由:lost phone"));
        d.status = "approved";
        // The suspended screen must not poll either; only the pause and resume refetch.
        idleFor(5000);
        assertTrue(texts().toString(), shows("已停權"));
        controller.pause().resume();
        awaitShows("我的 LINE 多開");
    }
}
