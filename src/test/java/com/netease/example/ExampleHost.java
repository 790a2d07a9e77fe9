/*
 * Runs every plug-in once from a single Robolectric test activity and prints each outcome through
 * say. The output reads as a walkthrough, and nothing is asserted. run sets up the Facebook SDK
 * with inline executors, then calls the trackers, AdMob adapters, Facebook and Twitter plug-ins,
 * the protocol dialog and the activity stub, in that order. Network replies come from
 * SdkFacebookTest's Graph shadow and from a local MockWebServer. Asynchronous steps are pushed
 * forward by idling the paused main looper. facebook installs its plug-in as SdkMgr's instance,
 * which protocol later reads through SdkMgr.getInst, so that order must hold.
 */
package com.netease.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.app.Dialog;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.netease.advertSdk.SdkAppsflyer;
import com.netease.advertSdk.SdkFirebase;
import com.netease.advertSdk.base.AdvertMgr;
import com.netease.mpay.oversea.MpayActivityStub;
import com.netease.mpay.oversea.R;
import com.netease.ntunisdk.SdkFacebook;
import com.netease.ntunisdk.SdkFacebookTest;
import com.netease.ntunisdk.SdkTwitter;
import com.netease.ntunisdk.adapter.AdmobInterstitialAdAdapter;
import com.netease.ntunisdk.adapter.AdmobRewardedAdAdapter;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.OnResultListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.external.protocol.ProtocolManager;
import com.netease.ntunisdk.external.protocol.data.GlobalInfo;
import com.netease.ntunisdk.external.protocol.data.ProtocolInfo;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.identity.OAuthActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The game's part: one activity creates the plug-ins, sets their listeners and drives each job once,
 * printing what comes back. Run with `mvn -B test -Dtest=ExampleHost`; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdkFacebookTest.ShadowGraphRequest.class)
public class ExampleHost {
    /**
     * Created in run. Every step uses it as the host, and it is where started intents are read
     * from.
     */
    private Activity game;

    private static void say(String job, Object result) {
        System.out.println("[example] " + job + ": " + result);
    }

    /**
     * Advances the paused main looper by ms, running the posted tasks that fall due within that
     * time. idle(0) runs only those already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Prints every result that reaches the game, tagged with the plug-in's channel. */
    private static void listen(final SdkBase sdk) {
        // The channel is read once, so each printed line names the plug-in the result came from.
        // loginDone reads the uid at call time.
        final String ch = sdk.getChannel();
        sdk.setResultListener(new OnResultListener() {
            public void loginDone(int code) { say(ch + " loginDone", code + " uid=" + sdk.getLoginUid()); }
            public void logoutDone(int code) { say(ch + " logoutDone", code); }
            public void shareFinished(boolean ok) { say(ch + " shareFinished", ok); }
            public void queryFriendListFinished(List<AccountInfo> f) { say(ch + " queryFriendListFinished", f); }
            public void extendFuncCall(String json) { say(ch + " extendFuncCall", json); }
            public void checkOrderDone(OrderInfo o) { say(ch + " checkOrderDone", "status " + o.getOrderStatus()); }
            public void protocolFinish(int code) { say("protocolFinish", code); }
        });
    }

    @Test
    public void run() throws Exception {
        // setup drives the activity to resumed, so the plug-ins can start activities from it.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        FacebookSdk.setApplicationId("1234");
        FacebookSdk.setClientToken("example-client-token");
        FacebookSdk.setAutoInitEnabled(false);
        FacebookSdk.setAutoLogAppEventsEnabled(false);
        // Both executors run tasks inline on the calling thread. SDK background work therefore
        // finishes before the next line, instead of on a thread the looper cannot drive.
        FacebookSdk.setExecutor(Runnable::run);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FacebookSdk.sdkInitialize(game.getApplicationContext());
        trackers();
        admob();
        facebook();
        twitter();
        protocol();
        mpayStub();
    }

