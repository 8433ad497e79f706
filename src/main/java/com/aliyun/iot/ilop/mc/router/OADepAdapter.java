/*
 * Bridges login events and React Native panel launches to the rest of the app. The static
 * oaLoginAdapter registers one login listener per call, and that listener sends an in-process
 * broadcast with action com.ilop.auth.iotToken.change. The broadcast carries status invalid on
 * logout, or refreshSuccess plus identityId on login. goRnLogic posts its work to the main thread,
 * optionally downloads the plugin named by routerCode behind a progress dialog, and then hands the
 * launch to a lazily created RNRouterUrlHandler. The dialog field is shared by the load callbacks
 * and the error path, which each dismiss and clear it, and every failure sends a
 * com.ilop.open.panel.fail broadcast with the device id.
 */
package com.aliyun.iot.ilop.mc.router;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.aliyun.alink.page.rn.preload.BonePluginLoadHelper;
import com.aliyun.alink.page.rn.preload.OnLoadProgressChangedListener;
import com.aliyun.iot.aep.component.router.AsyncUrlHandler;
import com.aliyun.iot.aep.component.router.IAsyncHandlerCallback;
import com.aliyun.iot.aep.sdk.log.ALog;
import com.aliyun.iot.aep.sdk.login.ILoginStatusChangeListener;
import com.aliyun.iot.aep.sdk.login.LoginBusiness;
import com.aliyun.sdk.lighter.enhance.BHAPreloadProgressDialog;

/**
 * 依赖适配类：登录状态广播与RN插件加载逻辑
 */
public class OADepAdapter {

    private static final String TAG = "OADepAdapter";
    /**
     * Progress dialog for the current plugin download; it is set when a load starts and cleared to
     * null by whichever of onSuccess, onFailure or the catch block dismisses it.
     */
    private BHAPreloadProgressDialog mBgaProgressLoadingDialog;
    /**
     * Created on the first goRnLogic call and reused afterwards; goRnLogic casts it to
     * RNRouterUrlHandler, so it must only ever hold that type.
     */
    private AsyncUrlHandler rnHandler = null;

    /**
     * 监听登录状态变化并发送本地广播
     */
    public static void oaLoginAdapter(final Context appContext) {
        ALog.d(TAG, "oaLoginAdapter() called with: appContext = [" + appContext + "]");
        // With no context there is nothing to build or send intents with, so the listener is not
        // registered and no login broadcasts will follow.
        if (appContext == null) {
            return;
        }
        LoginBusiness.getLoginAdapter().registerLoginListener(new ILoginStatusChangeListener() {
            @Override
            public void onLoginStatusChange() {
                //登录状态改变通知
                if (!LoginBusiness.isLogin()) {
                    //退出，发送广播刷新
                    Intent intent = new Intent();
                    // Receivers match on this action and read the status extra; invalid tells them
                    // the user has logged out.
                    intent.setPackage(appContext.getPackageName());
                    intent.setAction("com.ilop.auth.iotToken.change");
                    intent.putExtra("status", "invalid");
                    // LocalBroadcastManager only reaches receivers registered in this process.
                    LocalBroadcastManager
                            .getInstance(appContext.getApplicationContext())
                            .sendBroadcast(intent);
                } else {
                    //登录，发送广播刷新
                    String userId = LoginBusiness.getUserInfo() == null ?
                            "" : LoginBusiness.getUserInfo().userId;
                    // If user info is missing, the broadcast still goes out, with an empty string
                    // as identityId.
                    ALog.i(TAG, "用户登录，userId 为：" + userId);

                    Intent intent = new Intent();
                    intent.setPackage(appContext.getPackageName());
                    intent.setAction("com.ilop.auth.iotToken.change");
                    // refreshSuccess plus identityId lets receivers reload state for the user who
                    // just logged in.
                    intent.putExtra("status", "refreshSuccess");
                    intent.putExtra("identityId", userId);
                    LocalBroadcastManager
                            .getInstance(appContext.getApplicationContext())
                            .sendBroadcast(intent);
                }

            }
        });
    }

