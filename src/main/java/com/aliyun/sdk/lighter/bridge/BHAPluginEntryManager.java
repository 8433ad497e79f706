/*
 * Keeps a map from namespace to an entry object for one web view, creating plugins lazily on first
 * lookup and forwarding lifecycle, activity-result and scroll events to the stored plugins.
 * addEntry registers objects directly, while getEntry builds missing ones through BHAPluginManager
 * using the unwrapped context and the web view. All map access is guarded by one read-write lock:
 * lookups and event forwarding take the read lock, while inserts and clearing take the write lock.
 * onDestroy notifies the plugins and then empties the map.
 */
package com.aliyun.sdk.lighter.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;

import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BHAPluginEntryManager {

    private Context mContext = null;
    private IBHAWebView mWebView = null;
    private Map<String, Object> entryMap = new HashMap<String, Object>();
    // 使用读写锁
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);


    public BHAPluginEntryManager(Context context, IBHAWebView webView) {
        mContext = context;
        mWebView = webView;
    }

    /**
     * Replaces any entry already stored under the same namespace.
     */
    public void addEntry(String namespace, Object entryObj) {
        lock.writeLock().lock();
        try {
            entryMap.put(namespace, entryObj);
        }finally {
            lock.writeLock().unlock();
        }
    }

    public Object getEntry(String namespace) {
        Context context = getRealContext(mContext);
        if (null == context) {
            // Without a real context no plugin can be built, so the literal string "null" is
            // returned instead of an entry.
            return "null";
        }
        lock.readLock().lock();
        Object ret = null;
        try {
            ret = entryMap.get(namespace);
        } finally {
            lock.readLock().unlock();
        }

        // A read lock cannot be upgraded to a write lock, so it is released first. The map is then
        // checked again under the write lock, because another thread may have created the plugin
        // in between.
        if (ret == null) {
            lock.writeLock().lock();
            try {
                if (entryMap.get(namespace) == null) {
                    BHAJSApiPlugin plugin = BHAPluginManager.createPlugin(namespace, context, mWebView);
                    // When creation yields null, nothing is stored and this call returns null, so
                    // the next call tries to create the plugin again.
                    if (null != plugin) {
                        entryMap.put(namespace, plugin);
                        ret = plugin;
                    }

                } else {
                    ret = entryMap.get(namespace);
                }
            } finally {
                lock.writeLock().unlock();
            }
        }
        return ret;
    }


    public void onDestroy() {
        lock.readLock().lock();
        try {
            // Only BHAJSApiPlugin instances get callbacks. Other objects added through addEntry
            // are skipped here and in the other forwarding methods.
            for (Object obj : entryMap.values()) {
                if (obj instanceof BHAJSApiPlugin) {
                    BHAJSApiPlugin plugin = (BHAJSApiPlugin) obj;
                    plugin.onDestroy();
                }
            }
        }finally {
            lock.readLock().unlock();
        }
        // The map is cleared only after the plugins have been notified, so later lookups build
        // fresh plugins.
        lock.writeLock().lock();
        try {
            entryMap.clear();
        }finally {
            lock.writeLock().unlock();
        }

    }
    public void onPause() {
        lock.readLock().lock();
        try {
            for (Object obj : entryMap.values()) {
                if (obj instanceof BHAJSApiPlugin) {
                    BHAJSApiPlugin plugin = (BHAJSApiPlugin) obj;
                    plugin.onPause();
                }
            }
        }finally {
            lock.readLock().unlock();
        }

    }
    public void onResume() {
        lock.readLock().lock();
        try {
            for (Object obj : entryMap.values()) {
                if (obj instanceof BHAJSApiPlugin) {
                    BHAJSApiPlugin plugin = (BHAJSApiPlugin) obj;
                    plugin.onResume();
                }
            }
        }finally {
            lock.readLock().unlock();
        }
    }

    public void onActivityResult( int requestCode, int resultCode, Intent intent) {
        lock.readLock().lock();
        try {
            for (Object obj : entryMap.values()) {
                if (obj instanceof BHAJSApiPlugin) {
                    BHAJSApiPlugin plugin = (BHAJSApiPlugin) obj;
                    plugin.onActivityResult(requestCode, resultCode, intent);
                }
            }
        }finally {
            lock.readLock().unlock();
        }
    }

    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        lock.readLock().lock();
        try {
            for (Object obj : entryMap.values()) {
                if (obj instanceof BHAJSApiPlugin) {
                    BHAJSApiPlugin plugin = (BHAJSApiPlugin) obj;
                    plugin.onScrollChanged(l,t,oldl,oldt);
                }
            }
        }finally {
            lock.readLock().unlock();
        }
    }

    /**
     * A MutableContextWrapper is unwrapped to its base context, so plugins get whatever context
     * the wrapper currently holds rather than the wrapper itself. Any other context is returned as
     * is.
     */
    public static Context getRealContext(Context context) {
        if (null == context) {
            return null;
        }
        if (context instanceof MutableContextWrapper) {
            return ((MutableContextWrapper) context).getBaseContext();
        } else {
            return context;
        }
    }
}
