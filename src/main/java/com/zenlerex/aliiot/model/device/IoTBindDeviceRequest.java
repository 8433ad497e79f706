/*
 * An immutable holder for a token bind: bind token, device identity and home, with callbacks for
 * the outcome.
 */
package com.zenlerex.aliiot.model.device;

/** Binds a provisioned device to a home with its bind token. */
public class IoTBindDeviceRequest {
    public final String token, productKey, deviceName, homeId;
    public final IoTSuccessCallback<IoTDeviceInfo> successCallback;
    public final IoTFailedCallback failedCallback;

    /**
     * Unlike the other bind requests, the token comes first and homeId fourth, and all four are
     * Strings, so swapped arguments still compile.
     */
    public IoTBindDeviceRequest(String token, String productKey, String deviceName, String homeId,
                                IoTSuccessCallback<IoTDeviceInfo> successCallback, IoTFailedCallback failedCallback) {
        this.token = token;
        this.productKey = productKey;
        this.deviceName = deviceName;
        this.homeId = homeId;
        this.successCallback = successCallback;
        this.failedCallback = failedCallback;
    }
}
