// Replacement for the Bone JS-bridge core's async invoker: runs the call later on the main thread.
package com.aliyun.iot.aep.sdk.bridge.invoker;

import android.os.Handler;
import android.os.Looper;

import com.aliyun.iot.aep.sdk.bridge.core.context.JSContext;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneCall;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneCallback;

public class AsyncBoneInvoker implements BoneInvoker {
    private final SyncBoneInvoker syncInvoker;

    public AsyncBoneInvoker(SyncBoneInvoker syncInvoker) {
        this.syncInvoker = syncInvoker;
    }

    @Override
    public void invoke(JSContext context, BoneCall call, BoneCallback syncCallback, BoneCallback asyncCallback) {
        new Handler(Looper.getMainLooper()).post(() -> syncInvoker.invoke(context, call, syncCallback, asyncCallback));
    }
}
