package com.aliyun.sdk.lighter.protocol;

/**
 * Monitor handler; only held by BHAAdaptor.
 */
public interface IBHAMonitor {
}
