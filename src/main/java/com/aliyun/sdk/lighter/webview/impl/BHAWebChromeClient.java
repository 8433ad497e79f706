/*
 * A WebChromeClient that keeps its IBHAWebView for subclasses; the context argument is not stored.
 */
package com.aliyun.sdk.lighter.webview.impl;

import android.content.Context;
import android.webkit.WebChromeClient;

import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

public class BHAWebChromeClient extends WebChromeClient {
    protected IBHAWebView mWebView;

    public BHAWebChromeClient(IBHAWebView webView, Context context) {
        mWebView = webView;
    }
}
