/*
 * getValue returns name(), so each constant travels as its own identifier. For example,
 * Configuration_StartConfig is sent as "Configuration_StartConfig", and renaming a constant
 * changes the name on the channel.
 */
package com.zenlerex.aliiot.model;

/** Method names on the plugin channels, inbound and outbound (the NTF ones). */
public enum MethodName {
    /**
     * INIT_SDK is the one name with neither a feature prefix nor a FEEDBACK_ form.
     */
    INIT_SDK,
    FEEDBACK_ADD, FEEDBACK_REPLY_ADD, FEEDBACK_REDPOINT_GET, FEEDBACK_LIST, FEEDBACK_INFO, FEEDBACK_UPDATE,
    Bone_NavigateToAliConfigView, Bone_NavigateToAliFeedBackView, Bone_NavigateToAliDeviceNotice,
    Bone_NavigateToAliDeviceView, Bone_NavigateToAliDeviceScene, Bone_NavigateToAliCloudTime,
    Configuration_DiscoverDevice, Configuration_StopDiscover, Configuration_StartConfig, Configuration_StopConfig,
    Configuration_TimeWindowConfig, Configuration_GPRSConfig, Configuration_DDQRConfig,
    Configuration_NTF_DeviceDiscovered, Configuration_NTF_ConfigProgress, Configuration_NTF_ConfigStatus,
    Device_GetDeviceStatus, Device_GetProperties, Device_GetEvents, Device_SetProperties, Device_InvokeService,
    Device_SubAllEvent, Device_DestroyPanelDevice, Device_DeviceNickNameSet, Device_DeviceUnbind,
    Device_SubDeviceOfDeviceQuery, Device_DeviceListOfSharedQuery, Device_DevicesOfSharedReorder,
    Device_DeviceListQuery, Device_DevicePermissionQuery, Device_DeviceUnbindByManager, Device_DevicesReorder,
    DEVICE_TIMELINE;

    public String getValue() {
        return name();
    }
}
