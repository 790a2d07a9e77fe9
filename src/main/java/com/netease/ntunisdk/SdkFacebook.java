/*
 * Connects the Facebook Android SDK to the SdkBase channel interface, covering login, account and
 * friend queries, a likes query through extendFunc, shares to Facebook, Messenger and a page to
 * like, a handoff to InstagramShare, and live-video stream URLs. Nearly every network action first
 * passes through checkSession. It reuses the current access token when that token already holds
 * every permission asked for. Otherwise it registers a login callback on the shared
 * CallbackManager and starts a login, and on success dealOnSuccess copies the user id into the
 * props. Results come back asynchronously, either in Graph request callbacks or through
 * sdkOnActivityResult, which hands them to the CallbackManager and to the request-code checks.
 * init must run first, because it creates the CallbackManager that all logins and dialogs register
 * on. A share stays cached in mCachedInfo until shareFinished clears it.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkFacebook extends SdkBase {

    private static final String SDK_VERSION = "8.2.0";//sdk version
    private static final String TAG = "UniSDK SdkFacebook";
    /**
     * Created in init. Every login and share dialog registers its callback on it, and
     * sdkOnActivityResult forwards activity results to it, so those callbacks can only fire after
     * init has run.
     */
    private CallbackManager callbackManager;
    /**
     * Copies the new token's user id and token string into the props whenever the current token
     * changes. Stopped in exit.
     */
    private AccessTokenTracker accessTokenTracker;
    /**
     * Its change handler does nothing. It is kept so that exit has a tracker to stop.
     */
    private ProfileTracker profileTracker;
    /**
     * Rebuilt as a new list by the first Graph response of each queryFriendList call, then
     * appended to by the second response before it is reported.
     */
    private List<AccountInfo> friList;
    /**
     * Replaced with a new list on each queryAvailablesInvitees response and passed to
     * queryAvailablesInviteesFinished.
     */
    private List<AccountInfo> availFriList;
    /**
     * Replaced with a new list on each queryFriendListInGame response and passed to
     * queryFriendListInGameFinished.
     */
    private List<AccountInfo> friInGameList;
    /**
     * One shared instance handles the result of every Facebook share dialog. It sets the
     * failure-message prop and calls shareFinished.
     */
    private final FbCallback fbCallback = new FbCallback();
    /**
     * One shared instance is registered on each Messenger link dialog. It differs from fbCallback
     * only in the toast text it shows on error.
     */
    private final MgCallback mgCallback = new MgCallback();

    /**
     * The modulo keeps the code in 0..65534, within 16 bits. Here 919770922 % 65535 gives 52732,
     * so the like and intent codes become 52733 and 52734.
     */
    private static final int REQUEST_CODE_SHARE_TO_MESSENGER = Math.abs(919770922) % 65535;
    private static final int REQUEST_CODE_LIKE = REQUEST_CODE_SHARE_TO_MESSENGER + 1;
    private static final int REQUEST_CODE_SHARE_TO_FB_INTENT = REQUEST_CODE_LIKE + 1;
    /**
     * Taken from InstagramShare so that sdkOnActivityResult can recognise the result of a story
     * share started by that class.
     */
    private static final int REQUEST_CODE_SHARE_INSTAGRAM_STORY = InstagramShare.CODE;

    /**
     * Graph permission names passed to checkSession. BASIC is an array so it can be passed
     * straight in as the varargs list.
     */
    private static final class Permission {
        static final String[] BASIC = {"public_profile"};
        static final String USER_LIKES = "user_likes";
        static final String PUBLISH_VIDEO = "publish_video";
        static final String USER_FRDS = "user_friends";
    }

    public SdkFacebook(Context context) {
        super(context);
        UniSdkUtils.i(TAG, "SdkFacebook constructed");
    }

    /**
     * The host must forward activity results here. The CallbackManager goes first so that login
     * and dialog callbacks run, and then each of the four request-code checks acts only when the
     * code matches its own.
     */
    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.i(TAG, "sdkOnActivityResult");
        UniSdkUtils.d(TAG, "requestCode=" + requestCode);
        UniSdkUtils.d(TAG, "resultCode=" + resultCode);
        if (callbackManager != null) callbackManager.onActivityResult(requestCode, resultCode, data);
        share2FbLikeCallback(requestCode, resultCode);
        share2FbMessengerCallback(requestCode);
        share2FbIntentCallback(requestCode);
        share2InstagramCallback(requestCode);
    }

    @Override
    public void sdkOnPause() {

    }

    @Override
    public void sdkOnResume() {

    }

    @Override
    public void setFloatBtnVisible(boolean isShown) {

    }

    @Override
    public void openManager() {

    }

    @Override
    public String getChannel() {
        return "facebook_sdk";
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    /**
     * Sets the share, friend and logout feature flags, then initializes the Facebook SDK with the
     * application context only if that has not been done yet. It then creates the callback manager
     * and both trackers, and reports success (0) to the listener at once, without any network
     * call.
     */
    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init");
        setPropInt("FEATURE_HAS_SHARE", 1);//have share
        setPropInt("FEATURE_HAS_FRIEND", 1);//have friend
        setPropInt("FEATURE_HAS_LOGOUT", 1);//have logout
        setFeature("SHARE_WITH_307", true);
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(myCtx.getApplicationContext());
        }
        callbackManager = CallbackManager.Factory.create();
        
        // Constructing the tracker starts it tracking. A null token, as after a logout, is ignored
        // by dealOnSuccess, so the stored ids are left as they were.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
                dealOnSuccess(currentAccessToken);
            }
        };
        
        profileTracker  = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
            }
        };
        
        // finishInit is called synchronously, before any login has taken place.
        if (null != listener) {
            listener.finishInit(0);
        }
    }

    @Override
    public String getLoginUid() {
        // Returns an empty string when not logged in. Otherwise it returns UIN, which getMyInfo
        // sets from the token's user id once the /me request completes.
        String id = "";
        if (!hasLogin()) {
            return id;
        }
        id = getPropStr("UIN");

        return id;
    }

    @Override
    public String getLoginSession() {
        // "not_login" is returned when hasLogin is false. After login it is the token string that
        // getMyInfo stored under SESSION.
        String session = "not_login";
        if (hasLogin()) {
            session = getPropStr("SESSION");
        }

        return session;
    }

    @Override
    public void login() {
        // Login runs through getMyInfo with isLogin true. That path is checkSession with
        // public_profile, then the /me request, then loginDone(0), or loginDone(1 or 10) on cancel
        // or error.
        UniSdkUtils.i(TAG, "login");
        getMyInfo(true, null);
    }

    @Override
    public void logout() {
        // Clears the Facebook SDK's token, then the common props, and reports logout code 0
        // synchronously.
        UniSdkUtils.d(TAG, "logout...");
        LoginManager.getInstance().logOut();

        resetCommonProp();

        logoutDone(0);
    }

    /**
     * checkSession calls call with a LoginResult, either built from the token already held or
     * received from a new login. It calls fail only when a login it started does not succeed.
     */
    private interface SessionCallback {
        void call(LoginResult result);

        /**
         * The login that checkSession started was cancelled (code 1) or failed (code 10).
         */
        void fail(int code);
    }

    /**
     * done gets the JSON body of the /me response, or null when there is no response or the
     * session check failed.
     */
    private interface MyInfoCallback {
        void done(Object myInfo);
    }

    /**
     * With isLogin true the outcome goes to loginDone and callback is ignored. With isLogin false
     * the outcome goes only to callback, and a failed session leaves the login state and props
     * untouched.
     */
    private void getMyInfo(final boolean isLogin, final MyInfoCallback callback) {

        checkSession(new SessionCallback() {
            @Override
            public void call(final LoginResult loginResult) {
                // The request uses the token from loginResult, not the current token, so it runs
                // with exactly the session just checked or granted.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                UniSdkUtils.d(TAG, "on login callback, login successfully: " + object);
                                UniSdkUtils.d(TAG, "on login callback, login successfully: " + response);
                                // A missing response or body only skips the email, name and
                                // hometown props. UIN and SESSION below are still set from the
                                // token.
                                if (response != null) {
                                    JSONObject jsonObject = response.getJSONObject();
                                    if (jsonObject != null) {
                                        UniSdkUtils.i(TAG, "UEMAIL=" + jsonObject.optString("email") + ", USR_NAME=" + jsonObject.optString("name"));
                                        SdkMgr.getInst().setPropStr("UEMAIL", jsonObject.optString("email"));
                                        SdkMgr.getInst().setPropStr("USR_NAME", jsonObject.optString("name"));

                                        // hometown is optional. UHOMETOWN is written only when the
                                        // response carries a hometown object.
                                        if (jsonObject.optJSONObject("hometown") != null) {
                                            JSONObject hometown = jsonObject.optJSONObject("hometown");
                                            SdkMgr.getInst().setPropStr("UHOMETOWN", hometown.optString("name"));
                                            UniSdkUtils.i(TAG, "UHOMETOWN=" + hometown.optString("name"));
                                        }
                                    }
                                }
                                // UIN and SESSION come from the token rather than from the /me
                                // body, so they are set even when the Graph call returned an
                                // error.
                                AccessToken token = loginResult.getAccessToken();

                                setPropStr("UIN", token.getUserId());
                                setPropStr("SESSION", token.getToken());
                                SdkMgr.getInst().setPropStr("FB_SESSION", token.getToken());
                                // The login state is set before loginDone, so getLoginUid and
                                // getLoginSession already return the new values inside the login
                                // callback.
                                setLoginStat(1);

                                if (isLogin) {
                                    loginDone(0);
                                } else if (callback != null) {
                                    callback.done(response == null ? null : response.getJSONObject());
                                }
                            }
                        });
                // The picture field asks for a 200x200 picture. queryMyAccount reads the result
                // back from picture.data.url in this response.
                Bundle parameters = new Bundle();
                parameters.putString("fields",
                        "id,name,email,hometown,likes,picture.height(200).width(200)");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void fail(int code) {
                // A cancelled or failed login also logs out of the Facebook SDK and resets the
                // common props, so the player is left fully logged out. loginDone then gets code 1
                // on cancel or 10 on error.
                if (isLogin) {
                    LoginManager.getInstance().logOut();
                    resetCommonProp();
                    loginDone(code);
                } else if (callback != null) {
                    callback.done(null);
                }
            }
        }, true, Permission.BASIC);

    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
        UniSdkUtils.i(TAG, "no function for checkOrder");
    }

    @Override
    public void queryFriendList() {
        UniSdkUtils.i(TAG, "queryFriendList");

        // Runs in stages: checkSession for user_friends, then /me/friends, then checkSession
        // again, then /me/invitable_friends, and finally one combined report. The second check
        // reuses the token once the permission has been granted.
        final GraphRequest.Callback cb = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                UniSdkUtils.i(TAG, "queryFriendList onCompleted(1): " + response);
                // Each call starts from a fresh list, so friends from an earlier call are dropped.
                // The second stage appends to this same field.
                friList = new ArrayList<>();
                if (response != null) {
                    JSONObject responseObj = response.getJSONObject();
                    if (responseObj != null && responseObj.length() > 0) {
                        // getString and getJSONObject throw JSONException when a key is missing.
                        // That ends the loop, but friends added before the bad entry stay in the
                        // list.
                        try {
                            JSONArray jsonArray = responseObj.getJSONArray("data");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                //1 查询注册了游戏的好友
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject friendObj = jsonArray.getJSONObject(i);
                                    AccountInfo friendInfo = new AccountInfo();
                                    friendInfo.setAccountId(friendObj.getString("id"));
                                    friendInfo.setNickname(friendObj.getString("name"));
                                    friendInfo.setInGame(true);
                                    // For friends who use the game, the icon is built from the id
                                    // as a Graph picture URL, not read from the picture field of
                                    // the response.
                                    friendInfo.setIcon("http://graph.facebook.com/" + friendObj.getString("id") + "/picture");

                                    friList.add(friendInfo);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The second stage appends friends who do not use the game, marked not in game,
                // with icons read from picture.data.url. It then reports the whole list.
                final GraphRequest.Callback callback = new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        UniSdkUtils.i(TAG, "queryFriendList onCompleted(2): " + response);
                        if (response != null) {
                            JSONObject responseObj = response.getJSONObject();
                            if (responseObj != null && responseObj.length() > 0) {
                                try {
                                    JSONArray jsonArray = responseObj.getJSONArray("data");
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        //2 查询未注册游戏的好友
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject friendObj = jsonArray.getJSONObject(i);
                                            AccountInfo friendInfo = new AccountInfo();
                                            friendInfo.setAccountId(friendObj.getString("id"));
                                            friendInfo.setNickname(friendObj.getString("name"));
                                            friendInfo.setInGame(false);

                                            // A friend without a picture object makes
                                            // getJSONObject throw, which ends the loop as
                                            // described above.
                                            JSONObject pictureObj = friendObj.getJSONObject("picture");
                                            if (pictureObj != null) {
                                                JSONObject dataObj = pictureObj.getJSONObject("data");
                                                if (dataObj != null) {
                                                    friendInfo.setIcon(dataObj.getString("url"));
                                                }
                                            }
                                            friList.add(friendInfo);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        queryFriendListFinished(friList);
                    }
                };
                // If this second login is cancelled or fails, only the friends gathered in the
                // first stage are reported.
                checkSession(new SessionCallback() {
                    @Override
                    public void call(LoginResult result) {
                        Bundle b = new Bundle();
                        // Asks for up to 5000 entries in one page. No further pages are requested,
                        // so only the first page is read.
                        b.putInt("limit", 5000);
                        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/invitable_friends", b, HttpMethod.GET, callback).executeAsync();
                    }

                    @Override
                    public void fail(int code) {
                        queryFriendListFinished(friList);
                    }
                }, true, Permission.USER_FRDS);
            }
        };
        checkSession(new SessionCallback() {
            @Override
            public void call(LoginResult result) {
                UniSdkUtils.i(TAG, "queryFriendList callback");
                Bundle b = new Bundle();
                b.putInt("limit", 5000);
                b.putString("fields", "id,name,picture.height(200).width(200)");
                new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", b, HttpMethod.GET, cb).executeAsync();
            }

            @Override
            public void fail(int code) {
                // When the user_friends login fails, the caller gets an empty list rather than no
                // callback.
                queryFriendListFinished(new ArrayList<AccountInfo>());
            }
        }, true, Permission.USER_FRDS);
    }

    @Override
    public void queryAvailablesInvitees() {
        UniSdkUtils.i(TAG, "queryAvailablesInvitees");

        // A single request to /me/invitable_friends after a user_friends check. Every entry is
        // marked not in game, with its icon from picture.data.url.
        final GraphRequest.Callback cb = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                UniSdkUtils.i(TAG, "queryAvailablesInvitees onCompleted: " + response);
                availFriList = new ArrayList<>();
                if (response != null) {
                    JSONObject responseObj = response.getJSONObject();
                    if (responseObj != null && responseObj.length() > 0) {
                        try {
                            JSONArray jsonArray = responseObj.getJSONArray("data");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject friendObj = jsonArray.getJSONObject(i);
                                    AccountInfo friendInfo = new AccountInfo();
                                    friendInfo.setAccountId(friendObj.getString("id"));
                                    friendInfo.setNickname(friendObj.getString("name"));
                                    friendInfo.setInGame(false);
                                    JSONObject pictureObj = friendObj.getJSONObject("picture");
                                    if (pictureObj != null) {
                                        JSONObject dataObj = pictureObj.getJSONObject("data");
                                        if (dataObj != null) {
                                            friendInfo.setIcon(dataObj.getString("url"));
                                        }
                                    }
                                    availFriList.add(friendInfo);
                                }
                                UniSdkUtils.i(TAG, "queryAvailablesInvitees, count=" + jsonArray.length());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The finished callback runs on every path through the response handler, with an
                // empty list when the response, body or data is missing.
                queryAvailablesInviteesFinished(availFriList);

            }
        };
        checkSession(new SessionCallback() {
            @Override
            public void call(LoginResult result) {
                UniSdkUtils.i(TAG, "queryAvailablesInvitees callback");
                Bundle b = new Bundle();
                b.putInt("limit", 5000);
                new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/invitable_friends", b, HttpMethod.GET, cb).executeAsync();
            }

            @Override
            public void fail(int code) {
                // A failed session reports an empty list, so the caller always gets a result.
                queryAvailablesInviteesFinished(new ArrayList<AccountInfo>());
            }
        }, true, Permission.USER_FRDS);
    }

    @Override
    public void queryFriendListInGame() {
        UniSdkUtils.i(TAG, "queryFriendListInGame");

        // Lists friends marked in game, with icons from picture.data.url. Whose friends are listed
        // depends on the QUERY_FB_UID prop read when the session check passes.
        final GraphRequest.Callback cb = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                UniSdkUtils.i(TAG, "queryFriendListInGame onCompleted: " + response);
                friInGameList = new ArrayList<>();
                if (response != null) {
                    JSONObject responseObj = response.getJSONObject();
                    if (responseObj != null && responseObj.length() > 0) {
                        try {
                            JSONArray jsonArray = responseObj.getJSONArray("data");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject friendObj = jsonArray.getJSONObject(i);
                                    AccountInfo friendInfo = new AccountInfo();
                                    friendInfo.setAccountId(friendObj.getString("id"));
                                    friendInfo.setNickname(friendObj.getString("name"));
                                    friendInfo.setInGame(true);
                                    JSONObject pictureObj = friendObj.getJSONObject("picture");
                                    if (pictureObj != null) {
                                        JSONObject dataObj = pictureObj.getJSONObject("data");
                                        if (dataObj != null) {
                                            friendInfo.setIcon(dataObj.getString("url"));
                                        }
                                    }
                                    friInGameList.add(friendInfo);
                                }
                                UniSdkUtils.i(TAG, "queryFriendListInGame, count=" + jsonArray.length());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                queryFriendListInGameFinished(friInGameList);
            }
        };
        checkSession(new SessionCallback() {
            @Override
            public void call(LoginResult result) {
                UniSdkUtils.i(TAG, "queryFriendListInGame callback");
                Bundle b = new Bundle();
                b.putString("fields", "id,name,picture.height(200).width(200)");
                b.putInt("limit", 5000);
                GraphRequest request = null;
                // An empty prop queries /me/friends. A value such as 12345 queries /12345/friends
                // with the current player's token.
                String facebookUid = SdkMgr.getInst().getPropStr("QUERY_FB_UID");
                if (TextUtils.isEmpty(facebookUid)) {
                    //查询自己好友
                    request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", b, HttpMethod.GET, cb);
                } else {
                    //查询指定用户好友
                    request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + facebookUid + "/friends", b, HttpMethod.GET, cb);
                }
                request.executeAsync();
            }

            @Override
            public void fail(int code) {
                queryFriendListInGameFinished(new ArrayList<AccountInfo>());
            }
        }, true, Permission.USER_FRDS);
    }

    @Override
    public void queryMyAccount() {
        // Runs getMyInfo without login semantics. The account id comes from FB_UID, set by
        // dealOnSuccess, and the name from USR_NAME, set by the /me response.
        getMyInfo(false, new MyInfoCallback() {
            @Override
            public void done(Object myInfo) {
                AccountInfo acct = new AccountInfo();
                acct.setAccountId(SdkMgr.getInst().getPropStr("FB_UID"));
                acct.setNickname(SdkMgr.getInst().getPropStr("USR_NAME"));
                // The remark holds the raw /me JSON text, or null when the session or request
                // failed. On failure the icon stays unset.
                acct.setRemark(myInfo == null ? null : myInfo.toString());
                if (myInfo instanceof JSONObject) {
                    // Reads picture.data.url, the field getMyInfo asked for at 200x200.
                    acct.setIcon(((JSONObject) myInfo).optJSONObject("picture").optJSONObject("data").optString("url"));
                }
                queryMyAccountFinished(acct);
            }
        });

    }

    @Override
    public void share(ShareInfo shareInfo) {
        UniSdkUtils.i(TAG, "share");
        UniSdkUtils.d(TAG, "shareInfo=" + shareInfo);
        // A null share is reported as failed at once, before anything is cached.
        if (null == shareInfo) {
            UniSdkUtils.i(TAG, "shareInfo is null");
            shareFinished(false);
            return;
        }
        // Kept until shareFinished clears it.
        mCachedInfo = shareInfo;
        int shareChannel = shareInfo.getShareChannel();
        // Channel 115 goes to Messenger, 116 to opening a page to like, 307 to the Instagram story
        // share, and any other channel to a Facebook share by type.
        if (115 == shareChannel) {
            share2FacebookMessenger(shareInfo);
        } else if (116 == shareChannel) {
            share2FbLikeNew(shareInfo);
        }else if(307 == shareChannel){
            InstagramShare.share((Activity) myCtx,shareInfo,this);
        } else {
            share2Facebook(shareInfo);
        }

    }

    @Override
    public void shareFinished(boolean success) {
        // Records whether the Facebook app is installed before the base class reports the result,
        // so a share listener can read the flag when it is called.
        SdkMgr.getInst().setPropInt("UNISDK_IS_FB_APP_INSTALLED", hasPlatform("facebook") ? 1 : 0);
        super.shareFinished(success);
        mCachedInfo = null;
    }


    /**
     * Holds the ShareInfo passed to share. Cleared by shareFinished.
     */
    private ShareInfo mCachedInfo = null; // 专门为了缓存share接口传入的info


    @Override
    public boolean hasPlatform(String platformId) {
        // Matching is case-insensitive, so "Messenger" and "FACEBOOK" both work. Any other id, or
        // an empty one, returns false.
        UniSdkUtils.i(TAG, "hasPlatform: " + platformId);
        if (TextUtils.isEmpty(platformId)) {
            return false;
        }
        final String id = platformId.toLowerCase();
        if (id.equals("messenger")) {
            return hasInstallFbApp("com.facebook.orca");
        }
        if (id.equals("facebook")) {
            return hasInstallFbApp("com.facebook.katana");
        }
        return false;
    }

    /**
     * 通过 facebook intent 分享
     */
    private void share2FacebookThroughIntent(ShareInfo shareInfo) {
        // Sends ACTION_SEND straight to a share handler in the Facebook app. Links go as plain
        // text, while images and videos go as FileProvider content URIs. Any other type carries
        // only the title and subject. The result comes back under REQUEST_CODE_SHARE_TO_FB_INTENT.
        UniSdkUtils.i(TAG, "share2FacebookThroughIntent");
        String shareType = shareInfo.getType();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TITLE, shareInfo.getTitle());
        intent.putExtra(Intent.EXTRA_SUBJECT, shareInfo.getDesc());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName("com.facebook.katana",
                "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias"));
        // Type matching here ignores case, so "type_link" also selects the link branch.
        if ("TYPE_LINK".equalsIgnoreCase(shareType)) {
            intent.putExtra(Intent.EXTRA_TEXT, "" + shareInfo.getLink());
            intent.setType("text/plain");
        } else if ("TYPE_IMAGE".equalsIgnoreCase(shareType)) {
            String image = shareInfo.getImage();
            // Without an image path it logs and returns before any activity starts.
            if (TextUtils.isEmpty(image)) {
                UniSdkUtils.e(TAG, "use ShareInfo.setImage(path) to set your image path to share");
                return;
            }
            Uri u = getUriForFile(image);
            intent.putExtra(Intent.EXTRA_STREAM, u);
            intent.setType("image/*");
            // The content URI from FileProvider is only readable by the Facebook app once read
            // permission is granted to it.
            myCtx.grantUriPermission("com.facebook.katana", u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else if ("TYPE_VIDEO".equalsIgnoreCase(shareType)) {
            Uri u = getUriForFile(shareInfo.getVideoUrl());
            intent.putExtra(Intent.EXTRA_STREAM, u);
            intent.setType("video/*");
            myCtx.grantUriPermission("com.facebook.katana", u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // If the explicit component cannot be started, a chooser is shown for the same intent,
        // limited to the Facebook package.
        boolean resolved = true;
        try {
            ((Activity) myCtx).startActivityForResult(intent, REQUEST_CODE_SHARE_TO_FB_INTENT);
        } catch (Throwable e) {
            resolved = false;
        }
        if (!resolved) {
            intent.setPackage("com.facebook.katana");
            ((Activity) myCtx).startActivityForResult(Intent.createChooser(intent, "Share to"), REQUEST_CODE_SHARE_TO_FB_INTENT);
        }
    }

    Uri getUriForFile(String fileUri) {
        // The authority is the app's package name plus ".fb.fileprovider". For the package
        // com.example.game that is com.example.game.fb.fileprovider. It must match a provider in
        // the manifest, and FileProvider throws IllegalArgumentException for a file outside that
        // provider's configured paths.
        Uri result = FileProvider.getUriForFile(
                myCtx, myCtx.getPackageName() + ".fb.fileprovider", new File(fileUri));
        UniSdkUtils.i(TAG, fileUri + " : " + result);
        return result;
    }

    /**
     * The result code is not checked, so any return from the Instagram activity counts as a
     * successful share.
     */
    private void share2InstagramCallback(int requestCode) {
        if (REQUEST_CODE_SHARE_INSTAGRAM_STORY == requestCode) {
            shareFinished(true);
        }
    }

    /**
     * Any return from the Facebook intent share counts as success, whatever the result code.
     */
    private void share2FbIntentCallback(int requestCode) {
        if (REQUEST_CODE_SHARE_TO_FB_INTENT == requestCode) {
            shareFinished(true);
        }
    }

    /**
     * Any return from Messenger under its request code counts as success, whatever the result
     * code.
     */
    private void share2FbMessengerCallback(int requestCode) {
        if (REQUEST_CODE_SHARE_TO_MESSENGER == requestCode) {
            shareFinished(true);
        }
    }

    /* ************************************** share end ********************************* */
    @Override
    public void exit() {
        // Both trackers are stopped before the base exit runs, so token changes after exit no
        // longer write the ids into the props.
        UniSdkUtils.i(TAG, "exit");
       if(accessTokenTracker!=null){
           accessTokenTracker.stopTracking();
       }
        if(profileTracker!=null){
            profileTracker.stopTracking();
        }
        super.exit();
    }

    @Override
    public void extendFunc(String params){
        // params must be a JSON object whose methodId is getFacebookLike or getFacebookLikes, in
        // any case, for example {"methodId":"getFacebookLikes"}. Other ids are ignored. Invalid
        // JSON is logged and dropped without a reply.
        UniSdkUtils.i(TAG, "extend: " + params);
        try {
            final JSONObject json = new JSONObject(params);
            final String methodId = json.optString("methodId");
            if("getFacebookLike".equalsIgnoreCase(methodId) || "getFacebookLikes".equalsIgnoreCase(methodId)){
                getUserLikes(methodId);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Asks for the user_likes read permission and then GETs /me/likes. It replies through
     * extendFuncCall with {"methodId":..., "data":[...]}, or with an "error" reply from
     * likesFailed.
     */
    private void getUserLikes(final String methodId) {
        checkSession(new SessionCallback() {
            @Override
            public void call(LoginResult result) {
                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                                                        "/me/likes",
                                                        null,
                                                        HttpMethod.GET,
                                                        new GraphRequest.Callback() {
                                                            @Override
                                                            public void onCompleted(GraphResponse response) {
                                                                UniSdkUtils.i(TAG, "/me/likes response: " + response);
                                                                try{
                                                                    final JSONObject callbackObj = new JSONObject();
                                                                    callbackObj.putOpt("methodId", methodId);
                                                                    // If the reply has no data array, such as on a Graph
                                                                    // error, the reply carries the error instead.
                                                                    callbackObj.putOpt("data", response.getJSONObject().getJSONArray("data"));
                                                                    extendFuncCall(callbackObj.toString());
                                                                }catch(Exception e){
                                                                    e.printStackTrace();
                                                                    // The reason is the Graph error when the response
                                                                    // has one, and otherwise the exception thrown while
                                                                    // building the reply.
                                                                    likesFailed(methodId, String.valueOf(response.getError() != null ? response.getError() : e));
                                                                }
                                                            }
                                                        });
                request.executeAsync();
            }

            @Override
            public void fail(int code) {
                // Cancel gives code 1 and error gives code 10 in the reason text.
                likesFailed(methodId, "facebook login failed, code=" + code);
            }
        }, true, Permission.USER_LIKES);
    }

    /**
     * Replies to a likes request that has no data: the methodId and the reason under "error".
     */
    private void likesFailed(String methodId, String error) {
        try {
            extendFuncCall(new JSONObject().put("methodId", methodId).put("error", error).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With bRead true the permissions are asked for as read permissions, otherwise as publish
     * permissions. Only getRtmp passes false. When the current token already covers them, cb.call
     * runs synchronously on the calling thread.
     */
    private void checkSession(final SessionCallback cb, final boolean bRead, final String... permissions) {
        UniSdkUtils.i(TAG, "checkSession, bRead=" + bRead);
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        UniSdkUtils.i(TAG, "getCurrentAccessToken: " + accessToken);
        if (permissionEnough(accessToken, permissions)) {
            UniSdkUtils.i(TAG, "no more auth");
            // A token can exist without FB_UID being set, as with a token restored at startup, so
            // the ids are filled in before the caller continues.
            if (TextUtils.isEmpty(getPropStr("FB_UID", null))) {
                dealOnSuccess(accessToken);
            }
            // The LoginResult is built from the existing token. Its recently granted set is the
            // token's full permission set.
            cb.call(new LoginResult(accessToken, accessToken.getPermissions(), accessToken.getDeclinedPermissions()));
            return;
        }
        // A new callback is registered on each check that needs a login. The login result reaches
        // it through callbackManager when sdkOnActivityResult is called.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        UniSdkUtils.d(TAG, "checkSession onSuccess, result=" + loginResult);
                        AccessToken accessToken = loginResult.getAccessToken();
                        // The ids are stored before cb.call, so callers can already read FB_UID
                        // and CHANNEL_UID.
                        dealOnSuccess(accessToken);
                        cb.call(loginResult);
                    }

                    // Cancel and error report to the caller's own fail: a login reports loginDone,
                    // a friend query, a likes query or a share its own finished callback.
                    @Override
                    public void onCancel() {
                        UniSdkUtils.d(TAG, "on login callback, login cancelled");
                        cb.fail(1);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        UniSdkUtils.d(TAG, "on login callback, login failed, errorMsg=" + error.getMessage());
                        cb.fail(10);
                    }
                });
        // Asks only for the permissions given here. Any already granted remain on the token.
        List<String> perms = Arrays.asList(permissions);
        if (bRead) {
            LoginManager.getInstance().logInWithReadPermissions((Activity) myCtx, perms);
        } else {
            LoginManager.getInstance().logInWithPublishPermissions((Activity) myCtx, perms);
        }
    }

    /**
     * Returns false for a null token and true when no permissions are asked for. Otherwise every
     * one must be granted. With {public_profile} granted and user_friends asked for, the result is
     * false and checkSession starts a login.
     */
    private boolean permissionEnough(AccessToken accessToken, String... permissions) {
        boolean result = false;
        if (accessToken == null) {
            return result;
        }
        if (permissions == null
                || permissions.length == 0) {
            return true;
        }
        Set<String> granted = accessToken.getPermissions();
        UniSdkUtils.i(TAG, "permissionEnough: " + Arrays.toString(permissions));
        UniSdkUtils.i(TAG, "owning: " + granted);
        result = true;
        for (String per : permissions) {
            // The loop checks all entries even after a miss, and one missing permission keeps the
            // result false.
            result = (result && granted.contains(per));
        }

        return result;
    }

    /**
     * Writes the user id into both this instance's props and the SdkMgr props, plus the token
     * string under FB_SESSION. A null token changes nothing.
     */
    private void dealOnSuccess(AccessToken accessToken) {
        if (accessToken != null) {
            String id = accessToken.getUserId();
            UniSdkUtils.d(TAG, "fbid=" + id);
            setPropStr("FB_UID", id);
            setPropStr("CHANNEL_UID", id);
            SdkMgr.getInst().setPropStr("FB_UID", id);
            SdkMgr.getInst().setPropStr("CHANNEL_UID", id);
            SdkMgr.getInst().setPropStr("FB_SESSION", accessToken.getToken());
        }
    }

    private void share2Facebook(final ShareInfo shareInfo) {
        UniSdkUtils.i(TAG, "share2Facebook");
        String shareType = shareInfo.getType();
        // Checks whether the Facebook app is installed. Only the final branches use the answer.
        boolean hasFb = hasInstallFbApp("com.facebook.katana");
        // Invites, game requests, RTMP and token clearing are handled before the app check, with
        // no login here. Only getRtmp asks for a permission.
        if ("TYPE_INVITE".equals(shareType)) { //走game request
            UniSdkUtils.w(TAG, "TYPE_INVITE is no longer supported in FACEBOOK, use TYPE_GAME_REQUEST instead. Any AppInvite will lead to GameRequest");
            gameReq(shareInfo);
        } else if ("TYPE_GAME_REQUEST".equals(shareType)) {
            gameReq(shareInfo);
        } else if ("TYPE_GET_RTMP".equals(shareType)) {
            getRtmp(shareInfo);
        } else if ("TYPE_CLEAR_TOKEN".equals(shareType)) {
            clearToken();
        } else if (!hasFb) {
            checkSession(new SessionCallback() {
                @Override
                public void call(LoginResult result) {
                    doShareActions(shareInfo);
                }

                @Override
                public void fail(int code) {
                    shareFinished(false);
                }
            }, true, Permission.BASIC);
        } else {
            doShareActions(shareInfo);
        }
    }

    private void doShareActions(ShareInfo shareInfo) {
        String shareType = shareInfo.getType();
        // 未指定类型时根据内容推断
        if (TextUtils.isEmpty(shareType)) {
            if (TextUtils.isEmpty(shareInfo.getImage()) && shareInfo.getShareBitmap() == null) {
                if (!TextUtils.isEmpty(shareInfo.getLink())) {
                    shareType = "TYPE_LINK";
                } else if (!TextUtils.isEmpty(shareInfo.getVideoUrl())) {
                    shareType = "TYPE_VIDEO";
                }
            } else {
                shareType = "TYPE_IMAGE";
            }
        }
        ShareDialog shareDialog = new ShareDialog((Activity) myCtx);
        // The dialog's result goes to fbCallback through the shared callbackManager, and
        // fbCallback then calls shareFinished.
        shareDialog.registerCallback(callbackManager, fbCallback);
        if ("TYPE_LINK".equals(shareType)) {
            UniSdkUtils.i(TAG, "share link callback");
            ShareLinkContent.Builder linkBuilder = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(shareInfo.getLink()))
                    .setContentTitle(shareInfo.getTitle())
                    .setContentDescription(shareInfo.getText());
            // The image URL is only attached to a link share when one is given.
            if (!TextUtils.isEmpty(shareInfo.getImage())) {
                linkBuilder.setImageUrl(Uri.parse(shareInfo.getImage()));
            }
            shareDialog.show(linkBuilder.build());
        } else if ("TYPE_IMAGE".equals(shareType)) {
            UniSdkUtils.i(TAG, "share image callback");
            SharePhoto.Builder photoBuilder = new SharePhoto.Builder();
            // A bitmap takes priority over an image path.
            if (shareInfo.getShareBitmap() != null) {
                UniSdkUtils.i(TAG, "found share bitmap");
                photoBuilder.setBitmap(shareInfo.getShareBitmap());
            } else if (!TextUtils.isEmpty(shareInfo.getImage())) {
                UniSdkUtils.i(TAG, "not found share bitmap, but found a image uri");
                // A remote image is downloaded first. On success the whole share is restarted with
                // the ShareInfo the task returns, going through channel dispatch again.
                if (shareInfo.getImage().startsWith("http") || shareInfo.getImage().startsWith("ftp")) {
                    UniSdkUtils.i(TAG, "download it firstly");
                    DownloadImageAsyncTask.download(myCtx, shareInfo, new FbMediaProcessCallback() {
                        @Override
                        public void done(boolean success, ShareInfo newShareInfo) {
                            if (success) {
                                share(newShareInfo);
                            } else {
                                shareFinished(false);
                            }
                        }
                    });
                    return;
                }
                // A local path is turned into a FileProvider content URI before it is handed to
                // the dialog.
                photoBuilder.setImageUrl(getUriForFile(shareInfo.getImage()));
            } else {
                // With neither a bitmap nor a path, the photo is still built and shown without an
                // image.
                UniSdkUtils.e(TAG, "not found share bitmap or image uri");
            }
            SharePhoto photo = photoBuilder.build();
            shareDialog.show(new SharePhotoContent.Builder().addPhoto(photo).build());
        } else if ("TYPE_VIDEO".equals(shareType)) {
            UniSdkUtils.i(TAG, "share video callback");
            // The video must be a local file path, because it is turned into a FileProvider URI.
            ShareVideo video = new ShareVideo.Builder().setLocalUrl(getUriForFile(shareInfo.getVideoUrl())).build();
            shareDialog.show(new ShareVideoContent.Builder()
                    .setVideo(video)
                    .setContentDescription(shareInfo.getDesc())
                    .setContentTitle(shareInfo.getTitle())
                    .build());
        } else {
            UniSdkUtils.e(TAG, "no share type was set");
            shareFinished(false);
        }
    }

    private void clearToken() {
        // Logs out of the Facebook SDK and clears the stored token and both stream URLs. Success
        // is then reported synchronously.
        LoginManager.getInstance().logOut();
        SdkMgr.getInst().setPropStr("FACEBOOK_TOKEN", null);
        SdkMgr.getInst().setPropStr("FACEBOOK_STREAM_URL", null);
        SdkMgr.getInst().setPropStr("FACEBOOK_SECURE_STREAM_URL", null);
        shareFinished(true);
    }

    private void getRtmp(final ShareInfo shareInfo) {
        // Needs the publish_video publish permission. It then POSTs to /{uid}/live_videos with
        // EVERYONE privacy and stores the returned stream URLs.
        checkSession(new SessionCallback() {
            @Override
            public void call(final LoginResult loginResult) {
                // The token is stored before the request, so it is set even if creating the live
                // video fails.
                SdkMgr.getInst().setPropStr("FACEBOOK_TOKEN", loginResult.getAccessToken().getToken());
                Bundle b = new Bundle();
                String desc = shareInfo.getDesc();
                // The description falls back to the text when desc is empty. When both are empty,
                // no description is sent.
                if (TextUtils.isEmpty(desc)) desc = shareInfo.getText();
                if (!TextUtils.isEmpty(desc)) b.putString("description", desc);
                String title = shareInfo.getTitle();
                if (!TextUtils.isEmpty(title)) b.putString("title", title);
                b.putString("privacy", "{\"value\":\"EVERYONE\"}");
                GraphRequest r = new GraphRequest(AccessToken.getCurrentAccessToken(),
                        "/" + loginResult.getAccessToken().getUserId() + "/live_videos",
                        b, HttpMethod.POST, new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        UniSdkUtils.i(TAG, "/live_videos: " + response);
                        String rtmp = null;
                        String secureRtmp = null;
                        if (response != null) {
                            JSONObject obj = response.getJSONObject();
                            if (obj != null) {
                                // optString returns "" for a missing key, so a response without
                                // the URLs writes empty props and the share fails.
                                rtmp = obj.optString("stream_url");
                                secureRtmp = obj.optString("secure_stream_url");
                                SdkMgr.getInst().setPropStr("FACEBOOK_STREAM_URL", rtmp);
                                SdkMgr.getInst().setPropStr("FACEBOOK_SECURE_STREAM_URL", secureRtmp);
                            }
                        }
                        // Success needs both the plain and the secure stream URL to be non-empty.
                        shareFinished(!TextUtils.isEmpty(rtmp) && !TextUtils.isEmpty(secureRtmp));
                    }
                });
                r.executeAsync();
            }

            @Override
            public void fail(int code) {
                shareFinished(false);
            }
        }, false, Permission.PUBLISH_VIDEO);
    }

    private void gameReq(ShareInfo shareInfo) {
        UniSdkUtils.d(TAG, "gameReq");
        // The dialog's result arrives through callbackManager. Success, cancel and error each map
        // directly to shareFinished.
        final GameRequestDialog dialog = new GameRequestDialog((Activity) myCtx);
        dialog.registerCallback(callbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    @Override
                    public void onCancel() {
                        UniSdkUtils.d(TAG, "gameReq - onCancel");
                        shareFinished(false);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        UniSdkUtils.d(TAG, "gameReq - onError: " + e);
                        shareFinished(false);
                    }

                    @Override
                    public void onSuccess(GameRequestDialog.Result r) {
                        UniSdkUtils.d(TAG, "gameReq - onSuccess: " + r);
                        shareFinished(true);
                    }
                });
        String title = shareInfo.getTitle();
        String message = shareInfo.getText();
        // The message falls back from text to desc to title. With title "Join" and empty text and
        // desc, the message becomes "Join".
        if (TextUtils.isEmpty(message)) message = shareInfo.getDesc();
        if (TextUtils.isEmpty(message)) {
            UniSdkUtils.w(TAG, "invalid text or invalid desc");
            message = shareInfo.getTitle();
        }
        // An empty title always fails here, even when a message is present.
        if (TextUtils.isEmpty(message) || TextUtils.isEmpty(title)) {
            UniSdkUtils.e(TAG, "invalid title(please do shareInfo.setTitle()), share finished as error");
            shareFinished(false);
            return;
        }
        GameRequestContent c = new GameRequestContent.Builder().setTitle(title).setMessage(message).build();
        dialog.show(c);
    }


    private void share2FacebookMessenger(ShareInfo shareInfo) {
        // Routes by type. Audio and video must be local files, GIF and image may be local, remote
        // or a bitmap, and a link goes through the Messenger message dialog. Any other type fails.
        UniSdkUtils.d(TAG, "share2FacebookMessenger shareInfo:" + shareInfo.toString());
        if ("TYPE_AUDIO".equals(shareInfo.getType()) || "TYPE_VIDEO".equals(shareInfo.getType())) {
            String mimeType = "TYPE_AUDIO".equals(shareInfo.getType()) ? "audio/mpeg" : "video/mp4";
            if (TextUtils.isEmpty(shareInfo.getVideoUrl()) || shareInfo.getVideoUrl().startsWith("http") || shareInfo.getVideoUrl().startsWith("ftp")) {
                UniSdkUtils.e(TAG, "TYPE_AUDIO".equals(shareInfo.getType()) ? "please share a local audio file, use ShareInfo#setVideoUrl(localAudioFilePath)" : "please share a local video file, use ShareInfo#setVideoUrl(localVideoFilePath)");
                shareFinished(false);
                return;
            }
            Uri mediaUri = getUriForFile(shareInfo.getVideoUrl());
            shareMultimediaFileUriToFbMessenger(mimeType, mediaUri);
        } else if ("TYPE_GIF".equals(shareInfo.getType()) || "TYPE_IMAGE".equals(shareInfo.getType())) {
            String mimeType = "TYPE_GIF".equals(shareInfo.getType()) ? "image/gif" : "image/jpeg";

            // After a download or bitmap save, the method runs again with the ShareInfo the task
            // hands back. A failure ends the share.
            final FbMediaProcessCallback callback = new FbMediaProcessCallback() {
                @Override
                public void done(boolean success, ShareInfo newShareInfo) {
                    if (success) {
                        share2FacebookMessenger(newShareInfo);
                    } else {
                        shareFinished(false);
                    }
                }
            };

            // A GIF needs an image path. A bitmap alone is not accepted for GIFs.
            if ("TYPE_GIF".equals(shareInfo.getType()) && TextUtils.isEmpty(shareInfo.getImage())) {
                UniSdkUtils.e(TAG, "please share a local gif file, use ShareInfo#setImage(localGifFilePath)");
                shareFinished(false);
                return;
            }

            // An image given only as a bitmap is saved to a file first.
            if ("TYPE_IMAGE".equals(shareInfo.getType()) && TextUtils.isEmpty(shareInfo.getImage()) && shareInfo.getShareBitmap() != null) {
                SaveBitmapAsyncTask.save(myCtx, shareInfo, callback);
                return;
            }

            if (TextUtils.isEmpty(shareInfo.getImage())) {
                UniSdkUtils.e(TAG, "please share an image, use ShareInfo#setImage(imagePath) or ShareInfo#setShareBitmap(bitmap)");
                shareFinished(false);
                return;
            }

            // A remote image is downloaded before sharing.
            if (shareInfo.getImage().startsWith("http") || shareInfo.getImage().startsWith("ftp")) {
                DownloadImageAsyncTask.download(myCtx, shareInfo, callback);
                return;
            }

            Uri mediaUri = getUriForFile(shareInfo.getImage());
            shareMultimediaFileUriToFbMessenger(mimeType, mediaUri);

        } else if ("TYPE_LINK".equals(shareInfo.getType())) {
            // A link goes to Messenger only when it is installed. Otherwise the store page for
            // Messenger is opened, and the share fails.
            if (hasInstallFbApp("com.facebook.orca")) {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(shareInfo.getLink())).build();
                MessageDialog dialog = new MessageDialog((Activity) myCtx);
                dialog.registerCallback(callbackManager, mgCallback);
                MessageDialog.show((Activity) myCtx, content);
            } else {
                UniSdkUtils.e(TAG, "messenger not installed");
                // The store page is opened and the share is reported as failed at once.
                openInPlayStore(myCtx, "com.facebook.orca");
                shareFinished(false);
            }
        } else {
            UniSdkUtils.e(TAG, "no share type was set");
            shareFinished(false);
        }
    }

    private void shareMultimediaFileUriToFbMessenger(String mimeType, Uri mediaUri) {
        // Messenger can only read the FileProvider URI once read permission is granted to its
        // package. The result returns under REQUEST_CODE_SHARE_TO_MESSENGER.
        myCtx.grantUriPermission("com.facebook.orca", mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ShareToMessengerParams shareToMessengerParams =
                ShareToMessengerParams.newBuilder(mediaUri, mimeType)
                        .build();
        MessengerUtils.shareToMessenger(
                (Activity) myCtx,
                REQUEST_CODE_SHARE_TO_MESSENGER,
                shareToMessengerParams);
    }

    /**
     * Each outcome sets UNISDK_FB_SHARE_FAILURE_MESSAGE before it reports: an empty string on
     * success, "onCancel" on cancel, and the exception message on error.
     */
    private class FbCallback implements FacebookCallback<Sharer.Result> {
        @Override
        public void onSuccess(Sharer.Result result) {
            UniSdkUtils.d(TAG, "share success");
            SdkMgr.getInst().setPropStr("UNISDK_FB_SHARE_FAILURE_MESSAGE", "");
            shareFinished(true);
        }

        @Override
        public void onCancel() {
            UniSdkUtils.d(TAG, "share cancelled");
            SdkMgr.getInst().setPropStr("UNISDK_FB_SHARE_FAILURE_MESSAGE", "onCancel");
            shareFinished(false);
        }

        /**
         * True only when the Facebook app is installed and the message contains all of "API",
         * "14", "via", "web" and "app". Any null or empty message gives false.
         */
        boolean isMistake(FacebookException e) {
            if (e == null) return false;
            boolean installed = hasInstallFbApp("com.facebook.katana");
            String msg = e.getMessage();
            return installed && !TextUtils.isEmpty(msg) && msg.contains("API") && msg.contains("14") && msg.contains("via") && msg.contains("web") && msg.contains("app");
        }

        @Override
        public void onError(FacebookException e) {
            UniSdkUtils.d(TAG, "share failed, errorMsg=" + e.getMessage());
            SdkMgr.getInst().setPropStr("UNISDK_FB_SHARE_FAILURE_MESSAGE", e.getMessage());
            // The only difference between the two branches is the toast. Both report the share as
            // failed.
            if (isMistake(e)) {
                String mistake = "Fail to start up Facebook. Try open facebook app manually, then go back to game and try again.";
                Toast.makeText(myCtx, mistake, Toast.LENGTH_LONG).show();
                shareFinished(false);
            } else {
                shareFinished(false);
            }
        }
    }

    /* *********************************** messenger callback ******************************** */
    private class MgCallback extends FbCallback {
        /**
         * Success and cancel are inherited. On error only the toast text differs, and it names
         * Messenger.
         */
        @Override
        public void onError(FacebookException e) {
            UniSdkUtils.d(TAG, "share failed, errorMsg=" + e.getMessage());
            SdkMgr.getInst().setPropStr("UNISDK_FB_SHARE_FAILURE_MESSAGE", e.getMessage());
            if (isMistake(e)) {
                String mistake = "Fail to start up Messenger. Try open messenger app manually, then go back to game and try again.";
                Toast.makeText(myCtx, mistake, Toast.LENGTH_LONG).show();
                shareFinished(false);
            } else {
                shareFinished(false);
            }
        }
    }

    /**
     * share to fb like(new)
     */
    private void share2FbLikeNew(ShareInfo shareInfo) {
        // The page id comes from toUser, or from the title when toUser is empty. A non-numeric id
        // such as "mypage" leaves fId at 0, which skips the app route.
        UniSdkUtils.i(TAG, "share2FbLikeNew:" + shareInfo.toString());
        String fbId = shareInfo.getToUser();
        if (TextUtils.isEmpty(fbId)) {
            fbId = shareInfo.getTitle(); // 收不到toUser就到title里面去取
        }
        long fId = 0;
        try {
            fId = Long.parseLong(fbId); // 检查fbId
        } catch (Exception e) {
            e.printStackTrace();
            UniSdkUtils.e(TAG, "invalid facebook id : " + fbId);
        }

        boolean inAddress = hasInstallFbApp("com.facebook.katana") && (0 != fId);

        boolean inAddressOk = false;
        if (inAddress) {
            // 尝试address跳转
            final String inAddressUrl = "fb://page/" + fbId;
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(inAddressUrl));
            try {
                ((Activity) myCtx).startActivityForResult(intent, REQUEST_CODE_LIKE);
                // Set only when the activity starts without an exception.
                inAddressOk = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // If the app route is not taken or fails to start, the web link is opened instead. Without
        // a link, nothing opens and the share fails.
        if (!inAddress || !inAddressOk) {
            // 跳转link请求
            final String outWebAddress = shareInfo.getLink();
            // Without a link, nothing opens and the share fails at once.
            if (TextUtils.isEmpty(outWebAddress)) {
                UniSdkUtils.e(TAG, "invalid link");
                shareFinished(false);
                return;
            }

            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(outWebAddress));
            try {
                ((Activity) myCtx).startActivityForResult(intent, REQUEST_CODE_LIKE);
            } catch (Throwable e) {
                e.printStackTrace();
                shareFinished(false);
            }
        }
    }

    private void share2FbLikeCallback(int requestCode, int resultCode) {
        if (REQUEST_CODE_LIKE == requestCode) {
            // Only RESULT_OK from the opened page counts as a successful share.
            shareFinished(Activity.RESULT_OK == resultCode);
        }
    }

    @Override
    protected String specialShareChannel(ShareInfo shareInfo) {
        // Channels 108, 307, 115 and 116 are reported under this class's channel name,
        // "facebook_sdk". All others are left to the base class.
        int shareChannel = shareInfo.getShareChannel();
        if (shareChannel != 108 && shareChannel != 307 && shareChannel != 115 && shareChannel != 116) {
            return super.specialShareChannel(shareInfo);
        }
        return getChannel();
    }

    /* *********************************** like end ****************************************** */

    /**
     * check if package is installed
     */
    private boolean hasInstallFbApp(String appName) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed. Any
        // exception is taken to mean not installed.
        PackageManager pm = myCtx.getPackageManager();
        try {
            pm.getPackageInfo(appName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    // com.facebook.orca is for messenger
    private static void openInPlayStore(Context context, String appName) {
        // Tries the market: scheme first. If no app handles it, the store's web page is opened
        // with the same package id.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
        } catch (Throwable e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
        }
    }
}
