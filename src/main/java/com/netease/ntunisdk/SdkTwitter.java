/*
 * Connects a host SDK framework to Twitter: it sets up the Twitter Kit from the APP_KEY and
 * APP_SECRET props, runs login, logout and sharing, and routes JSON extension calls to Twitter
 * REST services. share() first turns a remote image or an in-memory bitmap into a local file on
 * background tasks, then composeTweet opens the installed app's composer or the Kit's composer,
 * authorizing first when needed. Outcomes return through sdkOnActivityResult, a broadcast receiver
 * and Kit callbacks, ending in shareFinished, loginDone or extendFuncCall. init must run first: it
 * builds the login callback, receiver and method set that later calls depend on.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.squareup.picasso.TwitterComposerImageClearer;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.OAuthSigning;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.internal.CommonUtils;
import com.twitter.sdk.android.core.internal.oauth.OAuth1aHeaders;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Holds one login session and one pending share at a time in its fields; mUseNativeShare, set by
 * share(), decides how composeTweet and sdkOnActivityResult treat that share.
 */
public class SdkTwitter extends SdkBase {
  // params define
  private static final String APP_KEY = "APP_KEY";
  private static final String APP_SECRET = "APP_SECRET";
  private static final String TAG = "SdkTwitter";

  private static final String METHODID_POST_STATUS_UPDATE = "postStatusUpdate";
  private static final String METHODID_GET_FRIEND_IDS = "getFriendIds";
  private static final String METHODID_GET_FOLLOWER_IDS = "getFollowerIds";
  private static final String METHODID_GET_USER_LOOKUP = "getUserLookup";

  private static final String SDK_VER = "3.1.1";
  // 分享、点赞启动的Activity 的request code
  private static final int CODE_SHARE = Math.abs(TAG.hashCode()) % 65535;
  /**
   * Derived from the tag hash, as is the share code above, so both are fixed for a build; the
   * modulo keeps them within the 16 bits that startActivityForResult request codes may use, and
   * sdkOnActivityResult checks the like code first.
   */
  private static final int CODE_LIKE = Math.abs(TAG.hashCode() + 1) % 65535;
  private static final String CHANNEL = "twitter";

  /**
   * Created lazily by getTwitterAuthClient; volatile so the double-checked lock there publishes a
   * fully built client to other threads.
   */
  private volatile TwitterAuthClient authClient;
  /**
   * Session from the last successful login, cleared on login failure.
   */
  private TwitterSession cachedTwtSession;
  /**
   * Built in performInit, so performLogin finds it null until init has succeeded.
   */
  private Callback<TwitterSession> loginCallback;
  /**
   * Names accepted by extendFunc; null until performInit succeeds, which makes extendFunc ignore
   * every call before that.
   */
  private HashSet<String> mMethodSet;

  public SdkTwitter(Context activityRef) {
    super(activityRef);
  }

  @Override
  public String getChannel() {
    return CHANNEL;
  }
  
  @Override
  public String getLoginSession() {
    // Returns the OAuth Echo header JSON that the login callback stored under SESSION, or the
    // literal text not_login.
    if (hasLogin()) return getPropStr("SESSION");
    return "not_login";
  }

  @Override
  public String getLoginUid() {
    // Empty string when logged out; otherwise the numeric Twitter user id stored as text by the
    // login callback.
    if (!hasLogin())
      return "";
    return getPropStr("UIN");
  }

  @Override
  protected String getUniSDKVersion() {
    // With SDK_VER as it stands this yields "3.1.1(4)".
    return getSDKVersion() + "(4)";
  }

  @Override
  public String getSDKVersion() {
    return SDK_VER;
  }

  /**
   * Decided anew on every share() call, including the re-entry from the image tasks; composeTweet
   * sets it to false when the app's composer can't be started, and sdkOnActivityResult reads it to
   * claim CODE_SHARE results.
   */
  private boolean mUseNativeShare = false;
  /**
   * True only after Twitter.initialize has run; share() and sdkOnActivityResult refuse to work
   * without it.
   */
  private boolean mLocalInited = false;

  // methods need to be Overrided
  @Override
  public void init(OnFinishInitListener listener) {
    UniSdkUtils.d(TAG, "twitter init");

    // The code from performInit (0 or 1) reaches the listener, but the native-share prop and the
    // SHARE_WITH_306 feature below are set whatever it is.
    int errorCode = performInit();
    SdkMgr.getInst().setPropInt("SHARE_WITH_NATIVE_TWITTER", 1);
    setFeature("SHARE_WITH_306", true); // 走SDK分享

    if (null != listener)
      listener.finishInit(errorCode);
  }

  @Override
  public void login() {
    UniSdkUtils.d(TAG, "performLogin");
    performLogin();
  }

  @Override
  public void logout() {
    UniSdkUtils.d(TAG, "logout");
    // Drops the Kit's stored session, so the next composeTweet or extendFunc has to authorize
    // again.
    TwitterCore.getInstance().getSessionManager().clearActiveSession();
    resetCommonProp();
    logoutDone(0);
  }

