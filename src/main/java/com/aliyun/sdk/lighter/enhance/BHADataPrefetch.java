/*
 * Sends one network request per configured prefetch entry and keeps each response in three places:
 * the raw response in an in-memory map, the unwrapped model in a caller-supplied options object,
 * and a disk LRU cache under the entry's cached key. The constructor starts disk cache setup on a
 * new thread. startDataPrefeches stores the options object that placeholder substitution later
 * reads, then fires every request. Each finished request updates a counter and calls
 * ICompleteCallback. Code needing a key still in flight can check isPendingRequest and register a
 * callback fired on that key's response or failure.
 */
package com.aliyun.sdk.lighter.enhance;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.sdk.lighter.cache.disk.engine.BHADiskLruCacheManager;
import com.aliyun.sdk.lighter.context.BHAGlobal;
import com.aliyun.sdk.lighter.protocol.IBHAContainerConfig;
import com.aliyun.sdk.lighter.protocol.IBHADataCallback;
import com.aliyun.sdk.lighter.protocol.IBHALoggerHandler;
import com.aliyun.sdk.lighter.protocol.IBHANetworkHandler;
import com.aliyun.sdk.lighter.runtime.BHAContainerModel;
import com.aliyun.sdk.lighter.utils.BHALogUtils;
import com.aliyun.sdk.lighter.utils.BHAWorkFlow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * 数据预取
 */
public class BHADataPrefetch {
    /**
     * Marker stored in prefetchState while a key's request is in flight; isPendingRequest compares
     * against it.
     */
    static final String PENDING = "pending";
    static final String TAG = "BHADataPrefetch";
    /**
     * Shared output object, set by startDataPrefeches or checkPrefetchCacheComplete. It is read
     * for placeholder values and receives each successful model under the entry's key.
     */
    private JSONObject options;
    public int dataPrefetchSuccessCount = 0;
    public int dataPrefetchFailCount = 0;
    public int dataPrefetchCount = 0;
    /**
     * Raw responses keyed by prefetch key, kept until firePendingCallbacks hands one to waiters
     * and removes it.
     */
    public final Map<String, JSONObject> prefetchData = new HashMap<>();
    private final Map<String, String> prefetchState = new HashMap<>();
    private final Map<String, List<IBHADataCallback<JSONObject>>> pendingCallbacks = new HashMap<>();
    private Context context;
    private final Uri uri;
    private ICompleteCallback callback;
    private ArrayList<BHAContainerModel.BHADataPrefetchModel> dataPrefetches;
    private IBHANetworkHandler networkHandler;
    private BHADiskLruCacheManager cacheManager;

    BHADataPrefetch(Context context, Uri uri, ArrayList<BHAContainerModel.BHADataPrefetchModel> dataPrefetches,
                    ICompleteCallback callback) {
        this.context = context;
        this.uri = uri;
        this.callback = callback;
        this.dataPrefetches = dataPrefetches;
        networkHandler = BHAGlobal.instance().networkHandler();
        cacheManager = new BHADiskLruCacheManager(context, "data");
        cacheManager.setDiskCacheSize(getDataDiskSizeLimit());
        // 磁盘缓存在新线程中初始化
        BHAWorkFlow.Work.make().runOnNewThread().next(new BHAWorkFlow.EndAction<Void>() {
            @Override
            public void end(Void v) {
                cacheManager.init();
            }
        }).flow();
    }

    /**
     * Returns the disk cache size in bytes. The default is 50 × 1024 × 1024 = 52,428,800. A
     * "disk_size_limit" config value is read as megabytes, so "20" gives 20,971,520. Zero,
     * negative or missing values keep the default; a value that fails to parse is caught and
     * logged and also keeps the default.
     */
    private int getDataDiskSizeLimit() {
        int diskSilzeLimit = 50 * 1024 * 1024;
        try {
            IBHAContainerConfig config = BHAGlobal.instance().containerConfig();
            if (config != null) {
                String diskSize = config.getConfig("disk_size_limit", null);
                if (diskSize != null) {
                    int limit = Integer.parseInt(diskSize);
                    if (limit > 0) {
                        diskSilzeLimit = limit * 1024 * 1024;
                    }
                }
            }
        } catch (Throwable e) {
            ALog.e(TAG, "Can not parse orange config.");
        }

        return diskSilzeLimit;
    }

