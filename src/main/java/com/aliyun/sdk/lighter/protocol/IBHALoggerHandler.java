/*
 * Declares the metrics sink: success and failure alarms per module and point with a JSON payload,
 * leveled alarms, timed stage reports, and measures with text dimensions and numeric counters.
 */
package com.aliyun.sdk.lighter.protocol;

import java.util.Map;

/**
 * Receives the container metrics: alarms, page stages and measures.
 */
public interface IBHALoggerHandler {
    void reportAlarmSuccess(String module, String point, String json);

    void reportAlarmFail(String module, String point, String json, String code, String msg);

    void reportAlarm(int level, String tag, String msg);

    void reportStage(String key, Map<String, Object> params, long time);

    void reportMeasure(int level, String name, Map<String, String> metric, Map<String, Double> counter);
}
