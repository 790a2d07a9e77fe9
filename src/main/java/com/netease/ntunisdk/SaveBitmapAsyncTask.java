/*
 * Writes shareInfo's in-memory share bitmap to a timestamped JPEG file in the app's external files
 * directory on a background thread. It then sets shareInfo's image to that file's path and reports
 * the result through the callback. Unlike the download tasks, it shows no progress dialog and
 * cannot be cancelled by the user.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.netease.ntunisdk.base.ShareInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@SuppressWarnings({"WeakerAccess", "unused", "ResultOfMethodCallIgnored"})
public class SaveBitmapAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private final File saveFile;
    private final FbMediaProcessCallback callback;
    private final ShareInfo shareInfo;

    private SaveBitmapAsyncTask(Context context, ShareInfo shareInfo, FbMediaProcessCallback callback) {
        this.callback = callback;
        this.shareInfo = shareInfo;
        this.saveFile = new File(context.getExternalFilesDir(null), "unifb_" + System.currentTimeMillis() / 1000L + ".jpg");
    }

    static void save(Context context, ShareInfo shareInfo, FbMediaProcessCallback callback) {
        new SaveBitmapAsyncTask(context, shareInfo, callback).execute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Bitmap myBitmap = shareInfo.getShareBitmap();
        // With no bitmap there is nothing to write, so the task reports failure without creating a
        // file.
        if (myBitmap == null) {
            return false;
        }
        try {
            OutputStream output = new FileOutputStream(saveFile);
            boolean saved = myBitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
            output.close();
            // When compress fails, the method returns before recycling, so the bitmap stays usable
            // and shareInfo's image is left unchanged.
            if (!saved) {
                return false;
            }
            myBitmap.recycle();
            shareInfo.setImage(saveFile.getPath());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            // A null result is treated as failure, so the callback always receives a plain
            // boolean.
            callback.done(success == null ? false : success, shareInfo);
        }
    }
}
