package com.zenlerex.aliiot.model.device;

/** The outcome of provisioning and binding, sent to Flutter. */
public class IoTNetworkConfigResult {
    public final String deviceName, productKey, iotId;

    public IoTNetworkConfigResult(String deviceName, String productKey, String iotId) {
        this.deviceName = deviceName;
        this.productKey = productKey;
        this.iotId = iotId;
    }
}
