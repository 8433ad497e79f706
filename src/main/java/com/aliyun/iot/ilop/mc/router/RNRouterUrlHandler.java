/*
 * Opens routed URLs through the RN page router. Each asynchronous URL-handling call is passed
 * unchanged, callback included, to a RouterUrlHandler owned by this handler.
 */
package com.aliyun.iot.ilop.mc.router;

import android.content.Context;
import android.os.Bundle;

import com.aliyun.alink.page.rn.router.RouterUrlHandler;
import com.aliyun.iot.aep.component.router.AsyncUrlHandler;
import com.aliyun.iot.aep.component.router.IAsyncHandlerCallback;

/**
 * RN 路由处理器：没有 H5 路由时，通过 RN 容器打开插件面板
 */
public class RNRouterUrlHandler extends AsyncUrlHandler {
    /**
     * Created once per handler instance and reused for every URL that instance handles.
     */
    private final RouterUrlHandler rnHandler = new RouterUrlHandler();

    @Override
    protected void onUrlHandle(Context context, String url, Bundle bundle, boolean startActForResult,
                               int requestCode, IAsyncHandlerCallback handlerCallback) {
        rnHandler.doAction(context, url, bundle, startActForResult, requestCode, handlerCallback);
    }
}
