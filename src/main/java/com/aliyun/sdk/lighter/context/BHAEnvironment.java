/*
 * Holds environment values set by the host (app environment, API gateway, language) in static
 * fields and builds a fresh JSON snapshot of them plus device, app and screen data. setAppEnv
 * turns null into an empty string on write. setApiGateWay and setLanguage store null as given, and
 * their getters turn it into text on read, so the snapshot never carries null for these keys.
 */
package com.aliyun.sdk.lighter.context;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * The container environment that pages read through bha.environment().
 */
public class BHAEnvironment {
    /**
     * The language used while none was set.
     */
    public static String mUseInitLanguageKey = "zh-CN";
    /**
     * Volatile so a value set on one thread is seen by the thread building the snapshot. sLanguage
     * starts null, and getLanguage then falls back.
     */
    private static volatile String sAppEnv = "";
    private static volatile String sApiGateWay = "";
    private static volatile String sLanguage;

    /**
     * A new object on each call, so callers may add page keys to it.
     */
    public static JSONObject getBHAEnvironment(Context context) {
        JSONObject env = new JSONObject();
        env.put("appEnv", sAppEnv);
        // Uses the getters, not the fields, so an unset gateway or language comes out as text
        // rather than null.
        env.put("apiGateWay", getApiGateWay());
        env.put("language", getLanguage());
        env.put("platform", "android");
        env.put("osVersion", Build.VERSION.RELEASE);
        env.put("sdkInt", Build.VERSION.SDK_INT);
        env.put("model", Build.MODEL);
        // Without a context the snapshot has no app name, version or screen keys.
        if (context != null) {
            try {
                env.put("appName", context.getPackageName());
                // getPackageInfo can throw NameNotFoundException. The catch then writes an empty
                // appVersion, and appName stays set.
                env.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (Exception e) {
                env.put("appVersion", "");
            }
            env.put("screenWidth", context.getResources().getDisplayMetrics().widthPixels);
            env.put("screenHeight", context.getResources().getDisplayMetrics().heightPixels);
            env.put("density", context.getResources().getDisplayMetrics().density);
        }
        return env;
    }

    public static void setAppEnv(String appEnv) {
        sAppEnv = appEnv == null ? "" : appEnv;
    }

    public static void setApiGateWay(String apiGateWay) {
        sApiGateWay = apiGateWay;
    }

    public static void setLanguage(String language) {
        sLanguage = language;
    }

    public static String getApiGateWay() {
        return sApiGateWay == null ? "" : sApiGateWay;
    }

    /**
     * Falls back to mUseInitLanguageKey while no language is set; never null.
     */
    public static String getLanguage() {
        if (!TextUtils.isEmpty(sLanguage)) {
            return sLanguage;
        }
        // mUseInitLanguageKey is public and not final, so it may have been set to null.
        return mUseInitLanguageKey == null ? "" : mUseInitLanguageKey;
    }
}
