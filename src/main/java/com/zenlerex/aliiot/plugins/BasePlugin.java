/*
 * Base class for the Flutter plugins here. On engine attach it opens a MethodChannel under the
 * name a subclass supplies, makes itself the handler and stores the binding and messenger, then
 * calls the postInit hook. Replies to Dart and calls into Dart are wrapped in a ChannelResult and
 * serialized by fastjson into a JSON string. They are delivered through a main-looper Handler,
 * except for the methodChannelFail overload that takes a message id and no data. The application
 * context, and so string lookup, is available only between attach and detach.
 */
package com.zenlerex.aliiot.plugins;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zenlerex.aliiot.model.ChannelResult;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public abstract class BasePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    protected BinaryMessenger messenger;
    protected MethodChannel methodChannel;

    protected FlutterPlugin.FlutterPluginBinding pluginBinding;

    /**
     * Uses the runtime class name, so each subclass logs under its own name.
     */
    protected final String TAG = getClass().getName();
    /**
     * Bound to the main looper, so channel replies and invokeMethod calls run on Android's main
     * thread, as Flutter expects, whatever thread the result comes from.
     */
    private final Handler uiThreadHandler = new Handler(Looper.getMainLooper());
    protected ActivityPluginBinding activityPluginBinding;

    /**
     * Hook that runs at the end of onAttachedToEngine, after methodChannel and messenger are set.
     * Subclasses use it to register handlers or load resources that need the application context.
     */
    protected void postInit() {

    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        pluginBinding = binding;
        initInstance(binding.getBinaryMessenger());

        postInit();
    }


    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Clearing the handler stops Dart calls from reaching this plugin. Once pluginBinding is
        // null, getApplication returns null and getString returns an empty string.
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        this.messenger = null;
        pluginBinding = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activityPluginBinding = binding;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    }

    @Override
    public void onDetachedFromActivity() {
        activityPluginBinding = null;
    }

    protected abstract String getMethodChannelName();

    private void initInstance(BinaryMessenger messenger) {
        methodChannel = new MethodChannel(messenger, getMethodChannelName());
        methodChannel.setMethodCallHandler(this);
        this.messenger = messenger;
    }

    protected Context getApplication() {
        if (pluginBinding == null) {
            return null;
        }
        return pluginBinding.getApplicationContext();
    }

    /**
     * Unlike the other reply methods, this one calls result.success directly on the caller's
     * thread. Failures go back as a successful reply whose JSON carries the fail code and message.
     */
    protected void methodChannelFail(MethodChannel.Result result, String code, int msgId) {
        result.success(JSON.toJSONString(ChannelResult.fail(code, getString(msgId))));
    }

    /**
     * Returns an empty string when no engine is attached, instead of throwing.
     */
    protected String getString(int id) {
        Context application = getApplication();
        if (application == null) {
            return "";
        }

        return application.getString(id);
    }

    protected void invokeFlutterChannelMethodWithSuccess(String method, Object data) {
        if (methodChannel == null) {
            return;
        }

        // Data is serialized now on the calling thread, and invokeMethod runs later on the main
        // thread. If no channel exists, nothing is sent and no error is raised.
        String param = JSON.toJSONString(ChannelResult.success(data));
        uiThreadHandler.post(() -> methodChannel.invokeMethod(method, param));
    }


    protected void invokeFlutterChannelMethodWithFailed(String method, String errCode, int errMsgId) {
        if (methodChannel == null) {
            return;
        }
        String param = JSON.toJSONString(ChannelResult.fail(errCode, getString(errMsgId)));
        uiThreadHandler.post(() -> methodChannel.invokeMethod(method, param));
    }

    protected void invokeFlutterChannelMethodWithFailed(String method, String errCode, String errMsg) {
        if (methodChannel == null) {
            return;
        }
        String param = JSON.toJSONString(ChannelResult.fail(errCode, errMsg));
        uiThreadHandler.post(() -> methodChannel.invokeMethod(method, param));
    }

    protected <T> T parseParameters(MethodCall call, Class<T> cls) {
        // call.arguments must be a JSON string; any other argument type throws ClassCastException
        // at the cast.
        return JSON.parseObject((String) call.arguments, cls);
    }

    protected void methodChannelSuccess(MethodChannel.Result result, Object data) {
        // The caller name is captured before posting, because inside the posted runnable the stack
        // would start from the main looper instead of from the handler that replied.
        final String caller = getCallerName();
        uiThreadHandler.post(() -> {
            // MapSortField sorts map keys, so equal map data gives the same JSON text.
            String param = JSON.toJSONString(ChannelResult.success(data), SerializerFeature.MapSortField);
            Log.d(TAG, String.format("method channel success: %s, result = %s", caller, param));
            result.success(param);
        });
    }

    protected void methodChannelFail(MethodChannel.Result result, String code, int msgId, Object data) {
        // Looks up msgId through getString, which gives an empty message when detached, then takes
        // the posted path below.
        methodChannelFail(result, code, getString(msgId), data);
    }

    protected void methodChannelFail(MethodChannel.Result result, String code, String msg, Object data) {
        Log.d(TAG, String.format("methodChannelFail caller => %s", getCallerName()));
        uiThreadHandler.post(() -> {
            String param = JSON.toJSONString(ChannelResult.fail(code, msg, data));
            result.success(param);
        });
    }

    private String getCallerName() {
        // Index 0 is this method and index 1 is the reply helper that called it, so index 2 is
        // that helper's caller. For example, when init in AliIoTSDKPlugin calls
        // methodChannelSuccess, the result is com.zenlerex.aliiot.plugins.AliIoTSDKPlugin.init.
        // When the methodChannelFail overload that takes a message id forwards here, index 2 is
        // that overload, not the handler.
        StackTraceElement[] elements = new Throwable().getStackTrace();
        if (elements.length < 3) {
            return "";
        }
        StackTraceElement element = elements[2];
        return String.format("%s.%s", element.getClassName(), element.getMethodName());
    }

}
