// Stand-in for Twitter Kit 3.1's CommonUtils (not served by any registry here); only the members
// that SdkTwitter calls.
package com.twitter.sdk.android.core.internal;

import com.twitter.sdk.android.core.Twitter;

public class CommonUtils {
    /** Throws in a debug set-up (TwitterConfig.Builder.debug(true)), logs otherwise. */
    public static void logOrThrowIllegalStateException(String logTag, String errorText) {
        if (Twitter.isDebug()) {
            throw new IllegalStateException(errorText);
        }
        Twitter.getLogger().w(logTag, errorText);
    }
}
