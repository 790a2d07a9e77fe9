// Stand-in for Twitter Kit 3.1's sign-in screen (not served by any registry here; a sign-in
// service); only the members that TwitterAuthClient calls. TwitterAuthClient.authorize starts it for
// a result; whoever plays the service answers with RESULT_OK and the extras below, or
// RESULT_CANCELED.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;

public class OAuthActivity extends Activity {
    public static final String EXTRA_TOKEN = "tk";
    public static final String EXTRA_TOKEN_SECRET = "ts";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_SCREEN_NAME = "screen_name";
}
