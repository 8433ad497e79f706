package com.aliyun.sdk.lighter.protocol;

/**
 * Result callback of an asynchronous handler call.
 */
public interface IBHADataCallback<T> {
    void onSuccess(T data);

    void onFail(String error);
}
