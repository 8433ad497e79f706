/*
 * An immutable holder for one QR bind: the device identity, its token and the inside client id and
 * token, plus the callbacks for the outcome.
 */
package com.zenlerex.aliiot.model.device;

/** Binds a device to a home with a token read from its QR code. */
public class IoTBindDeviceDDQRRequest {
    public final String homeId, productKey, deviceName, token, insideClientId, insideToken;
    public final IoTSuccessCallback<IoTDeviceInfo> successCallback;
    public final IoTFailedCallback failedCallback;

    /**
     * Six String parameters in a row, so argument order matters: home, product key, device name,
     * token, inside client id, inside token. Nothing is checked for null.
     */
    public IoTBindDeviceDDQRRequest(String homeId, String productKey, String deviceName, String token,
                                    String insideClientId, String insideToken,
                                    IoTSuccessCallback<IoTDeviceInfo> successCallback, IoTFailedCallback failedCallback) {
        this.homeId = homeId;
        this.productKey = productKey;
        this.deviceName = deviceName;
        this.token = token;
        this.insideClientId = insideClientId;
        this.insideToken = insideToken;
        this.successCallback = successCallback;
        this.failedCallback = failedCallback;
    }
}
