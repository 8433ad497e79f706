package com.aliyun.sdk.lighter.bridge;

import android.content.Context;
import android.content.Intent;

import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

/**
 * A JS API plugin: pages reach it as bha.nativeCall("namespace.action", params, ...). Subclasses
 * need a public no-arg constructor, since BHAPluginManager creates them by class.
 */
public abstract class BHAJSApiPlugin {

    public void initialize(Context context, IBHAWebView webView) {
    }

    /**
     * Returns false when the action is not handled; the caller then answers BHA_NO_HANDLER.
     */
    protected abstract boolean execute(String action, String params, BHACallBackContext callback);

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onScrollChanged(int l, int t, int oldl, int oldt) {
    }

    public void onDestroy() {
    }
}
