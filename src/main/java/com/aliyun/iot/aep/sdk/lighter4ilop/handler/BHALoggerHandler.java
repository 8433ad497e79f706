/*
 * Turns the lighter library's monitoring reports into log lines under the tag "lighter-monitor".
 * Failed alarms and levelled alarms log as warnings; alarm successes, stages and measures log as
 * info. Each method only builds one string by concatenation and sends nothing anywhere else. Null
 * arguments therefore print as "null", and maps print through their toString.
 */
package com.aliyun.iot.aep.sdk.lighter4ilop.handler;

import com.aliyun.iot.aep.sdk.log.ALog;
import com.aliyun.sdk.lighter.protocol.IBHALoggerHandler;

import java.util.Map;

/**
 * lighter 监控上报：阶段、告警与性能指标写入 SDK 日志
 */
public class BHALoggerHandler implements IBHALoggerHandler {
    private static final String TAG = "lighter-monitor";

    @Override
    public void reportAlarmSuccess(String module, String point, String json) {
        ALog.i(TAG, "alarm success " + module + "/" + point + " " + json);
    }

    @Override
    public void reportAlarmFail(String module, String point, String json, String code, String msg) {
        ALog.w(TAG, "alarm fail " + module + "/" + point + " " + json + " code=" + code + " msg=" + msg);
    }

    @Override
    public void reportAlarm(int level, String tag, String msg) {
        ALog.w(TAG, "alarm level=" + level + " " + tag + ": " + msg);
    }

    @Override
    public void reportStage(String key, Map<String, Object> params, long time) {
        ALog.i(TAG, "stage " + key + " " + params + " at " + time);
    }

    @Override
    public void reportMeasure(int level, String name, Map<String, String> metric, Map<String, Double> counter) {
        ALog.i(TAG, "measure level=" + level + " " + name + " " + metric + " " + counter);
    }
}
