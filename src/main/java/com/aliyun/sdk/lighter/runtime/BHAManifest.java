/*
 * Loads a container manifest for a URI off the main thread and delivers the parsed
 * BHAContainerModel to a listener through the supplied Handler. init prefers a valid cached copy,
 * refreshing that cache entry on a separate thread, and otherwise fetches the text; it then parses
 * it, records timings and errorCode/errorMSG, and caches successful results unless the host is an
 * IP address. The result is posted to mainHandler as onManifestCallback, which calls a listener
 * registered earlier; a listener registered later is served by setManifestCallbackInternal from
 * the stored model.
 */
package com.aliyun.sdk.lighter.runtime;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.sdk.lighter.context.BHAGlobal;
import com.aliyun.sdk.lighter.protocol.IBHAContainerConfig;
import com.aliyun.sdk.lighter.utils.BHACommonUtils;
import com.aliyun.sdk.lighter.utils.BHAThreadPoolExecutorFactory;

/**
 * This is Bha's Manifest.
 */
public class BHAManifest {

    /**
     * Values for manifestCacheType; within this class only the constructor taking isExpired
     * changes it from invalid, to expired.
     */
    private static final int BHA_MANIFEST_CACHE_TYPE_INVALID = 0;
    private static final int BHA_MANIFEST_CACHE_TYPE_VALID = 1;
    private static final int BHA_MANIFEST_CACHE_TYPE_EXPIRED = 2;

    static String TAG = "BHAManifest";

    public String errorMSG;
    /**
     * Written on the worker thread: 2 when the text is not valid JSON, 5 when it cannot become a
     * BHAContainerModel.
     */
    public int errorCode = -1; //正常为-1

    private final Uri mUri;
    private BHAContainerModel mContainerModel;
    private long mCreateTime;
    private boolean mIsFromCache;
    /**
     * Default 600.0; onManifestCallback replaces it with the config's manifestExpireTime only for
     * manifests marked as from cache.
     */
    private double manifestExpiredTime = 600.0;
    private boolean mHasLoadedManifest;
    private IManifestDataCallback mManifestCallback;

    private JSONObject mPackageResources;

    /**
     * Uptime milliseconds; finished-load and parse-start share one reading, and manifestParseEnd
     * is set again on the handler thread, so it includes the wait before the callback runs.
     */
    public long manifestStartLoad;
    public long manifestFinishedLoad;
    public long manifestParseStart;
    public long manifestParseEnd;

    public boolean isOfflineResource = false;
    //cache type
    public int manifestCacheType = BHA_MANIFEST_CACHE_TYPE_INVALID;
    private final Handler mainHandler;
    private final String containerType = "miniapp";

    /**
     * Starts loading at once; isExpired only marks manifestCacheType as expired.
     */
    public BHAManifest(Uri uri, String content, boolean isFromCache, Handler handler, boolean isExpired) {
        mainHandler = handler;
        mIsFromCache = isFromCache;
        mUri = uri;
        if (isExpired) manifestCacheType = BHA_MANIFEST_CACHE_TYPE_EXPIRED;
        init(uri, null, content, isFromCache);
    }

    /**
     * Stores only the handler and URI; nothing loads until setup is called.
     */
    public BHAManifest(Handler handler, Uri uri) {
        mainHandler = handler;
        mUri = uri;
    }

    public void setup(Uri uri, String content) {
        ALog.i(TAG, "[Performance] Manifest.setup for: " + uri + "\nCurrent time: " + System.currentTimeMillis());
        init(uri, content, null, false);
    }

