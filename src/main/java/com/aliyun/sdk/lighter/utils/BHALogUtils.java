/*
 * Sends log messages to Android logcat and, optionally, to an external handler held by the global
 * context. Every log method first asks loggable(). A debug APK always logs. Otherwise a registered
 * handler's own loggable() decides, and SHOW_LOG decides when no handler is registered. Once
 * enabled, a message goes to the handler when one exists and SHOW_LOG_EXTERNAL is true, and it
 * always goes to logcat. The tag overloads fall back to the default tag when the tag is null or
 * empty.
 */
package com.aliyun.sdk.lighter.utils;

import android.text.TextUtils;
import android.util.Log;

import com.aliyun.sdk.lighter.context.BHAGlobal;
import com.aliyun.sdk.lighter.protocol.IBHALogHandler;

public class BHALogUtils {
    private static final String TAG = "lighter";
    /**
     * Consulted only when the APK is not a debug build and no log handler is registered, since a
     * handler's own loggable() takes precedence.
     */
    public static boolean SHOW_LOG = false;

    /**
     * When false, messages still reach logcat but are not forwarded to the registered handler.
     */
    public static boolean SHOW_LOG_EXTERNAL = true;

    /**
     * The debug check comes first, so a debug APK logs even when the handler's loggable() returns
     * false.
     */
    private static boolean loggable() {
        if (BHACommonUtils.isApkDebug()) {
            return true;
        }
        // The handler is looked up again on every call, so one registered or replaced at runtime
        // takes effect on the next log.
        IBHALogHandler logHandler = BHAGlobal.instance().logHandler();
        return logHandler != null ? logHandler.loggable() : SHOW_LOG;
    }

    public static void logi(String msg) {
        if (loggable()) {
            IBHALogHandler logHandler = BHAGlobal.instance().logHandler();
            if (logHandler != null && SHOW_LOG_EXTERNAL) {
                logHandler.logi(msg);
            }
            Log.i(TAG, msg);
        }
    }

    public static void logi(String tag, String msg) {
        if (loggable()) {
            IBHALogHandler logHandler = BHAGlobal.instance().logHandler();
            if (logHandler != null && SHOW_LOG_EXTERNAL) {
                // A null or empty tag becomes the default tag in both sinks, so logi("", "x") is
                // logged under "lighter".
                logHandler.logi(TextUtils.isEmpty(tag) ? TAG : tag, msg);
            }
            Log.i(TextUtils.isEmpty(tag) ? TAG : tag, msg);
        }
    }

    public static void loge(String msg) {
        if (loggable()) {
            IBHALogHandler logHandler = BHAGlobal.instance().logHandler();
            if (logHandler != null && SHOW_LOG_EXTERNAL) {
                logHandler.loge(msg);
            }
            Log.e(TAG, msg);
        }
    }

    public static void loge(String tag, String msg) {
        if (loggable()) {
            IBHALogHandler logHandler = BHAGlobal.instance().logHandler();
            if (logHandler != null && SHOW_LOG_EXTERNAL) {
                logHandler.loge(TextUtils.isEmpty(tag) ? TAG : tag, msg);
            }
            Log.e(TextUtils.isEmpty(tag) ? TAG : tag, msg);
        }
    }

    public static void logd(String msg) {
        if (loggable()) {
            IBHALogHandler logHandler = BHAGlobal.instance().logHandler();
            if (logHandler != null && SHOW_LOG_EXTERNAL) {
                logHandler.logd(msg);
            }
            Log.d(TAG, msg);
        }
    }

    public static void logd(String tag, String msg) {
        if (loggable()) {
            IBHALogHandler logHandler = BHAGlobal.instance().logHandler();
            if (logHandler != null && SHOW_LOG_EXTERNAL) {
                logHandler.logd(TextUtils.isEmpty(tag) ? TAG : tag, msg);
            }
            Log.d(TextUtils.isEmpty(tag) ? TAG : tag, msg);
        }
    }

    public static void logw(String msg) {
        if (loggable()) {
            IBHALogHandler logHandler = BHAGlobal.instance().logHandler();
            if (logHandler != null && SHOW_LOG_EXTERNAL) {
                logHandler.logw(msg);
            }
            Log.w(TAG, msg);
        }
    }

    public static void logw(String tag, String msg) {
        if (loggable()) {
            IBHALogHandler logHandler = BHAGlobal.instance().logHandler();
            if (logHandler != null && SHOW_LOG_EXTERNAL) {
                logHandler.logw(TextUtils.isEmpty(tag) ? TAG : tag, msg);
            }
            Log.w(TextUtils.isEmpty(tag) ? TAG : tag, msg);
        }
    }

}
