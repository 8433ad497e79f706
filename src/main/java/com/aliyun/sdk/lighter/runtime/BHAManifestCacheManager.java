package com.aliyun.sdk.lighter.runtime;

import android.net.Uri;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.sdk.lighter.context.BHAGlobal;
import com.aliyun.sdk.lighter.protocol.IBHAContainerConfig;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Manifest JSON kept per manifest. A page URL and its manifest URL share one entry. An entry is valid
 * for the manifest's max_age seconds, else the container config's expiry, else 600 s.
 */
public class BHAManifestCacheManager {
    private static final BHAManifestCacheManager sInstance = new BHAManifestCacheManager();
    private final ConcurrentHashMap<String, Object[]> mItems = new ConcurrentHashMap<>();

    public static BHAManifestCacheManager getInstance() {
        return sInstance;
    }

    /**
     * The cached manifest text, or null when absent or expired.
     */
    public String getValidCachedContent(Uri uri) {
        String key = key(uri);
        Object[] item = key == null ? null : mItems.get(key);
        if (item == null) {
            return null;
        }
        if (SystemClock.elapsedRealtime() > (Long) item[1]) {
            mItems.remove(key, item);
            return null;
        }
        return (String) item[0];
    }

    public void putItem(Uri uri, JSONObject manifest, int type) {
        String key = key(uri);
        if (key == null || manifest == null) {
            return;
        }
        double seconds = 600.0;
        Integer maxAge = manifest.getInteger("max_age");
        IBHAContainerConfig config = BHAGlobal.instance().containerConfig();
        if (maxAge != null && maxAge > 0) {
            seconds = maxAge;
        } else if (config != null && config.manifestExpireTime() > 0) {
            seconds = config.manifestExpireTime();
        }
        mItems.put(key, new Object[]{manifest.toJSONString(), SystemClock.elapsedRealtime() + (long) (seconds * 1000)});
    }

    private static String key(Uri uri) {
        if (uri == null) {
            return null;
        }
        Uri manifestUri = null;
        try {
            manifestUri = BHAManifestManager.parseManifestUri(uri);
        } catch (Exception e) {
            // not a page of an offline app
        }
        return (manifestUri != null ? manifestUri : uri.buildUpon().fragment(null).build()).toString();
    }
}
