/*
 * Receives the complete failure JSON string from BHACallBackContext: the result code together with
 * the data.
 */
package com.aliyun.sdk.lighter.bridge;

public interface IBHAJsApiFailedCallBack {

    void fail(String json);
}
