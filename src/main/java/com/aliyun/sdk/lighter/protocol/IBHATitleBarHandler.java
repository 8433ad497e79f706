package com.aliyun.sdk.lighter.protocol;

/**
 * Title bar handler; only held by BHAContainerAdaptor.
 */
public interface IBHATitleBarHandler {
}
