/*
 * Holds request parameters in insertion order; put skips a pair whose key or value is null, and a
 * repeated key replaces the earlier value.
 */
package com.caldanex.pencilenglish.http.request;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

    public Map<String, String> urlParams = new LinkedHashMap<>();

    public RequestParams() {
    }

    public void put(String key, String value) {
        if (key != null && value != null) {
            urlParams.put(key, value);
        }
    }
}
