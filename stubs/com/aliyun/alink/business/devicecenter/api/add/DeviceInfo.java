// Stand-in for the provisioning SDK's device description.
package com.aliyun.alink.business.devicecenter.api.add;

import com.alibaba.fastjson.JSONObject;

public class DeviceInfo {
    public String productKey;
    public String productId;
    public String deviceName;
    public String mac;
    public String deviceId;
    public String id;
    public String linkType;

    /** A device of the world file's "devices" list. */
    public static DeviceInfo of(JSONObject d) {
        DeviceInfo info = new DeviceInfo();
        info.productKey = d.getString("productKey");
        info.productId = d.getString("productId");
        info.deviceName = d.getString("deviceName");
        info.mac = d.getString("mac");
        info.id = d.getString("id");
        // deviceId falls back to the entry's id when the world file gives none; linkType is left
        // for the caller to set.
        info.deviceId = d.containsKey("deviceId") ? d.getString("deviceId") : info.id;
        return info;
    }

    @Override
    public String toString() {
        return "DeviceInfo{productKey=" + productKey + ", productId=" + productId + ", deviceName=" + deviceName
                + ", mac=" + mac + ", id=" + id + ", linkType=" + linkType + "}";
    }
}
