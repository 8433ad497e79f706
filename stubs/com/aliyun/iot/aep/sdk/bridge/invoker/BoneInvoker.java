// Replacement for the Bone JS-bridge core's invoker interface.
package com.aliyun.iot.aep.sdk.bridge.invoker;

import com.aliyun.iot.aep.sdk.bridge.core.context.JSContext;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneCall;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneCallback;

public interface BoneInvoker {
    void invoke(JSContext context, BoneCall call, BoneCallback syncCallback, BoneCallback asyncCallback);
}
