package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;

/**
 * Stand-in for the ad SDK's loader: no ad server is asked. The result reaches the listener later,
 * on the main looper: a blank ad unit ID fails, any other gives a new ad.
 */
public class InterstitialAdLoader {
    private InterstitialAdLoadListener listener;

    public InterstitialAdLoader(Context context) {}

    public void setAdLoadListener(InterstitialAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestConfiguration configuration) {
        String adUnitId = configuration.getAdUnitId();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                listener.onAdFailedToLoad(new AdRequestError("Ad unit ID is blank"));
            } else {
                listener.onAdLoaded(new InterstitialAd());
            }
        });
    }
}
