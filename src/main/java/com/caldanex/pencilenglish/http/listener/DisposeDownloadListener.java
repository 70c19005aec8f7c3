package com.caldanex.pencilenglish.http.listener;

/**
 * 文件下载的回调监听
 */
public  interface DisposeDownloadListener extends  DisposeDataListener{
    /**
     * 进度
     * @param progress
     */
    void onProgress(String url,int progress);


}
