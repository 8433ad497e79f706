package com.zenlerex.aliiot.plugins;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.aliyun.iot.aep.sdk.framework.AApplication;
import com.zenlerex.aliiot.model.AliApiVersion;
import com.zenlerex.aliiot.model.ApiRequestUrlEnum;
import com.zenlerex.aliiot.model.ErrorCode;
import com.zenlerex.aliiot.model.MethodName;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the Ali plugins: dispatches each channel call by method name to a handler that takes
 * the arguments as a map, and offers the reply helpers in MethodName / ErrorCode form.
 */
public abstract class AliBasePlugin extends BasePlugin {

    public interface MethodHandler {
        void handle(Map<String, Object> args, MethodChannel.Result result);
    }

    protected final Map<String, MethodHandler> methodHandlers = new HashMap<>();

    protected abstract void initMethodHandlers();

    @Override
    protected void postInit() {
        super.postInit();
        initMethodHandlers();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MethodHandler handler = methodHandlers.get(call.method);
        if (handler == null) {
            Log.e(TAG, "no handler found for method: " + call.method);
            result.notImplemented();
            return;
        }
        Log.i(TAG, String.format("on method call: %s, arguments; %s", call.method, call.arguments));
        // Handlers may put into the map, so it is always a mutable copy.
        Map<String, Object> args = call.arguments instanceof Map ? new HashMap<>((Map<String, Object>) call.arguments)
                : call.arguments instanceof String ? JSON.parseObject((String) call.arguments) : new HashMap<>();
        handler.handle(args, result);
    }

    protected AApplication getAliApplication() {
        Context context = getApplication();
        return context instanceof AApplication ? (AApplication) context : null;
    }

    /**
     * Relays a cloud API call: success replies the data, failure the given error code with the
     * server's message.
     */
    protected void invokeApi(ApiRequestUrlEnum url, AliApiVersion version, ErrorCode errorCode, Map<String, Object> options, MethodChannel.Result result) {
        AliApiSDKPlugin.getInstance().sendToRequest(url.getUrl(), options, version.getVersion(), new ApiIoTCallBack() {
            @Override
            public void onSuccess(Object data) {
                methodChannelSuccess(result, data);
            }

            @Override
            public void onFailed(String code, String message) {
                methodChannelFail(result, errorCode, errorCode.getErrorResId(), message);
            }
        });
    }

    /** Posted to the main looper like the other replies. */
    protected void methodChannelFail(MethodChannel.Result result, ErrorCode code, int msgId) {
        methodChannelFail(result, code.getValue(), msgId, null);
    }

    protected void methodChannelFail(MethodChannel.Result result, ErrorCode code, int msgId, Object data) {
        methodChannelFail(result, code.getValue(), msgId, data);
    }

    protected void invokeFlutterChannelMethodWithSuccess(MethodName method, Object data) {
        invokeFlutterChannelMethodWithSuccess(method.getValue(), data);
    }

    protected void invokeFlutterChannelMethodWithFailed(MethodName method, ErrorCode errCode, int errMsgId) {
        invokeFlutterChannelMethodWithFailed(method.getValue(), errCode.getValue(), errMsgId);
    }

    protected void invokeFlutterChannelMethodWithFailed(MethodName method, ErrorCode errCode, String errMsg) {
        invokeFlutterChannelMethodWithFailed(method.getValue(), errCode.getValue(), errMsg);
    }
}
