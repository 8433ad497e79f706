// Replacement for the Bone JS-bridge core's validation answer.
package com.aliyun.iot.aep.sdk.bridge.validator;

public interface BoneValidateListener {
    void onAuthorized();

    void onPermissionDie(String code, String message, String localizedMsg);
}
