// Stand-in for the ShareSDK sign-in/share service (not served by any registry): the signed-in user's data.
package cn.sharesdk.framework;

import java.util.HashMap;

public class PlatformDb {
    static final String USER_ID = "userID";
    static final String USER_NAME = "nickname";
    static final String USER_ICON = "icon";
    private final HashMap<String, String> values = new HashMap<>();

    void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public String getUserId() {
        return values.get(USER_ID);
    }

    public String getUserName() {
        return values.get(USER_NAME);
    }

    public String getUserIcon() {
        return values.get(USER_ICON);
    }
}
