/*
 * Serves as the JavaScript interface object of a BHA web view: environment, prefetchData and
 * version answer synchronously, while nativeCall runs requests asynchronously. nativeCall splits
 * the name into object and method and packs them, with params and the request id, into a
 * BHACallMethodContext with success and failure callbacks. It then submits BHAJSBridge.callMethod
 * to a static thread pool shared by every engine. The callbacks escape their payload for a
 * single-quoted JavaScript string, build a javascript: call to window.bha.onSuccess or onFailure,
 * and evaluate it back on the main thread through runOnUiThread.
 */
package com.aliyun.sdk.lighter.bridge;

import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.sdk.lighter.context.BHAEnvironment;
import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BHA桥接引擎,负责处理Javascript的各种请求
 */
@SuppressWarnings("all")
public class BHABridgeEngine implements Serializable {

    /**
     * 当前容器的webview
     */
    private IBHAWebView mWebview;

    /**
     * bridge专用线程池，用于处理来自web的调用
     */
    private static ExecutorService sExecutors;

    /**
     * 静态代码段初始化线程池
     */
    static {
        // Five core threads, 25 maximum, 5 s idle timeout; since the LinkedBlockingQueue is
        // unbounded, the pool never grows past five threads and further calls wait in the queue.
        sExecutors = new ThreadPoolExecutor(5, 25, 5, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * 构造函数
     *
     * @param webView 当前容器的webview
     */
    public BHABridgeEngine(IBHAWebView webView) {
        mWebview = webView;
        // Lets idle core threads exit after the 5 s timeout too; each new engine repeats this on
        // the shared pool, which has no further effect.
        try {
            ((ThreadPoolExecutor) sExecutors).allowCoreThreadTimeOut(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String environment() {
        return BHAEnvironment.getBHAEnvironment(mWebview.getContext()).toString();
    }

    @JavascriptInterface
    public String prefetchData() {
        // Turns the web view's option Bundle into a JSON object string, or returns null when there
        // are no options.
        Bundle options = mWebview.getOptions();
        if (options == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        Iterator<String> keys = options.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            Object item = options.get(key);
            try {
                // wrap converts nested collections, maps and arrays; a value it cannot convert
                // comes back null, and putting null drops the key, while a JSONException, such as
                // one for a NaN double, also just skips that key.
                jsonObject.put(key, JSONObject.wrap(options.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toString();
    }

    /**
     * android侧处理javascript的bridge请求
     *
     * @param name   bridge调用名字
     * @param params bridge调用参数
     * @param reqId  bridge调用唯一ID
     */
    @JavascriptInterface
    public void nativeCall(String name, final String params, final String reqId, final String url) {

        final BHACallMethodContext bhaCallMethodContext = new BHACallMethodContext();

        // Only names of the form object.method pass: device.getInfo gives object device and method
        // getInfo, while getInfo, a.b.c or device. (split drops the empty tail) fall into the
        // error branch.
        String[] strings = name.split("\\.");

        if (strings == null || strings.length != 2) { // 格式有问题
            BHAResult bhaResult = new BHAResult();
            bhaResult.setResult("BHA_NO_HANDLER");
            // The failure goes straight back to the page under reqId, so the caller is not left
            // waiting.
            new BHACallBackContext(mWebview, reqId, "", "", null, null).error(bhaResult);
            return;
        }

        bhaCallMethodContext.objectName = strings[0];
        bhaCallMethodContext.methodName = strings[1];

        bhaCallMethodContext.webview = mWebview;
        bhaCallMethodContext.token = reqId;
        bhaCallMethodContext.params = params;

        // Handlers always receive JSON text; a null or empty params becomes an empty object.
        if (TextUtils.isEmpty(bhaCallMethodContext.params)) {
            bhaCallMethodContext.params = "{}";
        }

        ALog.i("BHAJSBridge", "new bridge, reqId=[" + reqId + "] name : " + name + " param : " + params);

        // Both success paths substitute {} for an empty result; successAndKeepAlive adds a third
        // argument true to onSuccess, which succeed leaves out.
        bhaCallMethodContext.succeedCallBack = new IBHAExtJsApiSuccessCallBack() {
            @Override
            public void successAndKeepAlive(String retstr) {

                // 未明确返回值返回空JSON
                if (TextUtils.isEmpty(retstr)) {
                    retstr = "{}";
                }
                final String formattedValue = formatJsonString(retstr);
                // reqId and the payload sit inside single-quoted literals, so both are escaped
                // first.
                final String js = "javascript:window.bha&&window.bha.onSuccess&&window.bha.onSuccess('" + escapeJsLiteral(reqId) + "'," + "'" + formattedValue + "', true);";

                ALog.i("BHAJSBridge", "successAndKeepAlive callback for reqId " + reqId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mWebview != null) {
                            mWebview.evaluateJavascript(js);
                            ALog.i("BHAJSBridge", "successAndKeepAlive for reqId " + reqId + " over");
                        }
                    }
                });
            }

            @Override
            public void succeed(String retstr) {
                ALog.i("BHAJSBridge", "succeed callback for reqId " + reqId + " retstr : " + retstr);
                if (TextUtils.isEmpty(retstr)) {
                    retstr = "{}";
                }
                final String formattedValue = formatJsonString(retstr);
                final String js = getCallbackJs(true, reqId, formattedValue);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mWebview != null) {
                            mWebview.evaluateJavascript(js);
                            ALog.i("BHAJSBridge", "succeed for reqId " + reqId + " over");
                        }
                    }
                });
            }
        };

        bhaCallMethodContext.failedCallBack = new IBHAJsApiFailedCallBack() {
            @Override
            public void fail(String result) {
                if (TextUtils.isEmpty(result)) {
                    result = "{}";
                }
                final String formattedValue = formatJsonString(result);
                final String js = getCallbackJs(false, reqId, formattedValue);
                ALog.i("BHAJSBridge", "fail callback for reqId " + reqId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mWebview != null) {
                            mWebview.evaluateJavascript(js);
                            ALog.i("BHAJSBridge", "fail callback for reqId " + reqId + " over!");
                        }
                    }
                });
            }
        };

