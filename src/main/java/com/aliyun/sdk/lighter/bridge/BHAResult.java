package com.aliyun.sdk.lighter.bridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bridge result: a result code (e.g. "BHA_NO_HANDLER") and a data object. BHACallBackContext
 * sends it to the page as {"result": code, "data": {...}}.
 */
public class BHAResult {

    private String result;

    private JSONObject data = new JSONObject();

    public void setResult(String code) {
        result = code;
    }

    public String getResult() {
        return result;
    }

    public void addData(String key, String value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setData(JSONObject data) {
        this.data = data == null ? new JSONObject() : data;
    }

    public JSONObject getData() {
        return data;
    }
}
