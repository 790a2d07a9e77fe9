// Stand-in for Twitter Kit 3.1's DefaultLogger (not served by any registry here); only the members
// that SdkTwitter and the other stand-ins call.
package com.twitter.sdk.android.core;

import android.util.Log;

public class DefaultLogger {
    private final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }

    public void w(String tag, String text) {
        if (logLevel <= Log.WARN) {
            Log.w(tag, text);
        }
    }
}
