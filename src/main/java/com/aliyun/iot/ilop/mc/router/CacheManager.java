/*
 * Keeps router entries, keyed by Utils.convertRouterInfoToKey, and a set of "productKey_deviceId"
 * strings in memory, mirrored as JSON strings in the "RouterCache" SharedPreferences file. init
 * must be called first, because getSp needs its context. It either wipes everything once the saved
 * timestamp is 30 days or older, or loads both caches on two background tasks and tells the
 * listener after both finish. Update methods change memory first and, when something changed,
 * rewrite the whole JSON with apply().
 */
package com.aliyun.iot.ilop.mc.router;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.aliyun.alink.linksdk.tools.ThreadTools;
import com.aliyun.iot.aep.sdk.log.ALog;
import com.aliyun.iot.ilop.mc.router.data.DeviceInfo;
import com.aliyun.iot.ilop.mc.router.data.RouterInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 路由缓存管理器，负责所有对于路由表的缓存，以及设备列表的缓存（使用文件以及内存双缓存）
 * <p>
 */
public class CacheManager {

    private final static String TAG = "router-service";

    private final static String SP_ROUTER_CACHE_NAME = "mc_router_cache";

    private final static String SP_ROUTER_CACHE_TIME = "mc_router_cache_time";

    private final static String SP_DEVICE_LIST_NAME = "mc_device_cache";

    private final static String CACHE_NAME = "RouterCache";

    private SharedPreferences sp;

    private Context context;

    private ICacheManagerListener listener;

    //此处需要为线程安全Map
    private Map<String, RouterInfo> routerInfoMap = new ConcurrentHashMap<>();

    //此处需要为线程安全Set，Set不允许元素重复
    private Set<String> deviceList = new CopyOnWriteArraySet<>();

    /**
     * 1000 × 60 × 60 × 24 × 30 = 2,592,000,000 ms, which is above the int maximum of
     * 2,147,483,647; the leading 1000L keeps the product in long arithmetic.
     */
    private final static long MAX_SAVE_TIME = 1000L * 60 * 60 * 24 * 30;

    /**
     * Counts finished load tasks: whichever of the two tasks reaches 2 notifies the listener and
     * resets the count to 0.
     */
    private volatile AtomicInteger loadCount = new AtomicInteger(0);

    public CacheManager() {
    }

    /**
     * 初始化方法
     *
     * @param context
     */
    public void init(Context context) {
        this.context = context;
        // The cache's age counts from the first start that finds no save time.
        if (!getSp().contains(SP_ROUTER_CACHE_TIME)) {
            saveLastTime();
        }
        // The timestamp is written only here at first start and after an expiry, never on updates.
        // The cache is therefore cleared 30 days after counting began, however recently it was
        // written.
        long time = getLastSaveTime();
        long currentTime = System.currentTimeMillis();
        if (currentTime - time >= MAX_SAVE_TIME) {
            ALog.i(TAG, "检测到路由缓存时间超过30天，执行清理");
            // clearCache empties the whole preferences file, including the timestamp, so it is
            // written again right after.
            clearCache();
            saveLastTime();
        } else {
            //从上次保存文件中读取数据到routerInfoMap以及deviceList中
            readCacheFromFile();
        }
    }

    public void setListener(ICacheManagerListener listener) {
        this.listener = listener;
    }

    /**
     * 根据路由表对应的关键字，获取路由对象
     *
     * @param key
     * @return
     */
    public RouterInfo getRouter(String key) {
        if (routerInfoMap == null) {
            return null;
        }
        return routerInfoMap.get(key);
    }

    /**
     * 更新路由信息（内存缓存以及文件缓存同时更新）
     *
     * @param info 路由信息
     */
    public void updateRouterInfo(RouterInfo info, boolean flush) {
        String key = Utils.convertRouterInfoToKey(info);
        if (routerInfoMap == null) {
            routerInfoMap = new ConcurrentHashMap<>();
        }
        // An entry with the same key replaces the earlier one.
        routerInfoMap.put(key, info);

        //写入文件缓存
        if (flush) {
            saveRouterCacheToFile();
        }
    }

    public void updateRouterInfoList(List<RouterInfo> list) {
        ALog.i(TAG, "缓存更新批量路由信息");
        // A null or empty list changes nothing and writes nothing.
        if (list == null || list.isEmpty()) {
            ALog.i(TAG, "停止更新路由缓存，参数list为空");
            return;
        }

        for (RouterInfo info : list) {
            updateRouterInfo(info, false);
        }
        saveRouterCacheToFile();
    }

    /**
     * 更新设备列表缓存（内存缓存以及文件缓存同时更新）
     *
     * @param info 待更新设备
     */
    public void updateDeviceList(DeviceInfo info) {
        //Set集合天然去重
        String key = info.productKey + "_" + info.deviceId;
        // The file is rewritten only when the key is new; repeating a device costs no write.
        if (!deviceList.contains(key)) {
            deviceList.add(key);
            //写入文件缓存
            saveDeviceCacheToFile();
        }
    }

    /**
     * Uses the same "productKey_deviceId" key as updateDeviceList and writes once if any key was
     * new.
     */
    public void updateDeviceListFromRouterInfoList(List<RouterInfo> list) {
        boolean shouldUpdate = false;
        for (RouterInfo info : list) {
            //Set集合天然去重
            String key = info.productKey + "_" + info.deviceId;
            if (!deviceList.contains(key)) {
                deviceList.add(key);
                shouldUpdate = true;
            }
        }
        if (shouldUpdate) {
            saveDeviceCacheToFile();
        }
    }

