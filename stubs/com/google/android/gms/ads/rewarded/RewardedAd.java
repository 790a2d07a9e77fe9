// Stand-in for the Google Mobile Ads SDK 19.3 API (an ad service; no registry serves that
// version, Maven Central has 19.0.1 only); only the members that the AdMob adapters in
// com.netease.ntunisdk.adapter call.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/**
 * A rewarded ad of one ad unit: loadAd checks the ad unit id and the network and reports on the
 * main thread; show on a running Activity opens a loaded ad once, rewards the user and closes it.
 */
public class RewardedAd {
    private final Context context;
    private final String adUnitId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest, final RewardedAdLoadCallback callback) {
        Log.i("Ads", "Loading rewarded ad " + adUnitId + " with " + adRequest);
        loaded = false;
        final LoadAdError error = adRequest.checkLoad(context, adUnitId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onRewardedAdFailedToLoad(error);
                } else {
                    loaded = true;
                    callback.onRewardedAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(final Activity activity, final RewardedAdCallback callback) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // RewardedAdCallback.ERROR_CODE_APP_NOT_FOREGROUND
                    callback.onRewardedAdFailedToShow(new AdError(3, "The app is not in the foreground."));
                }
            });
            return;
        }
        // an ad is shown once; the user watches it to the end and closes it
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRewardedAdOpened();
                callback.onUserEarnedReward(new RewardItem() {
                });
                callback.onRewardedAdClosed();
            }
        });
    }
}
