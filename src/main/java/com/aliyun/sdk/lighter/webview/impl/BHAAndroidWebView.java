/*
 * Adapts the platform WebView to the container's web-view interface. instanceWebView builds one
 * WebView with a custom view subclass, page and chrome clients, settings and a script bridge, and
 * most other methods forward to that view. The page client answers GET requests from an offline
 * resource store: for "miniapp" containers it goes through the manifest, and for others it uses
 * regex rules compiled from the container model when this object is constructed. Page start and
 * finish record uptime timestamps, send a pageRenderEnd runtime event, can report performance, and
 * then relay to an optional listener. mWebView is null before instanceWebView and after onDestroy,
 * so the many forwarders that use it without a null check must only run in between.
 */
package com.aliyun.sdk.lighter.webview.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.sdk.lighter.bridge.BHABridgeEngine;
import com.aliyun.sdk.lighter.bridge.BHACallBackContext;
import com.aliyun.sdk.lighter.bridge.BHAPluginEntryManager;
import com.aliyun.sdk.lighter.context.BHAEnvironment;
import com.aliyun.sdk.lighter.context.BHAGlobal;
import com.aliyun.sdk.lighter.context.adaptor.BHAAdaptor;
import com.aliyun.sdk.lighter.enhance.BHAOfflineResourceFetcher;
import com.aliyun.sdk.lighter.enhance.BHAOfflineResourceManager;
import com.aliyun.sdk.lighter.protocol.IBHALoggerHandler;
import com.aliyun.sdk.lighter.protocol.IBHAPackageResourceHandler;
import com.aliyun.sdk.lighter.runtime.BHAContainerModel;
import com.aliyun.sdk.lighter.runtime.BHAManifest;
import com.aliyun.sdk.lighter.runtime.IBHAContainer;
import com.aliyun.sdk.lighter.runtime.IBHAStatusBarHeight;
import com.aliyun.sdk.lighter.utils.BHACommonUtils;
import com.aliyun.sdk.lighter.utils.BHAH5PatternHelper;
import com.aliyun.sdk.lighter.utils.BHALogUtils;
import com.aliyun.sdk.lighter.webview.protocol.IBHAWebBackForwardList;
import com.aliyun.sdk.lighter.webview.protocol.IBHAWebSettings;
import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;
import com.aliyun.sdk.lighter.webview.protocol.IBHAWebViewListener;
import com.aliyun.tg.runtime.event.RuntimeEvent;
import com.aliyun.tg.runtime.event.RuntimeEventCenter;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one WebView plus per-page state; the inner client and view classes read and write these
 * instance fields directly rather than through accessors.
 */
public class BHAAndroidWebView implements IBHAWebView {
    private static final String TAG = "BHAAndroidWebView";
    /**
     * Optional; every relay checks it for null before calling it, and onDestroy clears it so no
     * callbacks reach the listener afterwards.
     */
    private IBHAWebViewListener mWebViewListener;
    /**
     * Stays null until instanceWebView gets a non-null context, and is reset to null in onDestroy.
     */
    private WebView mWebView;

    /**
     * Created in instanceWebView; onActivityResult, onPause, onResume and destroy call it without
     * a null check, while getJsObject does check.
     */
    protected BHAPluginEntryManager entryManager;

    private IBHAWebSettings webSettings;
    private Context mContext;
    private long mPageCreateStart; // Container页面Activity或者Fragment的onCreate时间
    /**
     * Set from SystemClock.uptimeMillis in onPageStarted, so it is on the same clock as the finish
     * time and unaffected by wall-clock changes.
     */
    private long mPageLoadRequestStart; // 创建容器后启动请求时间
    private long mPageRenderFinished; // load完成时间
    private BHAAndroidWebViewDelegateView delegateView;
    private BHAContainerModel mContainerModel = null;
    private Double mT2Time;
    private Long mT2TimeStamp;
    private String mPageKey = null;
    /**
     * Written by setCurrentUrl, which also logs the reason given for the change.
     */
    private String currentUrl = null;
    private Bundle mOptions;
    /**
     * Only stored and returned by setScale and getScale; it is not passed to the WebView.
     */
    private float mScale = 1.0f;
    private String mPageUrl;
    /**
     * Cache for getVersion; empty until the first call parses the user agent.
     */
    private String systemChromeVersion;

