/*
 * Converts between JSON text and objects with fastjson; an empty or null string gives null instead
 * of an object.
 */
package com.caldanex.pencilenglish.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

    // Throws on a shape mismatch; CommonJsonCallback handles that.
    public static Object fromJson(String json, Class<?> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return JSON.parseObject(json, clazz);
    }

    public static String toObject(Object object) {
        return JSON.toJSONString(object);
    }
}
