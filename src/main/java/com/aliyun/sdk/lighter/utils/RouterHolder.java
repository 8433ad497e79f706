package com.aliyun.sdk.lighter.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The router's options for a page, kept by page URI until the page's activity takes them into its
 * intent extras.
 */
public class RouterHolder {
    private static final RouterHolder sInstance = new RouterHolder();
    private final ConcurrentHashMap<String, JSONObject> mOptions = new ConcurrentHashMap<>();

    public static RouterHolder getInstance() {
        return sInstance;
    }

    public void setOptions(Uri pageUri, JSONObject options) {
        if (pageUri != null && options != null) {
            mOptions.put(pageUri.toString(), options);
        }
    }

    /**
     * Puts the options kept for the intent's page into its extras.
     */
    public void getExtras4Intent(Intent intent) {
        JSONObject options = intent == null || intent.getData() == null ? null : mOptions.get(intent.getData().toString());
        if (options == null) {
            return;
        }
        Bundle extras = new Bundle();
        for (Map.Entry<String, Object> e : options.entrySet()) {
            Object v = e.getValue();
            if (v instanceof String) {
                extras.putString(e.getKey(), (String) v);
            } else if (v instanceof Boolean) {
                extras.putBoolean(e.getKey(), (Boolean) v);
            } else if (v instanceof Integer) {
                extras.putInt(e.getKey(), (Integer) v);
            } else if (v instanceof Long) {
                extras.putLong(e.getKey(), (Long) v);
            } else if (v instanceof Double) {
                extras.putDouble(e.getKey(), (Double) v);
            } else if (v instanceof Serializable) {
                extras.putSerializable(e.getKey(), (Serializable) v);
            } else if (v != null) {
                extras.putString(e.getKey(), String.valueOf(v));
            }
        }
        intent.putExtras(extras);
    }

    /**
     * The page's intent now carries its options, so the holder lets go of them.
     */
    public void saveExtras4Intent(Intent intent) {
        if (intent != null && intent.getData() != null) {
            mOptions.remove(intent.getData().toString());
        }
    }
}
