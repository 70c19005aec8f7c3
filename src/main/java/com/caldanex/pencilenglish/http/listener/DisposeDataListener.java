/*
 * Callback pair receiving a request's parsed result or its failure reason.
 */
package com.caldanex.pencilenglish.http.listener;

/**
 * 接口回调
 */

public interface DisposeDataListener {

    void onSuccess(Object responseObj);

    void onFailure(Object reasonObj);
}
