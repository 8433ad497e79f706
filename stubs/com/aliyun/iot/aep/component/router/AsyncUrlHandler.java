// Replacement for the router component's URL handler base: doAction hands the URL on to onUrlHandle.
package com.aliyun.iot.aep.component.router;

import android.content.Context;
import android.os.Bundle;

public abstract class AsyncUrlHandler {

    public void doAction(Context context, String url, Bundle bundle, boolean startActForResult, int requestCode,
                         IAsyncHandlerCallback callback) {
        onUrlHandle(context, url, bundle, startActForResult, requestCode, callback);
    }

    protected abstract void onUrlHandle(Context context, String url, Bundle bundle, boolean startActForResult,
                                        int requestCode, IAsyncHandlerCallback callback);
}
