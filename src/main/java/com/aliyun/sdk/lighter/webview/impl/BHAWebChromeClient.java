package com.aliyun.sdk.lighter.webview.impl;

import android.content.Context;
import android.webkit.WebChromeClient;

import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

/**
 * The container's WebChromeClient, bound to its IBHAWebView.
 */
public class BHAWebChromeClient extends WebChromeClient {
    protected IBHAWebView mWebView;
    protected Context mContext;

    public BHAWebChromeClient(IBHAWebView webView, Context context) {
        mWebView = webView;
        mContext = context;
    }
}
