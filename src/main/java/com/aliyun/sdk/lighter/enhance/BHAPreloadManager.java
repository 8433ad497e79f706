/*
 * Fills local caches for a hybrid page ahead of opening it: its manifest, its prefetched data and
 * its offline resources. Progress and results go through an OnLoadCompleteListenerWarp. isLoaded
 * only checks whether all three are already cached. preload gets the manifest from cache, or
 * fetches it on a worker thread and hands it back on the main looper, builds a BHAContainerModel,
 * then starts the data-prefetch and offline-resource stages one after the other. The options
 * object given to either entry point is kept in mOptions, gains the page fragment's query
 * parameters, and is what prefetch calls and onSuccess receive.
 */
package com.aliyun.sdk.lighter.enhance;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.sdk.lighter.context.BHAGlobal;
import com.aliyun.sdk.lighter.protocol.IBHADataCallback;
import com.aliyun.sdk.lighter.runtime.BHAContainerModel;
import com.aliyun.sdk.lighter.runtime.BHAManifestCacheManager;
import com.aliyun.sdk.lighter.runtime.BHAManifestManager;
import com.aliyun.sdk.lighter.utils.BHACommonUtils;
import com.aliyun.sdk.lighter.utils.BHALogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Preload manager;
 */
public class BHAPreloadManager {

    /**
     * The stage values add up to 100 (10 + 20 + 30 + 40), the same value the dialog reports for a
     * page that is already loaded.
     */
    private static final int PROGRESS_IMAGE = 10;

    private static final int PROGRESS_MANIFEST = 20;

    private static final int PROGRESS_DATA_PREFETCH = 30;

    private static final int PROGRESS_OFFLINE_RESOURCE = 40;

    private Context context;

    /**
     * Replaced on each isLoaded or preload call. The async callbacks read this field at the time
     * they run, so a later call changes what earlier pending callbacks pass to onSuccess.
     */
    private JSONObject mOptions;

    public BHAPreloadManager(Context context) {
        this.context = context;
    }

