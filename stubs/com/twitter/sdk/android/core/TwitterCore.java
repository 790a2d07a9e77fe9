// Stand-in for Twitter Kit 3.1's TwitterCore (not served by any registry here); only the members
// that SdkTwitter and the other stand-ins call.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore instance = new TwitterCore();
    private final SessionManager sessionManager = new SessionManager();

    public static TwitterCore getInstance() {
        Twitter.getConfig();
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public TwitterAuthConfig getAuthConfig() {
        return Twitter.getConfig().authConfig;
    }
}
