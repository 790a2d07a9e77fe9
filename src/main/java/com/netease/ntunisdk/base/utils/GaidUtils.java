package com.netease.ntunisdk.base.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.netease.advertSdk.base.AdvertMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * The device's advertising id (GAID), asked of Play services off the main thread and kept once
 * had.
 */
public class GaidUtils {
    private static final String TAG = "GaidUtils";
    private static volatile String cachedGaid;

    public interface Callback {
        void done(String gaid);
    }

    /**
     * Runs callback on the main thread with the advertising id, at once when it is cached. The
     * context is the one the game handed to AdvertMgr.readConfig. When no id can be had, the
     * callback does not run.
     */
    public static void getCachedGaid(final Callback callback) {
        if (!TextUtils.isEmpty(cachedGaid)) {
            callback.done(cachedGaid);
            return;
        }
        final Context context = AdvertMgr.getInst().getContext();
        if (context == null) {
            UniSdkUtils.w(TAG, "no context to ask for the advertising id");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    final String gaid = info == null ? null : info.getId();
                    if (TextUtils.isEmpty(gaid)) {
                        return;
                    }
                    cachedGaid = gaid;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.done(gaid);
                        }
                    });
                } catch (Exception e) {
                    UniSdkUtils.w(TAG, "advertising id not available: " + e);
                }
            }
        }, TAG).start();
    }
}
