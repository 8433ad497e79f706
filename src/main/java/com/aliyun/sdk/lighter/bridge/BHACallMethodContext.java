package com.aliyun.sdk.lighter.bridge;

import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

/**
 * One bha.nativeCall: "objectName.methodName" with its params, the request token and the page's
 * callbacks.
 */
public class BHACallMethodContext {
    public String objectName;
    public String methodName;
    public String token;
    public String params;
    public IBHAWebView webview;
    public IBHAExtJsApiSuccessCallBack succeedCallBack;
    public IBHAJsApiFailedCallBack failedCallBack;
}
