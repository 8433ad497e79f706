package com.aliyun.sdk.lighter.bridge.caller.queue;

import org.json.JSONObject;

/**
 * The result of a native call for a page callback: a status and an optional JSON message.
 */
public class PluginResult {

    public enum Status {
        OK,
        ERROR
    }

    public final Status status;

    public final JSONObject message;

    public PluginResult(Status status) {
        this(status, null);
    }

    public PluginResult(Status status, JSONObject message) {
        this.status = status;
        this.message = message;
    }
}
