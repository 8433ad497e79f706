/*
 * Holds a device's productKey and deviceId as public mutable fields, both set by the constructor.
 */
package com.aliyun.iot.ilop.mc.router.data;

public class DeviceInfo {
    public String productKey;
    public String deviceId;

    public DeviceInfo(String productKey, String deviceId) {
        this.productKey = productKey;
        this.deviceId = deviceId;
    }
}
