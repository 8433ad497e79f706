package com.aliyun.sdk.lighter.runtime;

/**
 * A context that knows its status bar height (px) and whether the page draws under it.
 */
public interface IBHAStatusBarHeight {
    int getStatusBarHeight();

    boolean isImmersiveStatus();
}
