// Replacement for the Bone JS-bridge core's method description: a service method's name and parameter types.
package com.aliyun.iot.aep.sdk.bridge.core.service;

public class BoneMethodSpec {
    public String name;
    public Class[] parameterTypes;

    public BoneMethodSpec(String name, Class[] parameterTypes) {
        this.name = name;
        this.parameterTypes = parameterTypes;
    }
}
