/*
 * Full names of the plugins' platform channels, one per SDK area. getValue returns the name, which
 * must match the channel name on the Dart side.
 */
package com.zenlerex.aliiot.model;

public enum IoTChannelName {
    GenericSDK("plugins.linkjob.top/generic_sdk_channel"),
    ApiSDK("plugins.linkjob.top/api_sdk_channel"),
    BoneSDK("plugins.linkjob.top/bone_sdk_channel"),
    DeviceSDK("plugins.linkjob.top/device_sdk_channel"),
    FeedbackSDK("plugins.linkjob.top/feedback_sdk_channel"),
    NetworkSDK("plugins.linkjob.top/network_sdk_channel");

    private final String value;

    IoTChannelName(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
