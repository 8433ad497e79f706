package com.aliyun.tg.runtime.event;

import com.alibaba.fastjson.JSONObject;

/**
 * An event of the container runtime: a type (e.g. "pageRenderEnd") and its data.
 */
public class RuntimeEvent {

    private String type;

    private JSONObject data;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
