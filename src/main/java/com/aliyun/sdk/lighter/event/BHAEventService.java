package com.aliyun.sdk.lighter.event;

import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands WebView events (1001 page started, 1005 error, 1006 SSL error) to the registered
 * listeners; the first listener that handles one makes the result a success.
 */
public class BHAEventService {
    private static final BHAEventService sInstance = new BHAEventService();
    private final CopyOnWriteArrayList<IBHAEventListener> mListeners = new CopyOnWriteArrayList<>();

    public static BHAEventService getInstance() {
        return sInstance;
    }

    public void addEventListener(IBHAEventListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public BHAEventResult onEvent(int eventId, IBHAWebView webView, String url, Object... args) {
        BHAEventContext context = new BHAEventContext(webView, url);
        if (webView != null) {
            context.context = webView.getContext();
        }
        BHAEventResult result = new BHAEventResult();
        for (IBHAEventListener listener : mListeners) {
            if (listener.onEvent(eventId, context, args)) {
                result.isSuccess = true;
                break;
            }
        }
        return result;
    }

    public interface IBHAEventListener {
        /**
         * True when the listener handled the event.
         */
        boolean onEvent(int eventId, BHAEventContext context, Object... args);
    }

    public static class BHAEventResult {
        public boolean isSuccess;
    }
}
