/*
 * Keeps the running Application object in a static field from onCreate on; getInstance returns
 * null before that.
 */
package com.caldanex.pencilenglish.application;

import android.app.Application;

public class IApplication extends Application {

    private static IApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static IApplication getInstance() {
        return mInstance;
    }
}
