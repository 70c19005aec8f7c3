// Stand-in for the ShareSDK OneKeyShare panel (not served by any registry): keeps what is to be shared;
// show() opens no share service, it only logs.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

public class OnekeyShare {
    private static final String TAG = "OnekeyShare";
    private String platform;
    private boolean ssoDisabled;
    private String title;
    private String titleUrl;
    private String text;
    private String imageUrl;
    private String url;
    private String comment;
    private String site;
    private String siteUrl;

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void disableSSOWhenAuthorize() {
        ssoDisabled = true;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    /**
     * Only logs the settings; ShareSDK's OnekeyShare opens a share panel and posts to the chosen
     * platform.
     */
    public void show(Context context) {
        Log.d(TAG, "share to " + platform + " (sso disabled " + ssoDisabled + "): " + title + " | " + titleUrl + " | "
                + text + " | " + imageUrl + " | " + url + " | " + comment + " | " + site + " | " + siteUrl);
    }
}
