/*
 * A route record with public productKey, deviceId and url fields. toString renders it as a JSON
 * object through fastjson.
 */
package com.aliyun.iot.ilop.mc.router.data;

import com.alibaba.fastjson.JSON;

/**
 * 路由服务返回的设备路由：productKey + deviceId 对应的 H5 页面地址
 */
public class RouterInfo {
    public String productKey;
    public String deviceId;
    public String url;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