    private void trackers() {
        AdvertMgr.getInst().setPropStr("DEBUG_MODE", "1");
        com.netease.advertSdk.SdkFacebook.init(game);
        com.netease.advertSdk.SdkFacebook.logEvent("buy", "{\"FB_VALUE2SUM\":\"9.99\",\"item\":\"sword\"}", null);
        // The printed text is fixed here, not read back from the SDK.
        say("advert SdkFacebook logEvent", "logged buy, valueToSum 9.99");
        SdkFirebase.init(game);
        SdkFirebase.handleCustomEvent("level_up", "{\"level\":\"3\"}");
        say("SdkFirebase handleCustomEvent", "logged level_up {level=3}");
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "example-android-id");
        // The 3100 ms idle crosses the tracker's 3 s Android ID fallback before init is called.
        SdkAppsflyer.appsFlyerInit(game.getApplication());
        idle(3100);
        // init is given the dev key that appsFlyerInit stored in AdvertMgr.
        SdkAppsflyer.init(game, AdvertMgr.getInst().getPropStr("APPSFLYER_DEV_KEY"), "USD");
        SdkAppsflyer.handleLevel("5");
        say("SdkAppsflyer", "APPSFLYER_UID=" + AdvertMgr.getInst().getPropStr("APPSFLYER_UID")
                + " APPSFLYER_APP_USER_ID=" + AdvertMgr.getInst().getPropStr("APPSFLYER_APP_USER_ID"));
    }

    private void admob() {
        Bundle unit = new Bundle();
        // The ad unit ID travels in the custom event server parameter field. The same bundle
        // serves initialize, load and the mediation configuration.
        unit.putString(MediationConfiguration.CUSTOM_EVENT_SERVER_PARAMETER_FIELD, "ca-app-pub-1/2");
        final AdmobRewardedAdAdapter rewarded = new AdmobRewardedAdAdapter();
        rewarded.initialize(game, new InitializationCompleteCallback() {
            public void onInitializationSucceeded() { say("UniAdmobAdapter initialize", "succeeded"); }
            public void onInitializationFailed(String e) { say("UniAdmobAdapter initialize", e); }
        }, Collections.singletonList(new MediationConfiguration(AdFormat.REWARDED, unit)));
        // Returned from onSuccess, so the adapter reports show events to it.
        final MediationRewardedAdCallback shown = new MediationRewardedAdCallback() {
            public void onAdOpened() { say("rewarded ad", "opened"); }
            public void onAdClosed() { say("rewarded ad", "closed"); }
            public void onAdFailedToShow(String e) { say("rewarded ad", e); }
            public void onUserEarnedReward(RewardItem r) { say("rewarded ad", "reward earned"); }
        };
        rewarded.loadRewardedAd(new MediationRewardedAdConfiguration(game, unit, new Bundle()),
                new MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>() {
                    public MediationRewardedAdCallback onSuccess(MediationRewardedAd ad) { say("rewarded ad", "loaded"); return shown; }
                    public void onFailure(String e) { say("rewarded ad", e); }
                });
        // idle(0) delivers any load result posted to the main looper before showAd is called.
        idle(0);
        rewarded.showAd(game);
        idle(0);
        final AdmobInterstitialAdAdapter interstitial = new AdmobInterstitialAdAdapter();
        interstitial.requestInterstitialAd(game, new CustomEventInterstitialListener() {
            // The interstitial is shown from onAdLoaded, the one point where the listener knows
            // loading succeeded.
            public void onAdLoaded() { say("interstitial ad", "loaded"); interstitial.showInterstitial(); }
            public void onAdFailedToLoad(int code) { say("interstitial ad", "failed " + code); }
            public void onAdOpened() { say("interstitial ad", "opened"); }
            public void onAdClosed() { say("interstitial ad", "closed"); }
            public void onAdClicked() {}
            public void onAdLeftApplication() {}
        }, "ca-app-pub-1/3", null, new Bundle());
        idle(0);
    }

    private void facebook() throws Exception {
        SdkFacebook fb = new SdkFacebook(game);
        // Installed as SdkMgr's instance, so code going through SdkMgr.getInst reaches this
        // plug-in. That includes the protocol step later.
        SdkMgr.setInst(fb);
        listen(fb);
        fb.init(code -> say("facebook init", code));
        // A current token with user_friends is set before login. Login then needs only the profile
        // request, and the friend query needs no extra permission.
        AccessToken.setCurrentAccessToken(new AccessToken("example-token", "1234", "42",
                Arrays.asList("public_profile", "user_friends"), null, null, null, null, null, null));
        fb.login();
        idle(0); // the example plays the Graph server: it answers each request that SdkFacebook sent
        // Answers the profile request that login sent. The reply completes login through the
        // request's callback.
        SdkFacebookTest.reply("me", "{\"id\":\"42\",\"name\":\"Ann\"}");
        fb.queryFriendList();
        idle(0);
        // Both friend list requests are answered. The listener then prints the list built from
        // them.
        SdkFacebookTest.reply("/me/friends", "{\"data\":[{\"id\":\"7\",\"name\":\"Bo\",\"picture\":{\"data\":{\"url\":\"http://p/7\"}}}]}");
        SdkFacebookTest.reply("/me/invitable_friends", "{\"data\":[]}");
        ShareInfo link = new ShareInfo();
        link.setType("TYPE_LINK");
        link.setLink("https://example.com/game");
        fb.share(link);
        // The link dialog is only started, never answered; just its start is printed.
        IntentForResult dialog = shadowOf(game).getNextStartedActivityForResult();
        say("facebook share link", "dialog started: " + (dialog == null ? null : dialog.intent.getComponent().getShortClassName()));
        fb.logout();
    }

    private void twitter() throws Exception {
        MockWebServer api = new MockWebServer();
        api.start();
        // The base URL property points the Twitter client at the local server. It is set before
        // any Twitter call is made.
        System.setProperty(TwitterApiClient.BASE_URL_PROPERTY, api.url("/").toString());
        SdkTwitter tw = new SdkTwitter(game);
        listen(tw);
        tw.setPropStr("APP_KEY", "example-key");
        tw.setPropStr("APP_SECRET", "example-secret");
        tw.init(code -> say("twitter init", code));
        // The reply is queued before login, since the request it answers goes out once the sign-in
        // result comes back.
        api.enqueue(new MockResponse().setBody("{\"email\":\"ann@example.com\"}"));
        tw.login();
        signIn(tw);
        // The request goes over a real socket, so waitFor sleeps real time as well as idling the
        // looper.
        waitFor(() -> api.getRequestCount() >= 1);
        api.enqueue(new MockResponse().setBody("{\"ids\":[7,8],\"next_cursor\":0}"));
        tw.extendFunc("{\"methodId\":\"getFriendIds\",\"screen_name\":\"ann\"}");
        signIn(tw); // the first REST call signs in again
        waitFor(() -> api.getRequestCount() >= 2);
        ShareInfo tweet = new ShareInfo();
        tweet.setText("Come and play");
        tweet.setLink("https://example.com/game");
        tw.share(tweet);
        // The composer is started as a plain activity, not for result, so getNextStartedActivity
        // is read here.
        Intent composer = shadowOf(game).getNextStartedActivity();
        say("twitter share", "composer started: " + (composer == null ? null : composer.getComponent().getShortClassName()));
        // The OrderInfo is empty; the listener prints whatever status the plug-in sets on it.
        tw.checkOrder(new OrderInfo());
        tw.logout();
        tw.exit();
        api.shutdown();
    }

    /** The example plays the sign-in screen: it answers the authorize request as signed in. */
    private void signIn(SdkTwitter tw) {
        // Takes the next activity started for result, which must exist or the call on req throws.
        // It feeds back RESULT_OK under that request code, with token, secret, user ID 42 and
        // screen name ann, as a finished sign-in returns them.
        IntentForResult req = shadowOf(game).getNextStartedActivityForResult();
        tw.sdkOnActivityResult(req.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra(OAuthActivity.EXTRA_TOKEN, "t").putExtra(OAuthActivity.EXTRA_TOKEN_SECRET, "s")
                .putExtra(OAuthActivity.EXTRA_USER_ID, 42L).putExtra(OAuthActivity.EXTRA_SCREEN_NAME, "ann"));
    }

    /** Waits for the local server to be asked, then for its reply to come back. */
    private static void waitFor(java.util.function.BooleanSupplier asked) throws InterruptedException {
        // Polls up to 100 times, each round idling 10 ms of looper time and sleeping 50 ms of real
        // time. It gives up after about 5 s without failing.
        for (int n = 0; n < 100 && !asked.getAsBoolean(); n++) {
            idle(10);
            Thread.sleep(50);
        }
        // Once the request is seen, 300 ms more lets the reply arrive and its callback get posted.
        // A final idle then delivers it.
        Thread.sleep(300);
        idle(10);
    }

    private void protocol() {
        ProtocolInfo base = new ProtocolInfo();
        base.sort = "license";
        base.url = "https://example.com/license";
        base.text = "<b>User agreement</b><br>Play fair.<br>Have fun.<br>See the <a href=\"https://example.com/privacy\">privacy policy</a>.";
        base.globalInfo = new GlobalInfo();
        base.globalInfo.title = "Agreement";
        ProtocolManager manager = new ProtocolManager(game, 1, base);
        manager.showBaseProtocolDialog();
        idle(0);
        // The page label and USER_COMPACT_OPEN are read while the dialog is open and read again
        // after accept, so the two prints can be compared.
        Dialog dialog = ShadowDialog.getLatestDialog();
        say("ProtocolManager", "dialog shown: " + dialog.isShowing() + ", page "
                + ((TextView) dialog.findViewById(R.id.uni_p_page_tv)).getText()
                + ", USER_COMPACT_OPEN=" + SdkMgr.getInst().getPropStr("USER_COMPACT_OPEN"));
        // The click and the following idle run the accept button's handler. COMPACT_ACCEPTED and
        // USER_COMPACT_OPEN are then printed to show what accepting changed.
        dialog.findViewById(R.id.uni_p_accept_btn).performClick();
        idle(0);
        say("ProtocolManager", "accepted, COMPACT_ACCEPTED=" + SdkMgr.getInst().getPropStr("COMPACT_ACCEPTED")
                + ", USER_COMPACT_OPEN=" + SdkMgr.getInst().getPropStr("USER_COMPACT_OPEN"));
    }

    /** A delegate of the example's own, hosted by MpayActivityStub. */
    public static class HelloDelegate extends MpayActivityStub.ActivityDelegate {
        /**
         * Starts the stub for result with request code 1 and this class as the delegate.
         */
        static void start(Activity host) {
            launch(host, HelloDelegate.class, new Intent(), 1);
        }

        @Override
        public void onCreate2(Bundle savedInstanceState) {
            // activity is the hosting stub; MpayActivityStubTest expects it to be set before
            // onCreate2.
            say("MpayActivityStub", "delegate created in " + activity.getClass().getSimpleName());
        }

        @Override
        public void onResume2() {
            say("MpayActivityStub", "delegate resumed");
        }

        @Override
        public void onDestroy2() {
            say("MpayActivityStub", "delegate destroyed");
            // super.onDestroy2 runs last; MpayActivityStubTest expects activity to be null after
            // it.
            super.onDestroy2();
        }
    }

    private void mpayStub() {
        HelloDelegate.start(game);
        // The intent the host started is replayed into a real stub, driven through its whole
        // lifecycle so the delegate prints its create, resume and destroy.
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(MpayActivityStub.class, started).setup().pause().stop().destroy();
    }
}
