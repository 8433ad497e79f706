package com.aliyun.sdk.lighter.bridge;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs bridge calls: finds the page's plugin for the call's namespace and hands it the call.
 */
public class BHAJSBridge {

    private static final BHAJSBridge sInstance = new BHAJSBridge();

    /**
     * Calls kept back because their page had no context for its plugins yet.
     */
    private final ConcurrentLinkedQueue<Object[]> mTailBridges = new ConcurrentLinkedQueue<>();

    public static BHAJSBridge getInstance() {
        return sInstance;
    }

    /**
     * Runs the call on the plugin registered for its namespace. No plugin, or a plugin that
     * declines the action, answers BHA_NO_HANDLER.
     */
    public void callMethod(BHACallMethodContext ctx, String url) {
        Object entry = ctx.webview == null ? null : ctx.webview.getJsObject(ctx.objectName);
        if ("null".equals(entry)) {
            // The page's plugin registry has no context yet: run the call when a page starts.
            mTailBridges.add(new Object[]{ctx, url});
            return;
        }
        BHACallBackContext callback = new BHACallBackContext(ctx.webview, ctx.token, ctx.objectName,
                ctx.methodName, ctx.succeedCallBack, ctx.failedCallBack);
        boolean handled = false;
        if (entry instanceof BHAJSApiPlugin) {
            handled = ((BHAJSApiPlugin) entry).execute(ctx.methodName, ctx.params, callback);
        }
        if (!handled) {
            BHAResult result = new BHAResult();
            result.setResult("BHA_NO_HANDLER");
            callback.error(result);
        }
    }

    /**
     * Runs the calls kept back, off the calling (UI) thread.
     */
    public void tryToRunTailBridges() {
        if (mTailBridges.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int n = mTailBridges.size(); n > 0; n--) {
                    Object[] call = mTailBridges.poll();
                    if (call != null) {
                        callMethod((BHACallMethodContext) call[0], (String) call[1]);
                    }
                }
            }
        }).start();
    }
}
