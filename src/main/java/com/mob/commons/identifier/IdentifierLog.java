/*
 * Keeps one shared logger that writes each throwable at error level, with its stack trace, under a
 * fixed tag.
 */
package com.mob.commons.identifier;

import android.util.Log;

/**
 * Logs errors met while reading identifiers.
 */
public class IdentifierLog {
    private static final String TAG = "IdentifierLog";
    private static final IdentifierLog INSTANCE = new IdentifierLog();

    public static IdentifierLog getInstance() {
        return INSTANCE;
    }

    public void log(Throwable t) {
        Log.e(TAG, t.toString(), t);
    }
}