    /**
     * 启动 prefetch 请求
     *
     * 1. 启动 prefetch 请求
     * 2. 缓存 prefetch 数据，并放入 options 中对应的 key 中
     * 3. prefetch 请求暂无 cancel 机制
     *
     */
    public void startDataPrefeches(final JSONObject prefetchOptions) {
        this.options = prefetchOptions;
        for (int index = 0; index < dataPrefetches.size(); index++) {
            final BHAContainerModel.BHADataPrefetchModel prefetch = this.dataPrefetches.get(index);
            // Null entries are not requested, yet they still count toward dataPrefetches.size()
            // when completion is judged.
            if (prefetch != null) {
                this.prefetchRequest(prefetch);
            }
            // report
            this.report(prefetch);
        }
    }

    /**
     * 检查所有需要缓存的 prefetch 是否都已经缓存完成
     */
    public boolean checkPrefetchCacheComplete(ArrayList<BHAContainerModel.BHADataPrefetchModel> dataPrefetches,
                                              JSONObject prefetchOptions) {
        this.options = prefetchOptions;
        // Returns false at the first entry without cached content; entries before it have already
        // been written into options.
        for (int index = 0; index < dataPrefetches.size(); index++) {
            final BHAContainerModel.BHADataPrefetchModel prefetch = dataPrefetches.get(index);
            // Placeholders are replaced first, so prefetch.data holds the substituted values
            // before getCachedKey is called.
            handleDynamicParamsIfNeeded(prefetch.data);
            String cachedContent = this.getValidCachedContent(prefetch);
            if (cachedContent == null) {
                return false;
            }
            JSONObject object = JSONObject.parseObject(cachedContent);
            // If the cached object has a "model" field, that inner object is used instead; when it
            // comes out null, nothing is put into options for this entry.
            if (object.containsKey("model")) {
                object = object.getJSONObject("model");
            }
            if (object != null) {
                this.options.put(prefetch.key, object);
            }
        }

        return true;
    }

    /**
     * Any Throwable from the disk read becomes null, so callers see errors and misses alike.
     */
    public String getValidCachedContent(BHAContainerModel.BHADataPrefetchModel prefetch) {
        try {
            return cacheManager.getContentFromDisk(prefetch.getCachedKey());
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * 后台预取数据并写入缓存
     */
    private void prefetchRequestOnBackground(final BHAContainerModel.BHADataPrefetchModel prefetch) {
        // Unlike prefetchRequest, this path touches no counters, pending state, waiters or
        // ICompleteCallback; it only writes the disk cache. It reads options for placeholders
        // without setting them, so options must come from an earlier call.
        if (prefetch == null || this.networkHandler == null) {
            return;
        }

        handleDynamicParamsIfNeeded(prefetch.data);

        JSONObject param = new JSONObject();
        param.put("api", prefetch.api);
        param.put("data", prefetch.data);
        param.put("apiVersion", prefetch.v);
        param.put("type", prefetch.type);

        this.networkHandler.asyncRequest(param, new IBHADataCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                String msgCode;
                // Here a response passes only when it has a "msgCode" field that is null or is not
                // "fail" in any case. A response with no msgCode is therefore not cached on this
                // path, whereas prefetchRequest caches it.
                boolean pass = false;

                if (data.containsKey("msgCode")) {
                    msgCode = data.getString("msgCode");

                    if (msgCode == null || (msgCode != null && !msgCode.equalsIgnoreCase("fail"))) {
                        pass = true;
                    }
                }

                if (data.containsKey("model")) {
                    data = data.getJSONObject("model");
                }

                if (data != null && pass) {
                    cacheManager.putContentToDiskCache(prefetch.getCachedKey(), data.toJSONString());

                    JSONObject extraObj = data.getJSONObject("extraInfo");
                    if (extraObj != null) {
                        JSONObject bgObj = extraObj.getJSONObject("background");
                        if (bgObj != null) {
                            String image = bgObj.getString("image");
                            if (image != null) {
                                // The image URL goes to the image loader with a new ImageView that
                                // is never added to a layout or kept.
                                ImageView imageView = new ImageView(context);
                                BHAGlobal.instance().imageLoader().setImageUrl(
                                    context,
                                    imageView,
                                    image,
                                    null
                                );
                            }
                        }
                    }
                }
            }

            @Override
            public void onFail(String errMsg) {
                BHALogUtils.loge(TAG, "data prefetch failed: " + errMsg);
            }
        });
    }

