package com.aliyun.sdk.lighter.webview.protocol;

/**
 * The history of an IBHAWebView, as saveState/restoreState/copyBackForwardList give it.
 */
public interface IBHAWebBackForwardList {
}
