// Stand-in for Twitter Kit 3.1's TwitterAuthClient (not served by any registry here; a sign-in
// service); only the members that SdkTwitter calls.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class TwitterAuthClient {
    private final TwitterAuthConfig authConfig = TwitterCore.getInstance().getAuthConfig();
    private Callback<TwitterSession> pending;

    /** Starts the sign-in screen; onActivityResult completes it. */
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (pending != null) {
            callback.failure(new TwitterException("Authorize already in progress"));
            return;
        }
        pending = callback;
        // Only ever opens the web sign-in screen, whereas Twitter Kit's own client first tries
        // single sign-on through an installed Twitter app and falls back to that screen only when
        // that is not possible.
        activity.startActivityForResult(new Intent(activity, OAuthActivity.class), authConfig.getRequestCode());
    }

    /** Turns the sign-in screen's result into the active session, or a failure on cancel. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (pending == null || requestCode != authConfig.getRequestCode()) {
            return;
        }
        Callback<TwitterSession> callback = pending;
        pending = null;
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(OAuthActivity.EXTRA_TOKEN) == null) {
            callback.failure(new TwitterException("Authorize failed."));
            return;
        }
        TwitterSession session = new TwitterSession(
                new TwitterAuthToken(data.getStringExtra(OAuthActivity.EXTRA_TOKEN),
                        data.getStringExtra(OAuthActivity.EXTRA_TOKEN_SECRET)),
                data.getLongExtra(OAuthActivity.EXTRA_USER_ID, 0),
                data.getStringExtra(OAuthActivity.EXTRA_SCREEN_NAME));
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<TwitterSession>(session, null));
    }

    /** Asks verify_credentials for the user's email address. */
    public void requestEmail(TwitterSession session, final Callback<String> callback) {
        new AccountClient(session).getService(AccountService.class).verifyCredentials(false, true, true)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void success(Result<ResponseBody> result) {
                        try {
                            String email = new JSONObject(result.data.string()).optString("email");
                            if (email.isEmpty()) {
                                callback.failure(new TwitterException("No email address in the reply"));
                            } else {
                                callback.success(new Result<String>(email, result.response));
                            }
                        } catch (Exception e) {
                            callback.failure(new TwitterException("Bad reply", e));
                        }
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        callback.failure(exception);
                    }
                });
    }

    interface AccountService {
        @GET("/1.1/account/verify_credentials.json")
        Call<ResponseBody> verifyCredentials(@Query("include_entities") Boolean includeEntities,
                @Query("skip_status") Boolean skipStatus, @Query("include_email") Boolean includeEmail);
    }

    private static class AccountClient extends TwitterApiClient {
        AccountClient(TwitterSession session) {
            super(session);
        }

        @Override
        protected <T> T getService(Class<T> cls) {
            return super.getService(cls);
        }
    }
}
