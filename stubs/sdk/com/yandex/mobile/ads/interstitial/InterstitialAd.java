package com.yandex.mobile.ads.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

/**
 * Stand-in for the ad SDK's interstitial: show opens a plain dialog with the ad, which reports a
 * click, and a Close button, which dismisses it. An ad is shown once only.
 */
public class InterstitialAd {
    private InterstitialAdEventListener listener;
    private boolean shown;

    public void setAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        if (shown) {
            listener.onAdFailedToShow(new AdError("This ad has already been shown"));
            return;
        }
        shown = true;
        Dialog dialog = new Dialog(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        TextView ad = new TextView(activity);
        // This ad is always the fixed "Ad" label, whereas the real SDK shows the creative it
        // loaded.
        ad.setText("Ad");
        ad.setTextSize(32);
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.rgb(0x15, 0x65, 0xC0));
        ad.setMinHeight(200);
        ad.setOnClickListener(v -> listener.onAdClicked());
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        layout.addView(ad);
        layout.addView(close);
        dialog.setContentView(layout);
        dialog.setOnDismissListener(d -> listener.onAdDismissed());
        dialog.show();
        listener.onAdShown();
        listener.onAdImpression(new ImpressionData());
    }
}
