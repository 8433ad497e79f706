package com.zenlerex.aliiot.model.device;

/** A device bound to the user. */
public class IoTDeviceInfo {
    private final String productKey, deviceName, iotId;

    public IoTDeviceInfo(String productKey, String deviceName, String iotId) {
        this.productKey = productKey;
        this.deviceName = deviceName;
        this.iotId = iotId;
    }

    public String getProductKey() {
        return productKey;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getIotId() {
        return iotId;
    }
}
