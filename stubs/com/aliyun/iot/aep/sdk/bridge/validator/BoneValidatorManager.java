// Replacement for the Bone JS-bridge core's validator manager: the default validator authorizes every call.
package com.aliyun.iot.aep.sdk.bridge.validator;

public class BoneValidatorManager {
    private static final BoneValidator DEFAULT = (context, call, listener) -> listener.onAuthorized();

    public static BoneValidator getDefaultValidator() {
        return DEFAULT;
    }
}
