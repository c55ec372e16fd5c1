/*
 * Drives one AdvBase through a whole ad cycle under Robolectric and prints what happens instead of
 * asserting it: construction and load, show, a click on the ad, a close, the play report the stats
 * server receives, and the load that follows. It borrows AdvBaseTest's helpers for the HTTPS stats
 * server, looper idling and dialog lookup, and reads ShadowAdvBase's lists to count the native
 * load and display reports.
 */
package com.example.adslib;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: plays the host app's part under Robolectric. Left out of `mvn test`; run it with
 * `mvn -q test -Dtest=AdvBaseExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvBaseExample {
    @Test
    public void run() throws Exception {
        try (MockWebServer stats = AdvBaseTest.statsServer()) {
            // One empty 200 response is queued, enough for the single play report that closing the
            // ad sends.
            stats.enqueue(new MockResponse());
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            AdvBase adv = new AdvBase(activity, new AdbBaseCallback() {
                @Override
                public void adsCall(String msg) {
                    System.out.println("callback: " + msg);
                }

                @Override
                public boolean adsLoadStatus(boolean status) {
                    System.out.println("callback: loaded " + status);
                    return status;
                }
            }, "R-M-123-45");
            // Initialisation and load results arrive as posted main-looper tasks, so nothing has
            // loaded until the looper is idled.
            AdvBaseTest.idle();
            report("loaded", adv);
            System.out.println("showDefaultAdv: " + adv.showDefaultAdv(activity));
            ViewGroup dialog = AdvBaseTest.adDialog();
            // Child 0 is the ad, whose click is reported; child 1 is Close, whose dismissal sends
            // the play report and starts the next load.
            dialog.getChildAt(0).performClick();
            dialog.getChildAt(1).performClick();
            AdvBaseTest.idle();
            // Waits up to ten seconds; play is null if no request came, and the next line then
            // throws.
            RecordedRequest play = stats.takeRequest(10, TimeUnit.SECONDS);
            System.out.println("stats server: " + play.getRequestLine() + " "
                    + play.getBody().readUtf8());
            report("next ad", adv);
        }
    }

    private static void report(String when, AdvBase adv) {
        System.out.println(when + ": native loads " + ShadowAdvBase.loads + ", displays "
                + ShadowAdvBase.displays + ", getLoadStatus " + adv.getLoadStatus());
    }
}
