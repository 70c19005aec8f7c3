/*
 * Downloads one media file on an executor thread, resuming from the bytes already on disk when the
 * server honours ranges. run asks the server for the length and for range support, streams the
 * body into the file, and retries a failed attempt after a one-second pause, up to MAX_RETRY_COUNT
 * times. Every status change goes through postStatus to the handler, which sets the status and
 * dispatches the entity on the handler's own thread. pause and cancel may come from another
 * thread: they raise a volatile flag and cancel whichever request is in flight, and the worker
 * checks the flags between steps.
 */
package com.caldanex.pencilenglish.download.core;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.caldanex.pencilenglish.db.entities.MediaEntity;
import com.caldanex.pencilenglish.download.utilities.DownloadConfig;
import com.caldanex.pencilenglish.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 单个媒体文件的下载任务，支持断点续传
 */
public class DownloadTask implements Runnable {
    private static final String TAG = "DownloadTask";
    /**
     * One static client shared by every task, so connection pooling spans downloads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    private final MediaEntity mEntity;
    private final Handler mHandler;
    private final ExecutorService mExecutor;
    /**
     * These flags and in-flight requests are volatile because pause and cancel write them from
     * another thread while the worker reads them.
     */
    private volatile boolean isPaused;
    private volatile boolean isCancelled;
    private volatile Call mCall;
    private volatile ConnectThread mConnect;
    /**
     * Set by the listener in connect and read by download, both on the worker thread.
     */
    private boolean mIsRange;
    private int mLength;
    private long mLastPost;

    public DownloadTask(MediaEntity entity, Handler handler, ExecutorService executor) {
        mEntity = entity;
        mHandler = handler;
        mExecutor = executor;
        // A finished file may be encrypted, so downloading it again starts from the beginning.
        if (entity.status == MediaEntity.DownloadStatus.completed) {
            // Example: a completed 5000-byte entity restarts with currentLength 0, so download
            // asks for bytes=0- and truncates the old file.
            entity.setCurrentLength(0);
        }
    }

    public void start() {
        // No status is posted here; connecting is posted only once the executor runs the task.
        mExecutor.execute(this);
    }

    public void pause() {
        isPaused = true;
        stopCall();
    }

    public void cancel() {
        isCancelled = true;
        stopCall();
    }

