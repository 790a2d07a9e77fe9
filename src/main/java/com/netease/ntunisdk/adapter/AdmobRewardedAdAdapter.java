/*
 * Loads and shows a Google rewarded ad for the mediation framework. loadRewardedAd checks the
 * context and the ad unit id taken from the server parameters, then loads with a request carrying
 * the rewarded npa and test-device settings. On success it returns this adapter through the load
 * callback and keeps the MediationRewardedAdCallback that comes back. showAd plays the ad and
 * relays open, close, reward and show-failure events to that stored callback, so a load must
 * succeed before showAd is called.
 */
package com.netease.ntunisdk.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * adapter for rewarded ad with admob
 */
public class AdmobRewardedAdAdapter extends UniAdmobAdapter implements MediationRewardedAd {
    private static final String TAG = "[AdmobRewardedAdAdapter]";

    /**
     * Created anew by each load that passes validation; stays null if every load so far failed
     * validation.
     */
    private RewardedAd rewardedAd;
    /**
     * Kept so that the asynchronous load callbacks can report their result; each load overwrites
     * it.
     */
    private MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> uniMediationAdLoadCallback;
    /**
     * Assigned only when a load succeeds; every show-time event, including show failures, goes
     * through it.
     */
    private MediationRewardedAdCallback mediationRewardedAdCallback;

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration adConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback) {
        UniSdkUtils.i(TAG, "loadRewardedAd: " + adConfiguration + " /// " + callback);

        uniMediationAdLoadCallback = callback;
        Context context = adConfiguration.getContext();
        // The ad unit id is read from the custom-event server parameter field of the mediation
        // configuration.
        String adUnitIdStr = adConfiguration.getServerParameters().getString(MediationConfiguration.CUSTOM_EVENT_SERVER_PARAMETER_FIELD);
        UniSdkUtils.i(TAG, "MediationExtras: " + adConfiguration.getMediationExtras());

        // Fails fast, before any ad object is created, so rewardedAd keeps its previous value.
        if (context == null) {
            callback.onFailure("Context is null");
            UniSdkUtils.e(TAG, "Context is null");
            return;
        }

        // isEmpty rejects both null and "" ids, and both report the same message.
        if (TextUtils.isEmpty(adUnitIdStr)) {
            callback.onFailure("adUnitId is null");
            UniSdkUtils.e(TAG, "adUnitId is null");
            return;
        }

        rewardedAd = new RewardedAd(context, adUnitIdStr);

        // 每次request时按需添加npa的extraBundle和测试设备
        AdRequest.Builder uniBuilder = new AdRequest.Builder();
        preProcessRewardedBuilder(uniBuilder);

        rewardedAd.loadAd(uniBuilder.build(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {
                UniSdkUtils.w(TAG, "Custom Event Rewarded Ad Failed to Load:" + loadAdError);
                String errMsg;

                // The four standard codes map to fixed text, for example ERROR_CODE_NO_FILL gives
                // "No Fill"; any other code passes the SDK's own message through.
                switch (loadAdError.getCode()) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                        errMsg = "Internal Error";
                        break;

                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                        errMsg = "Invaild Request";
                        break;

                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        errMsg = "Network Error";
                        break;

                    case AdRequest.ERROR_CODE_NO_FILL:
                        errMsg = "No Fill";
                        break;

                    default:
                        errMsg = loadAdError.getMessage();
                }

                uniMediationAdLoadCallback.onFailure(errMsg);
            }

            @Override
            public void onRewardedAdLoaded() {
                UniSdkUtils.i(TAG, "Custom Event Rewarded Ad is Loaded");
                // onSuccess returns the callback that showAd later uses for playback events.
                mediationRewardedAdCallback = uniMediationAdLoadCallback.onSuccess(AdmobRewardedAdAdapter.this);
            }
        });
    }

    @Override
    public void showAd(Context context) {
        // Any one of the three conditions blocks playback. An Activity is required because
        // RewardedAd.show takes one.
        if (rewardedAd == null || !rewardedAd.isLoaded() || !(context instanceof Activity)) {
            UniSdkUtils.e(TAG, "rewardedAd null OR not loaded OR context not instanceof Activity");
            mediationRewardedAdCallback.onAdFailedToShow("rewardedAd null OR not loaded OR context not instanceof Activity");
        } else {
            rewardedAd.show((Activity) context, new RewardedAdCallback() {
                @Override
                public void onRewardedAdClosed() {
                    UniSdkUtils.i(TAG, "Custom Event Rewarded Ad Closed");
                    mediationRewardedAdCallback.onAdClosed();
                }

                @Override
                public void onRewardedAdFailedToShow(AdError adError) {
                    UniSdkUtils.e(TAG, "Custom Event Rewarded Ad onRewardedAdFailedToShow: " + adError.getCode() + ", " + adError.getMessage());
                    // The message carries the SDK's error code and text after a fixed prefix.
                    mediationRewardedAdCallback.onAdFailedToShow("Failed To Show Custom Event RewardedAd:" + adError.getCode() + ", " + adError.getMessage());
                }

                @Override
                public void onRewardedAdOpened() {
                    UniSdkUtils.i(TAG, "Custom Event Rewarded Ad Opened");
                    mediationRewardedAdCallback.onAdOpened();
                }

                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    UniSdkUtils.i(TAG, "Custom Event Rewarded Ad onUserEarnedReward: " + rewardItem);
                    mediationRewardedAdCallback.onUserEarnedReward(rewardItem);
                }
            });
        }
    }
}
