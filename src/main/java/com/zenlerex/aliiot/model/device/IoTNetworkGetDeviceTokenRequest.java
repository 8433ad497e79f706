/*
 * Bundles everything a bind-token read needs: the Android context, the device's product key and
 * name, and two callbacks. One callback receives the GetTokenResult on success, the other an error
 * code and message. All fields are public, final and set only in the constructor.
 */
package com.zenlerex.aliiot.model.device;

import android.content.Context;

import com.aliyun.alink.business.devicecenter.api.discovery.GetTokenResult;

/** Reads a provisioned device's bind token. */
public class IoTNetworkGetDeviceTokenRequest {
    public final Context context;
    public final String productKey, deviceName;
    public final IoTSuccessCallback<GetTokenResult> successCallback;
    public final IoTFailedCallback failedCallback;

    public IoTNetworkGetDeviceTokenRequest(Context context, String productKey, String deviceName,
                                           IoTSuccessCallback<GetTokenResult> successCallback, IoTFailedCallback failedCallback) {
        this.context = context;
        this.productKey = productKey;
        this.deviceName = deviceName;
        this.successCallback = successCallback;
        this.failedCallback = failedCallback;
    }
}
