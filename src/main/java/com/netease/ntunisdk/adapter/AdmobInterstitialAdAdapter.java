/*
 * Serves a mediation custom-event interstitial by wrapping a Google Mobile Ads InterstitialAd.
 * requestInterstitialAd creates the ad, relays each ad event to the mediation listener, and loads
 * it with a request shaped by the shared interstitial settings in UniAdmobAdapter.
 * showInterstitial only plays the ad once that load has finished, and onDestroy drops the
 * reference so that a later show only logs an error.
 */
package com.netease.ntunisdk.adapter;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.netease.ntunisdk.base.UniSdkUtils;

public class AdmobInterstitialAdAdapter implements CustomEventInterstitial {

    private static final String TAG = "[AdmobInterstitialAdAdapter]";
    /**
     * Null before the first request and after onDestroy; otherwise holds the ad from the most
     * recent request.
     */
    private InterstitialAd interstitialAd;

    @Override
    public void onDestroy() {
        interstitialAd = null;
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void requestInterstitialAd(Context context, final CustomEventInterstitialListener listener, String adUnitIdStr, MediationAdRequest adRequest, Bundle mediationExtras) {
        // Each request replaces any earlier ad instance, so only the latest request can be shown.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitIdStr);
        UniSdkUtils.i(TAG, "requestInterstitialAd: " + adUnitIdStr);
        UniSdkUtils.i(TAG, "requestInterstitialAd: " + adRequest);
        UniSdkUtils.i(TAG, "requestInterstitialAd: " + mediationExtras);
        // The listener is attached before loadAd so that no load result can arrive without a
        // receiver.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                UniSdkUtils.i(TAG, "Custom Event Interstitial onAdClicked");
                listener.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                UniSdkUtils.i(TAG, "Custom Event Interstitial onAdClosed");
                listener.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                UniSdkUtils.i(TAG, "Custom Event Interstitial onAdFailedToLoad: " + loadAdError.getCode() + ", " + loadAdError.getMessage());
                // Only the numeric error code is passed on; the message appears only in the log.
                listener.onAdFailedToLoad(loadAdError.getCode());
            }

            @Override
            public void onAdLeftApplication() {
                UniSdkUtils.i(TAG, "Custom Event Interstitial onAdLeftApplication");
                listener.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                UniSdkUtils.i(TAG, "Custom Event Interstitial onAdLoaded");
                listener.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                UniSdkUtils.i(TAG, "Custom Event Interstitial onAdOpened");
                listener.onAdOpened();
            }
        });

        AdRequest.Builder uniBuilder = new AdRequest.Builder();
        // Adds the npa extras and test devices from the static interstitial settings, so those
        // must be set before this request to take effect.
        UniAdmobAdapter.preProcessInterstitialBuilder(uniBuilder);
        interstitialAd.loadAd(uniBuilder.build());
    }

    @Override
    public void showInterstitial() {
        // A show call made before loading completes or after onDestroy sends nothing to the
        // listener; it only logs.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            UniSdkUtils.e(TAG, "fail to showInterstitial, ad null OR ad not loaded");
        }
    }
}