    // 是否需要上报页面性能
    private boolean mNeedReportPerformance = false;

    /**
     * Offline rules are compiled here, before any WebView exists; the patterns list already exists
     * because instance field initializers run before the constructor body, wherever the field is
     * declared.
     */
    public BHAAndroidWebView(BHAContainerModel model) {
        mContainerModel = model;
        if (mContainerModel != null && mContainerModel.offlineResources != null) {
            for (String str : mContainerModel.offlineResources) {
                addOfflineRule(str);
            }
        }
    }

    @Override
    public void setOptions(Bundle bundle) {
        // Stores the bundle reference as given; getOptions returns the same object.
        mOptions = bundle;
    }

    @Override
    public Bundle getOptions() {
        return mOptions;
    }

    /**
     * Static, so one value is shared by every instance; while it is true, evaluateJavascript uses
     * the WebView's native evaluateJavascript.
     */
    private static boolean evaluateJavascriptSupported = true;

    /**
     * Lets the base client handle progress and title first, then relays them to the listener when
     * one is set.
     */
    private class WebChromeClient extends BHAWebChromeClient {
        public WebChromeClient(IBHAWebView webView, Context context) {
            super(webView, context);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if(mWebViewListener != null) {
                mWebViewListener.onProgressChanged(view, newProgress);
            }
        }

