// Stand-in for the Google Mobile Ads SDK 19.3 API (an ad service; no registry serves that
// version, Maven Central has 19.0.1 only); only the members that the AdMob adapters in
// com.netease.ntunisdk.adapter call.
package com.google.android.gms.ads.mediation;

import android.content.Context;

import java.util.List;

/**
 * What the mediation calls on an adapter: initialize with the configured ad units, the versions,
 * and loading a rewarded ad.
 */
public abstract class Adapter {
    public abstract void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> mediationConfigurations);

    public abstract VersionInfo getVersionInfo();

    public abstract VersionInfo getSDKVersionInfo();

    public abstract void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> callback);
}
