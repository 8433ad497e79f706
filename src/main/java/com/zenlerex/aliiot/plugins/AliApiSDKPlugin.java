/*
 * Sends HTTPS requests through the IoT API client and turns each reply into a call on an
 * ApiIoTCallBack. Both request methods first need the application from getAliApplication; without
 * it they only log an error and never invoke the callback. A reply with code 200 hands its data to
 * onSuccess. Any other code goes to onFailed with the code as a string, and a 401 also posts
 * EventUserTokenInvalid on the default EventBus first so other parts can react to an invalid
 * session. Transport exceptions are reported as ErrApiRequestFailed with the exception text.
 */
package com.zenlerex.aliiot.plugins;

import android.util.Log;

import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClient;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.aep.sdk.framework.AApplication;
import com.zenlerex.aliiot.model.ErrorCode;
import com.zenlerex.aliiot.model.IoTChannelName;
import com.zenlerex.aliiot.model.device.IoTBindDeviceDDQRRequest;
import com.zenlerex.aliiot.model.event.EventUserTokenInvalid;
import com.zenlerex.aliiot.plugins.utils.LocaleManager;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

public class AliApiSDKPlugin extends AliBasePlugin {

    /**
     * Single shared instance, created on the first getInstance call and reused afterwards.
     */
    private static AliApiSDKPlugin _instance;

    public static AliApiSDKPlugin getInstance() {
        if (_instance == null) {
            _instance = new AliApiSDKPlugin();
        }
        return _instance;
    }

    @Override
    protected String getMethodChannelName() {
        return IoTChannelName.ApiSDK.getValue();
    }

    /**
     * Adds no handlers; the requests here are reached by calling sendToRequest and
     * ddqrSendToRequest directly from Java.
     */
    @Override
    protected void initMethodHandlers() {
    }

    /**
     * The caller chooses the path, API version and params; the current language is added to the
     * params, so every request carries the device locale.
     */
    public void sendToRequest(String path, Map<String, Object> params, String apiVersion, ApiIoTCallBack callBack) {
        AApplication application = getAliApplication();
        if (application == null) {
            Log.e(TAG, "application is NULL!!");
        } else {
            String language = LocaleManager.getCurrentLanguage(application);

            // addParam runs after setParams, so the language entry is added on top of the caller's
            // map.
            IoTRequest request = new IoTRequestBuilder()
                    .setScheme(Scheme.HTTPS)
                    .setApiVersion(apiVersion)
                    .setPath(path)
                    .setParams(params)
                    .addParam("language", language)
                    .setAuthType("iotAuth")
                    .build();

            // A client is obtained from a new factory for each request.
            IoTAPIClient ioTAPIClient = new IoTAPIClientFactory().getClient();
            ioTAPIClient.send(request, new IoTCallback() {
                @Override
                public void onFailure(IoTRequest ioTRequest, Exception e) {
                    callBack.onFailed(ErrorCode.ErrApiRequestFailed.getValue(), e.toString());
                }

                @Override
                public void onResponse(IoTRequest ioTRequest, IoTResponse ioTResponse) {
                    // Only 200 counts as success; every other code is reported through onFailed.
                    if (ioTResponse.getCode() == 200) {
                        callBack.onSuccess(ioTResponse.getData());
                    } else {
                        if (ioTResponse.getCode() == 401) {
                            // The event is posted before onFailed, so listeners learn of the
                            // invalid token even if the callback does nothing with the 401.
                            EventBus.getDefault().post(new EventUserTokenInvalid());
                        }
                        callBack.onFailed(String.valueOf(ioTResponse.getCode()),
                                ioTResponse.getLocalizedMsg());
                    }
                }
            });
        }
    }

    /**
     * Binds a device using a fixed path and API version 1.0.9, with all request fields taken from
     * the given bind request.
     */
    public void ddqrSendToRequest(IoTBindDeviceDDQRRequest bindDeviceDDQRRequest, ApiIoTCallBack callBack) {
        AApplication application = getAliApplication();
        if (application == null) {
            Log.e(TAG, "application is NULL!!");
        } else {
            LocaleManager.getCurrentLanguage(application);

            // extraParamsOpts
            Map<String, Object> _extraParams = new HashMap<>();
            _extraParams.put("insideClientId", bindDeviceDDQRRequest.insideClientId);
            _extraParams.put("insideToken", bindDeviceDDQRRequest.insideToken);

            IoTRequest request = new IoTRequestBuilder()
                    .setScheme(Scheme.HTTPS)
                    .setPath("/awss/token/user/bind")
                    .setApiVersion("1.0.9")
                    .setAuthType("iotAuth")
                    .addParam("homeId", bindDeviceDDQRRequest.homeId)
                    .addParam("productKey", bindDeviceDDQRRequest.productKey)
                    .addParam("token", bindDeviceDDQRRequest.token)
                    .addParam("deviceName", bindDeviceDDQRRequest.deviceName)
                    .addParam("extraParams", _extraParams)
                    .build();

            IoTAPIClient ioTAPIClient = new IoTAPIClientFactory().getClient();
            ioTAPIClient.send(request, new IoTCallback() {
                @Override
                public void onFailure(IoTRequest ioTRequest, Exception e) {
                    callBack.onFailed(ErrorCode.ErrApiRequestFailed.getValue(), e.toString());
                }

                @Override
                public void onResponse(IoTRequest ioTRequest, IoTResponse ioTResponse) {
                    // Same reply mapping as in sendToRequest, including the 401 event.
                    if (ioTResponse.getCode() == 200) {
                        callBack.onSuccess(ioTResponse.getData());
                    } else {
                        if (ioTResponse.getCode() == 401) {
                            EventBus.getDefault().post(new EventUserTokenInvalid());
                        }
                        callBack.onFailed(String.valueOf(ioTResponse.getCode()),
                                ioTResponse.getLocalizedMsg());
                    }
                }
            });
        }
    }
}
