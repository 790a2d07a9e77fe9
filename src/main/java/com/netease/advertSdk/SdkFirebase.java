/*
 * Forwards custom events to Firebase Analytics: init keeps the context and the FirebaseAnalytics
 * instance, and handleCustomEvent turns a JSON parameter string into a Bundle and logs it under
 * the given event name.
 */
package com.netease.advertSdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.netease.advertSdk.base.JsonUtils;

public class SdkFirebase {
    private static final String TAG = "AdvertFirebase";
    private static FirebaseAnalytics mFirebaseAnalytics;
    private static Context ctx;

    public static void init(Context context) {
        ctx = context;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
    }

    public static void handleCustomEvent(String event, String params) {
        Log.d(TAG, "handleCustomEvent");
        // Fetched again from the context stored by init when the instance is null.
        if(null == mFirebaseAnalytics) {
            Log.e(TAG,"mFirebaseAnalytics is null, reinit");
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        }

        // Non-JSON parameters drop the whole event, not just its parameters.
        if (!JsonUtils.isJson(params)) {
            Log.e(TAG,"params is not jsonStr");
            return;
        }

        Bundle bundle = JsonUtils.jsonStringToBundle(params);
        mFirebaseAnalytics.logEvent(event, bundle);
    }

}
