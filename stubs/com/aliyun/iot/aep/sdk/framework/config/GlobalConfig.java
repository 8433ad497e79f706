// Stand-in for the IoT SDK's global configuration: the API environment IoTSmart.init was given, and the panel CDN environment.
package com.aliyun.iot.aep.sdk.framework.config;

public class GlobalConfig {
    private static final GlobalConfig INSTANCE = new GlobalConfig();
    private volatile String apiEnv;

    public static GlobalConfig getInstance() {
        return INSTANCE;
    }

    public String getApiEnv() {
        return apiEnv;
    }

    public void setApiEnv(String apiEnv) {
        this.apiEnv = apiEnv;
    }

    /** Panels come from the release CDN, except in a test environment. */
    public String getBoneEnv() {
        return "test".equals(apiEnv) ? "test" : "release";
    }
}
