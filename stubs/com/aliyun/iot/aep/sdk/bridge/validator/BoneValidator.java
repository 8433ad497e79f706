// Replacement for the Bone JS-bridge core's call validator.
package com.aliyun.iot.aep.sdk.bridge.validator;

import com.aliyun.iot.aep.sdk.bridge.core.context.JSContext;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneCall;

public interface BoneValidator {
    void validate(JSContext context, BoneCall call, BoneValidateListener listener);
}
