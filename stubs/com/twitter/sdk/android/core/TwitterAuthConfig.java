// Stand-in for Twitter Kit 3.1's TwitterAuthConfig (not served by any registry here); only the
// members that SdkTwitter and the other stand-ins call.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    /** The request code of the sign-in screen. */
    public static final int DEFAULT_AUTH_REQUEST_CODE = 140;

    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public int getRequestCode() {
        return DEFAULT_AUTH_REQUEST_CODE;
    }
}
