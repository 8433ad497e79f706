/*
 * Routes a router code to a device panel. It takes the product key after the last "/" and asks
 * RouterBusiness for a router entry for that key and the bundle's iotId; on success it passes the
 * entry's URL to an H5RouterUrlHandler on the main thread. On failure it falls back to
 * OADepAdapter's RN logic, but only when the RN router class was found when this handler was
 * constructed.
 */
package com.aliyun.iot.ilop.mc.router;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.aliyun.iot.aep.component.router.AsyncUrlHandler;
import com.aliyun.iot.aep.component.router.IAsyncHandlerCallback;
import com.aliyun.iot.aep.sdk.log.ALog;
import com.aliyun.iot.ilop.mc.router.data.RouterInfo;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <pre>
 * 路由处理器
 * </pre>
 */
public class MCRouterUrlHandler extends AsyncUrlHandler {
    private static final String TAG = "router-service";
    public static final String REG_URL_HANDLER = "link://(router|plugin){1}/\\w+$";
    public static final String ProgressLoadUINeeded = "ProgressLoadUINeeded";
    /**
     * Set once in the constructor from a class-presence check and only read afterwards.
     */
    private AtomicBoolean hasRNForThisApp = new AtomicBoolean(false);

    //H5 处理器
    private H5RouterUrlHandler h5Handler = new H5RouterUrlHandler();

    public MCRouterUrlHandler() {
        // [RN module]
        hasRNForThisApp.set(Utils.hasClass("com.aliyun.alink.page.rn.router.RouterUrlHandler"));
    }

    @Override
    protected void onUrlHandle(final Context context, final String routerCode,
                               final Bundle bundle,
                               final boolean startActForResult,
                               final int requestCode,
                               final IAsyncHandlerCallback handlerCallback) {
        ALog.i(TAG, "onUrlHandle");
        final String iotId = bundle == null ? "" : bundle.getString("iotId");
        // needSync defaults to true, both when the key is absent and when there is no bundle at
        // all.
        boolean needSync = bundle == null || bundle.getBoolean("needCache", true);

        final boolean progressLoadUINeeded = bundle != null && bundle.getBoolean(ProgressLoadUINeeded, false);
        final String pk = getProductKeyFromCode(routerCode);
        RouterBusiness.getInstance().getRouter(pk, iotId, needSync, new IRouterListener() {
            @Override
            public void getRouterSuccess(final RouterInfo data) {
                // A null entry leads to no page and no callback.
                if (null != data) {
                    ALog.i(TAG, "进入到H5面板，参数为" + data.url);
                    // Posting to the main looper means h5Handler runs on the main thread, whatever
                    // thread delivers the result.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            h5Handler.doAction(context, data.url, bundle, startActForResult, requestCode, handlerCallback);
                        }
                    });

                }
            }

            @Override
            public void getRouterFailed(int errorCode, String str) {
                ALog.i(TAG, "走RN逻辑");
                // Without the RN class the request ends here and the handler callback is never
                // called.
                if (!hasRNForThisApp.get()) {
                    ALog.w(TAG, "no rn dep, return.");
                    return;
                }
                goRnLogic(progressLoadUINeeded, iotId, context, routerCode, bundle, startActForResult, requestCode, handlerCallback);
            }
        });
    }

    private String getProductKeyFromCode(String routerCode) {

        String pk = "";
        if(routerCode.contains("/")) {
            pk = routerCode.substring(routerCode.lastIndexOf("/")+1);
        }
        Log.d(TAG, "getProductKeyFromCode code:"+routerCode+" pk:"+pk);
        return pk;
    }

    private void goRnLogic(final boolean progressLoadUINeeded,
                           final String iotId,
                           final Context context, String routerCode,
                           final Bundle bundle,
                           final boolean startActForResult,
                           final int requestCode,
                           final IAsyncHandlerCallback handlerCallback) {

        if (!hasRNForThisApp.get()) {
            ALog.w(TAG, "hasRNForThisApp = false, you need to config a h5 router.");
            return;
        }

        OADepAdapter adapter = new OADepAdapter();
        adapter.goRnLogic(progressLoadUINeeded, iotId, context, routerCode, bundle, startActForResult, requestCode, handlerCallback);
    }
}
