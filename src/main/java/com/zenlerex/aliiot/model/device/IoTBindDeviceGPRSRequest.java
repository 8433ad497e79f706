/*
 * An immutable holder for a GPRS bind: home, product key and device name, with callbacks for the
 * outcome.
 */
package com.zenlerex.aliiot.model.device;

/** Binds a device to a home through the cloud (GPRS bind). */
public class IoTBindDeviceGPRSRequest {
    public final String homeId, productKey, deviceName;
    public final IoTSuccessCallback<IoTDeviceInfo> successCallback;
    public final IoTFailedCallback failedCallback;

    /**
     * Same fields and order as the time window request; nothing is checked for null.
     */
    public IoTBindDeviceGPRSRequest(String homeId, String productKey, String deviceName,
                                IoTSuccessCallback<IoTDeviceInfo> successCallback, IoTFailedCallback failedCallback) {
        this.homeId = homeId;
        this.productKey = productKey;
        this.deviceName = deviceName;
        this.successCallback = successCallback;
        this.failedCallback = failedCallback;
    }
}
