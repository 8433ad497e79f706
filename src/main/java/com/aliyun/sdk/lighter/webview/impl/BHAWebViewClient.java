/*
 * Handles page lifecycle callbacks for a WebView. It reports page start, load errors and SSL
 * errors to BHAEventService under numeric event codes. When the main page fails to load, it hides
 * the view, and it shows the view again once a later load finishes cleanly. isError carries the
 * failure from onReceivedError to onPageFinished and is cleared at each onPageStarted. Most
 * callbacks are also forwarded to extraWebViewClient when one is set.
 */
package com.aliyun.sdk.lighter.webview.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.sdk.lighter.bridge.BHAJSBridge;
import com.aliyun.sdk.lighter.event.BHAEventService;
import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

import java.util.HashMap;
import java.util.Map;

public class BHAWebViewClient extends WebViewClient {

    private static final String TAG = "BHAWebViewClient";

    private IBHAWebView mwebView;

    private long mPageFinshTime = 0;
    /**
     * Optional chained client; when null, SSL errors get the default WebViewClient handling, which
     * cancels the load.
     */
    public WebViewClient extraWebViewClient = null;
    /**
     * True while the current main page has failed; onPageFinished restores visibility only while
     * it is false.
     */
    boolean isError;

    protected Context mContext;

    public BHAWebViewClient(IBHAWebView webView, Context context) {
        this.mwebView = webView;
        this.mContext = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Returning false lets the WebView load every URL itself.
        return false;
    }

    private String currentUrl = null;


    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        // Clear the previous page's failure so this load can be shown again on finish.
        isError = false;
        if (webView instanceof IBHAWebView) {
            BHAEventService.getInstance().onEvent(1001, (IBHAWebView) webView, url, new Object[]{favicon});
        }
        ALog.i("BHAAndroidWebViewClient", "onPageStarted : " + url);
        this.currentUrl = url;
        BHAJSBridge.getInstance().tryToRunTailBridges();

        if (extraWebViewClient != null) {
            extraWebViewClient.onPageStarted(webView, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        ALog.i("BHAAndroidWebViewClient", "onPageFinished : " + url);
        mPageFinshTime = System.currentTimeMillis();
        // Undoes the hiding done by onReceivedError, and only for a view left INVISIBLE; a GONE
        // view stays as it is.
        if (!isError) {
            if (webView.getVisibility() == View.INVISIBLE) {
                isError = false;
                webView.setVisibility(View.VISIBLE);
            }
        }
        super.onPageFinished(webView, url);
        mwebView.setCurrentUrl(url, "onPageFinished");
        ALog.i("BHAAndroidWebViewClient", "Page finish: " + url);

        if (extraWebViewClient != null) {
            extraWebViewClient.onPageFinished(webView, url);
        }
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String describe, final String failingUrl) {
        ALog.e("BHAAndroidWebViewClient", "Receive error, code: " + errorCode + "; desc: " + describe + "; url: " + failingUrl);
        if (webView instanceof IBHAWebView) {
            // If the event service reports the error as handled, stop here: the view is not hidden
            // and extraWebViewClient is not told.
            if (BHAEventService.getInstance().onEvent(1005, (IBHAWebView)webView,
                    failingUrl, new Object[]{errorCode, describe, failingUrl}).isSuccess) {
                return;
            }
        }
        // This local shadows the currentUrl field and reads the WebView's own URL, so a failing
        // resource on the page (failingUrl differs) leaves the view visible, while a failure of
        // the page URL itself, or one with no URL yet, hides it.
        String currentUrl = webView.getUrl();
        if (currentUrl == null || currentUrl.equals(failingUrl)) {
            Map<String, String> failureInfo = new HashMap<String, String>(2);
            failureInfo.put("cause", describe + " [" +errorCode + "]");
            failureInfo.put("url", failingUrl);

            isError = true;
            webView.setVisibility(View.INVISIBLE);
        }
        if (extraWebViewClient != null) {
            extraWebViewClient.onReceivedError(webView, errorCode, describe, failingUrl);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
        ALog.i("BHAAndroidWebViewClient", "shouldInterceptRequest : " + url);
        // Defers to the default, which returns null so the WebView fetches the resource normally.
        return super.shouldInterceptRequest(webView, url);
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
        String errorMsg = error.toString();
        ALog.e("BHAAndroidWebViewClient", "onReceivedSslError  url: " + error.getUrl() + "errorMsg:" + errorMsg);
        String url = webView.getUrl();
        if (webView instanceof IBHAWebView) {
            BHAEventService.getInstance().onEvent(1006, (IBHAWebView) webView, url, new Object[] {errorMsg});
        }
        // With an extra client set, it alone decides whether to proceed or cancel.
        if (extraWebViewClient != null) {
            extraWebViewClient.onReceivedSslError(webView, handler, error);
        } else {
            super.onReceivedSslError(webView, handler, error);
        }
    }
}
