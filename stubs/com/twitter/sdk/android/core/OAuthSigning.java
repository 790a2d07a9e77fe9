// Stand-in for Twitter Kit 3.1's OAuthSigning (not served by any registry here); only the members
// that SdkTwitter calls.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.internal.oauth.OAuth1aHeaders;

import java.util.Map;

public class OAuthSigning {
    private final TwitterAuthConfig authConfig;
    private final TwitterAuthToken authToken;

    public OAuthSigning(TwitterAuthConfig authConfig, TwitterAuthToken authToken) {
        this.authConfig = authConfig;
        this.authToken = authToken;
    }

    /** The OAuth echo headers with which a server can verify this user at verify_credentials. */
    public Map<String, String> getOAuthEchoHeadersForVerifyCredentials() {
        return new OAuth1aHeaders().getOAuthEchoHeaders(authConfig, authToken, null, "GET",
                TwitterApiClient.apiUrl("/1.1/account/verify_credentials.json"), null);
    }
}
