/*
 * Downloads a file from a given URL into app-private storage on a worker thread, then opens the
 * system package installer on it through a FileProvider content URI. Any exception from either
 * step is logged and a short toast is posted back on the main thread.
 */
package com.caldanex.pencilenglish.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.caldanex.pencilenglish.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载新版本安装包并打开安装界面
 */
public class UpdateService extends Service {
    private static final String TAG = "UpdateService";
    /**
     * getUriForFile fails unless this matches a FileProvider declared for the app that covers the
     * update directory; that failure ends in the download toast.
     */
    private static final String AUTHORITY = "com.caldanex.pencilenglish.fileprovider";

    private final DownloadBinder mBinder = new DownloadBinder();
    /**
     * Bound to the main looper so the failure toast is shown on the UI thread, not the worker.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class DownloadBinder extends Binder {

        /**
         * Each call starts a new thread that runs download and then install; one catch covers
         * both, so an HTTP error or a FileProvider failure gives the same toast.
         */
        public void startDownload(final String url) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        install(download(url));
                    } catch (Exception e) {
                        Log.e(TAG, "download failed: " + e.getMessage());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Util.showShortToast(UpdateService.this, "下载失败");
                            }
                        });
                    }
                }
            }).start();
        }
    }

    private File download(String url) throws IOException {
        // Only a last path segment ending in .apk is kept: /files/app-2.apk gives app-2.apk, while
        // /latest?v=3 gives latest and falls back to update.apk.
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || !name.endsWith(".apk")) {
            name = "update.apk";
        }
        File dir = new File(getFilesDir(), "update");
        // Result ignored, since false also means the directory already exists; a real failure
        // shows when the file is opened.
        dir.mkdirs();
        File apk = new File(dir, name);
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        try {
            // A non-2xx status becomes an IOException before the output file is opened, so nothing
            // is written.
            if (!response.isSuccessful()) {
                throw new IOException("response code " + response.code());
            }
            InputStream in = response.body().byteStream();
            // An existing file of the same name is overwritten.
            OutputStream out = new FileOutputStream(apk);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            response.close();
        }
        return apk;
    }

    private void install(File apk) {
        Uri uri = FileProvider.getUriForFile(this, AUTHORITY, apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed to start an activity from a service; the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
