/*
 * Turns the app's device request objects into Aliyun IoT device-center and cloud API calls. Each
 * public method reads fields from its request and calls either LocalDeviceMgr for a token or
 * AliApiSDKPlugin for a binding. It answers through the request's own successCallback or
 * failedCallback. Bind results become an IoTDeviceInfo built from the request's product key and
 * device name plus the returned iot id. No state is kept between calls, and the instance comes
 * from a lazily loaded holder class.
 */
package com.zenlerex.aliiot.plugins;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.business.devicecenter.api.discovery.GetTokenParams;
import com.aliyun.alink.business.devicecenter.api.discovery.GetTokenResult;
import com.aliyun.alink.business.devicecenter.api.discovery.IOnTokenGetListerner;
import com.aliyun.alink.business.devicecenter.api.discovery.LocalDeviceMgr;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.zenlerex.aliiot.model.AliApiVersion;
import com.zenlerex.aliiot.model.ApiRequestUrlEnum;
import com.zenlerex.aliiot.model.device.AliDeviceBindResponse;
import com.zenlerex.aliiot.model.device.IoTBindDeviceDDQRRequest;
import com.zenlerex.aliiot.model.device.IoTBindDeviceGPRSRequest;
import com.zenlerex.aliiot.model.device.IoTBindDeviceRequest;
import com.zenlerex.aliiot.model.device.IoTBindDeviceTimeWindowRequest;
import com.zenlerex.aliiot.model.device.IoTDeviceInfo;
import com.zenlerex.aliiot.model.device.IoTNetworkGetDeviceTokenRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetworkManager {

    private static final String TAG = "NetworkManger";

    public void getDeviceToken(IoTNetworkGetDeviceTokenRequest req) {
        GetTokenParams params = new GetTokenParams();
        params.deviceName = req.deviceName;
        params.productKey = req.productKey;
        // On failure, the listener passes the device-center error's code and message strings to
        // failedCallback; on success it hands over the GetTokenResult unchanged.
        LocalDeviceMgr.getInstance().getDeviceToken(req.context, params, new IOnTokenGetListerner() {
            @Override
            public void onSuccess(GetTokenResult result) {
                Log.d(TAG, "获取device token成功");
                req.successCallback.onSuccess(result);
            }

            @Override
            public void onFail(DCErrorCode code) {
                Log.e(TAG, "获取device token失败");
                req.failedCallback.onError(code.code, code.msg);
            }
        });
    }

    public void bindDevice(IoTBindDeviceRequest req) {
        Map<String, Object> params = new HashMap<>();
        // Unlike the time-window and GPRS variants, this request also carries a token along with
        // product key, device name and home id.
        params.put("token", req.token);
        params.put("productKey", req.productKey);
        params.put("deviceName", req.deviceName);
        params.put("homeId", req.homeId);

        AliApiSDKPlugin.getInstance().sendToRequest(ApiRequestUrlEnum.bindDeviceUrl.getUrl(), params, AliApiVersion.ApiVersion_1_0_8.getVersion(), new ApiIoTCallBack() {
            @Override
            public void onSuccess(Object response) {
                // The response is expected to be an org.json JSONObject. It is turned into text
                // and parsed again with fastjson to reach the iot id, so any other response type
                // throws ClassCastException inside the callback.
                AliDeviceBindResponse info = JSON.parseObject(((JSONObject) response).toString(), AliDeviceBindResponse.class);
                Log.d(TAG, String.format("执行设备绑定成功(bindDevice): %s", info.getIotId()));
                req.successCallback.onSuccess(new IoTDeviceInfo(req.productKey, req.deviceName, info.getIotId()));
            }

            @Override
            public void onFailed(String code, String err) {
                Log.e(TAG, String.format("执行设备绑定失败(bindDevice): code=%s, err=%s", code, err));
                req.failedCallback.onError(code, err);
            }
        });
    }

    /**
     * Same flow and API version as bindDevice, but without a token, and the endpoint comes from
     * bindDeviceTimeWindowUrl.
     */
    public void bindDeviceTimeWindow(IoTBindDeviceTimeWindowRequest req) {
        Map<String, Object> params = new HashMap<>();
        params.put("homeId", req.homeId);
        params.put("productKey", req.productKey);
        params.put("deviceName", req.deviceName);

        AliApiSDKPlugin.getInstance().sendToRequest(ApiRequestUrlEnum.bindDeviceTimeWindowUrl.getUrl(), params, AliApiVersion.ApiVersion_1_0_8.getVersion(), new ApiIoTCallBack() {
            @Override
            public void onSuccess(Object data) {
                AliDeviceBindResponse info = JSON.parseObject(((JSONObject) data).toString(), AliDeviceBindResponse.class);

                Log.d(TAG, String.format("执行设备绑定成功(bindDeviceTimeWindow): %s", info.getIotId()));
                req.successCallback.onSuccess(new IoTDeviceInfo(req.productKey, req.deviceName, info.getIotId()));
            }

            @Override
            public void onFailed(String code, String err) {
                Log.e(TAG, String.format("执行设备绑定失败(bindDeviceTimeWindow): code=%s, err=%s", code, err));
                req.failedCallback.onError(code, err);
            }
        });
    }


    public void bindDeviceGPRS(IoTBindDeviceGPRSRequest req) {
        Map<String, Object> params = new HashMap<>();
        params.put("homeId", req.homeId);
        params.put("productKey", req.productKey);
        params.put("deviceName", req.deviceName);
        // Uses ApiVersion_1_0_7, unlike the ApiVersion_1_0_8 used by bindDevice and
        // bindDeviceTimeWindow.
        AliApiSDKPlugin.getInstance().sendToRequest(ApiRequestUrlEnum.bindDeviceGPRS.getUrl(), params, AliApiVersion.ApiVersion_1_0_7.getVersion(), new ApiIoTCallBack() {
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, String.format("执行设备绑定成功(bindDeviceGPRS): %s", data));
                // The response itself is taken as the iot id string instead of being parsed from a
                // JSON object, so a non-string response throws ClassCastException.
                req.successCallback.onSuccess(new IoTDeviceInfo(req.productKey, req.deviceName, (String) data));
            }

            @Override
            public void onFailed(String code, String err) {
                Log.d(TAG, String.format("执行设备绑定失败(bindDeviceGPRS): code=%s, err=%s", code, err));
                req.failedCallback.onError(code, err);
            }
        });
    }


    public void bindDeviceDDQR(IoTBindDeviceDDQRRequest req) {
        // Hands the whole request to ddqrSendToRequest instead of building a parameter map. As on
        // the GPRS path, the response is treated as the iot id string.
        AliApiSDKPlugin.getInstance().ddqrSendToRequest(req, new ApiIoTCallBack() {
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, String.format("执行设备绑定成功(bindDeviceGPRS): %s", data));
                req.successCallback.onSuccess(new IoTDeviceInfo(req.productKey, req.deviceName, (String) data));
            }

            @Override
            public void onFailed(String code, String err) {
                Log.d(TAG, String.format("执行设备绑定失败(bindDeviceGPRS): code=%s, err=%s", code, err));
                req.failedCallback.onError(code, err);
            }
        });
    }


    /**
     * Holder is loaded only on the first call, so the instance is created lazily. Class
     * initialization makes that creation happen exactly once, even with concurrent callers.
     */
    public static NetworkManager getInstance() {
        return Holder.instance;
    }

    private static class Holder {
        private static final NetworkManager instance = new NetworkManager();
    }

}
