/*
 * Keeps the signed-in user, app settings, the last played item and a download size in two private
 * SharedPreferences files, "user_info" and "settings". Each getter builds a fresh bean from stored
 * keys with defaults. Each setter writes all its fields in one commit, so a read after the setter
 * returns sees the new values. Settings, play and download keys share the "settings" file, which
 * is reached through the application instance rather than a passed Context.
 */
package com.caldanex.pencilenglish.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.db.bean.PlayBean;
import com.caldanex.pencilenglish.db.bean.SettingBean;
import com.caldanex.pencilenglish.module.user.UserInfoModule;

public class SharePreferenceUtil {

    private static final String USER_INFO = "user_info";
    private static final String SETTINGS = "settings";

    private static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context, String name) {
        return getPreferences(context, name).edit();
    }

    public static UserInfoModule.DataBean getUserInfo(Context context) {
        SharedPreferences sp = getPreferences(context, USER_INFO);
        UserInfoModule.DataBean dataBean = new UserInfoModule.DataBean();
        // A missing value reads as the text "null" or 0, so callers such as Util.checkToken
        // compare with "null" to tell that no user is stored.
        dataBean.setToken(sp.getString("token", "null"));
        dataBean.setUid(sp.getInt("uid", 0));
        dataBean.setAlias(sp.getString("alias", "null"));
        dataBean.setFace(sp.getString("face", "null"));
        dataBean.setMobile(sp.getString("mobile", "null"));
        dataBean.setIpwd(sp.getInt("ipwd", 0));
        dataBean.setQq(sp.getString("qq", "null"));
        dataBean.setWeixin(sp.getString("weixin", "null"));
        return dataBean;
    }

    public static void setUserInfo(Context context, UserInfoModule module) {
        UserInfoModule.DataBean dataBean = module.getData();
        // String.valueOf turns a null field into the text "null", the same as the getter's
        // default, so a stored null and a missing key read alike.
        getEditor(context, USER_INFO)
                .putString("token", String.valueOf(dataBean.getToken()))
                .putInt("uid", dataBean.getUid())
                .putString("alias", String.valueOf(dataBean.getAlias()))
                .putString("face", String.valueOf(dataBean.getFace()))
                .putString("mobile", String.valueOf(dataBean.getMobile()))
                .putInt("ipwd", dataBean.getIpwd())
                .putString("qq", String.valueOf(dataBean.getQq()))
                .putString("weixin", String.valueOf(dataBean.getWeixin()))
                .commit();
    }

    public static void clearUserInfo(Context context) {
        // clear removes every key in user_info, so the next getUserInfo returns only defaults,
        // with token "null".
        getEditor(context, USER_INFO).clear().commit();
    }

    public static SettingBean getSettings() {
        SharedPreferences sp = getPreferences(IApplication.getInstance(), SETTINGS);
        SettingBean settingBean = new SettingBean();
        settingBean.setWake(sp.getBoolean("wake", false));
        settingBean.setCanPlay(sp.getBoolean("canPlay", false));
        // autoPlay and WIFIDownload default to true and the other settings to false when nothing
        // has been saved.
        settingBean.setAutoPlay(sp.getBoolean("autoPlay", true));
        settingBean.setWIFIDownload(sp.getBoolean("WIFIDownload", true));
        settingBean.setAutoDownload(sp.getBoolean("autoDownload", false));
        return settingBean;
    }

    public static void setSettings(SettingBean settingBean) {
        getEditor(IApplication.getInstance(), SETTINGS)
                .putBoolean("wake", settingBean.getWake())
                .putBoolean("canPlay", settingBean.getCanPlay())
                .putBoolean("autoPlay", settingBean.getAutoPlay())
                .putBoolean("WIFIDownload", settingBean.isWIFIDownload())
                .putBoolean("autoDownload", settingBean.isAutoDownload())
                .commit();
    }

    public static PlayBean getPlayBean() {
        SharedPreferences sp = getPreferences(IApplication.getInstance(), SETTINGS);
        PlayBean playBean = new PlayBean();
        // With nothing stored, aid reads 0 and finished reads false.
        playBean.setAid(sp.getInt("play_aid", 0));
        playBean.setFinished(sp.getBoolean("play_finished", false));
        return playBean;
    }

    public static void setPlayBean(PlayBean playBean) {
        getEditor(IApplication.getInstance(), SETTINGS)
                .putInt("play_aid", playBean.getAid())
                .putBoolean("play_finished", playBean.isFinished())
                .commit();
    }

    public static void setCurrentDownloadSize(long size) {
        // Replaces the single value under current_download_size in the settings file; commit
        // writes it before returning.
        getEditor(IApplication.getInstance(), SETTINGS).putLong("current_download_size", size).commit();
    }
}
