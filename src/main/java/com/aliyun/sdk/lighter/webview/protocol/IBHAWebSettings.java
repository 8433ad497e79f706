/*
 * The settings calls the container makes on a page's WebView. BHAAndroidWebSettings implements
 * them over a platform WebSettings.
 */
package com.aliyun.sdk.lighter.webview.protocol;

public interface IBHAWebSettings {
    void setJavaScriptEnabled(boolean enabled);

    void setDomStorageEnabled(boolean enabled);

    void setBuiltInZoomControls(boolean enabled);

    void setMixedContentMode(int mode);

    void setAllowFileAccess(boolean allow);

    void setDatabaseEnabled(boolean enabled);

    void setAppCacheEnabled(boolean enabled);

    void setAppCachePath(String path);

    void setCacheMode(int mode);

    void setAppCacheMaxSize(long size);

    String getUserAgentString();
}
