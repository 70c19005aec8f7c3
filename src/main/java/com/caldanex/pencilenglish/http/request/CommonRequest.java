/*
 * Builds OkHttp requests from a URL and the map in RequestParams: the GET builder puts the entries
 * in the query string, and the POST builder serializes the same map into a JSON body.
 */
package com.caldanex.pencilenglish.http.request;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class CommonRequest {

    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    public static Request createGetRequest(String url, RequestParams params) {
        // HttpUrl.get throws IllegalArgumentException for a malformed URL, and addQueryParameter
        // encodes each key and value.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.urlParams.entrySet()) {
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return new Request.Builder().url(builder.build()).get().build();
    }

    public static Request createPostJSONRequest(String url, RequestParams params) {
        // Unlike the GET builder, this one needs non-null params.
        RequestBody body = RequestBody.create(JSON_TYPE, JSON.toJSONString(params.urlParams));
        return new Request.Builder().url(url).post(body).build();
    }
}