  @Override
  public void share(ShareInfo shareInfo) {
    // Before init the call returns without shareFinished, so the caller gets no share result at
    // all.
    if (!mLocalInited) {
      UniSdkUtils.e(TAG, "SdkTwitter not initilized. call ntInit(...) before all other functions");
      return;
    }
    if (null == shareInfo) {
      UniSdkUtils.e(TAG, "null ShareInfo instance!");
      shareFinished(false);
      return;
    }

    UniSdkUtils.d(TAG, "share: " + shareInfo.toString());

    // Channel 306 does not post anything; toTwPage opens a profile or link, and its result comes
    // back under CODE_LIKE.
    if (306 == shareInfo.getShareChannel()) {
      toTwPage(shareInfo);
      return;
    }

    final String imagePath = shareInfo.getImage();
    final String url = shareInfo.getLink();
    final String text = shareInfo.getText();
    Bitmap bmp = shareInfo.getShareBitmap();

    // Native sharing needs the prop set by init, the Twitter app installed, and an app version
    // outside VER_BLACK.
    mUseNativeShare =
        (1 == SdkMgr.getInst().getPropInt("SHARE_WITH_NATIVE_TWITTER", 0)) && hasInstallApp("com.twitter.android")
            && !isBlackListVersion();

    // An http, https or ftp image goes to the download task, which calls share() again with a
    // local path, so this branch is not taken twice; if the download fails the image becomes ""
    // and the bitmap branch is skipped too, since "" is not null.
    if (null != imagePath && (imagePath.startsWith("http") || imagePath.startsWith("ftp"))) {
      new DownloadImageAsyncTask(shareInfo, this).execute();
      return;
    } else if ((null == imagePath) && (bmp != null)) {
      // Taken only when there is no image path at all; the task saves the bitmap and re-enters
      // share() with the saved path.
      new SaveBmpAsyncTask(shareInfo, this).execute();
      return;
    }

    // Here imagePath is a local path, empty or null; composeTweet treats empty and null alike as
    // no image.
    composeTweet(text, imagePath, url);
  }
  
  @Override
  protected String specialShareChannel(ShareInfo shareInfo) {
    // Maps share channel 306 to "twitter" so it is reported as this channel; other channels keep
    // the base rule.
    if( shareInfo.getShareChannel() == 306 ) {
      return getChannel();
    }
    return super.specialShareChannel(shareInfo);
  }

  @Override
  public void checkOrder(OrderInfo orderInfo) {
    // No payment is offered; performPay fails the order at once.
    performPay(orderInfo);
  }

  @Override
  public void exit() {
    // Only a successful init registered the receiver, and it is unregistered once.
    if (null != receiver) {
      myCtx.unregisterReceiver(receiver);
      receiver = null;
    }
  }

  @Override
  public void openManager() {

  }

  @Override
  public void upLoadUserInfo() {

  }

  @Override
  public void sdkOnActivityResult(int reqCode, int resultCode, Intent data) {
    UniSdkUtils.d(TAG, "sdkOnActivityResult, req=" + reqCode + ", result=" + resultCode + ", data=" + data);
    // Order matters: a like result always counts as success whatever resultCode is, a share result
    // is claimed only while native sharing is on, and everything else goes to the auth client,
    // which finishes a pending authorize. Kit composer shares start without a result code and
    // report through the broadcast receiver instead.
    if (reqCode == CODE_LIKE) {
      shareFinished(true); // 点赞处理
    } else if ((reqCode == CODE_SHARE) && (mUseNativeShare)) {
      // Success needs both RESULT_OK and returned data from the app's composer.
      shareFinished(Activity.RESULT_OK == resultCode && null != data);
    } else if (mLocalInited) {
      // twitter分享、登录的回调处理
      getTwitterAuthClient().onActivityResult(reqCode, resultCode, data);
    } else {
      UniSdkUtils.e(TAG, "ntInit had not initialize SdkTwitter");
    }
  }

  @Override
  public void sdkOnResume() {
    UniSdkUtils.i(TAG, "sdkOnResume");
  }

