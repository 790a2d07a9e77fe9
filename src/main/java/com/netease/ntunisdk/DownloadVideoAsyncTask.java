/*
 * Downloads the media at shareInfo's video URL byte for byte into a local file, then points
 * shareInfo's video URL at that file. The dialog, the cancel handling and the callback come from
 * DownloadImageAsyncTask. The file gets the URL's own extension, and the passed suffix is used
 * only when the URL has none.
 */
package com.netease.ntunisdk;

import android.content.Context;

import com.netease.ntunisdk.base.ShareInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class DownloadVideoAsyncTask extends DownloadImageAsyncTask {

    DownloadVideoAsyncTask(Context context, ShareInfo shareInfo, FbMediaProcessCallback callback, String suffix) {
        super(context, shareInfo, callback, shareInfo.getVideoUrl(), suffix);
    }

    /**
     * The audio variant also reads getVideoUrl; the only difference is the ".mp3" fallback
     * extension.
     */
    static void downloadAudio(Context context, String filename, ShareInfo shareInfo, FbMediaProcessCallback callback) {
        new DownloadVideoAsyncTask(context, shareInfo, callback, ".mp3").execute();
    }

    static void downloadVideo(Context context, String filename, ShareInfo shareInfo, FbMediaProcessCallback callback) {
        new DownloadVideoAsyncTask(context, shareInfo, callback, ".mp4").execute();
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            URL url = new URL(shareInfo.getVideoUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream inputStream = connection.getInputStream();
            FileOutputStream outputStream = new FileOutputStream(filePath);
            int hasread;
            byte[] buf = new byte[8 * 1024];
            // read returns -1 at end of stream, so the loop stops at 0 or -1 and writes only the
            // bytes read in each pass, up to 8 KB at a time.
            while ((hasread = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, hasread);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
            String video = filePath.getPath();
            // Replaces the remote URL with the local path, so the callback sees the downloaded
            // file.
            shareInfo.setVideoUrl(video);
            return video;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
