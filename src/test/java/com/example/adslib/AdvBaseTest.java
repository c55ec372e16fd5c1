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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class AdvBaseTest {
    private final List<String> messages = new ArrayList<>();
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ad dialog's views: the ad itself, then the Close button. */
    static ViewGroup adDialog() {
        return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void constructorInitialisesAndLoads() {
        AdvBase adv = new AdvBase(activity, callback, "R-M-123-45");
        idle();
        assertTrue(messages.contains("MobileAds.initialize success"));
        assertEquals(List.of(true), loaded);
        assertEquals(List.of("true:"), ShadowAdvBase.loads);
        assertEquals(0, adv.getLoadStatus());
    }

    @Test
    public void failedLoadIsReportedEverywhere() {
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
        shadowOf(cm).setDefaultNetworkActive(false);
        assertFalse(adv.loadDefaultAdv());
        shadowOf(cm).setDefaultNetworkActive(true);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        assertFalse(adv.loadDefaultAdv());
        idle();
        assertEquals(List.of("true:"), ShadowAdvBase.loads);
    }

    @Test
    public void showReportsShownImpressionAndClick() {
        AdvBase adv = new AdvBase(activity, callback, "R-M-7");
        assertEquals(-1, adv.showDefaultAdv(activity));
        idle();
        assertEquals(0, adv.showDefaultAdv(activity));
        assertTrue(messages.contains("The ad was shown."));
        assertTrue(messages.contains("The ad imprassion was tracked."));
        adDialog().getChildAt(0).performClick();
        assertTrue(messages.contains("The ad was clicked."));
        assertEquals(List.of(0, 2), ShadowAdvBase.displays);
    }

    @Test
    public void secondShowOfSameAdFails() {
        AdvBase adv = new AdvBase(activity, callback, "R-M-7");
        idle();
        adv.showDefaultAdv(activity);
        assertEquals(0, adv.showDefaultAdv(activity));
        assertEquals(List.of(0, -3), ShadowAdvBase.displays);
        assertEquals(-3, adv.getLoadStatus());
        assertTrue(messages.contains("onAdFailedToShow with error: This ad has already been shown"));
    }
}
