package com.aliyun.iot.aep.sdk.lighter4ilop.router;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.iot.aep.component.router.AsyncUrlHandler;
import com.aliyun.iot.aep.component.router.IAsyncHandlerCallback;
import com.aliyun.iot.aep.sdk.log.ALog;
import com.aliyun.sdk.lighter.context.BHAGlobal;
import com.aliyun.sdk.lighter.enhance.BHAPreloadManager;
import com.aliyun.sdk.lighter.enhance.BHAPreloadProgressDialog;
import com.aliyun.sdk.lighter.enhance.OnLoadCompleteListenerWarp;
import com.aliyun.sdk.lighter.enhance.OnLoadProgressChangedListener;
import com.aliyun.sdk.lighter.runtime.BHAManifestManager;
import com.aliyun.sdk.lighter.runtime.activity.BHARootActivity;
import com.aliyun.sdk.lighter.utils.BHALogUtils;
import com.aliyun.sdk.lighter.utils.RouterHolder;

import java.util.Set;

/**
 * url拦截处理类
 *
 */
public class BHARouterUrlHandler extends AsyncUrlHandler {

    private static final String TAG = "BHARouterUrlHandler";

    /**
     * Entry point the router calls; all work is delegated to openUrlInternal.
     */
    @Override
    protected void onUrlHandle(final Context context, final String routerUrl, final Bundle options, final boolean startActForResult,
                               final int requestCode, final IAsyncHandlerCallback handlerCallback) {

        openUrlInternal(context, routerUrl, options, startActForResult, requestCode, handlerCallback);

    }

