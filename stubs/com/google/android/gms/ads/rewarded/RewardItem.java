// Stand-in for the Google Mobile Ads SDK 19.3 API (an ad service; no registry serves that
// version, Maven Central has 19.0.1 only); only the members that the AdMob adapters in
// com.netease.ntunisdk.adapter call.
package com.google.android.gms.ads.rewarded;

/**
 * The reward a user earned by watching a rewarded ad; the adapters pass it on unread.
 */
public interface RewardItem {
}
