/*
 * Connects a Flutter method channel to device operations. initMethodHandlers maps each incoming
 * method name to a private handler that takes the call's options map and its reply object. Seven
 * handlers work on a live PanelDevice: searchDevice looks it up by iotId and creates it if needed,
 * and it stays in deviceMap until destroyPanelDevice empties the map. The other handlers send the
 * options map, unchanged, to a cloud API path with a fixed API version, through AliApiSDKPlugin's
 * shared instance or the inherited invokeApi. Handlers reply inside the SDK's asynchronous
 * callback, using methodChannelSuccess or methodChannelFail with an ErrorCode chosen for that
 * handler.
 */
package com.zenlerex.aliiot.plugins;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.linksdk.tmp.device.panel.PanelDevice;
import com.zenlerex.aliiot.model.AliApiVersion;
import com.zenlerex.aliiot.model.ApiRequestUrlEnum;
import com.zenlerex.aliiot.model.ErrorCode;
import com.zenlerex.aliiot.model.IoTChannelName;
import com.zenlerex.aliiot.model.MethodName;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class AliDeviceSDKPlugin extends AliBasePlugin{

    /**
     * Cache of panel devices, keyed by the iotId text from the call options. initPanelDevice fills
     * it on first use and destroyPanelDevice empties it, so repeated calls for one device reuse
     * the same PanelDevice object and any subscriptions made on it.
     */
    private final Map<String, PanelDevice> deviceMap = new HashMap<>();

    //region 内部帮助方法

    @Override
    protected String getMethodChannelName() {
        // The device handlers below also use this channel name as their log tag.
        return IoTChannelName.DeviceSDK.getValue();
    }

    @Override
    protected void initMethodHandlers() {
        // The first seven entries, through DestroyPanelDevice, act on a cached PanelDevice. The
        // rest call cloud APIs by path and API version.
        methodHandlers.put(MethodName.Device_GetDeviceStatus.getValue(), this::getDeviceStatus);
        methodHandlers.put(MethodName.Device_GetProperties.getValue(), this::getDeviceProperties);
        methodHandlers.put(MethodName.Device_GetEvents.getValue(), this::getDeviceEvents);
        methodHandlers.put(MethodName.Device_SetProperties.getValue(), this::setDeviceProperties);
        methodHandlers.put(MethodName.Device_InvokeService.getValue(), this::deviceInvokeService);
        methodHandlers.put(MethodName.Device_SubAllEvent.getValue(), this::subAllEvent);
        methodHandlers.put(MethodName.Device_DestroyPanelDevice.getValue(), this::destroyPanelDevice);
        methodHandlers.put(MethodName.Device_DeviceNickNameSet.getValue(), this::deviceNickNameSet);
        methodHandlers.put(MethodName.Device_DeviceUnbind.getValue(), this::deviceUnbind);
        methodHandlers.put(MethodName.Device_SubDeviceOfDeviceQuery.getValue(), this::subDeviceOfDeviceQuery);
        methodHandlers.put(MethodName.Device_DeviceListOfSharedQuery.getValue(), this::deviceListOfSharedQuery);
        methodHandlers.put(MethodName.Device_DevicesOfSharedReorder.getValue(), this::devicesOfSharedReorder);
        methodHandlers.put(MethodName.Device_DeviceListQuery.getValue(), this::deviceListQuery);
        methodHandlers.put(MethodName.Device_DevicePermissionQuery.getValue(), this::devicesPermissionQuery);
        methodHandlers.put(MethodName.Device_DeviceUnbindByManager.getValue(), this::devicesUnbindByManager);
        methodHandlers.put(MethodName.Device_DevicesReorder.getValue(), this::devicesReorder);
        methodHandlers.put(MethodName.DEVICE_TIMELINE.getValue(), this::deviceTimeline);
    }

    /**
     * Removes every cached device whatever the options say, so the next device call for any iotId
     * builds a new PanelDevice. It always answers true. It synchronizes on the same lock as
     * initPanelDevice, so clearing the map cannot overlap an insert made there.
     */
    private synchronized void destroyPanelDevice(Map<String ,Object> options, MethodChannel.Result result){
        deviceMap.clear();
        this.methodChannelSuccess(result, true);
    }

    private void subAllEvent(Map<String ,Object> options, MethodChannel.Result result){
        // A null device means searchDevice has already sent the failure reply. Returning here
        // keeps the call from being answered twice.
        var device = searchDevice(options, result);
        if (device == null) {
            return;
        }

        // The first callback runs for each pushed notification and only logs its topic. The second
        // reports whether the subscription succeeded, and it alone answers the Flutter call, so
        // notifications never reach Dart through this handler. The third argument is passed as
        // null.
        device.subAllEvents((obj, topic, payload) -> Log.d(getMethodChannelName(), "onNofity(),topic = " + topic), (status, data) -> {
            Log.d(getMethodChannelName(), "doTslTest data:" + data);
            if (status) {
                this.methodChannelSuccess(result, true);
            } else {
                this.methodChannelFail(result, ErrorCode.ErrSubDeviceAllEventsFailed, ErrorCode.ErrSubDeviceAllEventsFailed.getErrorResId(), "");
            }

        }, null);
    }

    private void deviceInvokeService(Map<String ,Object> options, MethodChannel.Result result){
        var device = searchDevice(options, result);
        if (device == null) {
            return;
        }
        // The whole options map, iotId included, is serialized to JSON and given to the device as
        // the service payload. On success the device's returned data goes back to Dart.
        device.invokeService(JSON.toJSONString(options), (boolean status, Object data) -> {
            Log.d(getMethodChannelName(), "setDeviceProperties(), request complete," + status);
            if (status) {
                this.methodChannelSuccess(result, data);
            } else {
                this.methodChannelFail(result, ErrorCode.ErrInvokeDeviceServiceFailed, ErrorCode.ErrInvokeDeviceServiceFailed.getErrorResId(), "");
            }
        });
    }

    private void setDeviceProperties(Map<String ,Object> options, MethodChannel.Result result){
        var device = searchDevice(options, result);
        if (device == null) {
            return;
        }
        // Sends the same whole-options JSON payload as deviceInvokeService, but success answers
        // true rather than the device's data.
        device.setProperties(JSON.toJSONString(options), (boolean status, Object data) -> {
            Log.d(getMethodChannelName(), "setDeviceProperties(), request complete," + status);
            if (status) {
                this.methodChannelSuccess(result, true);
            } else {
                this.methodChannelFail(result, ErrorCode.ErrDeviceSetPropertiesFailed, ErrorCode.ErrDeviceSetPropertiesFailed.getErrorResId(), "");
            }
        });
    }

    private void getDeviceProperties(Map<String ,Object> options, MethodChannel.Result result){
        var device = searchDevice(options, result);
        if (device == null) {
            return;
        }
        // Passes the SDK's data object back to Dart as it is. On failure only the error code is
        // sent and the SDK data is not forwarded.
        device.getProperties((boolean status, Object data) -> {
            Log.d(getMethodChannelName(), "getDeviceProperties(), success = " + status + ", result = " + data);
            if (status) {
                this.methodChannelSuccess(result, data);
            } else {
                this.methodChannelFail(result, ErrorCode.ErrGetDevicePropertiesFailed, ErrorCode.ErrGetDevicePropertiesFailed.getErrorResId(), "");
            }
        });
    }

    private void getDeviceEvents(Map<String ,Object> options, MethodChannel.Result result){
        var device = searchDevice(options, result);
        if (device == null) {
            return;
        }
        // Reads the last reported event rather than properties, but failure is reported with the
        // same ErrorCode that getDeviceProperties uses.
        device.getLastEvent((boolean status, Object data) -> {
            Log.d(getMethodChannelName(), "getLastEvent(), success = " + status + ", result = " + data);
            if (status) {
                this.methodChannelSuccess(result, data);
            } else {
                this.methodChannelFail(result, ErrorCode.ErrGetDevicePropertiesFailed, ErrorCode.ErrGetDevicePropertiesFailed.getErrorResId(), "");
            }
        });
    }

    private void getDeviceStatus(Map<String ,Object> options, MethodChannel.Result result){
        var device = searchDevice(options, result);
        if (device == null) {
            return;
        }
        // Passes the status data object from the SDK back to Dart as it is.
        device.getStatus((boolean status, Object data) -> {
            Log.d(getMethodChannelName(), "getStatus(), request complete," + status);
            if (status) {
                this.methodChannelSuccess(result, data);
            } else {
                this.methodChannelFail(result, ErrorCode.ErrGetDeviceStatusFailed, ErrorCode.ErrGetDeviceStatusFailed.getErrorResId(), "");
            }
        });
    }

    /**
     * If the PanelDevice constructor throws, this replies with ErrDeviceInitializeFailed, adds the
     * exception's text, and returns null. Callers must then stop without replying again.
     * Synchronization keeps two threads from building devices here at the same moment.
     */
    private synchronized PanelDevice initPanelDevice(String iotId, MethodChannel.Result result){
        PanelDevice device = null;
        try {
            device = new PanelDevice(iotId);

            // The device is cached only after construction succeeds, so an iotId that failed is
            // tried again on the next call.
            deviceMap.put(iotId, device);

        }catch (Exception ex){
            this.methodChannelFail(result, ErrorCode.ErrDeviceInitializeFailed, ErrorCode.ErrDeviceInitializeFailed.getErrorResId(), ex.toString());
        }
        return device;
    }

    private PanelDevice searchDevice(Map<String ,Object> options, MethodChannel.Result result){
        // For options {"iotId": "abc"} the key is "abc". With no iotId entry, String.valueOf turns
        // null into the four-letter text "null", and that key is then looked up or built like any
        // other id.
        var iotId = String.valueOf(options.get("iotId"));
        // On a cache hit, no new device is constructed.
        if(deviceMap.containsKey(iotId)){
            return deviceMap.get(iotId);
        }
        else{
            return initPanelDevice(iotId, result);
        }
    }

    private void deviceNickNameSet(Map<String ,Object> options, MethodChannel.Result result){
        // The options map goes on unchanged as request parameters, while the path and API version
        // are fixed for this handler. The SDK's failure code is dropped, and only its message
        // reaches Dart, beside this handler's own error code.
        AliApiSDKPlugin.getInstance().sendToRequest(ApiRequestUrlEnum.userDeviceNickNameSetUrl.getUrl(), options, AliApiVersion.ApiVersion_1_0_6.getVersion(), new ApiIoTCallBack() {
            @Override
            public void onSuccess(Object data) {
                methodChannelSuccess(result, data);
            }

            @Override
            public void onFailed(String code, String message) {
                methodChannelFail(result, ErrorCode.ErrUserDeviceNickNameSetFailed, ErrorCode.ErrUserDeviceNickNameSetFailed.getErrorResId(), message);
            }
        });
    }

    private void deviceUnbind(Map<String ,Object> options, MethodChannel.Result result){
        // Same forwarding pattern, using the unbind path and its own API version.
        AliApiSDKPlugin.getInstance().sendToRequest(ApiRequestUrlEnum.userDeviceUnbindUrl.getUrl(), options, AliApiVersion.ApiVersion_1_0_9.getVersion(), new ApiIoTCallBack() {
            @Override
            public void onSuccess(Object data) {
                methodChannelSuccess(result, data);
            }

            @Override
            public void onFailed(String code, String message) {
                methodChannelFail(result, ErrorCode.ErrUserDeviceUnbindFailed, ErrorCode.ErrUserDeviceUnbindFailed.getErrorResId(), message);
            }
        });
    }

    private void subDeviceOfDeviceQuery(Map<String ,Object> options, MethodChannel.Result result){
        // Same forwarding pattern: queries the sub-devices attached to a device.
        AliApiSDKPlugin.getInstance().sendToRequest(ApiRequestUrlEnum.userSubDeviceOfDeviceQueryUrl.getUrl(), options, AliApiVersion.ApiVersion_1_0_0.getVersion(), new ApiIoTCallBack() {
            @Override
            public void onSuccess(Object data) {
                methodChannelSuccess(result, data);
            }

            @Override
            public void onFailed(String code, String message) {
                methodChannelFail(result, ErrorCode.ErrUserSubDeviceOfDeviceQueryFailed, ErrorCode.ErrUserSubDeviceOfDeviceQueryFailed.getErrorResId(), message);
            }
        });
    }

    private void deviceListOfSharedQuery(Map<String ,Object> options, MethodChannel.Result result){
        // Same forwarding pattern, using the shared-device list path.
        AliApiSDKPlugin.getInstance().sendToRequest(ApiRequestUrlEnum.userDeviceListOfSharedQueryUrl.getUrl(), options, AliApiVersion.ApiVersion_1_0_2.getVersion(), new ApiIoTCallBack() {
            @Override
            public void onSuccess(Object data) {
                methodChannelSuccess(result, data);
            }

            @Override
            public void onFailed(String code, String message) {
                methodChannelFail(result, ErrorCode.ErrUserDeviceListOfSharedQueryFailed, ErrorCode.ErrUserDeviceListOfSharedQueryFailed.getErrorResId(), message);
            }
        });
    }

    private void devicesOfSharedReorder(Map<String ,Object> options, MethodChannel.Result result){
        // Same forwarding pattern, using the shared-device reorder path.
        AliApiSDKPlugin.getInstance().sendToRequest(ApiRequestUrlEnum.userDevicesOfSharedReorderUrl.getUrl(), options, AliApiVersion.ApiVersion_1_0_0.getVersion(), new ApiIoTCallBack() {
            @Override
            public void onSuccess(Object data) {
                methodChannelSuccess(result, data);
            }

            @Override
            public void onFailed(String code, String message) {
                methodChannelFail(result, ErrorCode.ErrUserDevicesOfSharedReorderFailed, ErrorCode.ErrUserDevicesOfSharedReorderFailed.getErrorResId(), message);
            }
        });
    }

    private void deviceListQuery(Map<String ,Object> options, MethodChannel.Result result){
        // Same forwarding pattern, using the user's device list path.
        AliApiSDKPlugin.getInstance().sendToRequest(ApiRequestUrlEnum.userDeviceListQueryUrl.getUrl(), options, AliApiVersion.ApiVersion_1_0_8.getVersion(), new ApiIoTCallBack() {
            @Override
            public void onSuccess(Object data) {
                methodChannelSuccess(result, data);
            }

            @Override
            public void onFailed(String code, String message) {
                methodChannelFail(result, ErrorCode.ErrUserDeviceListQueryFailed, ErrorCode.ErrUserDeviceListQueryFailed.getErrorResId(), message);
            }
        });
    }

    private void devicesReorder(Map<String ,Object> options, MethodChannel.Result result){
        // Same forwarding pattern, using the device reorder path.
        AliApiSDKPlugin.getInstance().sendToRequest(ApiRequestUrlEnum.userDevicesReorderUrl.getUrl(), options, AliApiVersion.ApiVersion_1_0_6.getVersion(), new ApiIoTCallBack() {
            @Override
            public void onSuccess(Object data) {
                methodChannelSuccess(result, data);
            }

            @Override
            public void onFailed(String code, String message) {
                methodChannelFail(result, ErrorCode.ErrUserDevicesReorderFailed, ErrorCode.ErrUserDevicesReorderFailed.getErrorResId(), message);
            }
        });
    }

    private void devicesPermissionQuery(Map<String ,Object> options, MethodChannel.Result result){
        // Same forwarding pattern, using the device permission query path.
        AliApiSDKPlugin.getInstance().sendToRequest(ApiRequestUrlEnum.userDevicesPermissionQueryUrl.getUrl(), options, AliApiVersion.ApiVersion_1_0_6.getVersion(), new ApiIoTCallBack() {
            @Override
            public void onSuccess(Object data) {
                methodChannelSuccess(result, data);
            }

            @Override
            public void onFailed(String code, String message) {
                methodChannelFail(result, ErrorCode.ErrUserDevicesPermissionQueryFailed, ErrorCode.ErrUserDevicesPermissionQueryFailed.getErrorResId(), message);
            }
        });
    }

    private void devicesUnbindByManager(Map<String ,Object> options, MethodChannel.Result result){
        // Failure is reported with ErrUserDeviceUnbindFailed, the same code deviceUnbind uses, so
        // Dart cannot tell the two failures apart by code alone.
        AliApiSDKPlugin.getInstance().sendToRequest(ApiRequestUrlEnum.userDevicesUnbindByManager.getUrl(), options, AliApiVersion.ApiVersion_1_0_6.getVersion(), new ApiIoTCallBack() {
            @Override
            public void onSuccess(Object data) {
                methodChannelSuccess(result, data);
            }

            @Override
            public void onFailed(String code, String message) {
                methodChannelFail(result, ErrorCode.ErrUserDeviceUnbindFailed, ErrorCode.ErrUserDeviceUnbindFailed.getErrorResId(), message);
            }
        });
    }

    private void deviceTimeline(Map<String ,Object> options, MethodChannel.Result result){
        // Hands the path, version and failure code to the inherited invokeApi rather than building
        // an ApiIoTCallBack here as the handlers above do.
        this.invokeApi(ApiRequestUrlEnum.DEVICE_TIMELINE, AliApiVersion.ApiVersion_1_0_0, ErrorCode.ERR_GET_DEVICE_TIMELINE_FAILED, options, result);
    }

    //endregion
    }
