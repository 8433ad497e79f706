/*
 * Carries the web view, page URL and Android context that travel with a dispatched event; all
 * three fields are public and mutable, and they start as null.
 */
package com.aliyun.sdk.lighter.event;

import android.content.Context;

import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

/**
 * 事件分发上下文
 * 用于保存URL等
 *
 */
public class BHAEventContext {
    public IBHAWebView webView = null;
    public String url = null;
    public Context context = null;

    public BHAEventContext() {

    }

    public BHAEventContext(IBHAWebView webView, String url) {
        this.webView = webView;
        this.url = url;
    }
}
