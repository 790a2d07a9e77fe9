/*
 * Robolectric tests that drive SdkTwitter through a real Activity and a local MockWebServer, which
 * is set as the Twitter API base URL. Before each test, setUp starts the server, builds the
 * Activity, registers the SDK with SdkMgr and adds a result listener that turns every callback
 * into an entry in the queue got. The helpers await and take run pending main-looper work until a
 * result shows up. signIn answers the OAuth activity that authorize started, with a fixed token
 * and the user 42/"bob". Tests then compare the queued strings, such as "login0" or "sharetrue",
 * the JSON replies and the requests the server recorded.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.netease.ntunisdk.base.OnResultListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.identity.OAuthActivity;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class SdkTwitterTest {
    /**
     * Error text that extendFunc replies carry in their "error" field when no session could be
     * had, whether sign-in is skipped or canceled.
     */
    private static final String NO_SESSION = "twitter authorize error, no active session";
    /**
     * The listener adds one entry per callback: "login"+code, "share"+ok, the raw JSON of an
     * extendFunc reply, or the OrderInfo from checkOrder. Tests read the entries in arrival order.
     */
    private final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
    private final MockWebServer server = new MockWebServer();
    private Activity act;
    private SdkTwitter sdk;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Sends the API client's calls, such as friends/ids.json, to the local server so the tests
        // can script replies with enqueue and read requests with takeRequest.
        System.setProperty(TwitterApiClient.BASE_URL_PROPERTY, server.url("/").toString());
        act = Robolectric.buildActivity(Activity.class).setup().get();
        sdk = new SdkTwitter(act);
        SdkMgr.setInst(sdk);
        sdk.setResultListener(new OnResultListener() {
            public void loginDone(int code) { got.add("login" + code); }
            public void shareFinished(boolean ok) { got.add("share" + ok); }
            public void extendFuncCall(String json) { got.add(json); }
            public void checkOrderDone(OrderInfo o) { got.add(o); }
        });
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * With both APP_KEY and APP_SECRET set, init must report 0; the test without them expects 1.
     */
    private void init() {
        sdk.setPropStr("APP_KEY", "k");
        sdk.setPropStr("APP_SECRET", "s");
        sdk.init(code -> assertEquals(0, code));
        sdk.logout(); // no session left from another test
    }

    /**
     * Makes up to 200 tries with a 50 ms sleep between them, so about 10 seconds, and idles the
     * main looper before each check so posted callbacks and activity starts take effect. It
     * returns the first non-null value and throws AssertionError when time runs out.
     */
    private static <T> T await(Supplier<T> s) throws InterruptedException {
        for (int n = 0; n < 200; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = s.get();
            if (t != null) return t;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private Object take() throws InterruptedException {
        // poll returns null on an empty queue, which keeps await looping until a result arrives.
        return await(() -> got.poll());
    }

    private JSONObject json() throws Exception {
        return new JSONObject((String) take());
    }

    /** Answers the sign-in screen that authorize started. */
    private void signIn(int result) throws Exception {
        // Waits for the authorize request, then reads the same start as a plain started activity
        // to check that it targets OAuthActivity.
        IntentForResult f = await(shadowOf(act)::getNextStartedActivityForResult);
        assertEquals(OAuthActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // Passes back the request code the SDK chose, so it can match the result to its authorize
        // call. Later asserts rely on the token "t", the user id 42 (uid "42") and the name "bob".
        sdk.sdkOnActivityResult(f.requestCode, result, new Intent().putExtra(OAuthActivity.EXTRA_TOKEN, "t")
                .putExtra(OAuthActivity.EXTRA_TOKEN_SECRET, "ts").putExtra(OAuthActivity.EXTRA_USER_ID, 42L)
                .putExtra(OAuthActivity.EXTRA_SCREEN_NAME, "bob"));
    }

    private String composedImage() throws Exception {
        Intent i = await(shadowOf(act)::getNextStartedActivity);
        assertEquals(ComposerActivity.class.getName(), i.getComponent().getClassName());
        // Returns the file path of the image Uri attached to the composer Intent.
        return ((Uri) i.getParcelableExtra(ComposerActivity.EXTRA_IMAGE_URI)).getPath();
    }

    @Test
    public void initWithoutKeyReports1AndLeavesTheRestOff() {
        // No key properties are set, so init reports 1; after that, share, extendFunc and exit
        // must add nothing to the queue.
        sdk.init(code -> got.add("init" + code));
        assertEquals("init1", got.poll());
        sdk.share(new ShareInfo());
        sdk.extendFunc("{\"methodId\":\"getFriendIds\"}");
        sdk.exit();
        assertTrue(got.isEmpty());
    }

    @Test
    public void checkOrderAnswersStatus3() {
        // poll rather than take: the order answer must be queued at once, with status 3 and the
        // reason "no pay function".
        sdk.checkOrder(new OrderInfo());
        OrderInfo o = (OrderInfo) got.poll();
        assertEquals(3, o.getOrderStatus());
        assertEquals("no pay function", o.getOrderErrReason());
    }

    @Test
    public void loginAuthorizesThenAsksEmail() throws Exception {
        init();
        // Reply to the email request made after sign-in; its value is stored in the UEMAIL
        // property.
        server.enqueue(new MockResponse().setBody("{\"email\":\"bob@x.org\"}"));
        sdk.login();
        signIn(Activity.RESULT_OK);
        assertEquals("login0", take());
        assertEquals("42", sdk.getLoginUid());
        JSONObject s = new JSONObject(sdk.getLoginSession());
        // The session JSON holds an OAuth Authorization header built from consumer key "k" and
        // token "t".
        assertTrue(s.getString("Authorization").startsWith("OAuth oauth_consumer_key=\"k\""));
        assertTrue(s.getString("Authorization").contains("oauth_token=\"t\""));
        assertEquals("bob@x.org", sdk.getPropStr("UEMAIL"));
        sdk.logout();
        // After logout the session reads "not_login" and the uid is empty.
        assertEquals("not_login", sdk.getLoginSession());
        assertEquals("", sdk.getLoginUid());

        sdk.login();
        signIn(Activity.RESULT_CANCELED);
        // A canceled sign-in reports login code 10.
        assertEquals("login10", take());
        // If the email request fails with 500, login still reports 0.
        server.enqueue(new MockResponse().setResponseCode(500));
        sdk.login();
        signIn(Activity.RESULT_OK);
        assertEquals("login0", take());
    }

    @Test
    public void textAndLinkShareAuthorizesThenComposes() throws Exception {
        init();
        ShareInfo info = new ShareInfo();
        info.setText("hi");
        info.setLink("http://l.io/x");
        sdk.share(info);
        // No session exists yet, so share first starts sign-in and opens the composer only after
        // that succeeds.
        signIn(Activity.RESULT_OK);
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(ComposerActivity.class.getName(), i.getComponent().getClassName());
        // Text and link are joined with one space.
        assertEquals("hi http://l.io/x", i.getStringExtra(ComposerActivity.EXTRA_TEXT));
        assertEquals(42L, i.getLongExtra(ComposerActivity.EXTRA_USER_ID, 0));
        // The composer's upload broadcasts map to shareFinished: success gives true and failure
        // gives false.
        act.sendBroadcast(new Intent("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS"));
        assertEquals("sharetrue", take());
        act.sendBroadcast(new Intent("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE"));
        assertEquals("sharefalse", take());

        sdk.logout();
        sdk.share(info);
        signIn(Activity.RESULT_CANCELED);
        // poll: a canceled sign-in during share reports false at once.
        assertEquals("sharefalse", got.poll());
        // After exit a success broadcast is no longer reported, even once the looper is drained.
        sdk.exit();
        act.sendBroadcast(new Intent("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.isEmpty());
    }

    @Test
    public void imagesAreDownloadedWithTheirSuffixOrSaved() throws Exception {
        init();
        Bitmap bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Two PNG bodies, one for each of the next two downloads.
        for (int n = 0; n < 2; n++) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        }
        String url = "http://127.0.0.1:" + server.getPort() + "/p/a";
        ShareInfo info = new ShareInfo();
        // A URL ending in ".png" is downloaded under a file name that keeps that suffix; the URL
        // without a suffix below gets ".jpg".
        info.setImage(url + ".png");
        sdk.share(info);
        signIn(Activity.RESULT_OK);
        assertTrue(composedImage().endsWith("/sdk-twitter-download.png"));
        info.setImage(url);
        // No signIn here: the session from the first share is still active.
        sdk.share(info);
        assertTrue(composedImage().endsWith("/sdk-twitter-download.jpg"));
        // a body that is not an image leaves the tweet without one
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode it as a device does
        server.enqueue(new MockResponse().setBody("not an image"));
        info.setImage(url + ".png");
        sdk.share(info);
        Intent i = await(shadowOf(act)::getNextStartedActivity);
        assertEquals(ComposerActivity.class.getName(), i.getComponent().getClassName());
        assertNull(i.getParcelableExtra(ComposerActivity.EXTRA_IMAGE_URI));
        info.setImage(null);
        // A bitmap given without an image path is written to sdk-twitter-save.png.
        info.setShareBitmap(bmp);
        sdk.share(info);
        assertTrue(composedImage().endsWith("/sdk-twitter-save.png"));
    }

    @Test
    public void channel306OpensProfileOrLink() throws Exception {
        init();
        ShareInfo info = new ShareInfo();
        // Channel 306 opens a page instead of composing. Without the Twitter app installed, the
        // link opens, and even a canceled result reports sharetrue.
        info.setShareChannel(306);
        info.setToUser("123");
        info.setLink("https://x.io/p");
        sdk.share(info);
        IntentForResult f = shadowOf(act).getNextStartedActivityForResult();
        assertEquals("https://x.io/p", f.intent.getDataString());
        sdk.sdkOnActivityResult(f.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("sharetrue", got.poll());

        // hasPlatform turns true only once the com.twitter.android package is installed.
        assertFalse(sdk.hasPlatform("twitter"));
        PackageInfo app = new PackageInfo();
        app.packageName = "com.twitter.android";
        shadowOf(act.getPackageManager()).installPackage(app);
        assertTrue(sdk.hasPlatform("Twitter"));
        sdk.share(info);
        // With the app installed and a target user, a profile deep link with that user id opens.
        assertEquals("twitter://user?user_id=123", shadowOf(act).getNextStartedActivityForResult().intent.getDataString());
        info.setToUser(null);
        info.setLink(null);
        // With neither a user nor a link, false is reported at once.
        sdk.share(info);
        assertEquals("sharefalse", got.poll());
    }

    @Test
    public void localImageGoesToTheTwitterAppThroughTheFileProvider() throws Exception {
        init();
        PackageInfo app = new PackageInfo();
        app.packageName = "com.twitter.android";
        shadowOf(act.getPackageManager()).installPackage(app);
        // An empty file under the external files dir is enough for the shared path.
        File img = new File(act.getExternalFilesDir(null), "a.png");
        new FileOutputStream(img).close();
        ShareInfo info = new ShareInfo();
        info.setText("hi");
        info.setImage(img.getPath());
        sdk.share(info);
        IntentForResult f = shadowOf(act).getNextStartedActivityForResult();
        // With the app installed, a local image goes straight to the app's package, and the text
        // ends with a space even with no link.
        assertEquals("com.twitter.android", f.intent.getPackage());
        assertEquals("hi ", f.intent.getStringExtra(Intent.EXTRA_TEXT));
        // The stream is a content Uri from the FileProvider authority, with the file under the
        // external_files root.
        assertEquals("content://com.netease.mpay.oversea.tw.fileprovider/external_files/a.png",
                f.intent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Both results are RESULT_OK: a data Intent gives true and null data gives false.
        sdk.sdkOnActivityResult(f.requestCode, Activity.RESULT_OK, new Intent());
        sdk.sdkOnActivityResult(f.requestCode, Activity.RESULT_OK, null);
        assertEquals("sharetrue", got.poll());
        assertEquals("sharefalse", got.poll());

        // an image in the game's cache dir shares through the app too
        img = new File(act.getCacheDir(), "b.png");
        new FileOutputStream(img).close();
        info.setImage(img.getPath());
        sdk.share(info);
        f = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, f.intent.getAction());
        assertEquals("content://com.netease.mpay.oversea.tw.fileprovider/cache/b.png",
                f.intent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void getFriendIdsReplyIsMergedIntoTheRequest() throws Exception {
        init();
        server.enqueue(new MockResponse().setBody("{\"ids\":[7,8],\"next_cursor\":0}"));
        // Every request field except methodId becomes a query parameter in the given order. The
        // reply is merged with the request fields, so screen_name comes back, and tryAgain is
        // added as false.
        sdk.extendFunc("{\"methodId\":\"getFriendIds\",\"user_id\":42,\"screen_name\":\"bob\",\"count\":5}");
        signIn(Activity.RESULT_OK);
        JSONObject r = json();
        assertEquals("[7,8]", r.get("ids").toString());
        assertEquals("bob", r.get("screen_name"));
        assertEquals(false, r.get("tryAgain"));
        RecordedRequest q = server.takeRequest();
        assertEquals("/1.1/friends/ids.json?user_id=42&screen_name=bob&count=5", q.getPath());
        assertTrue(q.getHeader("Authorization").contains("oauth_token=\"t\""));
    }

    @Test
    public void firstCallAuthorizesEvenWithSessionThenRepliesByShape() throws Exception {
        init();
        ShareInfo info = new ShareInfo();
        info.setText("t");
        sdk.share(info);
        signIn(Activity.RESULT_OK); // a session exists from here on
        // tryAgain false skips sign-in even though a session exists and replies with NO_SESSION at
        // once.
        sdk.extendFunc("{\"methodId\":\"getFollowerIds\",\"tryAgain\":false}");
        assertEquals(NO_SESSION, json().get("error"));
        // A "facebook" channel and an unknown methodId get no reply at all.
        sdk.extendFunc("{\"methodId\":\"getFollowerIds\",\"channel\":\"facebook\"}");
        sdk.extendFunc("{\"methodId\":\"other\"}");
        assertTrue(got.isEmpty());
        // Without tryAgain the call starts sign-in, and canceling it gives the NO_SESSION reply.
        sdk.extendFunc("{\"methodId\":\"getFollowerIds\"}");
        signIn(Activity.RESULT_CANCELED);
        assertEquals(NO_SESSION, json().get("error"));

        // The next four calls use these replies in order. A top-level array is trimmed and put
        // under "result", plain text is trimmed and put under "result", an object is merged with
        // the request fields, and a 500 gives an "error" key.
        server.enqueue(new MockResponse().setBody(" [1,2]"));
        server.enqueue(new MockResponse().setBody("plain "));
        server.enqueue(new MockResponse().setBody("{\"id\":9}"));
        server.enqueue(new MockResponse().setResponseCode(500));
        sdk.extendFunc("{\"methodId\":\"getFollowerIds\"}");
        signIn(Activity.RESULT_OK);
        assertEquals("[1,2]", json().get("result").toString());
        // A request with no extra fields has no query string.
        assertEquals("/1.1/followers/ids.json", server.takeRequest().getPath());
        sdk.extendFunc("{\"methodId\":\"getUserLookup\",\"ids\":\"1,2\"}");
        assertEquals("plain", json().get("result"));
        // The ids field becomes the user_id parameter, with its comma URL-encoded as %2C.
        assertEquals("/1.1/users/lookup.json?user_id=1%2C2", server.takeRequest().getPath());
        sdk.extendFunc("{\"methodId\":\"postStatusUpdate\",\"status\":\"hi\",\"lat\":10}");
        JSONObject r = json();
        assertEquals(9, r.get("id"));
        assertEquals("hi", r.get("status"));
        // postStatusUpdate sends a form body, and the numeric lat is written as 10.0.
        assertEquals("status=hi&lat=10.0", server.takeRequest().getBody().readUtf8());
        sdk.extendFunc("{\"methodId\":\"getFriendIds\"}");
        assertTrue(json().has("error"));
    }
}
