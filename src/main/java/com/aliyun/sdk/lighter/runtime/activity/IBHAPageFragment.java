package com.aliyun.sdk.lighter.runtime.activity;

import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

/**
 * A fragment that shows a page in an IBHAWebView.
 */
public interface IBHAPageFragment {
    IBHAWebView getWebView();

    void destroy();

    void setWebViewVisible();

    void setWebViewInVisible();
}
