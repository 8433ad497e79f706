// Replacement for the Bone JS-bridge core's reply callback, given to Bone service methods.
package com.aliyun.iot.aep.sdk.bridge.core.service;

import org.json.JSONObject;

public interface BoneCallback {
    void success();

    void success(JSONObject data);

    void failed(String code, String message, String localizedMsg);

    void failed(String code, String message, String localizedMsg, JSONObject extra);
}
