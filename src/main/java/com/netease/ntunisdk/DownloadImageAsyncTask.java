/*
 * Downloads the share image at shareInfo's image URL, re-encodes it as a JPEG file in the app's
 * external files directory, and swaps the URL in shareInfo for that local path. An indeterminate
 * progress dialog is shown while the task runs. Closing the dialog cancels the task and reports
 * failure. Otherwise onPostExecute reports success or failure through the callback. The subclass
 * reuses the file naming, dialog and callback handling and replaces only the download step.
 */
package com.netease.ntunisdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.netease.ntunisdk.base.ShareInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings({"WeakerAccess", "unused", "ResultOfMethodCallIgnored"})
class DownloadImageAsyncTask extends AsyncTask<Void, Integer, String> {

    protected final File filePath;
    protected final ShareInfo shareInfo;
    // The fallback extension; the constructor sets it to the passed suffix before it is used.
    protected String defaultSuffix = ".jpg";
    private final WeakReference<Context> ref;
    private final FbMediaProcessCallback callback;
    private ProgressDialog progressDialog;
    private boolean canceled = false;

    DownloadImageAsyncTask(Context context, ShareInfo shareInfo, FbMediaProcessCallback callback, String url, String suffix) {
        this.shareInfo = shareInfo;
        // This must come before filePath is built, because getSuffix reads defaultSuffix; swapping
        // the order would always fall back to ".jpg".
        this.defaultSuffix = suffix;
        this.ref = new WeakReference<>(context);
        this.callback = callback;
        // The name has one-second resolution plus the URL's extension, e.g. "unifb_<seconds>.png".
        this.filePath = new File(context.getExternalFilesDir(null), "unifb_" + System.currentTimeMillis() / 1000L + getSuffix(url));
    }

    static void download(Context context, ShareInfo shareInfo, FbMediaProcessCallback callback) {
        new DownloadImageAsyncTask(context, shareInfo, callback, shareInfo.getImage(), ".jpg").execute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            URL url = new URL(shareInfo.getImage());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            if (myBitmap == null) {
                // Throwing here sends an undecodable response through the same catch, so the task
                // returns "" just as it does for a network error.
                throw new IOException("not an image: " + url);
            }
            FileOutputStream fo = new FileOutputStream(filePath);
            // The output is always JPEG at quality 80, whatever extension the file name got from
            // the URL.
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fo);
            fo.close();
            myBitmap.recycle();
            input.close();
            String image = filePath.getPath();
            shareInfo.setImage(image);
            return image;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    // Takes everything from the last '.' of the URL's last path segment, so "http://h.com/a.png?v=1"
    // gives ".png". No dot there, or a dot only at index 0, falls back to defaultSuffix.
    protected String getSuffix(String imageUrl) {
        String suffix = defaultSuffix;
        // getLastPathSegment can return null; String.valueOf turns that into "null", which has no
        // dot, so defaultSuffix is used.
        String name = String.valueOf(Uri.parse(imageUrl).getLastPathSegment());
        int index = name.lastIndexOf(".");
        int end = name.length();
        if (index > 0 && index < end) {
            suffix = name.substring(index);
        }
        return suffix;
    }

    @Override
    protected void onPostExecute(String filePath) {
        // "" marks failure. The canceled flag skips this callback once the dialog's cancel
        // listener has already reported failure.
        if (!canceled && callback != null) {
            callback.done(!"".equals(filePath), shareInfo);
        }
        progressDialog.dismiss();
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(ref.get());
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                canceled = true;
                cancel(true);
                if (callback != null) {
                    callback.done(false, shareInfo);
                }
            }
        });
        progressDialog.show();
    }
}
