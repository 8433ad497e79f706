/*
 * Keeps one disk LRU cache of offline web resources, keyed by the MD5 cache key of each URL
 * string, and decides which URLs qualify for it. hitTest filters a URL through the configured
 * blacklist, the suffix list and caller-supplied patterns. saveResource stores fetched bodies, and
 * getResource and checkExistFromDisk read them back. Callers obtain the manager through
 * getInstance, which runs init to create the cache and starts the disk cache's own init on a
 * background thread. Size limit, suffixes and blacklist come from the container config, with
 * built-in defaults when it is absent or throws.
 */
package com.aliyun.sdk.lighter.enhance;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.sdk.lighter.cache.disk.engine.BHADiskLruCacheManager;
import com.aliyun.sdk.lighter.context.BHAGlobal;
import com.aliyun.sdk.lighter.protocol.IBHAContainerConfig;
import com.aliyun.sdk.lighter.protocol.IBHALoggerHandler;
import com.aliyun.sdk.lighter.utils.BHACommonUtils;
import com.aliyun.sdk.lighter.utils.BHAWorkFlow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Manage offline resources file.
 */
public class BHAOfflineResourceManager {

    /**
     * BHAOfflineResourceManager log tag.
     */
    static final String TAG = "BHAOfflineResourceManager";

    // Resource types cached by default: js/css/html
    static String defaultEnableSuffix = "js,css,html";
    /**
     * Cached after the first non-empty config read and reused from then on; while the config value
     * is empty it stays null, so the config is read again on every call.
     */
    private static String[] blackList;
    /**
     * Created in init; the null checks in the read and write methods guard against calls made
     * before that.
     */
    private BHADiskLruCacheManager mPackageCacheDistLru = null;
    /**
     * volatile so that the double-checked locking in getInstance publishes the instance reference
     * across threads.
     */
    private static volatile BHAOfflineResourceManager mInstance;

    private BHAOfflineResourceManager() {

    }

    /**
     * The outer check avoids locking once the instance exists; the inner check, under the lock,
     * stops two racing threads from each creating and initializing an instance.
     */
    public static BHAOfflineResourceManager getInstance() {
        if (mInstance == null) {
            synchronized (BHAOfflineResourceManager.class) {
                if (mInstance == null) {
                    mInstance = new BHAOfflineResourceManager();
                    // init runs while the class lock is held, so no second instance can start
                    // initializing at the same time.
                    mInstance.init();
                }
            }
        }
        return mInstance;
    }

    private void init() {
        // The size limit is set on the calling thread before the disk cache's own init is queued.
        mPackageCacheDistLru = new BHADiskLruCacheManager(BHAGlobal.instance().context(), "offlineResources");
        mPackageCacheDistLru.setDiskCacheSize(getOfflineResourceDiskSizeLimit());
        // Disk cache init is moved off the calling thread; getInstance returns without waiting for
        // it.
        BHAWorkFlow.Work.make().runOnNewThread().next(new BHAWorkFlow.EndAction<Void>() {
            @Override
            public void end(Void aVoid) {
                mPackageCacheDistLru.init();
            }
        }).flow();
    }

    /**
     * Reads disk_size_limit as megabytes and returns bytes, so "20" gives 20 * 1024 * 1024 =
     * 20971520. A missing config or key, a non-number (caught as Throwable), or a value of 0 or
     * less falls back to 50 MB, which is 52428800 bytes.
     */
    private int getOfflineResourceDiskSizeLimit() {
        try {
            IBHAContainerConfig containerConfig = BHAGlobal.instance().containerConfig();
            if (containerConfig != null) {
                String limitSize = containerConfig.getConfig("disk_size_limit", null);
                if (limitSize != null) {
                    int size = Integer.parseInt(limitSize);
                    if (size > 0) {
                        return size * 1024 * 1024;
                    }
                }
            }
        } catch (Throwable throwable) {
            ALog.e("BHAOfflineResourceManager", "Can not parse orange config.");
        }

        return 50 * 1024 * 1024;
    }