    public void updateDeviceList(List<DeviceInfo> list) {
        boolean shouldUpdate = false;
        for (DeviceInfo info : list) {
            //Set集合天然去重
            String key = info.productKey + "_" + info.deviceId;
            if (!deviceList.contains(key)) {
                shouldUpdate = true;
                deviceList.add(key);
            }
        }
        if (shouldUpdate) {
            saveDeviceCacheToFile();
        }
    }

    /**
     * Returns the field itself rather than a copy, so callers see later additions.
     */
    public Set<String> getDeviceList() {
        return this.deviceList;
    }

    /**
     * 清除内存及文件中的缓存
     */
    public void clearCache() {
        // Clears memory and the entire preferences file, timestamp included.
        routerInfoMap.clear();
        deviceList.clear();
        getSp().edit().clear().apply();

    }

    /**
     * 获取sp文件
     *
     * @return
     */
    private SharedPreferences getSp() {
        // Created lazily from the context stored by init; calling this before init has no context
        // to use.
        if (sp == null) {
            sp = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
        }
        return sp;
    }

    private long getLastSaveTime() {
        return getSp().getLong(SP_ROUTER_CACHE_TIME, System.currentTimeMillis());
    }

    private void saveLastTime() {
        getSp().edit().putLong(SP_ROUTER_CACHE_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * 从文件中读取缓存的数据，赋值给routerInfoMap以及deviceList
     */
    private void readCacheFromFile() {
        ALog.i(TAG, "开始触发从文件中去读路由以及设备列表缓存数据");
        // The router and device caches load on separate tasks. Each task replaces its field with a
        // newly parsed collection and falls back to an empty one when parsing yields null.
        ThreadTools.submitTask(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = getSp();
                String routerCacheJson = sp.getString(SP_ROUTER_CACHE_NAME, "{}");
                try {
                    routerInfoMap = JSONObject.parseObject(routerCacheJson, new TypeReference<ConcurrentHashMap<String, RouterInfo>>() {
                    });
                    if (null == routerInfoMap) {
                        routerInfoMap = new ConcurrentHashMap<>();
                    }
                    ALog.i(TAG, "缓存中路由数据共计：" + routerInfoMap.size());
                } catch (Exception e) {
                    ALog.i(TAG, "路由服务初始化异常，解析缓存路由数据出错，将不再使用缓存数据");
                    // On a parse error the stored string is blanked so the bad data is not parsed
                    // again; the in-memory map keeps its current contents.
                    sp.edit().putString(SP_ROUTER_CACHE_NAME, "").apply();
                }

                int currentCount = loadCount.incrementAndGet();
                //两项都加载完成后，通知外部
                if (null != listener && currentCount == 2) {
                    listener.onLoadCacheFromFileSuccess();
                    loadCount.set(0);
                }
            }
        }, false);

        ThreadTools.submitTask(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = getSp();
                try {
                    String deviceCacheJson = sp.getString(SP_DEVICE_LIST_NAME, "[]");
                    deviceList = JSONObject.parseObject(deviceCacheJson, new TypeReference<CopyOnWriteArraySet<String>>() {
                    });
                    if (null == deviceList) {
                        deviceList = new CopyOnWriteArraySet<>();
                    }
                    ALog.i(TAG, "缓存中设备列表数据共计：" + deviceList.size());
                } catch (Exception e) {
                    ALog.i(TAG, "路由服务初始化异常，解析缓存设备列表出错，将不再使用缓存数据");
                    sp.edit().putString(SP_DEVICE_LIST_NAME, "").apply();
                }

                int currentCount = loadCount.incrementAndGet();
                //两项都加载完成后，通知外部
                if (null != listener && currentCount == 2) {
                    listener.onLoadCacheFromFileSuccess();
                    loadCount.set(0);
                }
            }
        }, false);
    }

    /**
     * 删除指定的路由数据
     *
     * @param info 路由数据
     */
    public void removeRouterInfo(RouterInfo info) {
        String key = Utils.convertRouterInfoToKey(info);
        RouterInfo removeInfo = routerInfoMap.remove(key);
        // The file is rewritten only when an entry was actually removed.
        if (null != removeInfo) {
            saveRouterCacheToFile();
        }
    }

    /**
     * 将缓存中的设备数据保存到文件中
     */
    private void saveDeviceCacheToFile() {
        ALog.i(TAG, "将缓存中的设备数据保存到文件中");
        // The whole set is serialised on every write; there is no per-item update.
        getSp().edit().putString(SP_DEVICE_LIST_NAME, JSON.toJSONString(deviceList)).apply();
    }

    /**
     * 将缓存中的路由数据保存到文件中
     */
    private void saveRouterCacheToFile() {
        ALog.i(TAG, "将缓存中的路由数据保存到文件中");
        getSp().edit().putString(SP_ROUTER_CACHE_NAME, JSON.toJSONString(routerInfoMap)).apply();
    }

    /**
     * Called once both file-loading tasks have finished, whether or not parsing succeeded.
     */
    interface ICacheManagerListener {

        void onLoadCacheFromFileSuccess();

    }
}
