/*
 * Supplies fixed download limits and builds file paths inside a caldanex/storage folder on
 * external storage, creating that folder when the shared instance is first built.
 */
package com.caldanex.pencilenglish.download.utilities;

import android.os.Environment;

import java.io.File;

public class DownloadConfig {

    public static final int MAX_DOWNLOAD_TASKS = 1;

    public static final int MAX_DOWNLOAD_THREADS = 3;

    public static final int MIN_OPERATE_INTERVAL = 1000;

    public static final int MAX_RETRY_COUNT = 3;

    private static  DownloadConfig mInstance;

    private boolean recoverDownloadWhenStart = true;

    private File downloadDir = null;
    public DownloadConfig(){
        File dir=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/caldanex/storage/");
        if (!dir.exists()){
            dir.mkdirs();
        }
    }
    public static DownloadConfig getInstance(){
        if (mInstance==null){
            mInstance=new DownloadConfig();
        }
        return mInstance;
    }



    public boolean isRecoverDownloadWhenStart() {
        return recoverDownloadWhenStart;
    }


    public File getDownloadDir(String url) {
        String fileName=url.substring(url.lastIndexOf("/")+1,url.length());
        downloadDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/caldanex/storage/"+fileName);
        return downloadDir;
    }
}