    /**
     * 执行运行RN的分支逻辑
     *
     * @param progressLoadUINeeded 是否需要loading框
     * @param deviceId             设备ID
     * @param context              调起方Context
     * @param routerCode           路由标识，对应一个RN插件
     * @param pageParam            启动参数
     * @param forResult            是否支持startActivityForResult
     * @param requestCode          forResult=true时requestCode的值
     * @param callback             执行Callback
     */
    public void goRnLogic(final boolean progressLoadUINeeded, final String deviceId,
                          final Context context, final String routerCode,
                          final Bundle pageParam, final boolean forResult,
                          final int requestCode, final IAsyncHandlerCallback callback) {
        // Created lazily on the calling thread, then reused for later launches from this instance.
        if (rnHandler == null) {
            rnHandler = new RNRouterUrlHandler();
        }
        final RNRouterUrlHandler rHandler = (RNRouterUrlHandler) rnHandler;

        // All work, including showing the dialog, is posted to the main looper, so goRnLogic
        // returns before the panel opens and results arrive only through the callback or a
        // broadcast.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Three paths reach doAction: no loading UI wanted, plugin already loaded, or
                    // plugin download finished; only the download path shows a dialog.
                    if (progressLoadUINeeded) {
                        BonePluginLoadHelper bonePluginLoadHelper = new BonePluginLoadHelper(context);
                        if (!bonePluginLoadHelper.isLoaded(routerCode)) {
                            mBgaProgressLoadingDialog = new BHAPreloadProgressDialog(context);
                            mBgaProgressLoadingDialog.show();
                            // Progress values are forwarded to the dialog, and the launch itself
                            // waits for onSuccess.
                            bonePluginLoadHelper.loadPlugin(routerCode, new OnLoadProgressChangedListener() {
                                @Override
                                public void onLoadProgressChange(int progress) {
                                    ALog.d(TAG, "onLoadProgressChange: " + progress);
                                    // The guard skips updates once the dialog has been dismissed
                                    // and the field cleared.
                                    if (mBgaProgressLoadingDialog != null
                                            && mBgaProgressLoadingDialog.isShowing()) {
                                        mBgaProgressLoadingDialog.setBgaProgressBarProgress(progress);
                                    }
                                }

                                @Override
                                public void onFailure(int errCode, String errMsg) {
                                    ALog.e(TAG, "onFailure: " + errMsg);
                                    if (mBgaProgressLoadingDialog != null
                                            && mBgaProgressLoadingDialog.isShowing()) {
                                        mBgaProgressLoadingDialog.dismiss();
                                        mBgaProgressLoadingDialog = null;
                                    }
                                    // Unlike the login broadcasts, this intent sets no package;
                                    // listeners get the device id as iotId so they can tell which
                                    // panel failed to open.
                                    Intent i = new Intent();
                                    i.setAction("com.ilop.open.panel.fail");
                                    i.putExtra("iotId", deviceId);
                                    LocalBroadcastManager
                                            .getInstance(context)
                                            .sendBroadcast(i);
                                }

                                @Override
                                public void onSuccess() {
                                    if (mBgaProgressLoadingDialog != null
                                            && mBgaProgressLoadingDialog.isShowing()) {
                                        mBgaProgressLoadingDialog.dismiss();
                                        mBgaProgressLoadingDialog = null;
                                    }
                                    rHandler.doAction(context, routerCode, pageParam, forResult, requestCode, callback);
                                }
                            });
                        } else {
                            rHandler.doAction(context, routerCode, pageParam, forResult, requestCode, callback);
                        }
                    } else {
                        rHandler.doAction(context, routerCode, pageParam, forResult, requestCode, callback);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ALog.e(TAG, "goRnLogic exception, open failed, ex=" + e);
                    if (mBgaProgressLoadingDialog != null
                            && mBgaProgressLoadingDialog.isShowing()) {
                        mBgaProgressLoadingDialog.dismiss();
                        mBgaProgressLoadingDialog = null;
                    }
                    Intent i = new Intent();
                    i.setAction("com.ilop.open.panel.fail");
                    i.putExtra("iotId", deviceId);
                    LocalBroadcastManager
                            .getInstance(context)
                            .sendBroadcast(i);
                }
            }
        });
    }
}
