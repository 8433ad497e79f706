// Replacement for the IoT API client's Scheme (the stand-in client sends to the gateway the stub.gateway setting names).
package com.aliyun.iot.aep.sdk.apiclient.emuns;

public enum Scheme {
    HTTPS
}
