/*
 * Probes a URL with a ranged GET request to learn the media's length and whether the server
 * honours byte ranges, then reports both to a ConnectListener. run() builds its own OkHttpClient
 * with 10 second connect and 20 second read timeouts and executes the call synchronously on the
 * calling thread. It closes the response in its finally block. cancel() may be called from another
 * thread while run() blocks in execute(), which is why the running flag and the call are volatile.
 */
package com.caldanex.pencilenglish.download.core;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 断点下载
 * 初步获取媒体文件长度信息,检测是否支持断点下载
 */
public class ConnectThread implements Runnable {
    private String url;
    private ConnectListener listener;
    /**
     * Set at the start of run() and cleared when it ends, whether it succeeds or fails; cancel()
     * also clears it from another thread.
     */
    private volatile boolean isRunning;
    private volatile Call call;

    public ConnectThread(String url, ConnectListener listener) {

        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        isRunning = true;
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        // The range asks for the whole file from byte 0; a server that supports ranges answers
        // 206, while one that ignores the header answers 200 with the full body.
        final Request request = new Request.Builder()
                .addHeader("RANGE", "bytes=" + 0 + "-" + Integer.MAX_VALUE)
                .url(url)
                .build();

        Response response = null;

        try {
            call = okHttpClient.newCall(request);
            // If cancel() ran before call was assigned it found null, so the call is cancelled
            // here instead; execute() then throws an IOException that reaches onConnectError.
            if (!isRunning) {
                call.cancel();
            }
            response = call.execute();
            Log.e("connect", "connect   response=" + response + "   success=" + response.isSuccessful());
            if (response != null && response.isSuccessful()) {
                // contentLength() is -1 when the server sends no length, and that -1 is passed on
                // unchanged.
                int length = (int) response.body().contentLength();
                int code = response.code();
                Log.e("Code", code+"");
                // 206 Partial Content means the range was honoured, so later downloads can resume
                // from an offset.
                boolean isRange = code == 206;

                listener.onConnected(isRange, length);
                isRunning = false;
            } else {
                // A non-2xx reply is reported by its status code as text, for example "404".
                listener.onConnectError(String.valueOf(response.code()));
            }
        } catch (IOException e) {
            listener.onConnectError(e.getMessage());
            e.printStackTrace();
        } finally {
            if (response != null) {
                response.close();
            }
            isRunning = false;
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Cancelling an in-flight call makes the blocked execute() throw, so run() ends through
     * onConnectError rather than onConnected.
     */
    public void cancel() {
        isRunning = false;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Both callbacks are invoked directly on the thread running run(), not posted to another
     * thread.
     */
    public interface ConnectListener {

        void onConnected(boolean isRangeSupport, int length);

        void onConnectError(String errorInfo);
    }
}
