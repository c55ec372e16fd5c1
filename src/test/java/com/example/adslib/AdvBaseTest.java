/*
 * Unit tests for AdvBase run under Robolectric, with ShadowAdvBase recording the native load and
 * display reports and the SDK stubs delivering init and load results as posted main-looper tasks,
 * so tests call idle() before checking results. setUp resets AdvBase's static loaded ad by
 * reflection and clears the shadow's static lists, since both outlive a single test. Play reports
 * go to a local HTTPS MockWebServer whose URL reaches AdvBase through the adslib.statsUrl system
 * property. playAndClose bundles a load, a show and a close, and returns the request that server
 * recorded.
 */
package com.example.adslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class AdvBaseTest {
    /**
     * Every adsCall message the callback receives, in arrival order.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Every adsLoadStatus value the callback receives; the callback hands each one back unchanged.
     */
    private final List<Boolean> loaded = new ArrayList<>();
    private final AdbBaseCallback callback = new AdbBaseCallback() {
        @Override
        public void adsCall(String msg) {
            messages.add(msg);
        }

        @Override
        public boolean adsLoadStatus(boolean status) {
            loaded.add(status);
            return status;
        }
    };
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The loaded ad is static, so one test's ad would otherwise reach the next.
        Field ad = AdvBase.class.getDeclaredField("s_interstitialAd");
        ad.setAccessible(true);
        ad.set(null, null);
        ShadowAdvBase.loads.clear();
        ShadowAdvBase.displays.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static void idle() {
        // Runs the tasks pending on the main looper, where the SDK stubs post their init and load
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ad dialog's views: the ad itself, then the Close button. */
    static ViewGroup adDialog() {
        // The content view's first child is the layout the ad dialog was given; with no dialog
        // shown yet this throws instead of returning null.
        return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The stats server's stand-in: HTTPS on localhost, with AdvBase pointed at it. */
    static MockWebServer statsServer() throws IOException {
        HeldCertificate localhost =
                new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        MockWebServer server = new MockWebServer();
        // The false flag serves HTTPS directly rather than as a tunnelling proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build()
                .sslSocketFactory(), false);
        // Replaces the default for every later HttpsURLConnection in this JVM, so the self-signed
        // localhost certificate is trusted.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
        server.start();
        // The port is only known after start(), so the property is set last.
        System.setProperty("adslib.statsUrl", "https://localhost:" + server.getPort());
        return server;
    }

    /** Loads and shows an ad, closes it, and returns the play report the server got. */
    private RecordedRequest playAndClose(MockWebServer server, String adUnitId) throws Exception {
        // One empty 200 response for the one play report this cycle sends.
        server.enqueue(new MockResponse());
        AdvBase adv = new AdvBase(activity, callback, adUnitId);
        idle();
        adv.showDefaultAdv(activity);
        adDialog().getChildAt(1).performClick();
        idle();
        // Status 0 again after the close shows that the dismissal loaded a fresh ad.
        assertEquals(0, adv.getLoadStatus());
        // Null if no report arrived within ten seconds.
        return server.takeRequest(10, TimeUnit.SECONDS);
    }

    @Test
    public void constructorInitialisesAndLoads() {
        AdvBase adv = new AdvBase(activity, callback, "R-M-123-45");
        idle();
        assertTrue(messages.contains("MobileAds.initialize success"));
        assertEquals(List.of(true), loaded);
        // A successful load is recorded as "true:", with nothing after the colon, so no error text
        // was passed.
        assertEquals(List.of("true:"), ShadowAdvBase.loads);
        assertEquals(0, adv.getLoadStatus());
    }

    @Test
    public void failedLoadIsReportedEverywhere() {
        // A blank ID fails in the loader stub; the error text must reach the callback, the native
        // side and the load status, which becomes -1.
        AdvBase adv = new AdvBase(activity, callback, " ");
        idle();
        assertTrue(messages.contains("Ad unit ID is blank"));
        assertEquals(List.of(false), loaded);
        assertEquals(List.of("false:Ad unit ID is blank"), ShadowAdvBase.loads);
        assertEquals(-1, adv.getLoadStatus());
    }

    @Test
    public void constructorWithoutCallbackLoads() {
        AdvBase adv = new AdvBase(activity, "R-M-7");
        idle();
        assertEquals(List.of("true:"), ShadowAdvBase.loads);
        assertEquals(0, adv.getLoadStatus());
    }

    @Test
    public void reloadWithNetworkLoadsAgain() {
        AdvBase adv = new AdvBase(activity, callback, "R-M-7");
        idle();
        // loadDefaultAdv returns false and the status is -1 right after the call even with a
        // network, because the result only arrives on the next idle.
        assertFalse(adv.loadDefaultAdv());
        assertEquals(-1, adv.getLoadStatus());
        idle();
        assertEquals(List.of("true:", "true:"), ShadowAdvBase.loads);
        assertEquals(0, adv.getLoadStatus());
    }

    @Test
    public void reloadOfflineOrOverVpnOnlyLoadsNothing() {
        AdvBase adv = new AdvBase(activity, callback, "R-M-7");
        idle();
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // First case: no active network.
        shadowOf(cm).setDefaultNetworkActive(false);
        assertFalse(adv.loadDefaultAdv());
        shadowOf(cm).setDefaultNetworkActive(true);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // Second case: an active network whose capabilities include the VPN transport; neither
        // case adds a second entry to loads.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        assertFalse(adv.loadDefaultAdv());
        idle();
        assertEquals(List.of("true:"), ShadowAdvBase.loads);
    }

    @Test
    public void showReportsEachDisplayEvent() {
        AdvBase adv = new AdvBase(activity, callback, "R-M-7");
        // Before idling nothing has loaded, so show returns -1.
        assertEquals(-1, adv.showDefaultAdv(activity));
        idle();
        assertEquals(0, adv.showDefaultAdv(activity));
        assertTrue(messages.contains("The ad was shown."));
        assertTrue(messages.contains("The ad imprassion was tracked."));
        adDialog().getChildAt(0).performClick();
        assertTrue(messages.contains("The ad was clicked."));
        // The same ad cannot be shown twice.
        assertEquals(0, adv.showDefaultAdv(activity));
        assertTrue(messages.contains("onAdFailedToShow with error: This ad has already been shown"));
        assertEquals(List.of(0, 2, -3), ShadowAdvBase.displays);
        assertEquals(-3, adv.getLoadStatus());
    }

    @Test
    public void dismissReportsPlayAndLoadsNext() throws Exception {
        try (MockWebServer server = statsServer()) {
            RecordedRequest report = playAndClose(server, "R-M-123-45");
            assertTrue(messages.contains("The ad was dismissed."));
            // 0 was recorded for the show and 1 for the dismissal.
            assertEquals(List.of(0, 1), ShadowAdvBase.displays);
            // The second load was started by the dismissal.
            assertEquals(List.of("true:", "true:"), ShadowAdvBase.loads);
            assertEquals("POST /api/ads-stat/new-play HTTP/1.1", report.getRequestLine());
            // The expected appId is Robolectric's default package name with its dots turned into
            // dashes; 45 comes from the ad unit ID R-M-123-45.
            assertEquals("{\"appId\":\"org-robolectric-default\",\"identifier\":45}",
                    report.getBody().readUtf8());
        }
    }

    @Test
    public void identifierComesFromAdUnitId() throws Exception {
        // One server serves three cycles, each queuing its own response; the expected identifiers
        // show the rule is not simply the last number: R-M-123-45-6 gives 45, and
        // demo-interstitial-3 gives 99, not 3.
        try (MockWebServer server = statsServer()) {
            assertTrue(playAndClose(server, "demo-interstitial-3").getBody().readUtf8()
                    .endsWith("\"identifier\":99}"));
            assertTrue(playAndClose(server, "R-M-123-45-6").getBody().readUtf8()
                    .endsWith("\"identifier\":45}"));
            assertTrue(playAndClose(server, "R-M-7").getBody().readUtf8()
                    .endsWith("\"identifier\":7}"));
        }
    }
}