        @TargetApi(Build.VERSION_CODES.FROYO)
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Only ERROR-level console messages are logged here, with the line number joined
            // straight onto the message text and the page URL after it; other levels go only to
            // the base client.
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                if (mWebView != null) {
                    ALog.e(TAG, consoleMessage.lineNumber() + consoleMessage.message()
                            + " url " + mWebView.getUrl());
                }
            }
            // The base client's return value decides whether the WebView's default console
            // handling also runs.
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if(mWebViewListener != null){
                mWebViewListener.onReceivedTitle(title);
            }
        }
    }

    /**
     * Regex rules for the non-miniapp offline path; filled by addOfflineRule during construction
     * and passed to hitTest for each intercepted GET.
     */
    List<Pattern> patterns = new ArrayList<>();

    /**
     * Turns one offline resource string into a compiled regex rule; entries that cannot be used
     * are skipped so the rest of the constructor loop still runs.
     */
    private void addOfflineRule(String pattern) {
        if (TextUtils.isEmpty(pattern) || pattern == null) {
            return;
        }

        // Rules under three characters are rejected, so "js" is dropped while ".js" is kept and
        // compiled as a regex, in which the dot matches any character.
        if (pattern.length() < 3) {
            BHALogUtils.logw(TAG, "Rule ignored due to less than 3 chars: " + pattern);
            return;
        }
        // An invalid pattern makes Pattern.compile throw; the error is logged and the rule is left
        // out of the list.
        try {
            Pattern reg = Pattern.compile(pattern);
            patterns.add(reg);
        } catch (Throwable t) {
            BHALogUtils.loge(TAG, "Rule compile with error: " + pattern);
        }
    }

    /**
     * WebViewClient用于辅助WebView处理WebView事件通知的
     *
     */
    private class WebViewClient extends BHAWebViewClient {
        /**
         * Taken from the global adapter when one exists; while it is null, getPackageResource
         * always returns null.
         */
        private IBHAPackageResourceHandler mPackageResourceHandler = null;
        private BHAOfflineResourceFetcher fetcher = null;
        /**
         * containerType and mManifest are captured once here; the "miniapp" branch of
         * shouldInterceptRequest depends on both.
         */
        private final String  containerType;
        private final BHAManifest mManifest;
        private BHAOfflineResourceManager mOfflineResourceManager = null;
        public WebViewClient(IBHAWebView webView, Context context) {
            super(webView, context);
            mOfflineResourceManager = BHAOfflineResourceManager.getInstance();
            fetcher = new BHAOfflineResourceFetcher(context);
            BHAAdaptor bhaAdapter = BHAGlobal.instance().adapter();
            if (bhaAdapter != null) {
                mPackageResourceHandler = bhaAdapter.getPackageResourceHandler();
            }
            // Works only because instanceWebView assigns mWebView before constructing this client;
            // otherwise getManifest would find no context and both fields would stay null.
            mManifest = getManifest();
            if(mManifest != null) {
                containerType = mManifest.getContainerType();
            } else {
                containerType = null;
            }
        }

        /**
         * Looks up the container through the WebView's context on every call;
         * shouldInterceptRequest calls it again per request as a gate, so a container with no
         * manifest turns interception off.
         */
        private BHAManifest getManifest() {
            if (mWebView != null) {
                IBHAContainer container = BHACommonUtils.getContainer(
                        mWebView.getContext());
                if (container != null) {
                    return container.getBHAManifest();
                }
            }
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Interception is on by default: the config defaults to "true", and only an empty
            // value or exactly "false" turns it off; with no config handler it also stays on.
            if (BHAGlobal.instance().configHandler() != null){
                String enabled = BHAGlobal.instance().configHandler().
                        getConfig("tgenie_switch","lighterOfflineResourceEnabled", "true");
                if (TextUtils.isEmpty(enabled) || "false".equals(enabled)) {
                    return super.shouldInterceptRequest(view, request);
                }
            }
            // Only GET requests are eligible; POST and other methods, or a missing manifest, go
            // straight to the default network load at the end.
            if (request != null && "GET".equals(request.getMethod()) && getManifest() != null) {
                try {
                    if(mOfflineResourceManager != null) {
                        final long start = System.currentTimeMillis();
                        final Uri uri = request.getUrl();

                        // For miniapp containers the regex rules are not used; the manager
                        // resolves the resource, and the callbacks let it fetch remotely or read
                        // package resources through the manifest's matched path.
                        if("miniapp".equals(containerType) && mManifest != null) {
                            String content = mOfflineResourceManager.getResource(uri, request.getRequestHeaders(), new BHAOfflineResourceManager.IResourceFetcher() {
                                @Override
                                public String fetch(String url, Map<String, String> headers) {
                                    return fetcher.requestRemoteResource(url, headers);
                                }

                                @Override
                                public String getResourceFromThirdParty(String url) {
                                    // The manifest maps the URL to a package path; an empty path
                                    // or empty package content returns null, so the manager can
                                    // fall back to other sources.
                                    String path = mManifest.getMatchedPackageResourceValue(url);
                                    if (!TextUtils.isEmpty(path)) {
                                        String content = getPackageResource(path);
                                        if (!TextUtils.isEmpty(content)){
                                            return content;
                                        }
                                    }
                                    return null;
                                }
                            });
                            // An empty or null result falls to the default load; a non-empty one
                            // is served with a MIME type taken from the URL extension, which can
                            // be null.
                            if(!TextUtils.isEmpty(content)) {
                               // getBytes uses the platform default charset and the response is
                               // given a null encoding, so the WebView decides how to decode the
                               // body.
                               final ByteArrayInputStream responseData = new ByteArrayInputStream(content.getBytes());
                                String contentType = getContentTypeFromUrl(uri);
                                WebResourceResponse response = new WebResourceResponse(contentType, null,
                                        responseData);
                                final Map<String, String> responseHeaders = new HashMap<>(2);
                                // Adds a wildcard CORS header so page scripts on other origins can
                                // read the locally served body.
                                responseHeaders.put("Access-Control-Allow-Origin", "*");
                                response.setResponseHeaders(responseHeaders);
                                return response;
                            }
                            return super.shouldInterceptRequest(view, request);
                        }

                        // For other container types, the request is handled here only when its URI
                        // matches one of the compiled regex rules; any other URI goes to the
                        // default load.
                        boolean isMatch = mOfflineResourceManager.hitTest(uri, patterns);

                        if(isMatch) {
                            // Same manager lookup, but with no third-party source: the only
                            // fallback offered is a remote fetch through the fetcher.
                            String content = mOfflineResourceManager.getResource(uri, request.getRequestHeaders()
                            , new BHAOfflineResourceManager.IResourceFetcher() {
                                @Override
                                public String fetch(String url, Map<String, String> headers) {
                                    if (fetcher != null) {
                                        return  fetcher.requestRemoteResource(url, headers);
                                    }
                                    return null;
                                }

                                @Override
                                public String getResourceFromThirdParty(String url) {
                                    return null;
                                }
                            });
                            // The logged cost covers the whole manager lookup, including any
                            // remote fetch made through the callback.
                            final long end = System.currentTimeMillis();
                            Log.d(TAG, "Resource cost: " + (end - start) + "ms " + uri);
                            Map<String, String> responseHeaders = new HashMap<>(2);
                            // Any non-null content is served here, including an empty string; the
                            // miniapp branch instead treats empty content as a miss.
                            if(content != null) {
                                ByteArrayInputStream responseData = new ByteArrayInputStream(content.getBytes());
                                String contentType = getContentTypeFromUrl(uri);
                                WebResourceResponse response = new WebResourceResponse(contentType, null,
                                        responseData);
                                responseHeaders.put("Access-Control-Allow-Origin", "*");
                                response.setResponseHeaders(responseHeaders);
                                return response;
                            }
                            // When the manager returned nothing, the resource is fetched directly;
                            // a null fetch result falls back to the default load.
                            if(fetcher != null) {
                                content = fetcher.requestRemoteResource(uri.toString(),request.getRequestHeaders() );
                                if(content == null) {
                                    Log.e(TAG, "Remote resource request failed: " + uri.toString());
                                    return super.shouldInterceptRequest(view, request);
                                }
                                ByteArrayInputStream responseData = new ByteArrayInputStream(content.getBytes());
                                String contentType = getContentTypeFromUrl(uri);
                                WebResourceResponse response = new WebResourceResponse(contentType, null,
                                        responseData);
                                responseHeaders.put("Access-Control-Allow-Origin", "*");
                                if(mOfflineResourceManager != null) {
                                    // The fetched body is saved to the store before it is served;
                                    // if saving fails, the default load runs instead, even though
                                    // content is already in hand.
                                    boolean saved = mOfflineResourceManager.saveResource(uri, content);
                                    if(!saved) {
                                        Log.e(TAG, "Save source with error: " + uri);
                                        return super.shouldInterceptRequest(view, request);
                                    }
                                }
                                // Headers are attached only on the success path, after the save
                                // has succeeded.
                                response.setResponseHeaders(responseHeaders);
                                return response;
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Any throwable from lookup, fetch or save is logged and the request falls
                    // through to the default load below.
                    Log.e(TAG, "Error in module cache: " + t.toString());
                }
            }
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Recorded after the base client runs, and before the listener is told the page has
            // started.
            mPageLoadRequestStart = SystemClock.uptimeMillis();
            if(mWebViewListener != null){
                mWebViewListener.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            ALog.i(TAG, "H5Fragment loadUrl onPageFinished " + url);
            super.onPageFinished(view, url);
            // Runs on every page finish, including later navigations, so the render timestamp and
            // the pageRenderEnd event repeat for each page.
            mPageRenderFinished = SystemClock.uptimeMillis();
            if (mWebView != null && mWebView.getContext() != null) {
                RuntimeEvent runtimeEvent = new RuntimeEvent();
                runtimeEvent.setType("pageRenderEnd");
                runtimeEvent.setData(new JSONObject());
                RuntimeEventCenter.getInstance().sendEvent(runtimeEvent);

                IBHAContainer container = BHACommonUtils.getContainer(mWebView.getContext());
                if (container != null) {
                    // Performance is reported only when instanceWebView was asked to report it,
                    // using the three stored timestamps and the page URL given to instanceWebView.
                    if(mNeedReportPerformance){
                        container.setPagePerformanceData(mPageCreateStart, mPageLoadRequestStart, mPageRenderFinished, mPageUrl, false, 0, 0, 0, null);
                    }
                }
            }
            if(mWebViewListener != null){
                mWebViewListener.onPageFinished(view, url);
            }
        }

        @TargetApi(Build.VERSION_CODES.M) // lint
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // With a null view or a null failing URL the check is skipped, so the base client and
            // the listener both run.
            if(view != null && failingUrl != null) {
                final String loadedUrl = view.getUrl();
                // 失败的url与当前页面url一致时不处理
                if(TextUtils.equals(loadedUrl,failingUrl)){
                    return;
                }
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
            if(mWebViewListener != null){
                mWebViewListener.onReceivedError(view);
            }
        }

        /**
         * Treats an empty string from the handler the same as no content and returns null, which
         * lets the manager fall back to other sources.
         */
        private String getPackageResource(String path) {
            if (mPackageResourceHandler != null && !TextUtils.isEmpty(path)) {
                String content = mPackageResourceHandler.getPackageResource(path);
                if (!TextUtils.isEmpty(content)) {
                    return content;
                }
            }
            return null;
        }

    }

    /**
     * Subclass tagged so the view can be found by tag; it changes only overscroll handling.
     */
    private final class BHAWebViewEx extends WebView {

        public BHAWebViewEx(Context context) {
            super(context);
            setTag("BHAH5WebView");
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                boolean isTouchEvent) {
            if(mDisableScroll) {
                // 禁止滑动时，一定返回false
                return false;
            }
            // A pull-down at the very top hands control to the listener: with scrollY 0 and deltaY
            // -20, the listener's return value is used and the default overscroll is skipped;
            // other cases use the default.
            boolean doOverScrollCallback = false ;
            if (deltaY < 0&&scrollY==0 && mWebViewListener != null) {
                doOverScrollCallback = true ;
            }
            if(!doOverScrollCallback){
                return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
                        scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
            } else {
                return mWebViewListener.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
                        scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
            }
        }
    }

    @Override
    public View instanceWebView(Context context, String url, String poolKey, String credential, boolean needReportPerformance) {
        mPageUrl = url;
        mPageKey = poolKey;
        mNeedReportPerformance = needReportPerformance;
        if (mWebView == null && context != null) {
            mWebView = new BHAWebViewEx(context);
            //背景颜色透明处理
            mWebView.setBackgroundColor(Color.parseColor("#00000000"));
            // Kept as its own field so getContext still works after onDestroy has cleared
            // mWebView.
            mContext = context;

            // Must come after mWebView is assigned, because the page client's constructor reads
            // the manifest through the WebView's context.
            mWebView.setWebViewClient(new WebViewClient(this, context));
            mWebView.setWebChromeClient(new WebChromeClient(this,context));


            entryManager = new BHAPluginEntryManager(context, this);
            // All later settings go through this wrapper, and getSettings returns the same
            // wrapper.
            webSettings = new BHAAndroidWebSettings(mWebView.getSettings());
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            // 去除H5默认的放大缩小按钮
            webSettings.setBuiltInZoomControls(false);
            // Compatibility mode lets the WebView decide which insecure subresources load on a
            // secure page, instead of always or never allowing them.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            webSettings.setAllowFileAccess(true);
            //设置支持数据库
            webSettings.setDatabaseEnabled(true);
            //设置支持存储
            webSettings.setAppCacheEnabled(true);
            //设置应用缓存路径
            String appCachePath = context.getApplicationContext().getFilesDir().getAbsolutePath()
                    + "/lighter/";
            webSettings.setAppCachePath(appCachePath);
            webSettings.setCacheMode(WebSettings.LOAD_NORMAL);
            webSettings.setAppCacheMaxSize(8000000L);
            // Goes through this class's addJavascriptInterface, so page scripts reach the bridge
            // engine as window.bha.
            addJavascriptInterface(new BHABridgeEngine(this), "bha");


        }

        return mWebView;
    }

    /**
     * Builds a "javascript:" URL that assigns window.bha_environment and, when the container has a
     * page URI, window.bha_bundleUrl. An example result is
     * javascript:window.bha_environment={...};window.bha_bundleUrl="<uri>"; which needs mWebView
     * set because getBHAEnvironment reads it.
     */
    public String getInjectJS(Context context, String pageId) {
        StringBuilder result = new StringBuilder();
        result.append("javascript:window.bha_environment=").append(getBHAEnvironment(context, pageId)).append(";");
        String bundleUrl = null;
        IBHAContainer container = BHACommonUtils.getContainer(context);
        if (container != null) {
            Uri uri = container.getPageUri();
            if (uri != null) {
                bundleUrl = uri.toString();
            }
        }
        if (!TextUtils.isEmpty(bundleUrl)) {
            // quote adds the surrounding quotes and escapes the URI, so quotes or backslashes in
            // it cannot end the script string early.
            result.append("window.bha_bundleUrl=").append(org.json.JSONObject.quote(bundleUrl)).append(";");
        }
        return result.toString();
    }

    /**
     * Starts from the shared environment JSON and adds pageKey, the status bar height and
     * manifestUrl only when each is available.
     */
    private String getBHAEnvironment(Context context, String pageId) {
        JSONObject environment = BHAEnvironment.getBHAEnvironment(context);
        if (!TextUtils.isEmpty(pageId)) {
            environment.put("pageKey", pageId);
        }
        // The status bar height is added only when the passed context itself implements the height
        // interface, such as a hosting activity.
        if (context instanceof IBHAStatusBarHeight) {
            environment.put("statusBarHeight", ((IBHAStatusBarHeight)context).getStatusBarHeight());
        }
        // Reads the container from mWebView's context, not the context argument, so it throws if
        // called before instanceWebView or after onDestroy.
        IBHAContainer container = BHACommonUtils.getContainer(mWebView.getContext());
        if (container != null) {
            Uri uri = container.getPageUri();
            if (uri != null) {
                environment.put("manifestUrl", uri.toString());
            }
        }
        return environment.toJSONString();
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void setCurrentUrl(String url, String reason) {
        currentUrl = url;
        ALog.i("BHAWebView", "setCurrentUrl: " + url + " state : " + reason);
    }

    @Override
    public int getScrollY() {
        return mWebView.getScrollY();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mWebView.dispatchKeyEvent(event);
    }

    /**
     * Queues the action on the WebView's UI thread and returns whether it was queued.
     */
    @Override
    public boolean _post(Runnable action) {
        return mWebView.post(action);
    }

    @Override
    public String getVersion() {
        // Parsed once and cached; an empty cache, such as after a failed parse left it empty,
        // makes it parse again.
        if(TextUtils.isEmpty(systemChromeVersion)){
            String version = "1.0.0";

            String agent = webSettings.getUserAgentString();
            try {
                // The result is the whole matched token, name prefix included, not just the four
                // dot-separated numbers; no match, a null pattern or an exception leaves "1.0.0".
                Pattern pattern = BHAH5PatternHelper.compile("Chrome/\\d+\\.\\d+\\.\\d+\\.\\d+");
                if(pattern != null) {
                    Matcher m = pattern.matcher(agent);

                    if (m.find()) {
                        version = m.group(0);
                    } else {
                        version = "1.0.0";
                    }
                }
            }catch (Throwable tr){
                ALog.e(TAG,"catch exception ");
            }
            systemChromeVersion = version;
        }

        return systemChromeVersion;
    }

    @Override
    public boolean getCurrentPageSnapshot(Rect clipRect, Rect scaledRect, Bitmap targetBitmap, boolean disableScroll, int timeoutMillis) {
        return false;
    }

    @Override
    public Picture capturePicture() {
        return mWebView.capturePicture();
    }

    @Override
    public boolean isPaused() {
        // Always false, even after onPause.
        return false;
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        // Null-checked, unlike most forwarders, so it can be called before the WebView exists.
        if(mWebView != null) {
            mWebView.addJavascriptInterface(object, name);
        }
    }

    @Override
    public void removeJavascriptInterface(String name) {
        mWebView.removeJavascriptInterface(name);
    }

    @Override
    public void setWebContentsDebuggingEnabled(boolean enabled) {
        WebView.setWebContentsDebuggingEnabled(enabled);
    }

    @Override
    public void evaluateJavascript(String script) {
        evaluateJavascript(script, null);
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> result) {
        // Strips a leading "javascript:" in any letter case; the length check makes substring(0,
        // 11) safe. For example, "JavaScript:alert(1)" becomes "alert(1)".
        if(script != null && script.length() > 10) {
            final String head = "javascript:";
            if(head.equals(script.substring(0, 11).toLowerCase())) {
                script = script.substring(11);
            }
        }
        // Falls back to loadUrl only when no callback is wanted, because loadUrl cannot return a
        // value; with a callback and no native support, nothing runs.
        if(evaluateJavascriptSupported && mWebView != null) {
            mWebView.evaluateJavascript(script, result);
        } else if(result == null && mWebView != null){
            loadUrl("javascript:" + script);
        }
    }

    @Override
    public void fireEvent(String name, String data) {
        // Each call creates a new callback context bound to this view.
        getBHACallBackContext().fireEvent(name, data);
    }

    @Override
    public void setWebViewListener(IBHAWebViewListener webViewListener) {
        mWebViewListener = webViewListener;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the plugin entry manager, so plugins that started activities get their
        // results.
        entryManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        // Uses the WebView's own history directly, so disableCanGoBack does not change back-key
        // handling here.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }



    @Override
    public void onDestroy() {
        // Hides the view and detaches it from its parent before destroying it, then clears the
        // references; the plugin manager is not notified here, unlike in destroy.
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
            mWebView.removeAllViews();
            if (mWebView.getParent() != null) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            mWebView.destroy();
            mWebView = null;
            mWebViewListener = null;
            ALog.i(TAG, "page WebView destroy");
        }

    }

    public BHACallBackContext getBHACallBackContext() {
        // Not cached; every call builds a new context around this view.
        return new BHACallBackContext(this);
    }

    @Override
    public void flingScroll(int vx, int vy) {
        mWebView.flingScroll(vx, vy);
    }

    @Override
    public boolean zoomIn() {
        return mWebView.zoomIn();
    }

    @Override
    public boolean zoomOut() {
        return mWebView.zoomOut();
    }

    /**
     * One-way switch: disableScroll sets it and nothing in this class clears it; overScrollBy then
     * always returns false.
     */
    private boolean mDisableScroll = false;

    @Override
    public void disableScroll() {
        mDisableScroll = true;
    }

    @Override
    public void setHorizontalScrollbarOverlay(boolean overlay) {
        mWebView.setHorizontalScrollbarOverlay(overlay);
    }

    @Override
    public void setVerticalScrollbarOverlay(boolean overlay) {
        mWebView.setVerticalScrollbarOverlay(overlay);
    }

    @Override
    public boolean overlayHorizontalScrollbar() {
        return mWebView.overlayHorizontalScrollbar();
    }

    @Override
    public boolean overlayVerticalScrollbar() {
        return mWebView.overlayVerticalScrollbar();
    }

    @Override
    public SslCertificate getCertificate() {
        return mWebView.getCertificate();
    }

    @Override
    public void destroy() {
        // Plugins are told first, then the WebView is destroyed, but mWebView is kept and the view
        // stays attached, unlike in onDestroy.
        entryManager.onDestroy();
        mWebView.destroy();
    }

    @Override
    public void setNetworkAvailable(boolean networkUp) {
        mWebView.setNetworkAvailable(networkUp);
    }

    @Override
    public IBHAWebBackForwardList saveState(Bundle outState) {
        // Wraps the platform list, and passes null through when the WebView saved nothing.
        WebBackForwardList list = mWebView.saveState(outState);
        if (list != null) {
            return new BHAAndroidWebBackForwardList(list);
        } else {
            return null;
        }
    }

    @Override
    public IBHAWebBackForwardList restoreState(Bundle inState) {
        WebBackForwardList list = mWebView.restoreState(inState);
        if (list != null) {
            return new BHAAndroidWebBackForwardList(list);
        } else {
            return null;
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        mWebView.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void loadUrl(String url) {
        mWebView.loadUrl(url);

    }

    @Override
    public void postUrl(String url, byte[] postData) {
        mWebView.postUrl(url, postData);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        mWebView.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        mWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void stopLoading() {
        mWebView.stopLoading();
    }

    @Override
    public void reload() {
        mWebView.reload();
    }

    /**
     * One-way switch read only by canGoBack.
     */
    private boolean mDisableCanGoBack = false;

    @Override
    public void disableCanGoBack() {
        mDisableCanGoBack = true;
    }

    @Override
    public boolean canGoBack() {
        // When disabled this reports false even if the WebView has history.
        if(mDisableCanGoBack) {
            return false;
        }
        return mWebView.canGoBack();
    }

    @Override
    public void goBack() {
        mWebView.goBack();
    }

    @Override
    public boolean canGoForward() {
        return mWebView.canGoForward();
    }

    @Override
    public void goForward() {
        mWebView.goForward();
    }

    @Override
    public boolean canGoBackOrForward(int steps) {
        return mWebView.canGoBackOrForward(steps);
    }

    @Override
    public void goBackOrForward(int steps) {
        mWebView.goBackOrForward(steps);
    }

    @Override
    public boolean pageUp(boolean top) {
        return mWebView.pageUp(top);
    }

    @Override
    public boolean pageDown(boolean bottom) {
        return mWebView.pageDown(bottom);
    }

    @Override
    public void setInitialScale(int scaleInPercent) {
        mWebView.setInitialScale(scaleInPercent);
    }

    @Override
    public void invokeZoomPicker() {
        mWebView.invokeZoomPicker();
    }


    @Override
    public String getUrl() {
        return mWebView.getUrl();
    }

    @Override
    public String getOriginalUrl() {
        return mWebView.getOriginalUrl();
    }

    @Override
    public String getTitle() {
        return mWebView.getTitle();
    }

    @Override
    public Bitmap getFavicon() {
        return mWebView.getFavicon();
    }

    @Override
    public int getProgress() {
        return mWebView.getProgress();
    }

    @Override
    public Bitmap getPageSnapshot() {
        // Returns a new ARGB_4444 bitmap the size of the view, at two bytes per pixel; a missing
        // view, or one not laid out yet with a width or height of 0, gives null.
        if (mWebView != null) {
            int w = mWebView.getWidth();
            int h = mWebView.getHeight();
            Bitmap bmp = null;
            if (w > 0 && h > 0) {
                Rect rect = new Rect(0, 0, w, h);
                bmp = Bitmap.createBitmap(w, h,
                        Bitmap.Config.ARGB_4444);
            }
            return bmp;
        }
        return null;
    }

    @Override
    public int getContentHeight() {
        return mWebView.getContentHeight();
    }

    @Override
    public int getContentWidth() {
        // Always 0, with a warning logged on every call.
        ALog.w(TAG, "getContentWidth() is currently not supported yet");
        return 0;
    }

    @Override
    public void onPause() {
        // The WebView pauses first and plugins after; onResume keeps the same order.
        mWebView.onPause();
        entryManager.onPause();
    }

    @Override
    public void onResume() {
        mWebView.onResume();
        entryManager.onResume();
    }

    @Override
    public Object getJsObject(String name) {
        // Null-safe, so it returns null before instanceWebView has created the manager.
        if (null == entryManager) {
            return null;
        } else {
            return entryManager.getEntry(name);
        }
    }

    @Override
    public void freeMemory() {
        mWebView.freeMemory();
    }

    @Override
    public void clearCache(boolean includeDiskFiles) {
        mWebView.clearCache(includeDiskFiles);
    }

    @Override
    public void clearFormData() {
        mWebView.clearFormData();
    }

    @Override
    public void clearHistory() {
        mWebView.clearHistory();
    }

    @Override
    public void clearSslPreferences() {
        mWebView.clearSslPreferences();
    }

    @Override
    public IBHAWebBackForwardList copyBackForwardList() {
        WebBackForwardList list = mWebView.copyBackForwardList();
        if (list != null) {
            return new BHAAndroidWebBackForwardList(list);
        } else {
            return null;
        }
    }

    @Override
    public IBHAWebSettings getSettings() {
        return webSettings;
    }

    @Override
    public View getView() {
        return mWebView;
    }

    @Override
    public WebView getWebView() {
        return mWebView;
    }

    @Override
    public void setScale(float scale) {
        mScale = scale;
    }

    @Override
    public float getScale() {
        return mScale;
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean vscroll) {
        mWebView.setVerticalScrollBarEnabled(vscroll);
    }

    @Override
    public void setHorizontalScrollBarEnabled(boolean hscroll) {
        mWebView.setHorizontalScrollBarEnabled(hscroll);
    }

    /**
     * Maps the path's extension to a MIME type; getPath excludes the query, so "/a/app.js?v=2"
     * gives application/javascript. The match is case-sensitive, so ".JS", ".htm" or ".json" give
     * null.
     */
    static String getContentTypeFromUrl(Uri url) {
        String resp = null;
        if(url != null && url.getPath() != null) {
            String path = url.getPath();
            if(path.endsWith(".js")) {
                resp = "application/javascript";
            } else if(path.endsWith(".css")) {
                resp = "text/css";
            } else if(path.endsWith(".html")) {
                resp = "text/html";
            }
        }
        return resp;
    }

    /**
     * Sends URL, time cost and hit type to the global logger; nothing is sent without a logger
     * handler or when serialization fails or yields an empty string.
     */
    private static void reportPackageResource(String url, long cost, String type) {
        IBHALoggerHandler loggerHandler = BHAGlobal.instance().loggerHandler();
        if (loggerHandler != null) {
            JSONObject data = new JSONObject();
            data.put("url", url);
            data.put("timeCost", cost);
            data.put("hitType", type);
            String json = null;
            try {
                json = data.toJSONString();
            } catch (Throwable tr) {

            }
            if(!TextUtils.isEmpty(json)){
                loggerHandler.reportAlarmSuccess("BHA", "packageResource", json);
            }
        }
    }
}
