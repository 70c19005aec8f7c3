/*
 * Reports page start and end to Umeng analytics, naming each page by the class's simple name.
 */
package com.caldanex.pencilenglish.util;

import com.umeng.analytics.MobclickAgent;

public class UmengUtils {

    public static void startStatistics(Class<?> cls) {
        MobclickAgent.onPageStart(cls.getSimpleName());
    }

    public static void endStatistics(Class<?> cls) {
        MobclickAgent.onPageEnd(cls.getSimpleName());
    }
}
