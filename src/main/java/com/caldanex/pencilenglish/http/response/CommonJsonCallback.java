/*
 * Adapts OkHttp's Callback to the DisposeDataListener and target class taken from a
 * DisposeDataHandle. OkHttp calls onFailure and onResponse off the main thread; each outcome is
 * posted to a main-looper Handler, so listener methods run on the UI thread. handleResponse
 * rejects an empty body, parses it as a JSON object, and then passes on either the JSON string
 * (when there is no target class) or the object JsonUtils builds from it. Set-Cookie values are
 * collected from the headers and handed to a DisposeHandleCookieListener after the result.
 */
package com.caldanex.pencilenglish.http.response;

import android.os.Handler;
import android.os.Looper;

import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataHandle;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.http.listener.DisposeHandleCookieListener;
import com.caldanex.pencilenglish.util.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * CommonCallback 的onRepsonse Json 回调实现
 * 实现OKHttp库的Callback,将结果转换为我们需要的Json类型并交给回调监听处理。
 */

public class CommonJsonCallback implements Callback {


    protected final String RESULT_CODE = "code";
    protected final int RESULT_CODE_VALUE = 0;
    protected final String ERROR_MSG = "数据访问异常";
    protected final String EMPTY_MSG = "返回结果为空";
    protected final String JSON_MSG = "后台数据不匹配";
    /**
     * Matched case-insensitively against each header name in handleCookie.
     */
    protected final String COOKIE_STORE = "Set-Cookie";
    /**
     * 常用的错误类型：
     * 1. 网络错误或返回为空
     */
    protected final int NETWORK_ERROR = -1;
    /**
     * 2. Json 解析错误
     */
    protected final int JSON_ERROR = 0;
    /**
     * 3. 其他错误
     */
    protected final int OTHER_ERROR = 0;


    /**
     * 将其它线程的数据转发到UI线程
     */
    private Handler mDeliveryHandler;
    /**
     * mListener receives every outcome; a null mClass means success delivers the JSON text as a
     * String instead of a model object.
     */
    private DisposeDataListener mListener;
    private Class<?> mClass;

    public CommonJsonCallback(DisposeDataHandle handle) {
        this.mListener = handle.mListener;
        this.mClass = handle.mClass;
        // Bound to the main looper, so posted runnables run on the UI thread whichever thread
        // builds this callback.
        this.mDeliveryHandler = new Handler(Looper.getMainLooper());

    }

    @Override
    public void onFailure(Call call, final IOException e) {
        mDeliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener gets only NETWORK_ERROR (-1) with ERROR_MSG; the IOException's
                // details are not passed on.
                mListener.onFailure(new OkHttpException(NETWORK_ERROR, ERROR_MSG));
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read here on the worker thread, because string() blocks and can be consumed
        // only once. A connection lost while reading it is reported as a network failure.
        final String result;
        try {
            result = response.body().string();
        } catch (IOException e) {
            onFailure(call, e);
            return;
        }
        // Headers are read before posting, and onCookie runs after handleResponse, so cookies
        // arrive after onSuccess or onFailure.
        final ArrayList<String> cookieLists = handleCookie(response.headers());
        mDeliveryHandler.post(new Runnable() {
            @Override
            public void run() {
                handleResponse(result);


                if (mListener instanceof DisposeHandleCookieListener) {
                    ((DisposeHandleCookieListener) mListener).onCookie(cookieLists);
                }
            }
        });
    }

    private ArrayList<String> handleCookie(Headers headers) {

        ArrayList<String> tempList = new ArrayList<>();
        String value = null;
        // Every matching header is kept in order, so two Set-Cookie headers give a two-item list;
        // none gives an empty list, never null.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.name(i).equalsIgnoreCase(COOKIE_STORE)) {
                value = headers.value(i);
                tempList.add(value);
            }
        }
        return tempList;
    }

    private void handleResponse(Object responseObj) {
        // A null or whitespace-only body fails with EMPTY_MSG and is never parsed.
        if (responseObj == null || responseObj.toString().trim().equals("")) {
            mListener.onFailure(new OkHttpException(NETWORK_ERROR, EMPTY_MSG));
            return;
        }

        try {
            // Throws JSONException when the body is not a JSON object (an array, for example), and
            // the generic catch below handles it.
            JSONObject result = new JSONObject(responseObj.toString());
            if (mClass == null) {
                mListener.onSuccess(result.toString());
            } else {
                Object obj = JsonUtils.fromJson(result.toString(), mClass);

                // A null result from JsonUtils.fromJson is reported as a JSON_ERROR failure rather
                // than a success.
                if (obj != null) {
                    mListener.onSuccess(obj);
                } else {

                    mListener.onFailure(new OkHttpException(JSON_ERROR, JSON_MSG));
                }
            }
        } catch (ClassCastException e) {
            // When parsing fails but the body contains this marker text, the raw body is delivered
            // as a success; any other body is a failure.
            if (responseObj.toString().contains("暂无课件")) {
                mListener.onSuccess(responseObj.toString());
            } else {
                mListener.onFailure(new OkHttpException(JSON_ERROR, JSON_MSG));
            }
            e.printStackTrace();
        } catch (Exception e) {
            if (responseObj.toString().contains("暂无课件")) {
                mListener.onSuccess(responseObj.toString());
            } else {
                // Here the failure message is ERROR_MSG with the exception's toString appended.
                mListener.onFailure(new OkHttpException(JSON_ERROR, ERROR_MSG + e.toString()));
            }
            e.printStackTrace();
        }

    }

}
