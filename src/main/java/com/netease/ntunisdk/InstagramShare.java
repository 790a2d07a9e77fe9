package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * Shares the image or video of a ShareInfo as the background of an Instagram story. A remote file
 * is downloaded and a bitmap is saved first, then the local file goes to Instagram through the
 * FileProvider. The result comes back through sdkOnActivityResult under CODE.
 */
class InstagramShare {

    private static final String TAG = "UniSDK InstagramShare";
    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

    /**
     * The request code of the story intent, next after the codes of SdkFacebook.
     */
    static final int CODE = 52735;

    static void share(final Activity activity, ShareInfo shareInfo, final SdkFacebook sdk) {
        UniSdkUtils.i(TAG, "share: " + shareInfo);
        // After a download or a bitmap save, the new info comes back here with a local file.
        final FbMediaProcessCallback callback = new FbMediaProcessCallback() {
            @Override
            public void done(boolean success, ShareInfo newShareInfo) {
                if (success) {
                    share(activity, newShareInfo, sdk);
                } else {
                    sdk.shareFinished(false);
                }
            }
        };
        String file;
        String mimeType;
        if ("TYPE_VIDEO".equals(shareInfo.getType())) {
            file = shareInfo.getVideoUrl();
            mimeType = "video/mp4";
            if (!TextUtils.isEmpty(file) && (file.startsWith("http") || file.startsWith("ftp"))) {
                DownloadVideoAsyncTask.downloadVideo(activity, null, shareInfo, callback);
                return;
            }
        } else {
            file = shareInfo.getImage();
            mimeType = "image/jpeg";
            if (TextUtils.isEmpty(file) && shareInfo.getShareBitmap() != null) {
                SaveBitmapAsyncTask.save(activity, shareInfo, callback);
                return;
            }
            if (!TextUtils.isEmpty(file) && (file.startsWith("http") || file.startsWith("ftp"))) {
                DownloadImageAsyncTask.download(activity, shareInfo, callback);
                return;
            }
        }
        if (TextUtils.isEmpty(file)) {
            UniSdkUtils.e(TAG, "nothing to share, use ShareInfo#setImage or ShareInfo#setVideoUrl");
            sdk.shareFinished(false);
            return;
        }
        Uri uri = sdk.getUriForFile(file);
        Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
        intent.setDataAndType(uri, mimeType);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("source_application", FacebookSdk.getApplicationId());
        activity.grantUriPermission(INSTAGRAM_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            UniSdkUtils.e(TAG, "Instagram can't take the story");
            sdk.shareFinished(false);
            return;
        }
        activity.startActivityForResult(intent, CODE);
    }
}
