/*
 * Holds five independent boolean settings, all false on a new instance. Each has its own getter
 * and setter, and nothing checks one setting against another.
 */
package com.caldanex.pencilenglish.db.bean;

public class SettingBean {

    private boolean wake;
    private boolean canPlay;
    private boolean autoPlay;
    private boolean wifiDownload;
    private boolean autoDownload;

    public SettingBean() {
    }

    public boolean getWake() {
        return wake;
    }

    public void setWake(boolean wake) {
        this.wake = wake;
    }

    public boolean getCanPlay() {
        return canPlay;
    }

    public void setCanPlay(boolean canPlay) {
        this.canPlay = canPlay;
    }

    public boolean getAutoPlay() {
        return autoPlay;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The accessors for wifiDownload are spelled isWIFIDownload and setWIFIDownload, so code that
     * maps properties by accessor name sees WIFIDownload rather than the field's name.
     */
    public boolean isWIFIDownload() {
        return wifiDownload;
    }

    public void setWIFIDownload(boolean wifiDownload) {
        this.wifiDownload = wifiDownload;
    }

    public boolean isAutoDownload() {
        return autoDownload;
    }

    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }
}
