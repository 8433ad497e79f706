package com.zenlerex.aliiot.model.device;

import java.util.List;

/** A batch of devices found by discovery, sent to Flutter. */
public class IoTNetworkDiscoveredDeviceResult {
    public final List<Item> devices;

    public IoTNetworkDiscoveredDeviceResult(List<Item> devices) {
        this.devices = devices;
    }

    /** deviceName is the key that startConfig takes back as its deviceName. */
    public static class Item {
        public final String deviceId, deviceName, productKey, productId, mac;

        public Item(String deviceId, String deviceName, String productKey, String productId, String mac) {
            this.deviceId = deviceId;
            this.deviceName = deviceName;
            this.productKey = productKey;
            this.productId = productId;
            this.mac = mac;
        }
    }
}
