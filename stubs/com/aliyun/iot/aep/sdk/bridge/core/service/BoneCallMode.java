// Replacement for the Bone JS-bridge core's call modes.
package com.aliyun.iot.aep.sdk.bridge.core.service;

public enum BoneCallMode {
    SYNC,
    ASYNC
}
