package com.aliyun.sdk.lighter.protocol;

/**
 * Gives the content of a resource packaged with the app, or null.
 */
public interface IBHAPackageResourceHandler {
    String getPackageResource(String path);
}
