/*
 * Robolectric tests for the AdMob mediation adapters AdmobRewardedAdAdapter and
 * AdmobInterstitialAdAdapter. One Recorder implements every callback interface involved and
 * appends a label or an error message to the shared events list. run drains the main looper and
 * then returns and clears that list, so each assertion sees only the events since the last run.
 * Request settings come from static fields on UniAdmobAdapter (the npa flags and test-device
 * arrays), which tests set before loading. lastAdsLog reads the last message logged under the
 * "Ads" tag, which describes the built request.
 */
package com.netease.ntunisdk.adapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.mediation.*;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.android.gms.ads.rewarded.RewardItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdmobAdaptersTest {
    final List<String> events = new ArrayList<>();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final Context app = RuntimeEnvironment.getApplication();

    /**
     * onSuccess returns the recorder itself as the rewarded-ad callback, so later open, reward and
     * close events go to the same list.
     */
    class Recorder implements InitializationCompleteCallback, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>,
            MediationRewardedAdCallback, CustomEventInterstitialListener {
        public void onInitializationSucceeded() { events.add("init"); }
        public void onInitializationFailed(String e) { events.add(e); }
        public MediationRewardedAdCallback onSuccess(MediationRewardedAd ad) { events.add("loaded"); return this; }
        public void onFailure(String e) { events.add(e); }
        public void onAdOpened() { events.add("opened"); }
        public void onAdClosed() { events.add("closed"); }
        public void onAdFailedToShow(String e) { events.add(e); }
        public void onUserEarnedReward(RewardItem r) { events.add("reward " + (r != null)); }
        public void onAdClicked() { events.add("clicked"); }
        public void onAdFailedToLoad(int code) { events.add("failed " + code); }
        public void onAdLeftApplication() { events.add("left"); }
        public void onAdLoaded() { events.add("loaded"); }
    }

    final Recorder rec = new Recorder();

    /**
     * Puts the ad unit id under the custom-event server parameter key, which both the initialize
     * configs and the load configs carry.
     */
    static Bundle unit(String id) {
        Bundle b = new Bundle();
        b.putString(MediationConfiguration.CUSTOM_EVENT_SERVER_PARAMETER_FIELD, id);
        return b;
    }

    List<String> run() {
        // Callbacks are posted to the main looper, so it is drained before the snapshot is copied
        // and cleared.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> got = new ArrayList<>(events);
        events.clear();
        return got;
    }

    void load(AdmobRewardedAdAdapter adapter, Context ctx, String id) {
        adapter.loadRewardedAd(new MediationRewardedAdConfiguration(ctx, unit(id), new Bundle()), rec);
    }

    String lastAdsLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Ads");
        // Throws if nothing has been logged under the "Ads" tag.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void initialize() {
        List<MediationConfiguration> rewarded = Collections.singletonList(new MediationConfiguration(AdFormat.REWARDED, unit("ca-app-pub-1/2")));
        AdmobRewardedAdAdapter adapter = new AdmobRewardedAdAdapter();
        // Only the Activity context with a server parameter succeeds. The application context and
        // the empty config list each report their own error, in call order.
        adapter.initialize(activity, rec, rewarded);
        adapter.initialize(app, rec, rewarded);
        adapter.initialize(activity, rec, Collections.<MediationConfiguration>emptyList());
        assertEquals(Arrays.asList("init", "Requires an Activity context to initialize", "Requires extra parameter to initialize"), run());
    }

    @Test
    public void rewardedLoadAndShow() {
        UniAdmobAdapter.npaRewarded = true;
        // Blank and null entries are left out of the request: the log lists only DEV1 and DEV2.
        UniAdmobAdapter.testDevicesForRewarded = new String[]{"", "DEV1", null, "DEV2"};
        AdmobRewardedAdAdapter adapter = new AdmobRewardedAdAdapter();
        load(adapter, activity, "ca-app-pub-1/2");
        // With the npa flag set, the request carries an AdMobAdapter extras bundle with npa=1.
        assertTrue(lastAdsLog(), lastAdsLog().endsWith("AdMobAdapter=Bundle[{npa=1}] testDevices: [DEV1, DEV2]}"));
        assertEquals(Arrays.asList("loaded"), run());
        adapter.showAd(activity);
        // A show plays opened, then the reward, then closed.
        assertEquals(Arrays.asList("opened", "reward true", "closed"), run());
        // shown once; a non-Activity context or a finishing Activity is refused
        String refused = "rewardedAd null OR not loaded OR context not instanceof Activity";
        // This second show of an ad that was already shown is refused; its message comes first in
        // the next run.
        adapter.showAd(activity);
        UniAdmobAdapter.npaRewarded = false;
        load(adapter, activity, "ca-app-pub-1/2");
        // With npa off, the network extras part of the log is empty.
        assertTrue(lastAdsLog().endsWith("networkExtras: testDevices: [DEV1, DEV2]}"));
        assertEquals(Arrays.asList(refused, "loaded"), run());
        adapter.showAd(app);
        activity.finish();
        adapter.showAd(activity);
        // A finishing Activity gets past the refusal check but fails to show with code 3.
        assertEquals(Arrays.asList(refused, "Failed To Show Custom Event RewardedAd:3, The app is not in the foreground."), run());
    }

    @Test
    public void rewardedLoadFailures() {
        UniAdmobAdapter.testDevicesForRewarded = null;
        AdmobRewardedAdAdapter adapter = new AdmobRewardedAdAdapter();
        // An empty id, a null context and the id "ad-unit" each report a failure, in call order.
        // With null test devices the log shows an empty list.
        load(adapter, activity, "");
        load(adapter, null, "ca-app-pub-1/2");
        load(adapter, activity, "ad-unit");
        assertTrue(lastAdsLog().endsWith("testDevices: []}"));
        assertEquals(Arrays.asList("adUnitId is null", "Context is null", "Invaild Request"), run());
        // With no active network, the load reports "Network Error".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        load(adapter, activity, "ca-app-pub-1/2");
        assertEquals(Arrays.asList("Network Error"), run());
    }

    @Test
    public void interstitial() {
        UniAdmobAdapter.npaInterstitial = true;
        UniAdmobAdapter.testDevicesForInterstitial = new String[]{"DEV3", ""};
        AdmobInterstitialAdAdapter adapter = new AdmobInterstitialAdAdapter();
        // Before any load, showInterstitial adds no event.
        adapter.showInterstitial();
        adapter.requestInterstitialAd(activity, rec, "ca-app-pub-1/3", null, null);
        assertTrue(lastAdsLog().endsWith("AdMobAdapter=Bundle[{npa=1}] testDevices: [DEV3]}"));
        assertEquals(Arrays.asList("loaded"), run());
        adapter.showInterstitial();
        // The second show adds nothing: opened and closed come only once.
        adapter.showInterstitial();
        assertEquals(Arrays.asList("opened", "closed"), run());
        // A request with a null unit id reports failed with code 1; after onDestroy, show adds
        // nothing.
        adapter.requestInterstitialAd(activity, rec, null, null, null);
        adapter.onDestroy();
        adapter.showInterstitial();
        assertEquals(Arrays.asList("failed 1"), run());
    }
}
