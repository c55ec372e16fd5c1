/*
 * Wraps the Yandex Mobile Ads SDK to load and show one interstitial ad at a time. It reports the
 * ad's lifecycle two ways: as text and booleans to an optional AdbBaseCallback, and as codes to
 * the native methods adsLoadStatus and adsDisplayStatus. Construction initializes the SDK and
 * starts a load, and onAdLoaded stores the ad in a static field that showDefaultAdv then shows
 * with a fresh event listener. Dismissal clears that field, posts a play report to a stats server
 * on a background thread and starts the next load. The int loadStatus field mirrors these steps so
 * callers can poll getLoadStatus.
 */
package com.example.adslib;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.MobileAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvBase {
    /**
     * Used for SDK initialization, each ad loader, the connectivity service and the package name
     * sent in play reports.
     */
    private final Context ctx;
    private String AD_UNIT_ID;
    private String adUnitID = "";
    private void setAdUnitID(String ID) {
        if(!adUnitID.equals(ID)) {
            adUnitID = ID;
        }
    }
    /**
     * Static, so an ad loaded by one AdvBase instance can be shown or cleared by any other; null
     * means no unused loaded ad is held.
     */
    private static InterstitialAd s_interstitialAd;
    private final String TAG = "AdvBase";
    /**
     * Stays null with the two-argument constructor, so every adsCall and adsLoadStatus
     * notification is skipped while the native methods are still called.
     */
    private AdbBaseCallback advBaseCallback = null;
    public AdvBase(Context context, AdbBaseCallback advCallback, String adID) {
        ctx = context;
        advBaseCallback = advCallback;
        AD_UNIT_ID = adID;
        init();
    }
    public AdvBase(Context context, String adID) {
        ctx = context;
        AD_UNIT_ID = adID;
        init();
    }
    /**
     * The SDK finishes initializing asynchronously, and the load at the end of this method starts
     * without waiting for that completion listener.
     */
    private void init() {
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(ctx, () -> {
            Log.d(TAG, "MobileAds.initialize complete!");
            if(advBaseCallback != null){
                advBaseCallback.adsCall("MobileAds.initialize success");
            }
        });
        MobileAds.enableDebugErrorIndicator(false);

        setAdUnitID(AD_UNIT_ID);
        loadAD();
    }
    /**
     * Each call builds a new InterstitialAdLoader for the current adUnitID; the outcome arrives
     * later through the listener, which sets loadStatus to 0 on success or -1 on failure.
     */
    private void loadAD() {
        AdRequestConfiguration adRequestConfiguration =
                new AdRequestConfiguration.Builder(adUnitID).build();

        // Creating ad loader.
        InterstitialAdLoader adLoader = new InterstitialAdLoader(ctx);

        // Loading the ad.
        adLoader.loadAd(adRequestConfiguration);

        // Creating a listener for loading an ad.
        adLoader.setAdLoadListener(new InterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull final InterstitialAd interstitialAd) {
                // The ad was loaded successfully.
                // You can now display the ad.
                Log.i(TAG, "onAdLoaded");
                if(advBaseCallback != null){
                    advBaseCallback.adsLoadStatus(true);
                }
                // Native counterpart of the callback; the error text is empty on success.
                adsLoadStatus(true, "");
                loadStatus = 0;
                // Stored last; showDefaultAdv shows this ad only while the field is non-null.
                s_interstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull final AdRequestError error) {
                // The ad could not be loaded.
                if(advBaseCallback != null){
                    advBaseCallback.adsCall(error.getDescription());
                }
                if(advBaseCallback != null){
                    advBaseCallback.adsLoadStatus(false);
                }
                adsLoadStatus(false, error.getDescription());
                loadStatus = -1;
            }
        });
        // Set as soon as the request is issued; afterwards only a listener callback changes it.
        loadStatus = -1;
    }
    /**
     * Starts a new load only when check_network finds a connection; the outcome is reported
     * through the listeners and getLoadStatus, because false is returned on both paths.
     */
    public boolean loadDefaultAdv(){
        if(!check_network()) return false;
        Log.d("loadDefaultAdv", "InterstitialAd = " + adUnitID);
        loadAD();

        return false;
    }

    /**
     * Returns -1 if no unused ad is loaded, otherwise 0 once show is requested; 0 does not mean
     * the ad was displayed.
     */
    public int showDefaultAdv(Activity context){
        if(s_interstitialAd != null) {
            // A new listener replaces any earlier one on each call, so the shown ad's events reach
            // this instance's callback and native methods.
            s_interstitialAd.setAdEventListener(new InterstitialAdEventListener() {
                @Override
                public void onAdImpression(@Nullable final ImpressionData impressionData) {
                    if(advBaseCallback != null){
                        advBaseCallback.adsCall("The ad imprassion was tracked.");
                    }
                }
                @Override
                public void onAdFailedToShow(@NonNull final AdError adError) {
                    // Called when an InterstitialAd failed to show.
                    if(advBaseCallback != null){
                        advBaseCallback.adsCall("onAdFailedToShow with error: " + adError);
                    }
                    // Display codes passed to native code: -3 failed to show, 0 shown, 1
                    // dismissed, 2 clicked.
                    adsDisplayStatus(-3);
                    loadStatus = -3;
                    // Dropped so the ad that failed is not offered again; no new load is started
                    // here.
                    s_interstitialAd = null;
                }

                @Override
                public void onAdShown() {
                    // Called when ad is shown.
                    if(advBaseCallback != null){
                        advBaseCallback.adsCall("The ad was shown.");
                    }
                    adsDisplayStatus(0);
                }

                @Override
                public void onAdDismissed() {
                    if(advBaseCallback != null){
                        advBaseCallback.adsCall("The ad was dismissed.");
                    }
                    // The field is cleared before loadAD, so showDefaultAdv returns -1 until the
                    // next onAdLoaded stores a new ad.
                    loadStatus = 1;
                    adsDisplayStatus(1);
                    s_interstitialAd = null;
                    // Reports the unit ID that was just played, before the next load begins.
                    sendPlayReport(adUnitID);
                    loadAD();
                }

                @Override
                public void onAdClicked() {
                    if(advBaseCallback != null){
                        advBaseCallback.adsCall("The ad was clicked.");
                    }
                    adsDisplayStatus(2);
                }
            });
            s_interstitialAd.show(context);
        } else {
            return -1;
        }
        return 0;
    }

    /**
     * On API 23 and later, inspects the capabilities of the active network; on older versions,
     * falls back to NetworkInfo.isConnected.
     */
    private boolean check_network() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network nw = connectivityManager.getActiveNetwork();
            if (nw == null) return false;
            NetworkCapabilities actNw =
                    connectivityManager.getNetworkCapabilities(nw);

            // The network counts as up when it uses any of these four transports; this does not
            // check that it actually reaches the internet.
            return actNw != null && (
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)    ||
                            actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)    ||
                            actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
        } else {
            NetworkInfo nwInfo = connectivityManager.getActiveNetworkInfo();
            return nwInfo != null && nwInfo.isConnected();
        }
    }
    public int getLoadStatus(){ return loadStatus;}
    /**
     * Declared native, so the matching native library must be loaded before any ad event calls
     * these, otherwise the JVM throws UnsatisfiedLinkError.
     */
    public native int adsDisplayStatus(int status);
    public native boolean adsLoadStatus(boolean status, String err);
    /**
     * -1 means not loaded or the load failed, 0 loaded, 1 dismissed, -3 failed to show.
     */
    private int loadStatus = -1;

    /**
     * The system property adslib.statsUrl overrides the default server base URL.
     */
    private final String baseUrlStr = System.getProperty("adslib.statsUrl", "https://adstat.example");
    // Reports a finished ad play to the stats server.
    private void sendPlayReport(String adID){
        // Runs on its own thread because Android forbids network calls on the main thread; nothing
        // is returned to the caller, and failures are only logged.
        new Thread(() -> {
            URL url;
            try {
                url = new URL(baseUrlStr + "/api/ads-stat/new-play");
            } catch (MalformedURLException e) {
                Log.e(TAG, "new URL: " + e);
                return;
            }
            HttpsURLConnection urlConnection;
            try {
                urlConnection = (HttpsURLConnection) url.openConnection();
            } catch (IOException e) {
                Log.e(TAG, "url.openConnection(): " +e);
                return;
            }
            try {
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);

                JSONObject jsonParam = new JSONObject();
                // Dots become hyphens, for example com.example.app is sent as com-example-app.
                jsonParam.put("appId", ctx.getPackageName().replaceAll("\\.","-"));
                int identifyId;
                // A first part of demo gives 99; otherwise, with four or more parts, the fourth
                // part is used, as in R-M-123456-7 giving 7; with fewer parts, the last one is
                // used, as in X-5 giving 5.
                String[] idParts = adID.split("-");
                if(idParts[0].equals("demo")){
                    identifyId = 99;
                } else {
                    if(idParts.length < 4){
                        identifyId = Integer.parseInt(idParts[idParts.length - 1]);
                    } else {
                        identifyId = Integer.parseInt(idParts[3]);
                    }
                }
                jsonParam.put("identifier", identifyId);
                Log.i("JSON", jsonParam.toString());
                DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());

                os.writeBytes(jsonParam.toString());
                os.flush();
                os.close();
                // getResponseCode sends the request and waits for the reply; the code and message
                // are only logged.
                Log.i("STATUS", String.valueOf(urlConnection.getResponseCode()));
                Log.i("MSG" , urlConnection.getResponseMessage());
            } catch (IOException e) {
                Log.e(TAG, "url.openConnection(): " + e);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            } finally {
                assert urlConnection != null;
                // Releases the connection after success or after a caught failure.
                urlConnection.disconnect();
            }
        }).start();
    }
}
