// Stand-in for Twitter Kit 3.1's Twitter (not served by any registry here); only the members that
// SdkTwitter and the other stand-ins call.
package com.twitter.sdk.android.core;

import android.util.Log;

public class Twitter {
    private static volatile TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }

    static TwitterConfig getConfig() {
        if (config == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return config;
    }

    public static boolean isDebug() {
        return config != null && config.debug;
    }

    public static DefaultLogger getLogger() {
        return config == null || config.logger == null ? new DefaultLogger(Log.WARN) : config.logger;
    }
}
