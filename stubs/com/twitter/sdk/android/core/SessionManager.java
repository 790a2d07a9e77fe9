// Stand-in for Twitter Kit 3.1's SessionManager (not served by any registry here), kept in memory;
// only the members that SdkTwitter and the other stand-ins call.
package com.twitter.sdk.android.core;

public class SessionManager {
    private volatile TwitterSession activeSession;

    public TwitterSession getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(TwitterSession session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
