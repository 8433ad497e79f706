/*
 * Lets the Flutter side open device-related native pages through the router and finishes device
 * network configuration by fetching a device token and binding the device to a home. Each navigate
 * handler fails the call with ErrIllegalState when there is no activity binding; otherwise it
 * opens a page and replies true at once. The config page is opened with
 * REQUEST_CODE_NETWORK_CONFIG, and its homeId is kept in the static currentHomeId. When the
 * activity result is passed to handleNetworkConfigResult, success starts getDeviceToken and then
 * bindDevice. The outcome of that chain reaches Flutter as a Configuration_NTF_ConfigStatus call.
 */
package com.zenlerex.aliiot.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.aliyun.iot.aep.component.router.Router;
import com.zenlerex.aliiot.model.AliBoneEnum;
import com.zenlerex.aliiot.model.ErrorCode;
import com.zenlerex.aliiot.model.IoTChannelName;
import com.zenlerex.aliiot.model.MethodName;
import com.zenlerex.aliiot.model.device.IoTBindDeviceRequest;
import com.zenlerex.aliiot.model.device.IoTNetworkConfigResult;
import com.zenlerex.aliiot.model.device.IoTNetworkGetDeviceTokenRequest;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.Set;

public class AliBoneSDKPlugin extends AliBasePlugin {

    /**
     * Passed when the config page is launched, so its result can be told apart from other activity
     * results.
     */
    public final static int REQUEST_CODE_NETWORK_CONFIG = 9001;

    /**
     * Opens a router page with a bundle describing the phone model, the OS release and a fixed app
     * version of "1.0.0".
     */
    public static void openBHAPage(Context context, String url) {
        Bundle param = new Bundle();
        param.putString("mobileModel", Build.MODEL);
        param.putString("mobileSystem", Build.VERSION.RELEASE);
        param.putString("appVersion", "1.0.0");
        Router.getInstance().toUrl(context, url, param);
    }

