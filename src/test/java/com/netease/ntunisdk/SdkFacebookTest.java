/*
 * Robolectric tests for the SdkFacebook plug-in: login, logout, friend queries and the share paths
 * chosen by a ShareInfo's channel and type. ShadowGraphRequest replaces the Graph batch call, so
 * every request is recorded in SENT and fails offline at once. reply then plays the server: it
 * finds a recorded request by path and completes it with a chosen JSON body. Dialogs and other
 * apps are checked through the intents the activity started, and are answered by calling
 * sdkOnActivityResult with their request code. Each result the listener sees is appended to got,
 * and the assertions compare the printed order.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.internal.NativeProtocol;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.OnResultListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdkFacebookTest.ShadowGraphRequest.class)
public class SdkFacebookTest {

    /** The Graph server can't be reached: every request is kept here, and the test answers it. */
    @Implements(GraphRequest.class)
    public static class ShadowGraphRequest {
        /**
         * Static, so it is shared with ExampleHost and across tests; setUp clears it.
         */
        static final List<GraphRequest> SENT = new ArrayList<>();

        @Implementation
        protected static List<GraphResponse> executeBatchAndWait(GraphRequestBatch batch) {
            List<GraphResponse> out = new ArrayList<>();
            for (GraphRequest r : batch) {
                SENT.add(r);
                out.add(new GraphResponse(r, null, new FacebookRequestError(-1, "test", "offline")));
            }
            return out;
        }
    }

    private Activity act;
    private SdkFacebook sdk;
    /**
     * Results in arrival order: strings such as login0 or sharefalse, or the friend list itself.
     */
    private final List<Object> got = new ArrayList<>();

    @Before
    public void setUp() {
        FacebookSdk.setApplicationId("1234");
        FacebookSdk.setClientToken("ct");
        FacebookSdk.setAutoInitEnabled(false);
        FacebookSdk.setAutoLogAppEventsEnabled(false);
        // Inline executors run SDK background work on the calling thread, so a request is already
        // in SENT when the call that sent it returns.
        FacebookSdk.setExecutor(Runnable::run);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        act = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        sdk = new SdkFacebook(act);
        SdkMgr.setInst(sdk);
        sdk.setResultListener(new OnResultListener() {
            public void loginDone(int code) { got.add("login" + code); }
            public void logoutDone(int code) { got.add("logout" + code); }
            public void shareFinished(boolean ok) { got.add("share" + ok); }
            public void queryFriendListFinished(List<AccountInfo> f) { got.add(f); }
        });
        // init gets a null callback. The token and SENT are cleared afterwards, so each test
        // starts logged out and no request from set-up is left pending.
        sdk.init(null);
        AccessToken.setCurrentAccessToken(null);
        ShadowGraphRequest.SENT.clear();
    }

    /**
     * Sets a current token for user 42 under app 1234 with the given permissions, passing null for
     * every other token field.
     */
    private static void token(String... perms) {
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "1234", "42", Arrays.asList(perms),
                null, null, null, null, null, null));
    }

    /**
     * Completes the first recorded request whose graph path equals path exactly, removing it first
     * so it is answered only once. The return right after the removal keeps the loop from going on
     * over the changed list. If nothing matches, the test fails with the pending requests listed.
     * Public so ExampleHost can answer requests too.
     */
    public static void reply(String path, String json) throws Exception {
        for (GraphRequest r : ShadowGraphRequest.SENT) {
            if (path.equals(r.getGraphPath())) {
                ShadowGraphRequest.SENT.remove(r);
                r.getCallback().onCompleted(new GraphResponse(r, null, json, new JSONObject(json)));
                return;
            }
        }
        fail("no request " + path + " in " + ShadowGraphRequest.SENT);
    }

    private static ShareInfo info(int channel, String type) {
        ShareInfo i = new ShareInfo();
        i.setShareChannel(channel);
        i.setType(type);
        return i;
    }

    /**
     * Returns null when nothing was started for result; several tests assert that.
     */
    private IntentForResult started() {
        return shadowOf(act).getNextStartedActivityForResult();
    }

    /**
     * Registers an activity that answers the story action for the given MIME type, so the share
     * finds a target for that type.
     */
    private void installInstagram(String mime) throws Exception {
        ComponentName c = new ComponentName("com.instagram.android", "Story");
        shadowOf(act.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(act.getPackageManager()).addIntentFilterForActivity(c,
                new IntentFilter("com.instagram.share.ADD_TO_STORY", mime));
    }

    @Test
    public void loginWithCurrentTokenAndLogout() throws Exception {
        token("public_profile");
        assertEquals("not_login", sdk.getLoginSession());
        sdk.login();
        // With a current token, login opens no dialog and only asks for me. The reply reports
        // login code 0 and fills the uid, the session, and the FB_UID, USR_NAME and UHOMETOWN
        // properties, with hometown taken from its nested name.
        reply("me", "{\"id\":\"42\",\"name\":\"Ann\",\"email\":\"a@b.c\",\"hometown\":{\"name\":\"Oslo\"}}");
        assertEquals("[login0]", got.toString());
        assertEquals("42", sdk.getLoginUid());
        assertEquals("tok", sdk.getLoginSession());
        assertEquals("42", SdkMgr.getInst().getPropStr("FB_UID"));
        assertEquals("Ann", SdkMgr.getInst().getPropStr("USR_NAME"));
        assertEquals("Oslo", SdkMgr.getInst().getPropStr("UHOMETOWN"));
        sdk.logout();
        assertEquals("[login0, logout0]", got.toString());
        assertNull(AccessToken.getCurrentAccessToken());
        // After logout the uid is an empty string, not null.
        assertEquals("", sdk.getLoginUid());
    }

    @Test
    public void loginCancelAndMissingPermission() {
        sdk.login();
        IntentForResult login = started();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // A cancelled login dialog reports code 1.
        sdk.sdkOnActivityResult(login.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("[login1]", got.toString());
        // a token without user_friends starts a login instead of the query; its cancel ends the
        // query, and the user stays logged in
        token("public_profile");
        sdk.queryFriendList();
        IntentForResult query = started();
        for (GraphRequest r : ShadowGraphRequest.SENT) assertNotEquals("/me/friends", r.getGraphPath());
        sdk.sdkOnActivityResult(query.requestCode, Activity.RESULT_CANCELED, null);
        // The cancel reports an empty friend list, printed as [] after login1.
        assertEquals("[login1, []]", got.toString());
        assertNotNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void friendQueries() throws Exception {
        token("public_profile", "user_friends");
        sdk.queryFriendList();
        reply("/me/friends", "{\"data\":[{\"id\":\"1\",\"name\":\"A\"}]}");
        reply("/me/invitable_friends", "{\"data\":[{\"id\":\"2\",\"name\":\"B\",\"picture\":{\"data\":{\"url\":\"u\"}}},"
                + "{\"id\":\"3\",\"name\":\"C\"}]}");
        List<?> friends = (List<?>) got.get(0);
        // Entries from /me/friends are in game and get an icon address built from their id.
        // Invitable entries are not in game and use their picture URL. C, which has no picture, is
        // not in the list.
        assertEquals("[AccountInfo{accountId=1, nickname=A, inGame=true}, "
                + "AccountInfo{accountId=2, nickname=B, inGame=false}]", friends.toString());
        assertEquals("http://graph.facebook.com/1/picture", ((AccountInfo) friends.get(0)).getIcon());
        assertEquals("u", ((AccountInfo) friends.get(1)).getIcon());
        // QUERY_FB_UID 77 makes the in-game query ask /77/friends; reply fails the test if that
        // path was not sent.
        SdkMgr.getInst().setPropStr("QUERY_FB_UID", "77");
        sdk.queryFriendListInGame();
        reply("/77/friends", "{\"data\":[]}");
    }

    @Test
    public void linkShareOpensDialogAndCancelFails() {
        token("public_profile");
        ShareInfo i = info(0, "TYPE_LINK");
        i.setLink("https://example.com/");
        sdk.share(i);
        IntentForResult dialog = started();
        assertEquals(FacebookActivity.class.getName(), dialog.intent.getComponent().getClassName());
        // The cancel arrives wrapped as the dialog's protocol result. It reports share false and
        // stores onCancel as the failure message.
        sdk.sdkOnActivityResult(dialog.requestCode, Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(dialog.intent, null, new FacebookOperationCanceledException()));
        assertEquals("[sharefalse]", got.toString());
        assertEquals("onCancel", SdkMgr.getInst().getPropStr("UNISDK_FB_SHARE_FAILURE_MESSAGE"));
    }

    @Test
    public void messengerRemoteAudioRefused() {
        // On channel 115 a remote audio URL is refused at once: share false and nothing started.
        ShareInfo i = info(115, "TYPE_AUDIO");
        i.setVideoUrl("http://example.com/a.mp3");
        sdk.share(i);
        assertEquals("[sharefalse]", got.toString());
        assertNull(started());
    }

    @Test
    public void messengerLinkOpensStoreOrDialog() {
        ShareInfo i = info(115, "TYPE_LINK");
        i.setLink("https://example.com/");
        sdk.share(i);
        // Without com.facebook.orca installed, channel 115 opens that package's store page and
        // reports false. Once the package is installed, the same share opens a dialog, whose
        // cancel reports false again.
        assertEquals("market://details?id=com.facebook.orca", shadowOf(act).getNextStartedActivity().getDataString());
        assertEquals("[sharefalse]", got.toString());
        PackageInfo p = new PackageInfo();
        p.packageName = "com.facebook.orca";
        shadowOf(act.getPackageManager()).installPackage(p);
        sdk.share(i);
        IntentForResult dialog = started();
        sdk.sdkOnActivityResult(dialog.requestCode, Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(dialog.intent, null, new FacebookOperationCanceledException()));
        assertEquals("[sharefalse, sharefalse]", got.toString());
    }

    @Test
    public void gameRequestNeedsTitleAndFallsBackForMessage() {
        ShareInfo i = info(0, "TYPE_GAME_REQUEST");
        i.setText("hi");
        // Text without a title fails with no dialog. With a title the message falls back to it,
        // and once a description is set the description is used instead.
        sdk.share(i);
        assertEquals("[sharefalse]", got.toString());
        assertNull(started());
        i.setText(null);
        i.setTitle("Join");
        sdk.share(i);
        assertEquals("Join", params(started()).getString("message"));
        i.setDesc("d");
        sdk.share(i);
        assertEquals("d", params(started()).getString("message"));
    }

    /**
     * Reads the params bundle out of the dialog's method arguments.
     */
    private static Bundle params(IntentForResult r) {
        return NativeProtocol.getMethodArgumentsFromIntent(r.intent).getBundle("params");
    }

    @Test
    public void likePageWithInvalidIdOpensLink() {
        // On channel 116 with toUser abc, the link is opened in a view intent, and RESULT_OK for
        // it reports share true.
        ShareInfo i = info(116, null);
        i.setToUser("abc");
        i.setLink("https://example.com/page");
        sdk.share(i);
        IntentForResult r = started();
        assertEquals(Intent.ACTION_VIEW, r.intent.getAction());
        assertEquals("https://example.com/page", r.intent.getDataString());
        sdk.sdkOnActivityResult(r.requestCode, Activity.RESULT_OK, null);
        assertEquals("[sharetrue]", got.toString());
    }

    @Test
    public void hasPlatformIgnoresCase() {
        // The name is matched without regard to case: MESSENGER is true once com.facebook.orca is
        // installed, while orca and the empty string are not. facebook stays false with only that
        // package installed.
        assertFalse(sdk.hasPlatform("Facebook"));
        PackageInfo p = new PackageInfo();
        p.packageName = "com.facebook.orca";
        shadowOf(act.getPackageManager()).installPackage(p);
        assertTrue(sdk.hasPlatform("MESSENGER"));
        assertFalse(sdk.hasPlatform("facebook"));
        assertFalse(sdk.hasPlatform("orca"));
        assertFalse(sdk.hasPlatform(""));
    }

    @Test
    public void instagramStory() throws Exception {
        ShareInfo i = info(307, null);
        i.setImage(new File(act.getExternalFilesDir(null), "a.jpg").getPath());
        // A local image first fails while no app handles the story action. Once one is registered,
        // it is started with InstagramShare.CODE and a content URI from the app's file provider
        // rather than a file path, typed image/jpeg.
        sdk.share(i);
        assertNull(started());
        installInstagram("image/*");
        sdk.share(i);
        IntentForResult r = started();
        assertEquals(InstagramShare.CODE, r.requestCode);
        assertEquals("com.instagram.share.ADD_TO_STORY", r.intent.getAction());
        assertEquals("image/jpeg", r.intent.getType());
        assertEquals("content://com.netease.mpay.oversea.fb.fileprovider/external_files/a.jpg",
                r.intent.getDataString());
        sdk.sdkOnActivityResult(r.requestCode, Activity.RESULT_OK, null);
        // A null image fails again, giving the three results in order.
        i.setImage(null);
        sdk.share(i);
        assertEquals("[sharefalse, sharetrue, sharefalse]", got.toString());
        got.clear();
        // a failed download fails once; a remote video is downloaded, named by its own suffix
        MockWebServer server = new MockWebServer();
        // The 404 answers the first download and the video body the second. The failed share makes
        // one request only, so the video reply is still queued for the next share.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody("video"));
        server.start();
        i.setImage(server.url("/a.png").toString());
        sdk.share(i);
        // The idle lets the download result, posted to the main looper, reach the share.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[sharefalse]", got.toString());
        assertEquals(1, server.getRequestCount());
        installInstagram("video/*");
        ShareInfo v = info(307, "TYPE_VIDEO");
        v.setVideoUrl(server.url("/v.mp4").toString());
        sdk.share(v);
        shadowOf(Looper.getMainLooper()).idle();
        r = started();
        // The video is saved under a local path ending in .mp4, the URL's own suffix, holding the
        // 5 bytes of the body. The share replaces videoUrl with that path.
        assertEquals("video/mp4", r.intent.getType());
        assertTrue(v.getVideoUrl().endsWith(".mp4"));
        assertTrue(r.intent.getDataString().endsWith(new File(v.getVideoUrl()).getName()));
        assertEquals(5, new File(v.getVideoUrl()).length());
        // a body that is not an image fails; an address whose only dot is in the host saves as .jpg
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 2x2 PNG is encoded so the second queued reply is valid image data.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode it as a device does
        server.enqueue(new MockResponse().setBody("not an image"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        got.clear();
        i.setImage(server.url("/b.png").toString());
        sdk.share(i);
        shadowOf(Looper.getMainLooper()).idle();
        // The text body fails to decode, so the share fails.
        assertEquals("[sharefalse]", got.toString());
        // This request takes the queued PNG reply.
        i.setImage("http://127.0.0.1:" + server.getPort() + "/img");
        sdk.share(i);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(started().intent.getDataString().endsWith(".jpg"));
        server.shutdown();
    }
}