    /**
     * Compares each comma-separated suffix against the end of the whole URL string. With the
     * default list, a URL ending in "app.js" passes and one ending in "app.js?v=2" does not.
     */
    static boolean enableURLWithSuffix(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String[] suffixList = getURLSuffix().split(",");
        for (String suffix : suffixList) {
            if (url.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 读取离线资源的资源类型
     */
    static String getURLSuffix() {
        // Starting from the default keeps a usable list when there is no config or the read
        // throws; a configured value replaces the default whole.
        String urlSuffix = defaultEnableSuffix;
        try {
            IBHAContainerConfig containerConfig = BHAGlobal.instance().containerConfig();
            if (containerConfig != null) {
                urlSuffix = containerConfig.getConfig("offline_resource_url_suffix", defaultEnableSuffix);
            }
        } catch (Throwable t) {
            ALog.e(TAG, "Get URL suffix config failed. " + t.toString());
        }
        return urlSuffix;
    }

    /**
     * Plain substring test against each blacklist entry; a null blacklist, meaning nothing is
     * configured, matches no URL.
     */
    private boolean isMatchBlackList(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String[] blackList = getBlackList();
        if (blackList != null) {
            for (String item : blackList) {
                if (url.contains(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    static String[] getBlackList() {
        if (blackList != null) {
            return blackList;
        }

        try {
            IBHAContainerConfig containerConfig = BHAGlobal.instance().containerConfig();
            if (containerConfig != null) {
                String blackListStr = containerConfig.getConfig("offline_resource_black_list", "");
                if (!TextUtils.isEmpty(blackListStr)) {
                    blackList = blackListStr.split(",");
                }
            }
        } catch (Throwable throwable) {
            ALog.e(TAG, "Get black list from orange fail.");
        }

        return blackList;
    }

    /**
     * Returns false at the first resource not found through checkExistFromDisk; an empty list
     * returns true.
     */
    public boolean checkOfflineResourceCacheCompleted(ArrayList<String> offlineResources) {
        for (int index = 0; index < offlineResources.size(); index++) {
            String resourceUrl = offlineResources.get(index);
            boolean isCached = checkExistFromDisk(Uri.parse(resourceUrl), null, null);
            if (!isCached) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get resource content.
     */
    public String getResource(Uri uri, Map<String, String> headers, IResourceFetcher fetcher) {
        // Returns null for a null URI or a cache not yet created, as well as on a miss.
        if (uri == null || mPackageCacheDistLru == null) {
            return null;
        }

        String urlStr = uri.toString();

        // A non-null third-party result short-circuits the disk lookup.
        String content = getResourceFromThirdParty(urlStr);
        if (content != null) {
            return content;
        }

        // Uses the same key derivation as saveResource, so content is found only under exactly the
        // URL string it was saved with.
        String md5 = BHACommonUtils.getMD5CacheKey(urlStr);
        if (mPackageCacheDistLru.checkExistFromDisk(md5)) {
            return mPackageCacheDistLru.getContentFromDisk(md5);
        }
        return null;
    }

    /**
     * Check resource could be hit in diskcache.
     */
    public boolean checkExistFromDisk(Uri uri, Map<String, String> headers, IResourceFetcher fetcher) {
        if (uri == null || mPackageCacheDistLru == null) {
            return false;
        }

        // Uses the same lookup order as getResource: third party first, then the disk key.
        if (getResourceFromThirdParty(uri.toString()) != null) {
            return true;
        }

        String md5 = BHACommonUtils.getMD5CacheKey(uri.toString());
        return mPackageCacheDistLru.checkExistFromDisk(md5);
    }

    /**
     * A null URI or body returns false. Otherwise it returns true once the body is handed on, even
     * when the cache manager is missing and the write is only logged.
     */
    public boolean saveResource(Uri uri, String body) {
        if (uri == null || body == null) {
            return false;
        }

        String md5 = BHACommonUtils.getMD5CacheKey(uri.toString());
        _setResourceBody(md5, body);
        return true;
    }

    private void _setResourceBody(String key, String value) {
        if (mPackageCacheDistLru != null) {
            mPackageCacheDistLru.putContentToDiskCache(key, value);
        } else {
            Log.e("BHAOfflineResource", "Cannot save web resource, for cacheDiskLru is not inited.");
        }
    }

    /**
     * The payload is JSON with url and timeCost. Nothing is sent when no logger handler is
     * registered, or when serialization throws or yields an empty string.
     */
    public void reportAlarmFail(String url, long dura, String code, String errorMsg) {
        IBHALoggerHandler iBHALoggerHandler = BHAGlobal.instance().loggerHandler();
        if (iBHALoggerHandler == null) {
            return;
        }
        com.alibaba.fastjson.JSONObject args = new com.alibaba.fastjson.JSONObject();
        args.put("url", url);
        args.put("timeCost", dura);
        String str = null;
        try {
            str = args.toJSONString();
        } catch (Throwable ignore) {
        }
        if (!TextUtils.isEmpty(str)) {
            iBHALoggerHandler.reportAlarmFail("BHA", "offlineResource", str, code, errorMsg);
        }
    }

    /**
     * Works like reportAlarmFail, but adds hitType to the payload and sends no error code.
     */
    public void reportAlarmSuccess(String url, long dura, int cacheType) {
        IBHALoggerHandler iBHALoggerHandler = BHAGlobal.instance().loggerHandler();
        if (iBHALoggerHandler == null) {
            return;
        }
        com.alibaba.fastjson.JSONObject args = new com.alibaba.fastjson.JSONObject();
        args.put("url", url);
        args.put("timeCost", dura);
        args.put("hitType", cacheType);
        String str = null;
        try {
            str = args.toJSONString();
        } catch (Throwable ignore) {
        }
        if (!TextUtils.isEmpty(str)) {
            iBHALoggerHandler.reportAlarmSuccess("BHA", "offlineResource", str);
        }
    }

    /**
     * Hittest for offline resources.
     */
    public boolean hitTest(Uri uri, List<Pattern> offlineResources) {
        // Checks run in this order: null URI, empty pattern list, blacklist, suffix, then the
        // patterns. A pattern only has to match somewhere in the URL (find, not matches), and null
        // patterns are skipped.
        if (uri == null) {
            return false;
        }

        if (offlineResources.isEmpty()) {
            return false;
        }

        String urlStr = uri.toString();

        // Check black list.
        if (isMatchBlackList(urlStr)) {
            return false;
        }

        // Only enable for configured suffixes
        if (!enableURLWithSuffix(urlStr)) {
            return false;
        }

        for (int i = 0; i < offlineResources.size(); i++) {
            Pattern pattern = offlineResources.get(i);
            if (pattern != null) {
                if (pattern.matcher(urlStr).find()) {
                    Log.d("BHAOfflineResource", "Match rule " + urlStr);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Get resource content, from 3rd party.
     */
    private String getResourceFromThirdParty(String urlStr) {
        return null;
    }

    public interface IResourceFetcher {

        String getResourceFromThirdParty(String urlStr);

        String fetch(String urlStr, Map<String, String> headers);
    }
}