        //放入线程池
        sExecutors.submit(new Runnable() {
            @Override
            public void run() {
                // callMethod runs on a pool thread, so a handler may call the callbacks from any
                // thread; they hop back to the main thread through runOnUiThread.
                BHAJSBridge.getInstance().callMethod(bhaCallMethodContext, url);
            }
        });
    }

    @JavascriptInterface
    public String version() {
        // Logs at error level and returns the fixed version string.
        ALog.e("BHAJSPlugin", "BHAJSPlugin BHA version " + "1.0.0");
        return "1.0.0";
    }

    /**
     * Runs the script at once when already on the main thread, otherwise posts it to the web
     * view's view; with no web view it is dropped, and any Throwable is swallowed.
     */
    private void runOnUiThread(Runnable runnable) {
        try {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                runnable.run();
            } else {
                if (mWebview != null) {
                    mWebview.getView().post(runnable);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The window.bha guards make the call a no-op when the page has not set up the handler; for
     * reqId r'1 and value {}, the success form is
     * javascript:window.bha&&window.bha.onSuccess&&window.bha.onSuccess('r\'1','{}');.
     */
    private String getCallbackJs(boolean isSuccess, String reqId, String returnValue) {
        reqId = escapeJsLiteral(reqId);
        StringBuilder sb = new StringBuilder();
        if (isSuccess) {
            sb.append("javascript:window.bha&&window.bha.onSuccess&&window.bha.onSuccess('").append(reqId).append("'").append(",").append("'").append(returnValue).append("');");
        } else {
            sb.append("javascript:window.bha&&window.bha.onFailure&&window.bha.onFailure('").append(reqId).append("'").append(",").append("'").append(returnValue).append("');");
        }
        return sb.toString();
    }

    private String formatJsonString(String retstr) {
        if (retstr.contains("\u2028")) {
            try {
                retstr = retstr.replace("\u2028", "\\u2028");
            } catch (Exception e) {
            }
        }
        if (retstr.contains("\u2029")) {
            try {
                retstr = retstr.replace("\u2029", "\\u2029");
            } catch (Exception e) {
            }
        }
        // Backslashes are doubled before quotes and line breaks are escaped, so the backslashes
        // added by those steps are not doubled again; x'y becomes x\'y.
        retstr = retstr.replace("\\", "\\\\");
        retstr = retstr.replace("'", "\\'");
        retstr = retstr.replace("\n", "\\n");
        retstr = retstr.replace("\r", "\\r");
        return retstr;
    }

    /**
     * Escapes a value for use inside a quoted JavaScript literal, one character at a time; null
     * stays null, and the caller's string building then prints it as null.
     */
    private static String escapeJsLiteral(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\u2028':
                    sb.append("\\u2028");
                    break;
                case '\u2029':
                    sb.append("\\u2029");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }


}
