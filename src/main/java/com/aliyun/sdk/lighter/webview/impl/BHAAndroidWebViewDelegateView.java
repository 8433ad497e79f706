package com.aliyun.sdk.lighter.webview.impl;

/**
 * Type of BHAAndroidWebView's unused delegate view field.
 */
public class BHAAndroidWebViewDelegateView {
}