    /**
     * 打开路由链接对应的页面
     *
     * @param mContext              context
     * @param routerUrl             路由链接
     * @param options               参数
     * @param startActForResult     是否以startActivityForResult方式启动
     * @param requestCode           activity跳转code
     * @param iAsyncHandlerCallback 回调
     */
    private void openUrlInternal(final Context mContext, final String routerUrl,
                                 final Bundle options, final boolean startActForResult, final int requestCode,
                                 final IAsyncHandlerCallback iAsyncHandlerCallback) {



        // With null options the ids become "" and the count -1, and getH5PageUrl treats both as
        // absent. A bundle lacking a key yields null for the ids, which TextUtils.isEmpty also
        // skips.
        String controlGroupId = options == null ? "" : options.getString("controlGroupId");
        String homeId = options == null ? "" : options.getString("homeId");
        int groupDeviceNumber = options == null ? -1 : options.getInt("groupDeviceNumber", -1);
        final boolean is_manifest = getH5ISManifest(routerUrl);

        Intent intent;

        // The target activity is fixed; each path sets the intent's data to the processed page URL
        // before starting it.
        intent = new Intent(mContext,
                BHARootActivity.class);

        if (null != routerUrl) {
            // A null result means the scheme or host did not match or the page could not be
            // processed; in that case nothing opens and the callback is never called.
            final String result = getH5PageUrl(routerUrl, controlGroupId, homeId, groupDeviceNumber);

            if (result != null) {
                if (!is_manifest) {
                    intent.setData(Uri.parse(result));
                    try {
                        // The options are copied into JSON and stored under the page URI only when
                        // the bundle has at least one key. This lets the activity find them by its
                        // data URI.
                        if (options != null && options.keySet() != null && options.keySet().size() > 0) {
                            JSONObject optionsJSONObject = new JSONObject();
                            Set<String> keys = options.keySet();
                            for (String key : keys) {
                                optionsJSONObject.put(key, options.get(key));
                            }
                            RouterHolder.getInstance().setOptions(Uri.parse(result), optionsJSONObject);
                        }
                        // On this path iAsyncHandlerCallback is never invoked.
                        start(mContext, intent, startActForResult, requestCode);
                    } catch (AndroidRuntimeException e) {
                        // Starting an activity from a non-activity context without
                        // FLAG_ACTIVITY_NEW_TASK throws AndroidRuntimeException, so the start is
                        // retried as a new task. setFlags replaces any flags already on the
                        // intent.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        BHALogUtils.loge(TAG, e.getMessage());
                    }
                } else {
                    Uri replaceUrl = Uri.parse(routerUrl);
                    // appendQueryParameter adds a further "page" value holding the processed page
                    // URL; the original value stays in the URL.
                    replaceUrl = replaceUrl.buildUpon().appendQueryParameter("page", result).build();

                    final Uri finalReplaceUrl = replaceUrl;
                    if (finalReplaceUrl != null) {
                        final String finalUrl = finalReplaceUrl.toString();

                        // Without options the page gets a new bundle holding only the manifest flag.
                        final Bundle pageOptions = options == null ? new Bundle() : options;
                        // When the caller passed a bundle, this flag is written into that same
                        // bundle object.
                        pageOptions.putBoolean("bha_is_manifest", is_manifest);
                        // This holds whenever result is non-null, because getH5PageUrl already
                        // required the same scheme and host.
                        if (finalReplaceUrl.getScheme().equalsIgnoreCase("ilop") && finalReplaceUrl.getHost().equals("hybrid")) {

                            // The int returned for the loaded manifest is handed to the activity
                            // as bha_manifest_key, together with the manifest flag.
                            int ret = BHAManifestManager.getInstance().loadManifest(Uri.parse(result), null);
                            BHALogUtils.logi(TAG, "bha manifest load from router");
                            intent.putExtra("bha_manifest_key", ret);
                            intent.putExtra("bha_is_manifest", is_manifest);
                        }

                        // The dialog needs a live activity; without one the page loads and opens
                        // with no progress shown.
                        final BHAPreloadProgressDialog mDialog = isActivityDestroyed(mContext) ? null : new BHAPreloadProgressDialog(mContext);
                        // The options are converted to JSON for the preload. A key whose value
                        // fails to convert is skipped, so the rest are still passed.
                        JSONObject optionsJSONObject = new JSONObject();
                        for (String key : pageOptions.keySet()) {
                            try {
                                optionsJSONObject.put(key, pageOptions.get(key));
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }

                        // The same listener serves both the dialog path and the plain preload
                        // path, so the success and failure handling is identical in either case.
                        final OnLoadProgressChangedListener loadListener = new OnLoadProgressChangedListener() {

                            @Override
                            public void onLoadProgressChange(int progress) {
                                // Progress is shown only when a dialog exists; without one,
                                // updates are ignored.
                                if (mDialog != null) {
                                    mDialog.setBgaProgressBarProgress(progress);
                                }
                            }

                            @Override
                            public void onFailure(int errorCode, String errorMessage) {
                                BHALogUtils.logi(TAG, "显示加载出错" + errorCode + errorMessage);
                                // The toast appears only when toastUtils is configured. On failure
                                // the activity is not started and the callback is not called.
                                if (BHAGlobal.instance().toastUtils() != null) {
                                    BHAGlobal.instance().toastUtils().showToastWithContext(mContext, "加载资源异常，错误码：" + errorCode);
                                }

                                try {
                                    // The dialog's context is unwrapped one ContextWrapper level
                                    // to reach the activity, and is checked for being alive before
                                    // dismiss. Any exception here, including a failed cast, is
                                    // swallowed.
                                    Context dialogContext = mDialog == null ? null : mDialog.getContext();
                                    if (dialogContext != null) {
                                        dialogContext = ((ContextWrapper) dialogContext).getBaseContext();
                                    }
                                    if (mDialog != null && mDialog.isShowing() && !isActivityDestroyed(dialogContext)) {
                                        mDialog.dismiss();
                                    }
                                } catch (Exception e) {

                                }
                            }

                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                Log.d(TAG, "onSuccess() called with: options = [" + jsonObject + "]");

                                try {
                                    Context dialogContext = mDialog == null ? null : mDialog.getContext();
                                    if (dialogContext != null) {
                                        dialogContext = ((ContextWrapper) dialogContext).getBaseContext();
                                    }
                                    if (mDialog != null && mDialog.isShowing() && !isActivityDestroyed(dialogContext)) {
                                        mDialog.dismiss();
                                    }
                                } catch (Exception e) {

                                }

                                // The JSON delivered by the preload replaces the options stored
                                // for this page URI before the activity is started with the page
                                // URL as its data.
                                RouterHolder.getInstance().setOptions(Uri.parse(result), jsonObject);
                                intent.setData(Uri.parse(result));

                                try {
                                    // The callback reports true only after a start attempt returns
                                    // without throwing, either directly or via the NEW_TASK retry;
                                    // ActivityNotFoundException leaves it uncalled.
                                    start(mContext, intent, startActForResult, requestCode);
                                    if (iAsyncHandlerCallback != null) {
                                        iAsyncHandlerCallback.asyncHandle(true);
                                    }
                                } catch (AndroidRuntimeException e) {
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mContext.startActivity(intent);
                                    if (iAsyncHandlerCallback != null) {
                                        iAsyncHandlerCallback.asyncHandle(true);
                                    }
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    BHALogUtils.loge(TAG, e.getMessage());
                                }
                            }
                        };
                        if (mDialog != null) {//如果当前activity还未销毁，显示进度条，否则不显示
                            mDialog.open(finalUrl, optionsJSONObject, loadListener);
                        } else {
                            // Without a dialog, the bare page URL is preloaded rather than the
                            // router URL the dialog receives, with the listener adapted by
                            // OnLoadCompleteListenerWarp.
                            new BHAPreloadManager(mContext).preload(result, optionsJSONObject, new OnLoadCompleteListenerWarp(loadListener));
                        }
                    }
                }
            }
        }


    }

