/*
 * Abstract mediation adapter base that also holds process-wide static ad-request settings. The
 * public static flags and test-device arrays are read each time a rewarded or interstitial request
 * is prepared, so changes apply to later requests only. initialize succeeds only for an Activity
 * context whose configurations include at least one rewarded or interstitial entry, and the
 * adapter and SDK versions it reports are fixed.
 */
package com.netease.ntunisdk.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.LinkedList;
import java.util.List;

public abstract class UniAdmobAdapter extends Adapter {
    private static final String TAG = "[UniAdmobAdapter]";
    /**
     * Fixed values reported to the mediation framework; they are not read from the loaded SDK.
     */
    private static final VersionInfo ADAPTER_VERSION = new VersionInfo(1, 0, 0);
    private static final VersionInfo SDK_VERSION = new VersionInfo(19, 3, 0);

    /**
     * When true, every later request of that format carries the npa=1 extras bundle.
     */
    public static boolean npaRewarded = false;
    public static boolean npaInterstitial = false;

    /**
     * Null or empty means no test devices are added, and blank entries are skipped.
     */
    public static String[] testDevicesForRewarded = null;
    public static String[] testDevicesForInterstitial = null;

    /**
     * Created lazily on first use and then shared by every request that asks for npa.
     */
    private static Bundle npaBundle;

    private static void appendNpaBundle(AdRequest.Builder builder) {
        if (npaBundle == null) {
            npaBundle = new Bundle();
            npaBundle.putString("npa", "1");
        }
        // The extras are keyed by AdMobAdapter.class, so they apply to the AdMob network only.
        builder.addNetworkExtrasBundle(AdMobAdapter.class, npaBundle);
    }

    private static void appendTestDevices(AdRequest.Builder builder, String[] testDevices) {
        if (testDevices != null && testDevices.length > 0) {
            for (String testDevice : testDevices) {
                if (!TextUtils.isEmpty(testDevice)) {
                    builder.addTestDevice(testDevice);
                }
            }
        }
    }

    /**
     * Called for each rewarded request; the npa flag and the test devices are applied
     * independently of each other.
     */
    static void preProcessRewardedBuilder(AdRequest.Builder builder) {
        if (npaRewarded) {
            appendNpaBundle(builder);
        }
        appendTestDevices(builder, testDevicesForRewarded);
    }

    static void preProcessInterstitialBuilder(AdRequest.Builder builder) {
        if (npaInterstitial) {
            appendNpaBundle(builder);
        }
        appendTestDevices(builder, testDevicesForInterstitial);
    }

    @Override
    public VersionInfo getSDKVersionInfo() {
        return SDK_VERSION;
    }

    @Override
    public VersionInfo getVersionInfo() {
        return ADAPTER_VERSION;
    }

    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> list) {
        // A plain application context is rejected here, before the configuration list is looked
        // at.
        if (!(context instanceof Activity)) {
            UniSdkUtils.e(TAG, "context is not instanceof Activity");
            initializationCompleteCallback.onInitializationFailed("Requires an Activity context to initialize");
            return;
        }

        List<String> adUnitIds = new LinkedList<>();
        // Only rewarded and interstitial entries are collected. Their id is added even if it is
        // null, so such an entry still counts toward the check below.
        for (MediationConfiguration configuration : list) {
            // filter out formats that are not AdMob's rewarded ad or interstitial ad
            if (configuration.getFormat() == AdFormat.REWARDED || configuration.getFormat() == AdFormat.INTERSTITIAL) {
                Bundle serverParameters = configuration.getServerParameters();
                String adUnitId = serverParameters.getString(MediationConfiguration.CUSTOM_EVENT_SERVER_PARAMETER_FIELD);
                adUnitIds.add(adUnitId);
            }
        }

        // at least one ad unit has been recorded for a reward ad or interstitial ad
        if (adUnitIds.isEmpty()) {
            UniSdkUtils.e(TAG, "no ad unit ids found within parameter");
            initializationCompleteCallback.onInitializationFailed("Requires extra parameter to initialize");
            return;
        }

        UniSdkUtils.i(TAG, "initialize suc");
        initializationCompleteCallback.onInitializationSucceeded();

    }
}
