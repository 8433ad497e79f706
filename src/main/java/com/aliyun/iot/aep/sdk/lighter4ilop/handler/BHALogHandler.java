/*
 * Forwards the lighter library's log calls to ALog at the matching level. Single-argument forms
 * log under the fixed tag "lighter"; two-argument forms pass the caller's tag through unchanged.
 */
package com.aliyun.iot.aep.sdk.lighter4ilop.handler;

import com.aliyun.iot.aep.sdk.log.ALog;
import com.aliyun.sdk.lighter.protocol.IBHALogHandler;

/**
 * lighter 日志转发到 SDK 日志
 */
public class BHALogHandler implements IBHALogHandler {
    private static final String TAG = "lighter";

    /**
     * Returns true unconditionally, so logging is never switched off at this level.
     */
    @Override
    public boolean loggable() {
        return true;
    }

    @Override
    public void logi(String msg) {
        ALog.i(TAG, msg);
    }

    /**
     * Uses the caller's tag instead of TAG; loge, logd and logw follow the same pattern.
     */
    @Override
    public void logi(String tag, String msg) {
        ALog.i(tag, msg);
    }

    @Override
    public void loge(String msg) {
        ALog.e(TAG, msg);
    }

    @Override
    public void loge(String tag, String msg) {
        ALog.e(tag, msg);
    }

    @Override
    public void logd(String msg) {
        ALog.d(TAG, msg);
    }

    @Override
    public void logd(String tag, String msg) {
        ALog.d(tag, msg);
    }

    @Override
    public void logw(String msg) {
        ALog.w(TAG, msg);
    }

    @Override
    public void logw(String tag, String msg) {
        ALog.w(tag, msg);
    }
}
