// Replacement for the Bone JS-bridge core's call: which service method, with which JS arguments, in which mode.
package com.aliyun.iot.aep.sdk.bridge.core.service;

import org.json.JSONArray;

public class BoneCall {
    public String serviceId;
    public String methodName;
    public JSONArray args;
    public BoneCallMode mode;
}
