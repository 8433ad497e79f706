package com.aliyun.sdk.lighter.protocol;

import com.alibaba.fastjson.JSONObject;

/**
 * Network access for the container: API calls (params "api", "data") and plain GETs (param "url").
 */
public interface IBHANetworkHandler {
    void asyncRequest(JSONObject params, IBHADataCallback<JSONObject> callback);

    /**
     * The body of the GET of params "url", or null on failure.
     */
    String syncRequest(JSONObject params);
}
