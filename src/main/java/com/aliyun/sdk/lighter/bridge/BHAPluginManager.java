package com.aliyun.sdk.lighter.bridge;

import android.content.Context;

import com.aliyun.sdk.lighter.utils.BHALogUtils;
import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of JS API plugin classes by namespace; each WebView gets its own plugin instances.
 */
public class BHAPluginManager {

    private static final Map<String, Class<? extends BHAJSApiPlugin>> sPlugins = new ConcurrentHashMap<>();

    public static void register(String namespace, Class<? extends BHAJSApiPlugin> clazz) {
        if (namespace != null && clazz != null) {
            sPlugins.put(namespace, clazz);
        }
    }

    /**
     * A new, initialized plugin for the namespace, or null for an unknown namespace or a class
     * that cannot be created.
     */
    public static BHAJSApiPlugin createPlugin(String namespace, Context context, IBHAWebView webView) {
        Class<? extends BHAJSApiPlugin> clazz = namespace == null ? null : sPlugins.get(namespace);
        if (clazz == null) {
            return null;
        }
        try {
            BHAJSApiPlugin plugin = clazz.getDeclaredConstructor().newInstance();
            plugin.initialize(context, webView);
            return plugin;
        } catch (Exception e) {
            BHALogUtils.loge("BHAPluginManager", "create plugin " + namespace + " failed: " + e);
            return null;
        }
    }
}
