// Stand-in for the ShareSDK WeChat platform (not served by any registry): its name.
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
