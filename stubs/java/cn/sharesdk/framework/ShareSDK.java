// Stand-in for the ShareSDK sign-in/share service (not served by any registry): hands out sign-in platforms by name.
package cn.sharesdk.framework;

public class ShareSDK {
    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
