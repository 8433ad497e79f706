/*
 * Plain holder bundling a bridge call, its callback, and the target SDK name, version and service,
 * plus an Action naming the kind of request.
 */
package com.aliyun.sdk.lighter.bridge.caller.base;

import com.aliyun.iot.aep.sdk.bridge.core.service.BoneCall;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneCallback;

public class BoneCallWrapper {
    public Action action;
    public String sdkName;
    public String sdkVersion;
    public String serviceName;
    public BoneCall call;
    public BoneCallback callback;

    public enum Action{
        CALL_CONTAINER,
        CALL_SERVICE,
        GET_SERVICE
    }
}
