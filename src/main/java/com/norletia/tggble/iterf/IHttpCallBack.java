/*
 * Callback contract for a request: start, success without payload, or failure with code and
 * message.
 */
package com.norletia.tggble.iterf;

/**
 * 请求状态回调
 */
public interface IHttpCallBack {


    /**
     * 请求失败回调
     */
    public void onFailure(final int code, final String msg);
    /**
     * 数据请求回调
     */
    public void onSuccess();

    public void onStart();

}
