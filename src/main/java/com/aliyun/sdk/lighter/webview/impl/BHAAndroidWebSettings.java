/*
 * Adapts a platform WebSettings to IBHAWebSettings. Most calls pass straight to the wrapped
 * settings. The three app cache setters go through call, which looks up the method by name at run
 * time.
 */
package com.aliyun.sdk.lighter.webview.impl;

import android.webkit.WebSettings;

import com.aliyun.sdk.lighter.webview.protocol.IBHAWebSettings;

public class BHAAndroidWebSettings implements IBHAWebSettings {
    /**
     * Must be non-null, since every method uses it without a check.
     */
    private final WebSettings mSettings;

    public BHAAndroidWebSettings(WebSettings settings) {
        mSettings = settings;
    }

    @Override
    public void setJavaScriptEnabled(boolean enabled) {
        mSettings.setJavaScriptEnabled(enabled);
    }

    @Override
    public void setDomStorageEnabled(boolean enabled) {
        mSettings.setDomStorageEnabled(enabled);
    }

    @Override
    public void setBuiltInZoomControls(boolean enabled) {
        mSettings.setBuiltInZoomControls(enabled);
    }

    @Override
    public void setMixedContentMode(int mode) {
        mSettings.setMixedContentMode(mode);
    }

    @Override
    public void setAllowFileAccess(boolean allow) {
        mSettings.setAllowFileAccess(allow);
    }

    @Override
    public void setDatabaseEnabled(boolean enabled) {
        mSettings.setDatabaseEnabled(enabled);
    }

    /**
     * The app cache calls are gone from WebSettings since API 33, so they are made only where the
     * settings still have them.
     */
    @Override
    public void setAppCacheEnabled(boolean enabled) {
        call("setAppCacheEnabled", boolean.class, enabled);
    }

    @Override
    public void setAppCachePath(String path) {
        call("setAppCachePath", String.class, path);
    }

    @Override
    public void setCacheMode(int mode) {
        mSettings.setCacheMode(mode);
    }

    @Override
    public void setAppCacheMaxSize(long size) {
        call("setAppCacheMaxSize", long.class, size);
    }

    @Override
    public String getUserAgentString() {
        return mSettings.getUserAgentString();
    }

    /**
     * getMethod needs the exact parameter type, so primitives are given as boolean.class or
     * long.class, and invoke unboxes the boxed value. A missing method or a failing call is
     * ignored.
     */
    private void call(String name, Class<?> type, Object value) {
        try {
            mSettings.getClass().getMethod(name, type).invoke(mSettings, value);
        } catch (Exception e) {
            // not supported by this WebView
        }
    }
}
