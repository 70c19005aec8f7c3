/*
 * Pairs a result listener with a target class; CommonOkHttpClient.get hands it to
 * CommonJsonCallback.
 */
package com.caldanex.pencilenglish.http.listener;

public class DisposeDataHandle {

    public DisposeDataListener mListener;
    public Class<?> mClass;

    public DisposeDataHandle(DisposeDataListener listener, Class<?> clazz) {
        this.mListener = listener;
        this.mClass = clazz;
    }
}
