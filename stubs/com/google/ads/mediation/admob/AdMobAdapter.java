// Stand-in for the Google Mobile Ads SDK 19.3 API (an ad service; no registry serves that
// version, Maven Central has 19.0.1 only); only the members that the AdMob adapters in
// com.netease.ntunisdk.adapter call.
package com.google.ads.mediation.admob;

/**
 * The AdMob network: its class keys the network extras bundle of an AdRequest.
 */
public final class AdMobAdapter {
}
