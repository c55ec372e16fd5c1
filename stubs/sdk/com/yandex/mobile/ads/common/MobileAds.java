package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad SDK's entry point (the real SDK is not served here): initialisation
 * completes at once and is reported on the main looper.
 */
public final class MobileAds {
    public interface InitListener {
        void onComplete();
    }

    public static void initialize(Context context, InitListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onComplete);
    }

    public static void enableDebugErrorIndicator(boolean enabled) {}
}
