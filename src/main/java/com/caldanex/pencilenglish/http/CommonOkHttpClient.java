/*
 * Sends requests through one shared OkHttp client with 30-second connect, read and write timeouts.
 * An interceptor reads the server system property on every request; when the property parses as a
 * URL, its scheme, host and port replace the request's own, and path and query are kept. get
 * enqueues the call, so it returns at once and the result reaches CommonJsonCallback on an OkHttp
 * thread.
 */
package com.caldanex.pencilenglish.http;

import com.caldanex.pencilenglish.http.listener.DisposeDataHandle;
import com.caldanex.pencilenglish.http.response.CommonJsonCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CommonOkHttpClient {

    private static final int TIME_OUT = 30;

    // When set (e.g. "http://127.0.0.1:8080"), every request goes to this scheme/host/port instead of the URL's.
    public static final String SERVER_PROPERTY = "pencilenglish.server";

    private static final OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
            .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
            .readTimeout(TIME_OUT, TimeUnit.SECONDS)
            .writeTimeout(TIME_OUT, TimeUnit.SECONDS)
            .addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    String server = System.getProperty(SERVER_PROPERTY);
                    // HttpUrl.parse returns null for text it cannot read, so a malformed property
                    // leaves requests unchanged.
                    HttpUrl target = server == null ? null : HttpUrl.parse(server);
                    if (target != null) {
                        // Example: a request for /course?page=2 with the property naming a local
                        // host on port 8080 keeps /course?page=2 but goes to that host on port
                        // 8080.
                        HttpUrl url = request.url().newBuilder()
                                .scheme(target.scheme())
                                .host(target.host())
                                .port(target.port())
                                .build();
                        request = request.newBuilder().url(url).build();
                    }
                    return chain.proceed(request);
                }
            })
            .build();

    /**
     * Despite its name it sends any request as built, including the POST from
     * createPostJSONRequest.
     */
    public static void get(Request request, DisposeDataHandle handle) {
        mOkHttpClient.newCall(request).enqueue(new CommonJsonCallback(handle));
    }
}