  private int performInit() {
    // Both key and secret must be non-empty; otherwise it returns 1 before touching the Kit, so
    // mLocalInited, the receiver, loginCallback and mMethodSet all stay unset.
    String twtKey = getPropStr(APP_KEY);
    String twtSecret = getPropStr(APP_SECRET);
    if (TextUtils.isEmpty(twtKey) || TextUtils.isEmpty(twtSecret)) {
      UniSdkUtils.w(TAG, "empty twitter-key or empty twitter-secret");
      hasInit = false;
      return 1;
    }

    // features
    setFeature("FEATURE_HAS_SHARE", true);
    setFeature("FEATURE_HAS_LOGOUT", true);

    TwitterAuthConfig authConfig = new TwitterAuthConfig(twtKey, twtSecret);
    TwitterConfig config = new TwitterConfig.Builder(myCtx).logger(new DefaultLogger(Log.VERBOSE))
        .twitterAuthConfig(authConfig).debug(true).build();

    // Twitter.initialize has to come before any TwitterCore call, including those in composeTweet,
    // logout and extendFunc.
    Twitter.initialize(config);
    mLocalInited = true;

    // The receiver reports Kit composer shares, which are started with startActivity and have no
    // activity result; exit() unregisters it.
    receiver = new TwitterShareResultReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS");
    filter.addAction("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE");
    myCtx.registerReceiver(receiver, filter);

    loginCallback = new Callback<TwitterSession>() {
      @Override
      public void success(com.twitter.sdk.android.core.Result<TwitterSession> result) {
        // Login success stores the uid and, under SESSION, the OAuth Echo JSON from getAuthInfo,
        // which getLoginSession later returns.
        cachedTwtSession = result.data;
        TwitterAuthToken authToken = cachedTwtSession.getAuthToken();
        UniSdkUtils.d(TAG, "login success, userName=" + cachedTwtSession.getUserName() + ", userId=" + cachedTwtSession.getUserId() + ", hasTwitterToken=" + (authToken != null));
        setLoginStat(1);
        setUserInfo("UIN", String.valueOf(cachedTwtSession.getUserId()));
        JSONObject oauthConfig = getAuthInfo(result.data);
        setPropStr("SESSION", oauthConfig.toString());

        // 获取email信息
        getTwitterAuthClient().requestEmail(cachedTwtSession, new Callback<String>() {
          @Override
          public void success(com.twitter.sdk.android.core.Result<String> result) {
            UniSdkUtils.d(TAG, "get email: " + result.data);
            SdkMgr.getInst().setPropStr("UEMAIL", result.data);
            loginDone(0);
          }

          @Override
          public void failure(TwitterException exception) {
            UniSdkUtils.e(TAG, "get email fail: " + exception);
            loginDone(0);
          }
        });
      }

      @Override
      public void failure(TwitterException exception) {
        UniSdkUtils.e(TAG, "login failure, exception=" + exception);
        // Failure clears the common props and the cached session and reports code 10.
        resetCommonProp();
        cachedTwtSession = null;
        loginDone(10);
      }
    };

    /** extendFunc for twitter api statuses **/
    mMethodSet = new HashSet<String>();
    // The four names added here are the only methodId values extendFunc accepts, and the set
    // lookup is case-sensitive.
    mMethodSet.add(METHODID_POST_STATUS_UPDATE);
    mMethodSet.add(METHODID_GET_FRIEND_IDS);
    mMethodSet.add(METHODID_GET_FOLLOWER_IDS);
    mMethodSet.add(METHODID_GET_USER_LOOKUP);

    return 0;
  }

  @Override
  public boolean hasPlatform(String platform) {
    UniSdkUtils.i(TAG, "hasPlatform: " + platform);
    if (TextUtils.isEmpty(platform))
      return false;

    final String twtPkgName = "com.twitter.android";
    // The name match ignores case, so "Twitter" or "TWITTER" is true when the app package is
    // installed; any other name is false.
    if (platform.toLowerCase().equals(CHANNEL) && hasInstallApp(twtPkgName))
      return true;

    return false;
  }

  /* ************************** */
  /* new methods for social */
  /* ************************** */

  private boolean hasInstallApp(String pkgname) {
    // getPackageInfo throws when the package is absent; any Throwable is read as not installed.
    PackageManager pm = myCtx.getPackageManager();
    try {
      pm.getPackageInfo(pkgname, 0);
      return true;
    } catch (Throwable tr) {
    }
    return false;
  }

  /**
   * Resolves a local image file to a MediaStore content URI off the UI thread, then hands it to
   * composeTweet on the UI thread; the weak reference lets the SDK object be collected while the
   * task runs.
   */
  private static class GetFileUriTask extends AsyncTask<Void, Integer, Uri> {
    private String text;
    private String link;
    private File imageFile;
    private WeakReference<SdkTwitter> mRef;

    GetFileUriTask(String txt, File file, String lnk, SdkTwitter act) {
      text = txt;
      link = lnk;
      imageFile = file;
      mRef = new WeakReference<SdkTwitter>(act);
    }

    @Override
    protected Uri doInBackground(Void... params) {
      SdkTwitter target = mRef.get();
      Uri imageUri = null;
      if (null != target) {
        String filePath = imageFile.getAbsolutePath();
        try {
          // Looks up the row whose DATA column equals the file's absolute path.
          Cursor cursor = target.myCtx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
              new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
              new String[] { filePath }, null);

          if (null != cursor && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri uri = Uri.parse("content://media/external/images/media");
            imageUri = Uri.withAppendedPath(uri, "" + id);
          } else if (imageFile.exists()) {
            // 如果图片不在手机的共享图片数据库，就先把它插入。
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            // A file with no row but present on disk is inserted to obtain a content URI; a
            // missing file leaves the URI null and the tweet goes out without an image.
            imageUri = target.myCtx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          }

          if (null != cursor)
            cursor.close();
        } catch (Exception e) {
          // A query or insert error is logged and also leaves the URI null.
          UniSdkUtils.w(TAG, "" + e.toString());
        }
      }
      return imageUri;
    }

