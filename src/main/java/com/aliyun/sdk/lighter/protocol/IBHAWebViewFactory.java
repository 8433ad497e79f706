/*
 * Creates an IBHAWebView for a given container model.
 */
package com.aliyun.sdk.lighter.protocol;

import com.aliyun.sdk.lighter.runtime.BHAContainerModel;
import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

public interface IBHAWebViewFactory {
    IBHAWebView newInstance(BHAContainerModel model);
}