    /**
     * The for-result start happens only when the context is an Activity; otherwise a plain start
     * is used and requestCode is ignored.
     */
    private void start(Context context, Intent intent, boolean forResult, int requestCode) {
        if (forResult && context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Returns false only for an Activity that is neither finishing nor destroyed. A null context,
     * any non-activity context such as an application context, and any exception all count as
     * destroyed, which suppresses the dialog.
     */
    private boolean isActivityDestroyed(Context context) {
        boolean isDestroyed = true;
        try {
            if (context != null && context instanceof Activity) {
                if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {

                } else {
                    isDestroyed = false;
                }
            }
        } catch (Exception e) {

        }
        return isDestroyed;
    }

    /**
     * 处理H5页面参数
     *
     * @param routerUrl         路由链接
     * @param controlGroupId    控制组id
     * @param homeId            homeId
     * @param groupDeviceNumber 组内设备数量，-1表示不传
     * @return 拼接参数后的H5页面地址，无法处理时为null
     */
    private String getH5PageUrl(String routerUrl, String controlGroupId, String homeId, int groupDeviceNumber) {
        // For example, page "x/index.html" with homeId "h1", an empty controlGroupId and count 3
        // gives "x/index.html?homeId=h1&groupDeviceNumber=3".
        Uri httpUrl = Uri.parse(routerUrl);

        //判断Scheme
        if (httpUrl.getScheme().equals("ilop") &&
                httpUrl.getHost().equals("hybrid")) {
            try {
                //取出自定义参数，传递给url使用
                // getQueryParameter decodes the value; a second decode would corrupt its own query.
                String url = httpUrl.getQueryParameter("page");

                // A missing "page" parameter makes this throw inside the try, which is logged and
                // ends in null.
                Uri result = Uri.parse(url);
                Uri.Builder uri = result.buildUpon();
                if (!TextUtils.isEmpty(controlGroupId)) {
                    uri.appendQueryParameter("controlGroupId", controlGroupId);
                }
                if (!TextUtils.isEmpty(homeId)) {
                    uri.appendQueryParameter("homeId", homeId);
                }
                // -1 is the only value meaning "not passed"; 0 is appended like any other count.
                if (groupDeviceNumber != -1) {
                    uri.appendQueryParameter("groupDeviceNumber", groupDeviceNumber + "");
                }
                return uri.build().toString();
            } catch (Exception e) {
                BHALogUtils.loge(TAG, "处理H5页面参数异常，错误信息为：" + e.toString());
            }
        }
        return null;
    }

    private boolean getH5ISManifest(String routerUrl) {
        Uri httpUrl = Uri.parse(routerUrl);

        //判断Scheme
        if (httpUrl.getScheme().equals("ilop") &&
                httpUrl.getHost().equals("hybrid")) {
            try {
                //取出manifest参数
                String result = httpUrl.getQueryParameter("manifest");
                return result.equals("true");

            } catch (Exception e) {
                ALog.i(TAG, "处理H5页面参数异常，错误信息为：" + e.toString());
            }
        }
        return false;
    }
}