    @Override
    protected void onPostExecute(Uri result) {
      SdkTwitter target = mRef.get();
      if (null != target) {
        // Runs only if the SDK object still exists; otherwise nothing is composed and no share
        // result is sent.
        target.composeTweet(text, result, link);
      }
    }
  }

  private static String getSuffix(String imagePath) {
    if (TextUtils.isEmpty(imagePath))
      return "";

    String name = String.valueOf(Uri.parse(imagePath).getLastPathSegment());
    int lastDotIndex = name.lastIndexOf(".");
    // Keeps the extension of the last path segment, including the dot. For example,
    // "http://h.com/b.png?v=1" gives ".png". A segment with no dot, or whose only dot is at index
    // 0, gives ".jpg". An empty or null path gives "".
    return (lastDotIndex <= 0) || (lastDotIndex >= name.length()) ? ".jpg" : name.substring(lastDotIndex);
  }

  /**
   * Downloads a remote share image, re-encodes it into the app's external files directory and
   * calls share() again with the local path. The file name keeps the URL's extension, e.g.
   * "sdk-twitter-download.png", and every download overwrites the same file.
   */
  private static class DownloadImageAsyncTask extends AsyncTask<Void, Integer, String> {
    private ShareInfo shareInfo;
    private File filePath;
    private ProgressDialog progressDialog;
    private WeakReference<SdkTwitter> mRef;
    private boolean canceled = false;

    DownloadImageAsyncTask(ShareInfo info, SdkTwitter owner) {
      shareInfo = info;
      mRef = new WeakReference<SdkTwitter>(owner);
      filePath = new File(owner.myCtx.getExternalFilesDir(null), "sdk-twitter-download" + getSuffix(info.getImage()));
    }

    @Override
    protected void onPreExecute() {
      // Touches outside the dialog are ignored; cancelling it stops the task and reports the share
      // as failed at once.
      final SdkTwitter helper = mRef.get();
      if (null != helper) {
        progressDialog = new ProgressDialog(helper.myCtx);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Downloading network image\u2026");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // The flag keeps onPostExecute from starting the share after the failure has already
            // been reported.
            canceled = true;
            cancel(true); // 取消异步任务
            helper.shareFinished(false);
          }
        });
        progressDialog.show();
      }
    }

    @Override
    protected String doInBackground(Void... params) {
      String tmpPath = "";
      try {
        URL aURL = new URL(shareInfo.getImage());
        HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
        conn.setDoInput(true);
        conn.connect();
        InputStream inputStream = conn.getInputStream();
        // Decoding to a Bitmap checks that the body is an image; a null result becomes an
        // IOException so it takes the same empty-path route.
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        inputStream.close();
        if (null == bitmap) {
          throw new IOException("not an image: " + aURL);
        }
        FileOutputStream fileOutputStream = new FileOutputStream(filePath);
        // The file is always PNG, even when its name carries another extension; PNG output ignores
        // the quality argument.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        fileOutputStream.close();
        bitmap.recycle();
        tmpPath = filePath.getPath();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // On IOException, or a body that is not an image, this returns "", and the share continues
      // without an image.
      return tmpPath;
    }

    @Override
    protected void onPostExecute(String result) {
      SdkTwitter helper = mRef.get();
      if (!canceled && null != helper) {
        // Replacing the remote URL with the local path, or "", makes the re-entered share() skip
        // the download branch, so it can't loop.
        shareInfo.setImage(result);
        helper.share(shareInfo);
      }
      progressDialog.dismiss();
    }
  }

  /**
   * 用于分享Bitmap至Twitter第一步：先把bitmap保存，然后同网络图片
   */
  private static class SaveBmpAsyncTask extends AsyncTask<Void, Integer, String> {
    private ShareInfo shareInfo;
    private File filePath;
    private WeakReference<SdkTwitter> mRef;

    private ProgressDialog progressDialog;
    private boolean canceled = false;

    SaveBmpAsyncTask(ShareInfo info, SdkTwitter owner) {
      shareInfo = info;
      mRef = new WeakReference<SdkTwitter>(owner);
      filePath = new File(owner.myCtx.getExternalFilesDir(null), "sdk-twitter-save.png");
    }

    @Override
    protected void onPreExecute() {
      final SdkTwitter helper = mRef.get();
      if (null != helper) {
        progressDialog = new ProgressDialog(helper.myCtx);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Reading image\u2026");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            canceled = true;
            cancel(true); // 取消异步任务
            helper.shareFinished(false);
          }
        });
        progressDialog.show();
      }
    }

    @Override
    protected String doInBackground(Void... params) {
      try {
        // Writes the ShareInfo bitmap to the fixed file sdk-twitter-save.png, overwritten each
        // time, and then recycles it, so the caller's bitmap can't be drawn afterwards.
        Bitmap bitmap = shareInfo.getShareBitmap();
        FileOutputStream fileOutputStream = new FileOutputStream(filePath);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        fileOutputStream.close();
        bitmap.recycle();
        return filePath.getPath();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // On a write error the path is "", which share() treats as no image.
      return "";
    }

    @Override
    protected void onPostExecute(String result) {
      SdkTwitter helper = mRef.get();
      if (!canceled && null != helper) {
        // A non-null image keeps the re-entered share() from saving the bitmap a second time.
        shareInfo.setImage(result);
        helper.share(shareInfo);
      }
      progressDialog.dismiss();
    }
  }

  /**
   * 向Twitter发布多媒体内容的分发类
   */
  private void composeTweet(String text, String imagePath, String link) {
    // Empty or null paths become a null Uri; any other path becomes a file or content URI.
    if (!TextUtils.isEmpty(imagePath)) {
      File imageFile = new File(imagePath);
      Uri myUri;
      // Only the app's composer, another app, gets a FileProvider URI; getUriForFile needs a
      // provider registered under the package name plus ".tw.fileprovider" that covers this file.
      // The Kit composer is an activity of this app and gets a plain file URI.
      if (mUseNativeShare && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // Android 7.0起应用间共享文件需通过FileProvider，避免FileUriExposedException
        myUri = FileProvider.getUriForFile(myCtx, myCtx.getPackageName() + ".tw.fileprovider", imageFile);
      } else {
        myUri = Uri.fromFile(imageFile);
      }
      UniSdkUtils.i(TAG, "imageUri=" + myUri);

      composeTweet(text, myUri, link);
    } else {
      composeTweet(text, (Uri) null, link);
    }
  }

  /**
   * 借用Picasso缓存，向Twitter发布多媒体内容
   */
  private void composeTweet(String text, Uri imageUri, String link) {
    // Native sharing needs no Kit session but the Kit composer does, so without one the user goes
    // through authorize and NullSessionCallback calls this method again after login.
    TwitterSession currentSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
    if ((null == currentSession) && (!mUseNativeShare)) {
      UniSdkUtils.w(TAG, "null twitter session");
      // authorize needs a live Activity, hence the check before myCtx is cast.
      checkActivity(myCtx);
      getTwitterAuthClient().authorize((Activity) myCtx, new NullSessionCallback(text, imageUri, link));
    } else {
      final StringBuilder sb = new StringBuilder();
      if (!TextUtils.isEmpty(text)) {
        sb.append(text).append(" ");
      }
      if (!TextUtils.isEmpty(link)) {
        sb.append(link);
      }

      if (imageUri != null) {
        // Cleared before either composer loads the image, so a repeated share of the same path
        // shows the current file.
        clearPicassoCache(imageUri.toString());
      }

      if (mUseNativeShare) {
        TweetComposer.Builder builder = new TweetComposer.Builder(myCtx).text(sb.toString());
        if (null != imageUri)
          builder.image(imageUri);

        // Started for a result so sdkOnActivityResult can match it by CODE_SHARE.
        Intent intent = builder.createIntent();
        try {
          ((Activity) myCtx).startActivityForResult(intent, CODE_SHARE);
        } catch (Throwable e) {
          e.printStackTrace();
          // If the app's composer can't be started, the flag is dropped and the call repeats on
          // the Kit path; the flag stays false, so the retry happens once, and a missing session
          // then leads to authorize.
          mUseNativeShare = false;
          composeTweet(text, imageUri, link);
        }
      } else if (null != currentSession) {
        // Kit composer: started without a result code, so the outcome arrives as an UPLOAD_SUCCESS
        // or UPLOAD_FAILURE broadcast to the receiver.
        @SuppressWarnings("deprecation")
        ComposerActivity.Builder builder = new ComposerActivity.Builder(myCtx);
        if (sb.length() > 0) {
          builder.text(sb.toString());
        }
        if (null != imageUri) {
          builder.image(imageUri);
        }
        Intent intent = builder.session(currentSession).createIntent();
        myCtx.startActivity(intent);
      } else {
        UniSdkUtils.e(TAG, "session invalid...");
        shareFinished(false);
      }
    }
  }

  /**
   * 即使连续分享同一图片，也会因缓存缘故而获得上次的图片值，故使用Picasso的缓存清理
   */
  private void clearPicassoCache(String path) {
    TwitterComposerImageClearer.clearCache(myCtx, path);
  }

  /**
   * 检测
   */
  private void checkActivity(Context context) {
    // Fails when myCtx is not an Activity or is finishing; the report goes through the Kit's
    // log-or-throw helper under the Twitter tag.
    if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
      CommonUtils.logOrThrowIllegalStateException("Twitter",
          "TwitterLoginButton requires an activity. Override getActivity to provide the activity for this button.");
    }
  }

  /**
   * 检测
   */
  private void checkCallback(Callback callback) {
    // performLogin passes loginCallback here, which is null until performInit has succeeded.
    if (callback == null) {
      CommonUtils.logOrThrowIllegalStateException("Twitter", "Callback must not be null, did you call setCallback?");
    }
  }

  private static String getVersionName(Context context, String pkgName) {
    // Returns "" when the package is absent; a null versionName becomes the text "null".
    String version = "";
    // 获取packagemanager的实例
    PackageManager packageManager = context.getPackageManager();
    try {
      version = "" + packageManager.getPackageInfo(pkgName, 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return version;
  }

  /**
   * Matched as a prefix of the installed app's version name.
   */
  private static final String VER_BLACK = "8.11.0";

  private boolean isBlackListVersion() {
    final String twtPkgName = "com.twitter.android";
    String version = getVersionName(myCtx, twtPkgName);
    return version.startsWith(VER_BLACK);
  }

  /*************************************************
   * callbacks/listeners/actions *
   *************************************************/

  private TwitterShareResultReceiver receiver;

  /**
   * 接收分享结果的接收器
   */
  public class TwitterShareResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only the two actions of the filter reach this receiver; UPLOAD_SUCCESS counts as success
      // and the other action as failure.
      UniSdkUtils.d(TAG, "TwitterShareResultReceiver-onReceive: " + intent.getAction());
      boolean result = "com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction());
      shareFinished(result);
    }
  }

  /**
   * Carries a pending share across authorize: on success it posts composeTweet to the UI thread
   * with the same text, image and link, which then finds the new active session; on failure it
   * reports the share as failed.
   */
  private class NullSessionCallback extends Callback<TwitterSession> {
    private String mText;
    private String mLink;
    private Uri mImageUri;

    NullSessionCallback(String text, Uri imageUri, String link) {
      mText = text;
      mLink = link;
      mImageUri = imageUri;
    }

    @Override
    public void failure(TwitterException exception) {
      UniSdkUtils.w(TAG, "nullSessionCallback-failure: " + exception);
      shareFinished(false);
    }

    @Override
    public void success(com.twitter.sdk.android.core.Result<TwitterSession> result) {
      UniSdkUtils.d(TAG, "nullSessionCallback-success" + result);
      ((Activity) myCtx).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          composeTweet(mText, mImageUri, mLink);
        }
      });

      // Refreshes the TWITTER_AUTH_INFO prop for the newly authorized session.
      getAuthInfo(result.data);
    }
  }

  /**
   * Builds OAuth Echo headers for verify_credentials from the app config and the session token,
   * copies the X-Verify-Credentials-Authorization value under Authorization as well (optString
   * gives "" if it were absent), stores the JSON in the global TWITTER_AUTH_INFO prop and returns
   * it.
   */
  private static JSONObject getAuthInfo(TwitterSession result) {
    TwitterAuthConfig authConfig = TwitterCore.getInstance().getAuthConfig();
    OAuthSigning oauthSigning = new OAuthSigning(authConfig, result.getAuthToken());
    Map<String, String> authHeaders = oauthSigning.getOAuthEchoHeadersForVerifyCredentials();
    JSONObject jsonObject = new JSONObject(authHeaders);
    try {
      jsonObject.put("Authorization", jsonObject.optString("X-Verify-Credentials-Authorization"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    SdkMgr.getInst().setPropStr("TWITTER_AUTH_INFO", jsonObject.toString());
    return jsonObject;
  }

  /**
   * Builds echo headers through OAuth1aHeaders with an empty parameter map and the null and empty
   * arguments shown, and returns them without storing any prop.
   */
  private static JSONObject getAuthInfoForApi(TwitterSession result) {
    TwitterAuthConfig authConfig = TwitterCore.getInstance().getAuthConfig();
    OAuth1aHeaders h = new OAuth1aHeaders();
    Map<String, String> oAuthParams = new HashMap<String, String>();
    Map<String, String> authHeaders =
        h.getOAuthEchoHeaders(authConfig, result.getAuthToken(), null, "", "", oAuthParams);
    return new JSONObject(authHeaders);
  }

  /**
   * Resumes an extendFunc request once authorize has finished, either replying with auth headers
   * or resending the request.
   */
  private class NullWhenExtendCallback extends Callback<TwitterSession> {
    private JSONObject mJsonObj;
    private boolean isAuthAction;

    NullWhenExtendCallback(JSONObject jsonObj, boolean isAuthAction) {
      mJsonObj = jsonObj;
      this.isAuthAction = isAuthAction;
    }

    @Override
    public void failure(TwitterException exception) {
      UniSdkUtils.w(TAG, "NullWhenExtendCallback-failure: " + exception);
      try {
        mJsonObj.putOpt("error", "twitter authorize error, no active session");
        SdkTwitter.this.extendFuncCall(mJsonObj.toString());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public void success(com.twitter.sdk.android.core.Result<TwitterSession> result) {
      UniSdkUtils.d(TAG, "NullWhenExtendCallback-success" + result);
      // Clearing isFirstAuth lets later extendFunc calls use the session directly.
      isFirstAuth = false;
      try {
        if (isAuthAction) {
          // The auth form merges the echo headers into the request JSON and replies with it,
          // without calling any service.
          JSONObject oauth = getAuthInfoForApi(result.data);
          JsonUtil.mergeJson(oauth, mJsonObj);

          SdkTwitter.this.extendFuncCall(mJsonObj.toString());
        } else {
          // tryAgain false makes the resent request reply with an error, not authorize again, if
          // there is still no session, so it can't loop.
          mJsonObj.putOpt("tryAgain", false);
          SdkTwitter.this.extendFunc(mJsonObj.toString());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Starts true, so the first extendFunc call authorizes even when a session is already active;
   * only NullWhenExtendCallback success clears it.
   */
  private boolean isFirstAuth = true;

  /**
   * Double-checked creation: the unlocked read is the fast path, and the second read under the
   * lock keeps two threads from both building a client. The lock is the class object, shared by
   * every instance.
   */
  private TwitterAuthClient getTwitterAuthClient() {
    if (authClient == null)
      synchronized (SdkTwitter.class) {
        if (authClient == null)
          authClient = new TwitterAuthClient();
      }
    return authClient;
  }

  @Override
  public void extendFunc(String json) {
    UniSdkUtils.i(TAG, "extendFunc: " + json);
    try {
      final JSONObject jsonObject = new JSONObject(json);
      // The set lookup is exact, so a methodId differing only in case is ignored even though the
      // dispatch below compares ignoring case.
      final String methodId = jsonObject.optString("methodId");
      // An absent channel counts as this one.
      final String channel = jsonObject.optString("channel", getChannel());
      if (null == mMethodSet || !mMethodSet.contains(methodId) || !getChannel().equals(channel)) {
        UniSdkUtils.i(TAG, "not for this");
        return;
      }

      TwitterSession currentSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
      boolean tryAgainWhenNoSession = jsonObject.optBoolean("tryAgain", true);
      // With tryAgain absent or true it authorizes and then resends this JSON with tryAgain false;
      // with false it replies at once with an error.
      if (null == currentSession || isFirstAuth) {
        UniSdkUtils.i(TAG, "no active session");
        if (tryAgainWhenNoSession) {
          checkActivity(myCtx);
          getTwitterAuthClient().authorize((Activity) myCtx, new NullWhenExtendCallback(jsonObject, false));
        } else {
          jsonObject.putOpt("error", "twitter authorize error, no active session");
          SdkTwitter.this.extendFuncCall(jsonObject.toString());
        }

        return;
      }

      UniTwitterApiClient apiClient = new UniTwitterApiClient(currentSession);
      Call<ResponseBody> call = null;

      Callback<ResponseBody> callback = new Callback<ResponseBody>() {
        @Override
        public void success(com.twitter.sdk.android.core.Result<ResponseBody> result) {
          UniSdkUtils.i(TAG, "success; " + result);
          UniSdkUtils.i(TAG, "success; " + result.data);
          try {
            // The reply is the request JSON plus the result: an array goes under result, an object
            // is merged with the request by JsonUtil.mergeJson, and any other text goes under
            // result as a string.
            String resp = result.data.string();
            resp = resp.trim();
            UniSdkUtils.i(TAG, "success; " + resp);
            if (resp.startsWith("[")) {
              // jsonArray
              JSONArray arrayJson = new JSONArray(resp);
              jsonObject.putOpt("result", arrayJson);
            } else if (resp.startsWith("{")) {
              // json
              JSONObject response = new JSONObject(resp);
              JsonUtil.mergeJson(response, jsonObject);
            } else {
              // text
              jsonObject.putOpt("result", resp);
            }
            SdkTwitter.this.extendFuncCall(jsonObject.toString());
          } catch (Exception e) {
            e.printStackTrace();
            // A body that can't be read or parsed is reported through failure, which adds an error
            // key to the same request JSON.
            failure(new TwitterException("unreadable reply: " + e, e));
          }
          UniSdkUtils.i(TAG, "success; " + result.response);
        }

        @Override
        public void failure(TwitterException e) {
          UniSdkUtils.e(TAG, "failure: " + e);
          try {
            jsonObject.putOpt("error", e + "");
            SdkTwitter.this.extendFuncCall(jsonObject.toString());
          } catch (Exception e1) {
            e1.printStackTrace();
          }
        }
      };

      // Each branch reads only the fields present in the request. Absent keys give null, which is
      // passed on to the service call. Ids and coordinates are read as numbers of any JSON form
      // (a small id parses as an Integer, a whole latitude too).
      if (METHODID_POST_STATUS_UPDATE.equalsIgnoreCase(methodId)) {
        // A missing status is sent as the text EMPTY.
        String status = jsonObject.optString("status", "EMPTY");
        Long inReplyToStatusId = jsonObject.has("in_reply_to_status_id") ? jsonObject.optLong("in_reply_to_status_id") : null;
        // These casts need the JSON type to match: a string "true" for a Boolean field throws
        // ClassCastException, which the outer catch turns into an error reply.
        Boolean possiblySensitive = (Boolean)jsonObject.opt("possibly_sensitive");
        Double lat = jsonObject.has("lat") ? jsonObject.optDouble("lat") : null;
        Double lon = jsonObject.has("long") ? jsonObject.optDouble("long") : null;
        String placeId = (String)jsonObject.opt("place_id");
        Boolean displayCoordinates = (Boolean)jsonObject.opt("display_coordinates");
        Boolean trimUser = (Boolean)jsonObject.opt("trim_user");
        String mediaIds = (String)jsonObject.opt("media_ids");
        call = apiClient.getStatusesPlusServices()
            .update(status, inReplyToStatusId, possiblySensitive, lat, lon, placeId, displayCoordinates, trimUser, mediaIds);
      } else if (METHODID_GET_FRIEND_IDS.equalsIgnoreCase(methodId)) {
        Long userId = jsonObject.has("user_id") ? jsonObject.optLong("user_id") : null;
        String screenName = (String)jsonObject.opt("screen_name");
        // cursor and count must be values that opt returns as Integer; a string, or a number too
        // large for int, fails the cast and is answered by the catch at the end.
        Integer cursor = (Integer)jsonObject.opt("cursor");
        Boolean stringifyIds = (Boolean)jsonObject.opt("stringify_ids");
        Integer count = (Integer)jsonObject.opt("count");
        call = apiClient.getFriendsService().ids(userId, screenName, cursor, stringifyIds, count);
      } else if (METHODID_GET_FOLLOWER_IDS.equalsIgnoreCase(methodId)) {
        Long userId = jsonObject.has("user_id") ? jsonObject.optLong("user_id") : null;
        String screenName = (String)jsonObject.opt("screen_name");
        Integer cursor = (Integer)jsonObject.opt("cursor");
        Boolean stringifyIds = (Boolean)jsonObject.opt("stringify_ids");
        Integer count = (Integer)jsonObject.opt("count");
        call = apiClient.getFollowersService().ids(userId, screenName, cursor, stringifyIds, count);
      } else if (METHODID_GET_USER_LOOKUP.equalsIgnoreCase(methodId)) {
        // user_id is read as text; when it is empty or absent, ids is used, so {"ids":"12,34"}
        // sends "12,34", and with neither key the value is "".
        String userId = jsonObject.optString("user_id", null);
        if (TextUtils.isEmpty(userId))
          userId = jsonObject.optString("ids");
        String screenName = (String)jsonObject.opt("screen_name");
        Boolean includeEntities = (Boolean)jsonObject.opt("include_entities");
        Boolean tweetMode = (Boolean)jsonObject.opt("tweet_mode");
        // The service takes the screen name first, then the ids.
        call = apiClient.getUsersService().lookup(screenName, userId, includeEntities, tweetMode);
      }

      if (null != call) {
        // enqueue runs the request off the caller's thread and answers through the callback above.
        call.enqueue(callback);
      }
    } catch (Exception e) {
      UniSdkUtils.e(TAG, "" + e);
      // A request that parses gets the error back; a malformed one can't be told to be for this
      // channel and gets no reply.
      try {
        JSONObject reply = new JSONObject(json);
        reply.putOpt("error", e + "");
        extendFuncCall(reply.toString());
      } catch (JSONException ignored) {
      }
    }
  }

  /**
   * Needs init first, for loginCallback, and an Activity context; the result comes through
   * sdkOnActivityResult, which passes it to the auth client and so to loginCallback.
   */
  private void performLogin() {
    checkCallback(loginCallback);
    checkActivity(myCtx);
    getTwitterAuthClient().authorize((Activity) myCtx, loginCallback);
  }

  private void performPay(OrderInfo orderInfo) {
    // Every order is failed at once with status 3 and this reason.
    orderInfo.setOrderErrReason("no pay function");
    orderInfo.setOrderStatus(3);
    checkOrderDone(orderInfo);
  }

  private void toTwPage(ShareInfo shareInfo) {
    // 点赞处理
    String name = shareInfo.getToUser();
    if (TextUtils.isEmpty(name)) {
      name = shareInfo.getTitle();
    }
    String url = shareInfo.getLink();
    Intent intent = null;
    if (!TextUtils.isEmpty(name) && hasInstallApp("com.twitter.android")) {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=" + name));
    } else if (!TextUtils.isEmpty(url)) {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    } else {
      UniSdkUtils.e(TAG, "no title/toUser/link found");
      shareFinished(false);
      return;
    }

    ((Activity) myCtx).startActivityForResult(intent, CODE_LIKE);
  }

}