    /**
     * RESULT_OK means the config page succeeded, and data must then carry the productKey and
     * deviceName extras. Any other code, such as a cancel, is reported to Flutter as
     * ErrDeviceNetworkConfigFailed.
     */
    public void handleNetworkConfigResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String productKey = data.getStringExtra("productKey");
            String deviceName = data.getStringExtra("deviceName");
            Log.i(TAG, String.format("配网成功, productKey => %s, deviceName => %s",
                    productKey, deviceName));
            // Uses the home id stored by the last navigateToConfigView call, so the config page
            // must have been opened through that handler for the device to bind to the intended
            // home.
            getDeviceToken(productKey, deviceName, currentHomeId);
        } else {
            Log.e(TAG, "配网失败");
            invokeFlutterChannelMethodWithFailed(MethodName.Configuration_NTF_ConfigStatus,
                    ErrorCode.ErrDeviceNetworkConfigFailed,
                    ErrorCode.ErrDeviceNetworkConfigFailed.getErrorResId());
        }
    }

    @Override
    protected String getMethodChannelName() {
        return IoTChannelName.BoneSDK.getValue();
    }

    /**
     * Static and shared by all instances. navigateToConfigView writes it and
     * handleNetworkConfigResult reads it later, after the config page returns.
     */
    public static String currentHomeId = "";

    @Override
    protected void initMethodHandlers() {
        // Maps each of the six Bone method names from Flutter to its handler.
        methodHandlers.put(MethodName.Bone_NavigateToAliConfigView.getValue(), this::navigateToConfigView);
        methodHandlers.put(MethodName.Bone_NavigateToAliFeedBackView.getValue(), this::navigateToFeedBackView);
        methodHandlers.put(MethodName.Bone_NavigateToAliDeviceNotice.getValue(), this::navigateToDeviceNotice);
        methodHandlers.put(MethodName.Bone_NavigateToAliDeviceView.getValue(), this::navigateToDeviceView);
        methodHandlers.put(MethodName.Bone_NavigateToAliDeviceScene.getValue(), this::navigateToDeviceScene);
        methodHandlers.put(MethodName.Bone_NavigateToAliCloudTime.getValue(), this::navigateToCloudTime);
    }

    private void navigateToConfigView(Map<String, Object> params, MethodChannel.Result result) {
        if (activityPluginBinding == null) {
            Log.e(TAG, "activity context lost");
            methodChannelFail(result, ErrorCode.ErrIllegalState,
                    ErrorCode.ErrIllegalState.getErrorResId());
        } else {
            // Every Flutter argument is forwarded to the config page as a string extra.
            Bundle param = castParamToBundle(params);
            Router.getInstance().toUrl(activityPluginBinding.getActivity(),
                    AliBoneEnum.CONNECT_CONFIG.getURL(), param, REQUEST_CODE_NETWORK_CONFIG);
            // Read after launching. getString gives null when the arguments had no homeId key, and
            // that null is then used for binding.
            currentHomeId = param.getString("homeId");
            // Replies as soon as the page is opened; the actual configuration result arrives later
            // through Configuration_NTF_ConfigStatus.
            methodChannelSuccess(result, true);
        }
    }

    private void navigateToFeedBackView(Map<String, Object> params, MethodChannel.Result result) {
        if (activityPluginBinding == null) {
            Log.e(TAG, "activity context lost");
            methodChannelFail(result, ErrorCode.ErrIllegalState,
                    ErrorCode.ErrIllegalState.getErrorResId());
        } else {
            // Flutter arguments are ignored here; only the fixed feedback route is opened.
            openBHAPage(activityPluginBinding.getActivity(), "link://router/feed_back");
            methodChannelSuccess(result, true);
        }
    }

    private void navigateToDeviceNotice(Map<String, Object> params, MethodChannel.Result result) {
        if (activityPluginBinding == null) {
            Log.e(TAG, "activity context lost");
            methodChannelFail(result, ErrorCode.ErrIllegalState,
                    ErrorCode.ErrIllegalState.getErrorResId());
        } else {
            openBHAPage(activityPluginBinding.getActivity(), "link://router/device_notices");
            methodChannelSuccess(result, true);
        }
    }

    private void navigateToDeviceView(Map<String, Object> params, MethodChannel.Result result) {
        if (activityPluginBinding == null) {
            Log.e(TAG, "activity context lost");
            methodChannelFail(result, ErrorCode.ErrIllegalState,
                    ErrorCode.ErrIllegalState.getErrorResId());
        } else {
            // Unlike the feedback, notice and cloud-time pages, the device view and scene pages
            // receive the Flutter arguments as bundle extras.
            Bundle param = castParamToBundle(params);
            Router.getInstance().toUrl(activityPluginBinding.getActivity(),
                    AliBoneEnum.DEVICE_VIEW.getURL(), param);
            methodChannelSuccess(result, true);
        }
    }

    private void navigateToDeviceScene(Map<String, Object> params, MethodChannel.Result result) {
        if (activityPluginBinding == null) {
            Log.e(TAG, "activity context lost");
            methodChannelFail(result, ErrorCode.ErrIllegalState,
                    ErrorCode.ErrIllegalState.getErrorResId());
        } else {
            Bundle param = castParamToBundle(params);
            Router.getInstance().toUrl(activityPluginBinding.getActivity(),
                    AliBoneEnum.DEVICE_SCENE.getURL(), param);
            methodChannelSuccess(result, true);
        }
    }

    private void navigateToCloudTime(Map<String, Object> params, MethodChannel.Result result) {
        if (activityPluginBinding == null) {
            Log.e(TAG, "activity context lost");
            methodChannelFail(result, ErrorCode.ErrIllegalState,
                    ErrorCode.ErrIllegalState.getErrorResId());
        } else {
            openBHAPage(activityPluginBinding.getActivity(), "link://router/cloud_time");
            methodChannelSuccess(result, true);
        }
    }

    /**
     * Copies the map into a bundle key by key. Each value must be a String or null, or the cast
     * throws ClassCastException; for example, {"homeId": "42"} becomes a bundle with homeId =
     * "42".
     */
    private Bundle castParamToBundle(Map<String, Object> params) {
        Bundle param = new Bundle();
        Set<String> keys = params.keySet();
        for (String key : keys) {
            String value = (String) params.get(key);
            param.putString(key, value);
        }
        return param;
    }

    /**
     * With no activity binding this only logs, and Flutter receives no status call for this
     * configuration attempt.
     */
    private void getDeviceToken(String productKey, String deviceName, String homeId) {
        if (activityPluginBinding == null) {
            Log.e(TAG, "activity context lost");
        } else {
            IoTNetworkGetDeviceTokenRequest ioTNetworkGetDeviceTokenRequest =
                    new IoTNetworkGetDeviceTokenRequest(activityPluginBinding.getActivity(),
                            productKey, deviceName, result -> bindDevice(productKey, deviceName,
                            result.token, homeId), (code, error) ->
                            invokeFlutterChannelMethodWithFailed(
                                    MethodName.Configuration_NTF_ConfigStatus,
                                    ErrorCode.ErrDeviceNetworkConfigFailed,
                                    ErrorCode.ErrDeviceNetworkConfigFailed.getErrorResId()));
            NetworkManager.getInstance().getDeviceToken(ioTNetworkGetDeviceTokenRequest);
        }
    }

    /**
     * On success, Flutter receives an IoTNetworkConfigResult built from the device name, the
     * product key and the iotId returned by the bind.
     */
    private void bindDevice(String productKey, String deviceName, String token, String homeId) {
        IoTBindDeviceRequest ioTBindDeviceRequest = new IoTBindDeviceRequest(token, productKey,
                deviceName, homeId,
                iotBindDeviceInfo -> invokeFlutterChannelMethodWithSuccess(
                        MethodName.Configuration_NTF_ConfigStatus,
                        new IoTNetworkConfigResult(deviceName,
                                productKey, iotBindDeviceInfo.getIotId())),
                (code, error) -> invokeFlutterChannelMethodWithFailed(
                        MethodName.Configuration_NTF_ConfigStatus,
                        ErrorCode.ErrDeviceNetworkConfigFailed,
                        ErrorCode.ErrDeviceNetworkConfigFailed.getErrorResId()));
        NetworkManager.getInstance().bindDevice(ioTBindDeviceRequest);
    }
}
