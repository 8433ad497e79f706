// Stand-in for the provisioning SDK's intermediate provisioning states.
package com.aliyun.alink.business.devicecenter.api.add;

public enum ProvisionStatus {
    DEVICE_JOINED_WIFI
}