    private void stopCall() {
        // Each field is copied to a local first, so the null check and the cancel act on the same
        // object even if the worker replaces it in between.
        ConnectThread connect = mConnect;
        if (connect != null) {
            connect.cancel();
        }
        Call call = mCall;
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public void run() {
        postStatus(MediaEntity.DownloadStatus.connecting);
        File file = DownloadConfig.getInstance().getDownloadDir(mEntity.getUrl());
        // Creates the download folder; the file itself is created later by RandomAccessFile.
        file.getParentFile().mkdirs();
        int retry = 0;
        boolean done = false;
        while (!isStopped()) {
            try {
                connect();
                // A pause that lands between connect and download skips the download, and the stop
                // status is posted instead of completed.
                done = !isStopped() && download(file);
                break;
            } catch (Exception e) {
                Log.e(TAG, mEntity.getName() + " " + e.getMessage());
                // Cancelling the request makes OkHttp throw, so an exception after a pause or
                // cancel ends the loop instead of counting as a failed attempt.
                if (isStopped()) {
                    break;
                }
                // retry is compared before it is incremented, so MAX_RETRY_COUNT + 1 attempts are
                // made in all; with a limit of 2, attempts at retry 0, 1 and 2 run before error is
                // posted.
                if (retry++ >= DownloadConfig.MAX_RETRY_COUNT) {
                    postStatus(MediaEntity.DownloadStatus.error);
                    return;
                }
                // SystemClock.sleep ignores interrupts; a pause during the wait is caught by the
                // loop condition, which then leads to the paused status.
                SystemClock.sleep(1000);
            }
        }
        if (done) {
            complete(file);
        } else {
            // Reached only when paused or cancelled, including before the first attempt, and posts
            // paused or cancel.
            postStatus(stopStatus());
        }
    }

    /**
     * Asks the server, on this worker thread, for the file's length and whether it serves ranges.
     */
    private void connect() throws IOException {
        // A one-element array lets the anonymous listener hand the error text back to this method.
        final String[] error = new String[1];
        ConnectThread connect = new ConnectThread(mEntity.getUrl(), new ConnectThread.ConnectListener() {
            @Override
            public void onConnected(boolean isRangeSupport, int length) {
                mIsRange = isRangeSupport;
                mLength = length;
            }

            @Override
            public void onConnectError(String errorInfo) {
                error[0] = "connect " + errorInfo;
            }
        });
        // Published before the stop check: a pause that comes after this line cancels the probe
        // through stopCall, and one that came before is caught by the check below.
        mConnect = connect;
        if (isStopped()) {
            return;
        }
        // Called directly rather than started, so the probe runs on this worker thread and the
        // listener's results are in place once it returns.
        connect.run();
        if (error[0] != null) {
            throw new IOException(error[0]);
        }
    }

    /**
     * @return true when the whole file is written, false when paused or cancelled
     */
    private boolean download(File file) throws IOException {
        // Without range support, or with a missing or shorter file, the download restarts at the
        // length really on disk.
        int start = mIsRange ? (int) Math.min(mEntity.getCurrentLength(), file.length()) : 0;
        Request request = new Request.Builder()
                .addHeader("Range", "bytes=" + start + "-")
                .url(mEntity.getUrl())
                .build();
        // The same publish-then-check order as in connect, so stopCall can always reach this
        // request.
        mCall = CLIENT.newCall(request);
        if (isStopped()) {
            return false;
        }
        Response response = mCall.execute();
        try {
            // 416 means the requested start lies past the end of the file. Current length goes to
            // 0 and the exception below triggers a retry from byte 0; for example, 6000 saved
            // bytes of a file that is now 5000 long get 416, and the next attempt asks for
            // bytes=0-.
            if (response.code() == 416) {
                mEntity.setCurrentLength(0);
            }
            if (!response.isSuccessful()) {
                throw new IOException("response code " + response.code());
            }
            // A 200 reply carries the whole file, so writing restarts at byte 0 even when a range
            // was requested.
            if (response.code() != 206) {
                start = 0;
            }
            // A negative length from the probe, meaning unknown, is stored as 0.
            mEntity.setTotalLength(mLength < 0 ? 0 : mLength);
            mEntity.setCurrentLength(start);
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                // Truncating to start drops any bytes past the resume point: with 3000 bytes on
                // disk and start 2000, the file keeps 2000 bytes and writing continues there.
                raf.setLength(start);
                raf.seek(start);
                InputStream in = response.body().byteStream();
                byte[] buffer = new byte[8192];
                int len;
                // -1 makes the first chunk post downloading at once; later posts are at least 1000
                // ms apart.
                mLastPost = -1;
                while ((len = in.read(buffer)) != -1) {
                    // Checked once per 8 KB chunk; a read that is blocked waiting for data is
                    // ended by the cancelled request instead.
                    if (isStopped()) {
                        return false;
                    }
                    raf.write(buffer, 0, len);
                    mEntity.setCurrentLength(mEntity.getCurrentLength() + len);
                    long now = SystemClock.elapsedRealtime();
                    if (mLastPost < 0 || now - mLastPost >= 1000) {
                        mLastPost = now;
                        postStatus(MediaEntity.DownloadStatus.downloading);
                    }
                }
            } finally {
                raf.close();
            }
        } finally {
            response.close();
        }
        return true;
    }

    private void complete(File file) {
        String url = mEntity.getUrl();
        // Audio is recognised by the URL text alone: any URL containing mp3 or m4a is encrypted in
        // place before completed is posted.
        boolean audio = url.contains("mp3") || url.contains("m4a");
        if (audio) {
            // Stored encrypted; LocalVoiceActivity decrypts on open and encrypts again on close.
            Util.encrypt(file.getAbsolutePath(), true);
        }
        mEntity.setEncrypt(audio);
        // The total becomes the number of bytes actually written, which also covers servers that
        // reported no length.
        mEntity.setTotalLength(mEntity.getCurrentLength());
        mEntity.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
        postStatus(MediaEntity.DownloadStatus.completed);
    }

    private boolean isStopped() {
        return isPaused || isCancelled;
    }

    private MediaEntity.DownloadStatus stopStatus() {
        return isCancelled ? MediaEntity.DownloadStatus.cancel : MediaEntity.DownloadStatus.paused;
    }

    /**
     * The status is set on the handler's thread just before its message is handled, so a message
     * still queued never reads a later status (a final one would free the slot twice).
     */
    private void postStatus(final MediaEntity.DownloadStatus status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // dispatchMessage handles the message at once inside this runnable, so the handler
                // reads the entity with exactly this status.
                mEntity.status = status;
                mHandler.dispatchMessage(mHandler.obtainMessage(0, mEntity));
            }
        });
    }
}
