// Stand-in for Twitter Kit 3.1's TwitterAuthToken (not served by any registry here); only the
// members that SdkTwitter and the other stand-ins call.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