    /**
     * Returns true only when all of these hold: the manifest is validly cached and parses into a
     * model; every data prefetch is cached for these options; and, when the offline switch reads
     * "true", every offline resource is on disk. A missing config handler skips the offline check.
     * As a side effect, options gains the fragment's query parameters.
     */
    public boolean isLoaded(String uri, JSONObject options) {
        this.mOptions = options;
        Uri url_uri = Uri.parse(uri);
        // This must run before the prefetch check, because that check receives mOptions, which
        // this call fills.
        appendManifestUrlBizParams(uri);
        BHAContainerModel containerModel = null;
        String manifestStr = BHAManifestCacheManager.getInstance().getValidCachedContent(url_uri);
        if (manifestStr == null) {
            return false;
        }
        JSONObject manifestJson = JSONObject.parseObject(manifestStr);
        if (manifestJson != null) {
            try {
                containerModel = JSONObject.toJavaObject(manifestJson, BHAContainerModel.class);
                containerModel.filterValidDataPrefeches();
            } catch (Throwable throwable) {
                BHALogUtils.loge("BHAPreloadManager", "Manifest parsing exception. " + throwable.toString());
            }
        }
        if (containerModel == null) {
            return false;
        }
        if (containerModel.dataPrefetch != null && containerModel.dataPrefetch.size() > 0) {
            // Built with a null callback only to call the cache check; no fetch starts here.
            BHADataPrefetch dataPrefetch = new BHADataPrefetch(context, url_uri, containerModel.dataPrefetch, null);
            if (!dataPrefetch.checkPrefetchCacheComplete(containerModel.dataPrefetch, mOptions)) {
                return false;
            }
        }

        if (BHAGlobal.instance().configHandler() != null) {
            String enable = BHAGlobal.instance().configHandler().getConfig("tgenie_switch", "lighterOfflineResourceEnabled", "true");
            if (!TextUtils.isEmpty(enable) && "true".equals(enable)) {
                if (containerModel.offlineResources != null && containerModel.offlineResources.size() > 0 && !BHAOfflineResourceManager.getInstance().checkOfflineResourceCacheCompleted(containerModel.offlineResources)) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Reports 0 first. With no cached manifest, the method returns at once and the stages start
     * later on the main looper. With a cached manifest, both stages start before it returns. A
     * manifest that cannot be fetched or parsed ends in onFailure(40000, "B40000").
     */
    public void preload(final String uriStr, JSONObject options, final OnLoadCompleteListenerWarp warpLoadListener) {
        this.mOptions = options;

        warpLoadListener.onLoadProgressChange(0);
        Uri uri = Uri.parse(uriStr);

        BHAContainerModel containerModel = null;

        appendManifestUrlBizParams(uriStr);
        String manifestStr = BHAManifestCacheManager.getInstance().getValidCachedContent(uri);
        if (manifestStr == null) {
            try {
                // The manifest fetch runs on a new thread, and model building and stage start-up
                // are posted to the main thread, so the listener is called there.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String manifest = BHAManifestManager.getInstance().fetchManifest(uri);
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                BHAContainerModel model = manifest == null ? null : createContainerModel(uri, manifest);
                                if (model != null) {
                                    warpLoadListener.onLoadProgressChange(PROGRESS_MANIFEST);

                                    // Each stage reports its own progress and onSuccess, so one
                                    // preload can call onSuccess several times.
                                    preload4DataPrefetch(uri, model, warpLoadListener);
                                    preload4OfflineResource(uri, model, warpLoadListener);
                                } else {
                                    warpLoadListener.onFailure(40000, "B40000");
                                }
                            }
                        });
                    }
                }).start();
            } catch (Throwable throwable) {
                BHALogUtils.loge("BHAPreloadManager", "new manifest parse manifest error!");
            }
        } else {
            containerModel = createContainerModel(uri, manifestStr);
            if (containerModel == null) {
                warpLoadListener.onFailure(40000, "B40000");
                return;
            }
            warpLoadListener.onLoadProgressChange(PROGRESS_MANIFEST);

            preload4DataPrefetch(uri, containerModel, warpLoadListener);
            preload4OfflineResource(uri, containerModel, warpLoadListener);
        }
    }

    /**
     * A parse failure leaves manifestJson null and gives a null model, as does a toJavaObject
     * failure. Unless the host is an IP address, the parsed result is put into
     * BHAManifestCacheManager before the model is checked.
     */
    private BHAContainerModel createContainerModel(Uri uri, String manifest) {
        BHAContainerModel containerModel = null;
        JSONObject manifestJson = null;
        try {
            manifestJson = JSON.parseObject(manifest);
        } catch (Throwable throwable) {
            BHALogUtils.loge("BHAPreloadManager", "new manifest parse manifest error!");
        }
        if (!BHACommonUtils.isIP(uri.getHost())) {
            BHAManifestCacheManager.getInstance().putItem(uri, manifestJson, 1);
        }
        if (manifestJson != null) {
            try {
                containerModel = JSONObject.toJavaObject(manifestJson, BHAContainerModel.class);
                containerModel.filterValidDataPrefeches();
            } catch (Throwable throwable) {
                BHALogUtils.loge("BHAPreloadManager", "Manifest parsing exception. " + throwable.toString());
            }
        }
        return containerModel;
    }

    /**
     * Copies the query parameters of the URL fragment into the options.
     */
    private void appendManifestUrlBizParams(String uriStr) {
        // If a page URL's fragment is "/index?a=1&b=2", the fragment is parsed as its own URI and
        // options gets a=1 and b=2, replacing any existing keys of those names. Any exception,
        // including one from a null options object, is caught and logged, and entries added before
        // it stay in place.
        try {
            Uri uri = Uri.parse(uriStr);
            Uri uriFragMent = Uri.parse(uri.getEncodedFragment());
            Set<String> queryNames = uriFragMent.getQueryParameterNames();
            Iterator<String> iterator = queryNames.iterator();
            while (iterator.hasNext()) {
                String queryName = iterator.next();
                String queryValue = uriFragMent.getQueryParameter(queryName);
                mOptions.put(queryName, queryValue);
            }
        } catch (Exception e) {
            BHALogUtils.loge("BHAPreloadManager", e.getLocalizedMessage());
        }
    }

    /**
     * complete reports only when prefetchSuccess is true, so a failed prefetch produces neither
     * progress nor onFailure from this stage.
     */
    private void preload4DataPrefetch(Uri uri, BHAContainerModel model, final OnLoadCompleteListenerWarp warpLoadListener) {
        BHADataPrefetch dataPrefetch = new BHADataPrefetch(context, uri, model.dataPrefetch,
                new BHADataPrefetch.ICompleteCallback() {
                    @Override
                    public void complete(boolean prefetchSuccess) {
                        if (prefetchSuccess) {
                            BHALogUtils.logi("BHAPreloadManager", "preload4DataPrefetch finished");
                            warpLoadListener.onLoadProgressChange(PROGRESS_DATA_PREFETCH);
                            warpLoadListener.onSuccess(mOptions);
                        }
                    }

                    @Override
                    public void handleImageLoader(final String url) {
                        // A null URL leaves no image to warm, so the image step completes at once.
                        if (url == null) {
                            BHALogUtils.logi("BHAPreloadManager", "handleImageLoader finished, url:" + url);
                            warpLoadListener.onLoadProgressChange(PROGRESS_IMAGE);
                            warpLoadListener.onSuccess(mOptions);
                        } else {
                            // A throwaway ImageView is given to the image loader only to load the
                            // URL. A load failure still counts as the image step finishing, so
                            // images never fail the preload.
                            ImageView imageView = new ImageView(context);
                            BHAGlobal.instance().imageLoader().setImageUrl(context, imageView, url, new IBHADataCallback<Drawable>() {
                                @Override
                                public void onSuccess(Drawable drawable) {
                                    BHALogUtils.logi("BHAPreloadManager", "handleImageLoader finished, url:" + url);
                                    warpLoadListener.onLoadProgressChange(PROGRESS_IMAGE);
                                    warpLoadListener.onSuccess(mOptions);
                                }

                                @Override
                                public void onFail(String msg) {
                                    BHALogUtils.logi("BHAPreloadManager", "handleImageLoader failed, url:" + url);
                                    warpLoadListener.onLoadProgressChange(PROGRESS_IMAGE);
                                    warpLoadListener.onSuccess(mOptions);
                                }
                            });
                        }
                    }
                });
        // On a cache hit, no fetch will run to report the data and image steps, so both are
        // credited here at once.
        if (dataPrefetch.checkPrefetchCacheComplete(model.dataPrefetch, mOptions)) {
            BHALogUtils.logi("BHAPreloadManager", "checkPrefetchCacheComplete: hit cache");
            warpLoadListener.onLoadProgressChange(PROGRESS_DATA_PREFETCH);
            warpLoadListener.onLoadProgressChange(PROGRESS_IMAGE);
            warpLoadListener.onSuccess(mOptions);
        } else {
            BHALogUtils.logi("BHAPreloadManager", "checkPrefetchCacheComplete: no cache, start fetch data");
            dataPrefetch.startDataPrefeches(mOptions);
        }
    }

    /**
     * Only an empty value or "false" for the switch turns this stage off, and then its full 40 is
     * reported at once. A missing config handler leaves the stage on.
     */
    private void preload4OfflineResource(Uri uri, BHAContainerModel model, final OnLoadCompleteListenerWarp warpLoadListener) {
        if (BHAGlobal.instance().configHandler() != null) {
            String enable = BHAGlobal.instance().configHandler().getConfig("tgenie_switch", "lighterOfflineResourceEnabled", "true");
            if (TextUtils.isEmpty(enable) || "false".equals(enable)) {
                warpLoadListener.onLoadProgressChange(PROGRESS_OFFLINE_RESOURCE);
                warpLoadListener.onSuccess(mOptions);
                return;
            }
        }

        final ArrayList<String> offlineResources = model.offlineResources;
        // Progress per resource, plus 1 percent
        final int perResourceProgress;
        // Each resource is worth 40 divided by the count, plus one to make up for integer
        // truncation. Three resources give 40 / 3 + 1 = 14 each, 42 in total. An empty list passes
        // the completeness check below, so the value set for it is never reported.
        if (offlineResources.size() > 0) {
            perResourceProgress = PROGRESS_OFFLINE_RESOURCE / offlineResources.size() + 1;
        } else {
            perResourceProgress = PROGRESS_OFFLINE_RESOURCE;
        }
        final BHAOfflineResourceManager offlineResourceManager = BHAOfflineResourceManager.getInstance();
        if (offlineResourceManager.checkOfflineResourceCacheCompleted(offlineResources)) {
            BHALogUtils.logi("BHAPreloadManager", "checkOfflineResourceCacheCompleted: hit cache");
            warpLoadListener.onLoadProgressChange(PROGRESS_OFFLINE_RESOURCE);
            warpLoadListener.onSuccess(mOptions);

        } else {
            BHALogUtils.logi("BHAPreloadManager", "checkOfflineResourceCacheCompleted: no cache, start fetch resource");
            // Starts one thread per resource, all sharing this fetcher, and each resource reports
            // on the main thread by itself. One failure sends onFailure(400001, "B400001") while
            // the others can still succeed.
            final BHAOfflineResourceFetcher fetcher = new BHAOfflineResourceFetcher(context);
            for (int index = 0; index < offlineResources.size(); index++) {
                final String resourceUrl = offlineResources.get(index);
                new Thread(new Runnable() {
                    @Override public void run() {
                        final String requestBody = fetcher.requestRemoteResource(resourceUrl, null);
                        // An empty body counts as a failure, like null, and is not saved.
                        if (requestBody != null && requestBody.length() > 0) {
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    offlineResourceManager.saveResource(Uri.parse(resourceUrl), requestBody);
                                    warpLoadListener.onLoadProgressChange(perResourceProgress);
                                    warpLoadListener.onSuccess(mOptions);
                                }
                            });
                        } else {
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    warpLoadListener.onFailure(400001, "B400001");
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }
}
