/*
 * Immutable record of one provisioning step: the device's name and product key, plus which step it
 * reached, as public final fields.
 */
package com.zenlerex.aliiot.model.device;

/** A provisioning step reached, sent to Flutter. */
public class IoTNetworkConfigProgressResult {
    public final String deviceName, productKey;
    public final IoTNetworkConfigStep step;

    public IoTNetworkConfigProgressResult(String deviceName, String productKey, IoTNetworkConfigStep step) {
        this.deviceName = deviceName;
        this.productKey = productKey;
        this.step = step;
    }
}
