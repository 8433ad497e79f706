// Replacement for the Bone JS-bridge core's default invoker: ASYNC calls go to the async invoker, the rest run at once.
package com.aliyun.iot.aep.sdk.bridge.invoker;

import com.aliyun.iot.aep.sdk.bridge.core.context.JSContext;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneCall;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneCallMode;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneCallback;

public class DefaultBoneInvoker implements BoneInvoker {
    private final AsyncBoneInvoker asyncInvoker;
    private final SyncBoneInvoker syncInvoker;

    public DefaultBoneInvoker(AsyncBoneInvoker asyncInvoker, SyncBoneInvoker syncInvoker) {
        this.asyncInvoker = asyncInvoker;
        this.syncInvoker = syncInvoker;
    }

    @Override
    public void invoke(JSContext context, BoneCall call, BoneCallback syncCallback, BoneCallback asyncCallback) {
        (call.mode == BoneCallMode.ASYNC ? asyncInvoker : syncInvoker).invoke(context, call, syncCallback, asyncCallback);
    }
}
