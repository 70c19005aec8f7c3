// Stand-in for the ShareSDK sign-in/share service (not served by any registry): one sign-in platform; the sign-in
// completes at once with a user made from the platform name and the device.
package cn.sharesdk.framework;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

public class Platform {
    private static final String TAG = "Platform";
    private static final int ACTION_AUTHORIZE = 1;
    private static final int ACTION_SHOW_USER = 2;
    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    private boolean ssoSetting;

    Platform(String name) {
        this.name = name;
    }

    public void SSOSetting(boolean value) {
        ssoSetting = value;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void authorize() {
        signIn(ACTION_AUTHORIZE);
    }

    public void showUser(String account) {
        signIn(ACTION_SHOW_USER);
    }

    /**
     * Completes at once with a made-up user and no platform app, web page or network call, and
     * showUser ignores its account; ShareSDK sends authorize to the platform for the user to
     * approve.
     */
    private void signIn(final int action) {
        String device = Build.FINGERPRINT + "/" + Build.SERIAL;
        db.put(PlatformDb.USER_ID, hash(name + "/" + device));
        db.put(PlatformDb.USER_NAME, name);
        db.put(PlatformDb.USER_ICON, "");
        db.put("unionid", hash(device));
        Log.d(TAG, name + " sign-in, SSOSetting " + ssoSetting);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Platform.this, action, new HashMap<String, Object>());
            }
        });
    }

    private static String hash(String text) {
        return UUID.nameUUIDFromBytes(text.getBytes()).toString().replace("-", "").toUpperCase();
    }
}
