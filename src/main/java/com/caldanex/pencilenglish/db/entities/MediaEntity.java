/*
 * Mirrors one row of the media table and is also the object handed between DownloadManager, the
 * download service and DownloadTask. It is Serializable so that DownloadManager can put it into an
 * Intent extra.
 */
package com.caldanex.pencilenglish.db.entities;

import java.io.Serializable;

public class MediaEntity implements Serializable {

    /**
     * Constants are stored in the database by name, so their spelling is part of the stored data;
     * completed is the only value the downloaded and not-downloaded queries test.
     */
    public enum DownloadStatus {
        waiting, connecting, downloading, paused, cancel, error, completed
    }

    private Long id;
    private String name;
    private String url;
    private String courseName;
    /**
     * Public and set to waiting by default, so a new entity counts as not downloaded until a
     * status is posted for it; DownloadTask writes it only on its handler's thread.
     */
    public DownloadStatus status = DownloadStatus.waiting;
    /**
     * Byte counts: currentLength is what has been written to disk, and totalLength is the length
     * reported by the server, or 0 when unknown.
     */
    private int currentLength;
    private int totalLength;
    private String time;
    /**
     * Set by DownloadTask.complete to true when the finished file was encrypted in place.
     */
    private boolean encrypt;

    public MediaEntity() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public int getCurrentLength() {
        return currentLength;
    }

    public void setCurrentLength(int currentLength) {
        this.currentLength = currentLength;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }
}
