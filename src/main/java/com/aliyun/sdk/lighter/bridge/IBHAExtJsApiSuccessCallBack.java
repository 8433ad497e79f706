package com.aliyun.sdk.lighter.bridge;

public interface IBHAExtJsApiSuccessCallBack {

    void succeed(String json);

    /**
     * Like succeed, but the page keeps the request open for more results.
     */
    void successAndKeepAlive(String json);
}
