/*
 * Carries the product key, device id and CDN environment of a router request and turns them into a
 * request map or a cache key; ext goes into neither.
 */
package com.aliyun.iot.ilop.mc.router.data;

import java.util.HashMap;
import java.util.Map;

public class RouterParam {

    public String productKey;
    public String deviceId;
    public String cdnEnv;
    public Map<String, String> ext;

    public RouterParam() {
        // The no-argument form defaults the environment to release.
        cdnEnv = "release";
    }

    public RouterParam(String productKey, String deviceId, String cdnEnv) {
        this.productKey = productKey;
        this.deviceId = deviceId;
        this.cdnEnv = cdnEnv;
    }

    public Map<String, String> getRequestParam() {
        Map<String, String> param = new HashMap<String, String>();
        param.put("productKey", productKey);
        param.put("deviceId", deviceId);
        param.put("cdnEnv", cdnEnv);
        return param;
    }

    public String getKey() {
        // Joins with underscores: productKey a1, deviceId d9 and the default environment give
        // a1_d9_release, and a null field appears as null.
        StringBuilder sb = new StringBuilder();
        sb.append(productKey).append("_");
        sb.append(deviceId).append("_");
        sb.append(cdnEnv);
        return sb.toString();
    }
}