    /**
     * A null URI returns immediately, so no callback is posted and a registered listener is stored
     * but never called.
     */
    private void init(final Uri uri, String content, final String cacheContent, boolean isFromCache) {
        if (uri == null) return;

        BHAThreadPoolExecutorFactory.submitScheduledTask(new Runnable() {
            @Override
            public void run() {
                manifestStartLoad = SystemClock.uptimeMillis();
                String manifestData;
                BHAContainerModel containerModel = null;
                JSONObject manifestJSON;
                // A valid cached entry serves this load; the network is fetched synchronously only
                // on a cache miss.
                manifestData = BHAManifestCacheManager.getInstance().getValidCachedContent(uri);
                if (manifestData != null) {
                    // Refresh the cached manifest in the background
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BHAManifestManager.getInstance();
                            JSONObject fetchedJSON = null;
                            try {
                                fetchedJSON = JSON.parseObject(BHAManifestManager.fetchManifest(uri));
                            } catch (Throwable e) {
                                Log.e(TAG, "new manifest parse manifest error!");
                            }
                            if (!BHACommonUtils.isIP(uri.getHost())) {
                                BHAManifestCacheManager.getInstance().putItem(uri, fetchedJSON, 1);
                            }
                        }
                    }).start();
                } else {
                    manifestData = BHAManifestManager.fetchManifest(uri);
                }

                try {
                    manifestJSON = JSON.parseObject(manifestData);
                } catch (Throwable e) {
                    manifestJSON = null;
                    Log.e(TAG, "new manifest parse manifest error!");
                    errorCode = 2;
                    errorMSG = "manifest parse error";
                }
                if (manifestJSON != null) {
                    manifestFinishedLoad = manifestParseStart = SystemClock.uptimeMillis();
                    try {
                        containerModel = JSONObject.toJavaObject(manifestJSON, BHAContainerModel.class);
                        // If filtering throws, for example on a prefetch entry without
                        // prefetch_type, errorCode becomes 5 while containerModel keeps the
                        // unfiltered model, which is still posted but not cached.
                        containerModel.filterValidDataPrefeches();
                        manifestParseEnd = SystemClock.uptimeMillis();
                        if (containerModel != null) {
                            isOfflineResource = containerModel.offlineResources != null && containerModel.offlineResources.size() > 0;
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "Manifest parsing exception. " + e.toString());
                        errorCode = 5;
                        errorMSG = "Manifest parsing exception. ";
                    }
                }
               final BHAContainerModel finalContainerModel = containerModel;
                // Posted on every path, so a failed load still reaches the listener, with a null
                // model.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        manifestParseEnd = SystemClock.uptimeMillis();
                        onManifestCallback(uri, finalContainerModel);
                    }
                });
                if (containerModel != null && errorCode == -1 && !BHACommonUtils.isIP(uri.getHost())) {
                    BHAManifestCacheManager.getInstance().putItem(uri, manifestJSON, 1);
                }
            }
        });
    }

    /**
     * Runs on mainHandler's thread. Stores the model and marks the load finished, then calls the
     * listener if one was registered before the result arrived.
     */
    public void onManifestCallback(Uri uri, BHAContainerModel containerModel) {
        mCreateTime = SystemClock.uptimeMillis();
        if (mIsFromCache) {
            mContainerModel = containerModel;
            mHasLoadedManifest = true;
            IBHAContainerConfig config = BHAGlobal.instance().containerConfig();
            if (config != null) {
                manifestExpiredTime = config.manifestExpireTime();
            }
        }
        mContainerModel = containerModel;
        mHasLoadedManifest = true;
        if (mManifestCallback != null) {
            mManifestCallback.onManifestDataCallback(containerModel);
        } else {
            mContainerModel = containerModel;
            mHasLoadedManifest = true;
        }
        // instanceof is false for null, so mPackageResources stays unset when the manifest has no
        // package_resources.
        if (containerModel != null && containerModel.packageResources instanceof JSONObject) {
            mPackageResources = containerModel.packageResources;
        }
    }

    /**
     * Runs registration directly on the main looper, or posts it to mainHandler otherwise, so it
     * is ordered with the posted onManifestCallback.
     */
    public void setManifestCallback(final IManifestDataCallback manifestCallback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setManifestCallbackInternal(manifestCallback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setManifestCallbackInternal(manifestCallback);
                }
            });
        }
    }

    /**
     * If the load already finished, the listener is called at once with the stored model, null
     * after a failure; otherwise it is kept, replacing any earlier one. For a manifest not from
     * cache the model is cleared after delivery, so a second listener, or getContainerModel, then
     * sees null.
     */
    private void setManifestCallbackInternal(IManifestDataCallback manifestCallback) {
        if (mHasLoadedManifest || mContainerModel != null) {
            if (manifestCallback != null) {
                manifestCallback.onManifestDataCallback(mContainerModel);
                // reset
                if (!mIsFromCache) {
                    mContainerModel = null;
                }
            }
        } else {
            mManifestCallback = manifestCallback;
        }
    }

    public BHAContainerModel getContainerModel() {
        return mContainerModel;
    }

    public boolean isDataPrefetchEnabled() {
        IBHAContainerConfig config = BHAGlobal.instance().containerConfig();
        // False without a container config; otherwise true only when the enable_data_prefetches
        // value is exactly lowercase "true", with "true" passed as the default.
        return config != null && "true".equals(config.getConfig("enable_data_prefetches", "true"));
    }

    public String getContainerType() {
        return containerType;
    }

    public Uri getUri() {
        return mUri;
    }

    public void onDestroy() {
        ALog.d(TAG, "manifest destroy");
    }

    /**
     * Returns the string under key in the manifest's package_resources, or null when there were
     * none or the key is absent; filled only once onManifestCallback has run.
     */
    public String getMatchedPackageResourceValue(String key) {

        if (mPackageResources == null) {
            return null;
        }

        if (mPackageResources.containsKey(key)) {
            return mPackageResources.getString(key);
        }
        return null;
    }

    public interface IManifestDataCallback {
        public void onManifestDataCallback(BHAContainerModel containerModel);
    }

}
