/*
 * The one view type the container drives for web pages. Most methods copy the name and parameters
 * of a WebView method. The others serve the container: a Bundle of options, instanceWebView to
 * build the view for a URL with a pool key and credential, fireEvent and getJsObject for the JS
 * side, and disableCanGoBack and disableScroll. Settings and history come back as the container's
 * wrapper types, IBHAWebSettings and IBHAWebBackForwardList, and events go to a single
 * IBHAWebViewListener.
 */
package com.aliyun.sdk.lighter.webview.protocol;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.Map;

/**
 * The container's WebView: a page view with its options, JS bridge and history.
 */
public interface IBHAWebView {
    /**
     * Options travel as a Bundle, set and read back as a pair.
     */
    void setOptions(Bundle bundle);
    Bundle getOptions();
    View instanceWebView(Context context, String url, String poolKey, String credential, boolean needReportPerformance);
    Context getContext();
    void setCurrentUrl(String url, String reason);
    int getScrollY();
    boolean dispatchKeyEvent(KeyEvent event);
    boolean _post(Runnable action);
    String getVersion();
    boolean getCurrentPageSnapshot(Rect clipRect, Rect scaledRect, Bitmap targetBitmap, boolean disableScroll, int timeoutMillis);
    Picture capturePicture();
    boolean isPaused();
    void addJavascriptInterface(Object object, String name);
    void removeJavascriptInterface(String name);
    void setWebContentsDebuggingEnabled(boolean enabled);
    /**
     * Two forms are offered: this one without a callback, and the next one with a ValueCallback
     * for the script's result string.
     */
    void evaluateJavascript(String script);
    void evaluateJavascript(String script, ValueCallback<String> result);
    void fireEvent(String name, String data);
    /**
     * Takes one listener; BHAAbstractWebViewListener gives defaults for its touch and over-scroll
     * hooks.
     */
    void setWebViewListener(IBHAWebViewListener webViewListener);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    boolean onBackPressed();
    void onDestroy();
    void flingScroll(int vx, int vy);
    boolean zoomIn();
    boolean zoomOut();
    void disableScroll();
    void setHorizontalScrollbarOverlay(boolean overlay);
    void setVerticalScrollbarOverlay(boolean overlay);
    boolean overlayHorizontalScrollbar();
    boolean overlayVerticalScrollbar();
    SslCertificate getCertificate();
    void destroy();
    void setNetworkAvailable(boolean networkUp);
    /**
     * Takes a Bundle as WebView's method does, but returns the history as IBHAWebBackForwardList.
     */
    IBHAWebBackForwardList saveState(Bundle outState);
    IBHAWebBackForwardList restoreState(Bundle inState);
    void loadUrl(String url, Map<String, String> additionalHttpHeaders);
    void loadUrl(String url);
    void postUrl(String url, byte[] postData);
    void loadData(String data, String mimeType, String encoding);
    void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl);
    void stopLoading();
    void reload();
    void disableCanGoBack();
    boolean canGoBack();
    void goBack();
    boolean canGoForward();
    void goForward();
    boolean canGoBackOrForward(int steps);
    void goBackOrForward(int steps);
    boolean pageUp(boolean top);
    boolean pageDown(boolean bottom);
    void setInitialScale(int scaleInPercent);
    void invokeZoomPicker();
    String getUrl();
    String getOriginalUrl();
    String getTitle();
    Bitmap getFavicon();
    int getProgress();
    Bitmap getPageSnapshot();
    int getContentHeight();
    int getContentWidth();
    void onPause();
    void onResume();
    Object getJsObject(String name);
    void freeMemory();
    void clearCache(boolean includeDiskFiles);
    void clearFormData();
    void clearHistory();
    void clearSslPreferences();
    IBHAWebBackForwardList copyBackForwardList();
    /**
     * Returns the container's settings wrapper, not android.webkit.WebSettings.
     */
    IBHAWebSettings getSettings();
    /**
     * Two views are exposed: getView as a plain View, and getWebView typed as the platform
     * WebView.
     */
    View getView();
    WebView getWebView();
    void setScale(float scale);
    float getScale();
    void setVerticalScrollBarEnabled(boolean vscroll);
    void setHorizontalScrollBarEnabled(boolean hscroll);

    /**
     * A listener that by default lets the WebView handle touches and over-scrolls itself.
     */
    abstract class BHAAbstractWebViewListener implements IBHAWebViewListener {
        /**
         * Returns false for every event; a subclass that needs touches overrides it.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            return false;
        }

        /**
         * The same default holds for over-scroll. The five page callbacks of IBHAWebViewListener
         * stay abstract for subclasses.
         */
        @Override
        public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
            return false;
        }
    }
}
