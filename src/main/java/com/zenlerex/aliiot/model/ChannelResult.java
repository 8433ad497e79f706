package com.zenlerex.aliiot.model;

import com.alibaba.fastjson.JSON;

/** The reply and notification payload sent to Flutter as JSON. */
public class ChannelResult {
    public boolean success;
    public String code;
    public String msg;
    public Object data;

    private ChannelResult(boolean success, String code, String msg, Object data) {
        this.success = success;
        this.code = code;
        this.msg = msg;
        // fastjson writes Android's org.json values as null / {}, so they become fastjson values.
        this.data = data instanceof org.json.JSONObject || data instanceof org.json.JSONArray ? JSON.parse(data.toString()) : data;
    }

    public static ChannelResult success(Object data) {
        return new ChannelResult(true, "0", null, data);
    }

    public static ChannelResult fail(String code, String msg) {
        return fail(code, msg, null);
    }

    public static ChannelResult fail(String code, String msg, Object data) {
        return new ChannelResult(false, code, msg, data);
    }
}
