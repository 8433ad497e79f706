/*
 * Sends the answer to one JS bridge call, and any page events, back to the caller. Every success
 * and error variant funnels into send, which picks exactly one destination. Script for the page
 * goes through evaluate, which runs it on the main thread: directly when already there, otherwise
 * posted through a shared main-looper Handler. Callers may therefore answer from any thread.
 */
package com.aliyun.sdk.lighter.bridge;

import android.os.Handler;
import android.os.Looper;

import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers one bridge call. Results go out as one JSON string {"result": code, "data": ...}: to the
 * call's callbacks, or, when it has none, straight into the page as
 * window.bha.onSuccess/onFailure(token, json). Events go to the page as
 * window.bha.onEvent(name, data).
 */
public class BHACallBackContext {

    /**
     * Created once for the class and bound to the main looper, so posts from worker threads run on
     * the UI thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final IBHAWebView mWebView;
    private final String mToken;
    private final IBHAExtJsApiSuccessCallBack mSucceedCallBack;
    private final IBHAJsApiFailedCallBack mFailedCallBack;

    public BHACallBackContext(IBHAWebView webView) {
        // No token and no callbacks, so every result goes to the page script with the token passed
        // as the JS literal null.
        this(webView, null, null, null, null, null);
    }

    public BHACallBackContext(IBHAWebView webView, String token, String objectName, String methodName,
                              IBHAExtJsApiSuccessCallBack succeedCallBack, IBHAJsApiFailedCallBack failedCallBack) {
        mWebView = webView;
        mToken = token;
        mSucceedCallBack = succeedCallBack;
        mFailedCallBack = failedCallBack;
    }

    public String getToken() {
        return mToken;
    }

    public void success() {
        send(true, null, null);
    }

    public void success(String data) {
        send(true, null, data);
    }

    public void success(BHAResult result) {
        send(true, result.getResult(), result.getData());
    }

    public void error() {
        send(false, null, null);
    }

    public void error(String message) {
        send(false, null, message);
    }

    public void error(BHAResult result) {
        send(false, result.getResult(), result.getData());
    }

    public void fireEvent(String eventName, String jsonData) {
        evaluate("window.bha&&window.bha.onEvent&&window.bha.onEvent(" + quote(eventName) + "," + quote(jsonData) + ");");
    }

    private void send(boolean success, String code, Object data) {
        JSONObject json = new JSONObject();
        try {
            // An explicit code wins; otherwise the default follows success. For example, error()
            // sends {"result":"BHA_FAILED","data":{}}.
            json.put("result", code != null ? code : success ? "BHA_SUCCESS" : "BHA_FAILED");
            // Null data becomes an empty object, so the page always finds a data field.
            json.put("data", data != null ? data : new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String ret = json.toString();
        // A failure when only a success callback is set falls through to the page script, and so
        // does a success when only a failure callback is set.
        if (success && mSucceedCallBack != null) {
            mSucceedCallBack.succeed(ret);
        } else if (!success && mFailedCallBack != null) {
            mFailedCallBack.fail(ret);
        } else {
            String fn = success ? "window.bha.onSuccess" : "window.bha.onFailure";
            // Each global is tested before the call, so a page without window.bha, or without the
            // handler function, gets no script error.
            evaluate("window.bha&&" + fn + "&&" + fn + "(" + quote(mToken) + "," + quote(ret) + ");");
        }
    }

    private void evaluate(final String js) {
        if (mWebView == null) {
            return;
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript("javascript:" + js);
            }
        };
        // On the main thread the script runs synchronously, before this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            sMainHandler.post(run);
        }
    }

    /**
     * A JS string literal; the line separators JSON allows but JS strings do not are escaped too.
     */
    private static String quote(String s) {
        // A null string becomes the bare JS literal null rather than the string "null".
        return s == null ? "null" : JSONObject.quote(s).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }
}
