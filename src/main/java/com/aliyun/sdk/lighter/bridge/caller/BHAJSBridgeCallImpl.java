/*
 * Runs a page's callService request against the bone service framework. The inner parser turns the
 * service id, method name and arguments into a BoneCall, and it picks async mode when the callback
 * context carries a token. The default validator then checks the call against a
 * BHAJSBridgeContext, and only on authorization does the invoker run it. The invoker is a
 * DefaultBoneInvoker that gets an async invoker wrapping a sync one, and both resolve services
 * through one shared instance manager. Outcomes reach the page through BHACallback, which writes
 * into the BHACallBackContext. The class also describes a service's methods as compact type codes
 * and passes host lifecycle events to the JS context.
 */
package com.aliyun.sdk.lighter.bridge.caller;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.iot.aep.sdk.bridge.core.BoneServiceFactoryRegistry;
import com.aliyun.iot.aep.sdk.bridge.core.BoneServiceInstanceManager;
import com.aliyun.iot.aep.sdk.bridge.core.context.JSContext;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneCall;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneCallMode;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneCallback;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneMethodSpec;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneServiceFactory;
import com.aliyun.iot.aep.sdk.bridge.invoker.AsyncBoneInvoker;
import com.aliyun.iot.aep.sdk.bridge.invoker.BoneInvoker;
import com.aliyun.iot.aep.sdk.bridge.invoker.DefaultBoneInvoker;
import com.aliyun.iot.aep.sdk.bridge.invoker.SyncBoneInvoker;
import com.aliyun.iot.aep.sdk.bridge.validator.BoneValidateListener;
import com.aliyun.iot.aep.sdk.bridge.validator.BoneValidator;
import com.aliyun.iot.aep.sdk.bridge.validator.BoneValidatorManager;
import com.aliyun.sdk.lighter.bridge.BHACallBackContext;
import com.aliyun.sdk.lighter.bridge.BHAResult;
import com.aliyun.sdk.lighter.bridge.caller.base.ActivityLifeCircleManagerImpl;
import com.aliyun.sdk.lighter.bridge.caller.base.BoneCallWrapper;
import com.aliyun.sdk.lighter.bridge.caller.base.OnActivityResultManagerImpl;
import com.aliyun.sdk.lighter.bridge.caller.base.OnNewIntentManagerImpl;
import com.aliyun.sdk.lighter.bridge.caller.queue.NativeToJsMessageQueue;
import com.aliyun.sdk.lighter.bridge.caller.queue.PluginResult;
import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BHAJSBridgeCallImpl {
    private static final String TAG = "BHAJSBridgeOldCall";
    /**
     * Built in the constructor as a DefaultBoneInvoker that receives both the async and the sync
     * invoker.
     */
    private BoneInvoker invoker;
    private BoneValidator validator;
    private BHABoneParserImpl parser;
    /**
     * Public because BHAJSBridgeCall reads service ids from it directly.
     */
    public BoneServiceInstanceManager serviceInstanceManager;
    private JSContext jsContext;
    private ActivityLifeCircleManagerImpl activityLifeCircleManager;
    private OnActivityResultManagerImpl onActivityResultManager;
    private OnNewIntentManagerImpl onNewIntentManager;
    /**
     * One queue instance is shared by the parser and the JS context.
     */
    private NativeToJsMessageQueue messageQueue;

    BHAJSBridgeCallImpl(Context context, IBHAWebView webView) {
        serviceInstanceManager = new BoneServiceInstanceManager(context);
        // The sync invoker resolves service instances through the manager, and the async invoker
        // is layered on top of it.
        SyncBoneInvoker syncInvoker = new SyncBoneInvoker(serviceInstanceManager);
        AsyncBoneInvoker asyncInvoker = new AsyncBoneInvoker(syncInvoker);
        this.invoker = new DefaultBoneInvoker(asyncInvoker, syncInvoker);
        this.activityLifeCircleManager = new ActivityLifeCircleManagerImpl();
        this.onActivityResultManager = new OnActivityResultManagerImpl();
        this.onNewIntentManager = new OnNewIntentManagerImpl();
        this.messageQueue = new NativeToJsMessageQueue();
        this.parser = new BHABoneParserImpl(messageQueue);
        this.validator = BoneValidatorManager.getDefaultValidator();
        // The context keeps only weak references to these managers and to the queue, so the strong
        // references in this object's fields are what keep them alive.
        this.jsContext = new BHAJSBridgeContext(webView, activityLifeCircleManager, onActivityResultManager, onNewIntentManager, messageQueue);
    }

    /**
     * 获取service的详细信息
     */
    JSONObject getServiceDetail(String serviceName, String sdkName, String minSdkVer) {
        // Builds an object with serviceId, sdkVersion and methodList. An exception, such as one
        // raised when no factory is registered for the pair, is printed, and the keys added before
        // it remain in the returned object.
        String serviceId = serviceInstanceManager.getServiceId(sdkName, serviceName);
        BoneServiceFactory factory = BoneServiceFactoryRegistry.findBoneServiceFactory(sdkName, serviceName);

        JSONObject result = new JSONObject();
        try {
            result.put("serviceId", serviceId);
            result.put("sdkVersion", factory.getSDKVersion());
            result.put("methodList", getMethodsDescription(factory, serviceName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取所有已加载的service列表
     */
    public static List<String> getServiceList() {
        // The empty list is returned if dump throws. If dump itself returns null, null is
        // returned, and the caller checks for that.
        List<String> serviceList = new ArrayList<>();
        try {
            serviceList = BoneServiceFactoryRegistry.dump();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serviceList;
    }

    void callService(String serviceId, String methodName, JSONArray args, BHACallBackContext bhaCallBackContext) {
        try {
            // parse chooses SYNC or ASYNC from the context token, and that mode decides which
            // callback is used below.
            BoneCallWrapper boneCallWrapper = parser.parse(serviceId, methodName, args, bhaCallBackContext);
            final BoneCall call = boneCallWrapper.call;
            // Both callbacks wrap the same context. The invoker receives both, and a permission
            // failure picks one of them by the call mode.
            final BHACallback asyncCallback = new BHACallback(bhaCallBackContext);
            final BHACallback syncCallback = new BHACallback(bhaCallBackContext);
            ALog.d("CallService", "call service:serviceId=" + call.serviceId + ";methodName="
                    + call.methodName + ";args=" + call.args.toString());
            // Validation reports back through this listener, and the call is invoked only from
            // onAuthorized.
            validator.validate(jsContext, call, new BoneValidateListener() {

                @Override
                public void onAuthorized() {
                    invoker.invoke(jsContext, call, syncCallback, asyncCallback);
                }

                @Override
                public void onPermissionDie(String code, String message, String localizedMsg) {
                    if (BoneCallMode.ASYNC == call.mode) {
                        asyncCallback.failed(code, message, localizedMsg);
                    } else {
                        syncCallback.failed(code, message, localizedMsg);
                    }
                    ALog.e("CallService.validate", "Permission died:"
                            + "serviceId=" + call.serviceId + ";methodName="
                            + call.methodName);
                }
            });
        } catch (Exception e) {
            // Exceptions from parsing, validating or starting the call, such as an empty service
            // id, are printed and answered through the error callback with their message.
            e.printStackTrace();
            bhaCallBackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * Produces one object per method, {"name": ..., "args": [codes]}, leaving out parameters that
     * the framework fills itself. For example, a method taking (JSContext, String, int,
     * BoneCallback) gives "args": ["s", "i"]. An unsupported parameter type throws a
     * RuntimeException that is caught per method, so only that method is left out and the rest are
     * still listed.
     */
    private static JSONArray getMethodsDescription(BoneServiceFactory factory, String serviceName) {
        JSONArray result = new JSONArray();

        for (BoneMethodSpec methodSpec : factory.getMethods(serviceName)) {
            try {
                JSONObject method = new JSONObject();
                method.put("name", methodSpec.name);
                JSONArray args = new JSONArray();
                for (Class clazz : methodSpec.parameterTypes) {
                    if (isDefault(clazz)) {
                        continue;
                    }
                    args.put(getTypeDescription(clazz));
                }
                method.put("args", args);
                result.put(method);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Boxed and primitive forms share one code. Primitives are matched by name because
     * int.class.getName() returns "int". Any other type, for example float, throws.
     */
    private static String getTypeDescription(Class clazz) {
        if (Integer.class == clazz || clazz.getName().equals("int")) {
            return "i";
        }
        if (Long.class == clazz || clazz.getName().equals("long")) {
            return "l";
        }
        if (Boolean.class == clazz || clazz.getName().equals("boolean")) {
            return "b";
        }
        if (Double.class == clazz || clazz.getName().equals("double")) {
            return "d";
        }
        if (String.class == clazz) {
            return "s";
        }
        if (JSONObject.class == clazz) {
            return "o";
        }
        if (JSONArray.class == clazz) {
            return "a";
        }

        ALog.e(TAG, "exception happens when call getTypeDescription:");
        throw new RuntimeException("invalid class type :" + clazz);
    }

    /**
     * Only an exact class match counts; subclasses or implementations of these types are not
     * treated as framework-supplied.
     */
    private static boolean isDefault(Class clazz) {
        if (clazz == JSContext.class) {
            return true;
        }
        if (clazz == BoneCall.class) {
            return true;
        }
        if (clazz == BoneCallback.class) {
            return true;
        }
        return false;
    }

    /**
     * A non-static inner class, so it can only be created through an instance of the outer class.
     */
    private class BHABoneParserImpl {
        private static final String TAG = "BHABoneParserImpl";
        private NativeToJsMessageQueue queue;

        public BHABoneParserImpl(NativeToJsMessageQueue queue) {
            // The queue is required, because async callbacks are bound to it.
            if (null == queue) {
                throw new IllegalArgumentException("queue can not be null");
            }
            this.queue = queue;
        }

        public BoneCallWrapper parse(String serviceId, String methodName, JSONArray args, BHACallBackContext bhaCallBackContext) {
            // 初始化callService
            if (TextUtils.isEmpty(serviceId)) {
                return null;
            }

            // 初始化回调方法
            String callbackId = bhaCallBackContext.getToken();

            BoneCallWrapper boneCallWrapper = new BoneCallWrapper();
            boneCallWrapper.action = BoneCallWrapper.Action.CALL_SERVICE;

            final BoneCall call = new BoneCall();
            call.serviceId = serviceId;
            call.methodName = methodName;
            call.args = args;
            // SYNC is the default, used when the context has no token.
            call.mode = BoneCallMode.SYNC;
            boneCallWrapper.call = call;

            // 如果存有callbackId
            if (!TextUtils.isEmpty(callbackId)) {
                call.mode = BoneCallMode.ASYNC;
                // The callback holds the queue weakly and is tied to this call's callback id.
                boneCallWrapper.callback = new BHAJsCallback(new WeakReference<>(queue), callbackId);
            }

            return boneCallWrapper;
        }
    }

    /**
     * 通过消息队列回调给js
     */
    private static class BHAJsCallback implements BoneCallback {

        /**
         * Held weakly so that a pending callback does not keep the queue alive; every method
         * checks get() first and drops the result once the queue has been collected.
         */
        private WeakReference<NativeToJsMessageQueue> messageQueueWeakReference;
        private String callbackId;

        BHAJsCallback(WeakReference<NativeToJsMessageQueue> messageQueueWeakReference, String callbackId) {
            this.messageQueueWeakReference = messageQueueWeakReference;
            this.callbackId = callbackId;
        }

        @Override
        public void success() {
            success(null);
        }

        @Override
        public void success(JSONObject data) {
            if (messageQueueWeakReference.get() != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                NativeToJsMessageQueue queue = messageQueueWeakReference.get();
                // Null data produces a bare OK result; otherwise the OK result carries the data
                // object.
                queue.addPluginResult(data != null ? new PluginResult(PluginResult.Status.OK, data) : pluginResult, callbackId);
            }
        }

        @Override
        public void failed(String code, String message, String localizedMsg) {
            failed(code, message, localizedMsg, null);
        }

        @Override
        public void failed(String code, String message, String localizedMsg, JSONObject extra) {
            if (messageQueueWeakReference.get() != null) {
                // The error object carries code, message and localizedMsg, plus extra only when it
                // is non-null. A JSONException is printed, and whatever keys were already set are
                // still sent.
                JSONObject error = new JSONObject();
                try {
                    error.put("code", code);
                    error.put("message", message);
                    error.put("localizedMsg", localizedMsg);
                    if (extra != null) {
                        error.put("extra", extra);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, error);
                messageQueueWeakReference.get().addPluginResult(pluginResult, callbackId);
            }
        }
    }

    /**
     * Writes call outcomes straight into the page's BHACallBackContext.
     */
    private static class BHACallback implements BoneCallback {

        BHACallBackContext mContext;

        BHACallback(BHACallBackContext bhaCallBackContext) {
            this.mContext = bhaCallBackContext;
        }

        @Override
        public void success() {
            mContext.success();
        }

        @Override
        public void success(JSONObject data) {
            // Null data is replaced by an empty object, so this success always carries a data
            // object.
            JSONObject wrapper = data == null ? new JSONObject() : data;
            BHAResult bhaResult = new BHAResult();
            bhaResult.setData(wrapper);
            mContext.success(bhaResult);
        }

        @Override
        public void failed(String code, String message, String localizedMsg) {
            BHAResult bhaResult = new BHAResult();
            // Null or empty fields are left out; for example, failed("E1", "", null) adds only
            // "code".
            if (!TextUtils.isEmpty(code)) {
                bhaResult.addData("code", code);
            }
            if (!TextUtils.isEmpty(message)) {
                bhaResult.addData("message", message);
            }
            if (!TextUtils.isEmpty(localizedMsg)) {
                bhaResult.addData("localizedMsg", localizedMsg);
            }
            mContext.error(bhaResult);
        }

        /**
         * Applies the same filtering of null or empty values before reporting the error.
         */
        @Override
        public void failed(String code, String message, String localizedMsg, JSONObject extra) {
            JSONObject error = new JSONObject();
            BHAResult bhaResult = new BHAResult();
            if (!TextUtils.isEmpty(code)) {
                bhaResult.addData("code", code);
            }
            if (!TextUtils.isEmpty(message)) {
                bhaResult.addData("message", message);
            }
            if (!TextUtils.isEmpty(localizedMsg)) {
                bhaResult.addData("localMsg", localizedMsg);
            }
            mContext.error(bhaResult);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // jsContext is set only in the constructor, and always to a BHAJSBridgeContext, so these
        // checks pass once construction has finished.
        if (jsContext != null && jsContext instanceof BHAJSBridgeContext) {
            ((BHAJSBridgeContext) jsContext).onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onPause() {
        if (jsContext != null && jsContext instanceof BHAJSBridgeContext) {
            ((BHAJSBridgeContext) jsContext).onPause();
        }
    }

    public void onResume() {
        if (jsContext != null && jsContext instanceof BHAJSBridgeContext) {
            ((BHAJSBridgeContext) jsContext).onResume();
        }
    }

    public void onDestroy() {
        if (jsContext != null && jsContext instanceof BHAJSBridgeContext) {
            ((BHAJSBridgeContext) jsContext).onDestroy();
        }
    }
}
