package com.aliyun.sdk.lighter.protocol;

/**
 * Receives the container logs; loggable() decides whether they are written in a release build.
 */
public interface IBHALogHandler {
    boolean loggable();

    void logi(String msg);

    void logi(String tag, String msg);

    void loge(String msg);

    void loge(String tag, String msg);

    void logd(String msg);

    void logd(String tag, String msg);

    void logw(String msg);

    void logw(String tag, String msg);
}