    private void prefetchRequest(final BHAContainerModel.BHADataPrefetchModel prefetch) {
        if (prefetch == null) {
            return;
        }

        // The count is set before the handler check. Without a handler, the request ends at once
        // as failed, and the key is never pending.
        dataPrefetchCount++;

        final String key = prefetch.key;
        if (this.networkHandler == null) {
            dataPrefetchFailCount++;
            callback.complete(dataPrefetches.size() == dataPrefetchSuccessCount + dataPrefetchFailCount);
            callback.handleImageLoader(null);
            return;
        }
        // Marked pending only after the handler check, so isPendingRequest stays true from here
        // until onSuccess or onFail removes the mark.
        prefetchState.put(key, PENDING);

        handleDynamicParamsIfNeeded(prefetch.data);

        JSONObject param = new JSONObject();
        param.put("api", prefetch.api);
        param.put("data", prefetch.data);
        param.put("apiVersion", prefetch.v);
        param.put("type", prefetch.type);

        BHALogUtils.logi("BHADataPrefetch request param: ", param.toJSONString());

        this.networkHandler.asyncRequest(param, new IBHADataCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // A null response returns at once: the key stays pending, waiters are not fired,
                // no counter changes and complete() is not called for this entry.
                if (data == null) {
                    return;
                }
                // The raw response is stored before waiters are fired because firePendingCallbacks
                // reads it from prefetchData. Waiters thus get the whole response, not the
                // unwrapped model, and the entry is removed only if some waiter was registered.
                prefetchData.put(key, data);
                prefetchState.remove(key);
                firePendingCallbacks(key);

                // Counted as a success even if msgCode turns out to be "fail"; this counter tracks
                // answered requests.
                dataPrefetchSuccessCount++;

                String msgCode;
                // Only an explicit "fail" msgCode, compared ignoring case, blocks caching. For
                // example, {"msgCode":"FAIL"} is neither cached nor put into options, and
                // handleImageLoader is not called, but complete() still is.
                boolean pass = true;

                if (data.containsKey("msgCode")) {
                    msgCode = data.getString("msgCode");

                    if (msgCode != null && msgCode.equalsIgnoreCase("fail")) {
                        pass = false;
                    }
                }

                if (data.containsKey("model")) {
                    data = data.getJSONObject("model");
                }

                if (data != null && pass) {
                    cacheManager.putContentToDiskCache(prefetch.getCachedKey(), data.toJSONString());

                    // This is the options object the caller passed in, so the caller sees the
                    // model under the entry's key.
                    options.put(key, data);

                    // Each passed response makes exactly one handleImageLoader call: with the
                    // background image URL when extraInfo.background.image exists, otherwise with
                    // null.
                    JSONObject extraObj = data.getJSONObject("extraInfo");
                    if (extraObj != null) {
                        JSONObject bgObj = extraObj.getJSONObject("background");
                        if (bgObj != null) {
                            String image = bgObj.getString("image");
                            if (image != null) {
                                callback.handleImageLoader(image);
                            } else {
                                callback.handleImageLoader(null);
                            }
                        } else {
                            callback.handleImageLoader(null);
                        }
                    } else {
                        callback.handleImageLoader(null);
                    }
                }

                // True only on the response that ends the last outstanding request.
                callback.complete(dataPrefetches.size() == dataPrefetchSuccessCount + dataPrefetchFailCount);
            }

            @Override
            public void onFail(String errMsg) {
                // Waiters fired here get onFail with the no-data message, unless prefetchData
                // still holds an earlier response for this key.
                dataPrefetchFailCount++;
                prefetchState.remove(key);
                firePendingCallbacks(key);

                // Example: with three entries, two earlier successes plus this failure give 3 == 2
                // + 1, so complete(true) is sent.
                callback.complete(dataPrefetches.size() == dataPrefetchSuccessCount + dataPrefetchFailCount);
                callback.handleImageLoader(null);
                BHALogUtils.loge(TAG, "data prefetch failed: " + errMsg);
            }
        });
    }

    /**
     * 处理参数，如果有需要的的话
     */
    private void handleDynamicParamsIfNeeded(JSONObject obj) {
        // Rewrites placeholder values in place. "${cid}" reads options["versionId"], "${devId}"
        // reads options["deviceId"] (both names matched ignoring case), and any other "${name}"
        // reads options["name"]. If the mapped key is absent, the bare name is tried, so "${cid}"
        // with only a "cid" entry uses that entry; with neither, the value stays unchanged. Any
        // exception, such as one from a null obj, is logged and ends the pass.
        try {
            Set<String> keys = obj.getInnerMap().keySet();
            for (String key : keys) {
                String value = obj.getString(key);
                if (value != null && value.startsWith("${") && value.endsWith("}")) {
                    String realKey = value.replaceAll("\\$\\{", "").replaceAll("\\}", "");

                    String mapKey = null;
                    if (realKey.equalsIgnoreCase("cid")) {
                        mapKey = "versionId";
                    }
                    if (realKey.equalsIgnoreCase("devId")) {
                        mapKey = "deviceId";
                    }
                    if (mapKey != null && this.options.containsKey(mapKey)) {
                        obj.put(key, this.options.getString(mapKey));
                    } else {
                        if (realKey != null && this.options.containsKey(realKey)) {
                            obj.put(key, this.options.getString(realKey));
                        }
                    }
                }
            }
        } catch (Exception exception) {
            BHALogUtils.loge(TAG, exception.getLocalizedMessage());
        }
    }

    /**
     * 判断 key 相关的 prefetch http 请求是否结束
     */
    public boolean isPendingRequest(String key) {
        // False for keys never requested, already answered, or skipped because no network handler
        // existed.
        return PENDING.equals(prefetchState.get(key));
    }

    /**
     * 等待相关 key 的 prefetch 请求结束
     */
    public void addPendingCallback(String key, IBHADataCallback<JSONObject> callback) {
        // A callback added after the key's request has ended is not fired by any method here;
        // isPendingRequest tells whether a request is still outstanding.
        List<IBHADataCallback<JSONObject>> callbackList = pendingCallbacks.get(key);
        if (callbackList != null) {
            callbackList.add(callback);
        } else {
            callbackList = new ArrayList<IBHADataCallback<JSONObject>>();
            callbackList.add(callback);

            pendingCallbacks.put(key, callbackList);
        }
    }

    private void firePendingCallbacks(String key) {
        // Each registered callback gets the same stored response or the same failure message; null
        // entries in the list are skipped.
        List<IBHADataCallback<JSONObject>> callbacks = pendingCallbacks.get(key);
        if (callbacks != null) {
            JSONObject data = prefetchData.get(key);
            for (IBHADataCallback<JSONObject> callback : callbacks) {
                if (callback == null)
                    continue;
                if (data == null) {
                    callback.onFail("The key(" + key + ") has no prefetched data.");
                } else {
                    callback.onSuccess(data);
                }
            }
            // Removing the data and clearing the list delivers a response to a given set of
            // waiters only once; the emptied list stays in pendingCallbacks.
            prefetchData.remove(key);
            callbacks.clear();
        }
    }

    private void report(BHAContainerModel.BHADataPrefetchModel prefetch) {
        // The alarm carries the page URL and the entry's toString() when present, and it is sent
        // whatever the request's later outcome.
        BHAGlobal global = BHAGlobal.instance();
        if (global == null) {
            return;
        }

        IBHALoggerHandler loggerHanlder = global.loggerHandler();
        if (loggerHanlder != null) {
            JSONObject object = new JSONObject();
            if (this.uri != null) {
                object.put("url", this.uri.toString());
            }
            if (prefetch != null) {
                object.put("option", prefetch.toString());
            }
            loggerHanlder.reportAlarmSuccess("BHA", "prefetchData", object.toJSONString());
        }
    }

    /**
     * complete() runs once for each request that fails, succeeds with a non-null response, or has
     * no handler; its flag is true only when every entry has ended. handleImageLoader() receives a
     * background image URL or null.
     */
    public interface ICompleteCallback {
        void complete(boolean completed);

        void handleImageLoader(String url);
    }
}
