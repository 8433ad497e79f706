/*
 * Immutable holder of a bound device's name and iotId, set once in the constructor and read
 * through two getters.
 */
package com.zenlerex.aliiot.model.device;

/** A device bound to the user. */
public class IoTDeviceInfo {
    private final String deviceName, iotId;

    public IoTDeviceInfo(String productKey, String deviceName, String iotId) {
        this.deviceName = deviceName;
        this.iotId = iotId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getIotId() {
        return iotId;
    }
}
