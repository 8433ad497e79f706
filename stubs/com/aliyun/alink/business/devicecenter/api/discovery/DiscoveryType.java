// Stand-in for the provisioning SDK's discovery kinds (names as in the world file's "discovery" lists).
package com.aliyun.alink.business.devicecenter.api.discovery;

public enum DiscoveryType {
    BLE_ENROLLEE_DEVICE,
    CLOUD_ENROLLEE_DEVICE
}
