package com.aliyun.sdk.lighter.event;

import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

/**
 * Takes the WebView events (1001 page started, 1005 error, 1006 SSL error); no listener is
 * registered, so none is handled.
 */
public class BHAEventService {
    private static final BHAEventService sInstance = new BHAEventService();

    public static BHAEventService getInstance() {
        return sInstance;
    }

    public BHAEventResult onEvent(int eventId, IBHAWebView webView, String url, Object... args) {
        return new BHAEventResult();
    }

    public static class BHAEventResult {
        public boolean isSuccess;
    }
}
