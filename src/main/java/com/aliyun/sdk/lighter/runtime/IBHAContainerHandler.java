package com.aliyun.sdk.lighter.runtime;

/**
 * Tab container handler; only held by BHAAdaptor.
 */
public interface IBHAContainerHandler {
}
