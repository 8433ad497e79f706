// Stand-in for the RN panel container's router handler (a host, plain): no React Native runs here; opening
// a panel is logged and recorded, and the callback told it was handled.
package com.aliyun.alink.page.rn.router;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.aliyun.iot.aep.component.router.AsyncUrlHandler;
import com.aliyun.iot.aep.component.router.IAsyncHandlerCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RouterUrlHandler extends AsyncUrlHandler {
    private static final List<String> OPENED = new CopyOnWriteArrayList<>();

    /** The router codes of the RN panels opened so far. */
    public static List<String> openedPanels() {
        return OPENED;
    }

    @Override
    protected void onUrlHandle(Context context, String url, Bundle bundle, boolean startActForResult, int requestCode,
                               IAsyncHandlerCallback callback) {
        Log.i("RNRouterUrlHandler", "open RN panel " + url + (startActForResult ? " for result " + requestCode : ""));
        OPENED.add(url);
        if (callback != null) {
            callback.asyncHandle(true);
        }
    }
}
