/*
 * Resolves router data for a device, keyed as productKey_deviceId, by checking a local cache first
 * and otherwise querying a cloud router service, either for one device or in batches of up to 50.
 * The static init must run before getInstance, because the one instance built there registers URL
 * handlers and a local-broadcast receiver that tracks the login user id. Single and batch queries
 * each have one in-flight flag, and the DefaultIoTCallback subclasses clear them. Results are
 * stored in CacheManager, and answered devices are recorded in routerResultTypeSet so they are not
 * queried again. After a batch is answered, the next pending batch is sent.
 */
package com.aliyun.iot.ilop.mc.router;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.iot.aep.component.router.Router;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.framework.config.GlobalConfig;
import com.aliyun.iot.aep.sdk.log.ALog;
import com.aliyun.iot.ilop.mc.router.data.AppContext;
import com.aliyun.iot.ilop.mc.router.data.DeviceInfo;
import com.aliyun.iot.ilop.mc.router.data.MonitorData;
import com.aliyun.iot.ilop.mc.router.data.RouterInfo;
import com.aliyun.iot.ilop.mc.router.data.RouterParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

public class RouterBusiness {

    public static final String AUTH_IOT_TOKEN_STATUS_CHANGE_BROADCAST = "com.ilop.auth.iotToken.change";
    public static final String AUTH_IOT_TOKEN_STATUS_KEY = "status";
    public static final String AUTH_IOT_TOKEN_STATUS_INVALID = "invalid";
    public static final String AUTH_IOT_TOKEN_STATUS_REFRESH_SUCCESS = "refreshSuccess";
    public static final String AUTH_IOT_TOKEN_STATUS_REFRESH_FAIL = "refreshFail";
    public static final String AUTH_IOT_TOKEN_IDENTITY_ID_KEY = "identityId";
    public static final String TAG = "router-service";

    /**
     * Failure codes passed to IRouterListener.getRouterFailed; getRouter also passes a literal 404
     * when a device was already answered by the service without a cached route.
     */
    private static final int ROUTER_CODE_REQUESTING = 300;//已经存在请求
    private static final int ROUTER_CODE_NOT_FOUND = 301;//未找到路由数据
    private static final int ROUTER_CODE_REQUEST_FAILED = 302;//云端接口请求失败
    private static final int ROUTER_CODE_DATA_FORMAT_ERROR = 303;//云端接口数据格式错误

    /**
     * Built once in getInstance; every instance member below depends on the context stored by
     * init.
     */
    private static RouterBusiness INSTANCE;
    private static Context context;
    protected static String appkey;
    protected static String appVersion = "";
    /**
     * Set in init from whether the named classes can be loaded, before the constructor runs, so
     * that _init can choose the login adapter and the kind of URL handler registration.
     */
    private static AtomicBoolean hasOADep = new AtomicBoolean(false);
    private static AtomicBoolean hasRNDep = new AtomicBoolean(false);
    private CacheManager cacheManager = new CacheManager();//本地缓存实例
    private volatile boolean initFlag = false;//路由业务初始化标记，避免重复初始化
    /**
     * Only one single-device query may be in flight at a time, for any device; a second call fails
     * with 300 instead of waiting. Both flags are cleared in DefaultIoTCallback.onResponse and
     * onFailure.
     */
    private volatile boolean isRouterRequestFlag = false;//单路由请求标记，避免重复请求
    private volatile boolean isRouterListRequestFlag = false;//批量路由请求标记，避免重复请求
    /**
     * Pending batch refreshes. It goes up when a call overlaps a running batch or is cut to 50,
     * and down when a call has nothing to send or an answered batch runs the next one.
     */
    private volatile AtomicInteger needNextRefreshRouterCount = new AtomicInteger(0);
    private String userId = ""; //当前用户ID
    private AppContext appContext = new AppContext();
    private IntentFilter loginStatusFilter = null;

    /**
     * Replaced in _init by the global environment and copied into every RouterParam that is sent.
     */
    String cdnEnv = "release";

    //记录已向路由服务查询过结果的设备（productKey_deviceId），登出时清空
    private Set<String> routerResultTypeSet = new CopyOnWriteArraySet<>();


    /**
     * Must run before any getInstance call. Calling it again after the instance exists replaces
     * context and appkey, but does not rerun _init.
     */
    public static void init(Context ctx, String appKey) {
        context = ctx;
        appkey = appKey;
        hasOADep.set(Utils.hasClass("com.aliyun.iot.aep.sdk.login.LoginBusiness"));
        hasRNDep.set(Utils.hasClass("com.aliyun.alink.alirn.RNContainer"));
        getInstance();
    }

    /**
     * Throws IllegalArgumentException until init has stored a context.
     */
    public static RouterBusiness getInstance() {
        if (context == null) {
            throw new IllegalArgumentException("RouterBusiness Must init First");
        }
        if (INSTANCE == null) {
            synchronized (RouterBusiness.class) {
                if (INSTANCE == null) {
                    INSTANCE = new RouterBusiness();
                }
            }
        }
        return INSTANCE;
    }

    private RouterBusiness() {
        _init();
    }

    /**
     * The cache listener is attached at once, so the refreshRouter triggered by the file load can
     * run later. userId is still empty here and is only filled by the login broadcast or
     * updateLoginUserId.
     */
    private void _init() {

        if (initFlag) {
            //初始化完成，不再执行
            return;
        }
        ALog.i(TAG, "路由服务执行初始化动作");

        //注册缓存数据读取后刷新的监听器
        cacheManager.init(context);
        cacheManager.setListener(new DefaultCacheManagerLister());

        //获取app当前环境
        cdnEnv = GlobalConfig.getInstance().getBoneEnv();

        //打印当前登录用户信息
        ALog.i(TAG, "获取到当前登录用户Id为：" + userId);

        // With the login SDK on the classpath, OADepAdapter turns login changes into the token
        // broadcast. This class listens for that broadcast in both cases.
        this.updateRouterInfoWhenLoginStatusChange(context);
        // The receiver is registered whether or not the login SDK is present; only the adapter
        // that feeds it depends on the SDK.
        if (hasOADep.get()) {
            OADepAdapter.oaLoginAdapter(context);
        }


        //设置当前App版本
        appVersion = Utils.getAppVersion(context);

        MCRouterUrlHandler mcRouterUrlHandler = null;
        if (!hasRNDep.get()) {
            mcRouterUrlHandler = new MCRouterUrlHandler();
            Router.getInstance().registerRegexUrlHandler("link://(router|plugin){1}/\\w+$", mcRouterUrlHandler);
            Router.getInstance().registerRegexUrlHandler("https?://plugin(\\.daily)?\\.vapp\\.cloudhost\\.link/pluginid/\\w+(/\\w+)?", mcRouterUrlHandler);
            Router.getInstance().registerRegexUrlHandler("https?://((25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d\\d?):808\\d/.+", mcRouterUrlHandler);
        } else {
            Router.getInstance().registerModuleUrlHandler("link://(router|plugin){1}/\\w+$", new MCRouterUrlHandler());
        }

        // Set last, so an exception thrown earlier in _init leaves the flag false.
        initFlag = true;
    }


    /**
     * 监听登录状态变化广播：登录时更新用户Id，登出时清空路由缓存
     * 用户也可以主动调用{@link #updateLoginUserId(String userId)}接口，进行更新
     */
    private void updateRouterInfoWhenLoginStatusChange(Context context) {
        ALog.d(TAG, "updateRouterInfoWhenLoginStatusChange() called with: context = [" + context + "]");
        // The filter is created lazily, but the receiver is registered on every call; _init is its
        // only caller.
        if (loginStatusFilter == null) {
            loginStatusFilter = new IntentFilter(AUTH_IOT_TOKEN_STATUS_CHANGE_BROADCAST);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(loginBR, loginStatusFilter);
    }

    /**
     * 更新需要查询路由的设备列表信息
     * 并对未查询过的设备批量查询一次路由
     *
     * @param deviceList 设备列表
     */
    public void updateDeviceInfoList(List<DeviceInfo> deviceList) {
        ALog.i(TAG, "更新设备列表数据");
        //本地更新
        cacheManager.updateDeviceList(deviceList);

        //主动查询一次路由，但是只走路由列表查询，不做其他事情
        this.refreshRouter();
    }

    /**
     * 主动更新当前登录用户Id
     * API只负责记录不触发请求
     *
     * @param userId 用户Id
     */
    public void updateLoginUserId(String userId) {
        // The id is sent with every later single or batch query.
        this.userId = userId;
    }

    /**
     * 传入productKey 和 deviceId，查询路由
     * useCache为false时直接请求云端接口
     *
     * @param productKey
     * @param deviceId
     */
    public void getRouter(String productKey, String deviceId, final boolean useCache, final IRouterListener listener) {
        // With useCache false, both the cache and routerResultTypeSet are skipped, but the
        // single-request flag still applies.
        if (useCache) {
            ALog.i(TAG, "使用缓存，转发到已有接口");
            getRouter(productKey, deviceId, listener);
        } else {
            ALog.i(TAG, "不使用缓存，直接强制进行云端接口请求");
            List<MonitorData> monitorDataList = new ArrayList<>();
            // The start record added here is closed by MonitorIotCallback, which appends an end
            // record after the response or failure is handled.
            monitorDataList.add(Utils.generatorStartMonitorData());
            if (isRouterRequestFlag) {
                ALog.i(TAG, "已经有单路由接口在请求了，直接返回");
                monitorDataList.add(Utils.generatorNormalMonitorData("QUERY_ROUTER_FAILED", "路由已经在查询中，本次查询被拒绝"));
                listener.getRouterFailed(ROUTER_CODE_REQUESTING, "a request is running");
            } else {
                isRouterRequestFlag = true;
                monitorDataList.add(Utils.generatorNormalMonitorData("QUERYING_ROUTER", "去云端查询路由"));
                Utils.queryRouterService(userId, new RouterParam(productKey, deviceId, cdnEnv), new MonitorIotCallback(false, listener, monitorDataList));
            }
        }
    }


    /**
     * 传入productKey 和 deviceId，查询路由
     *
     * @param productKey
     * @param deviceId
     */
    public void getRouter(String productKey, String deviceId, final IRouterListener listener) {

        List<MonitorData> monitorDataList = new ArrayList<>();
        monitorDataList.add(Utils.generatorStartMonitorData());

        //优先查询缓存中是否有此设备，如果有，直接返回
        RouterInfo routerInfo = cacheManager.getRouter(productKey + "_" + deviceId);
        if (routerInfo != null) {
            ALog.i(TAG, "缓存中找到了路由数据，直接返回，返回的数据为：" + routerInfo.toString());
            monitorDataList.add(Utils.generatorNormalMonitorData("GET_FROM_ROUTE_CACHE", "从缓存中获取到了路由数据"));
            listener.getRouterSuccess(routerInfo);
        } else {
            //未找到缓存的接口，
            //1.查询当前设备是否已经查询过路由。
            //2.如果查询过，直接返回，走RN路由或第三方路由。
            //3.如果没有查询过，判断路由接口是否在请求了
            //4.如果路由在请求，直接返回。
            //5.如果路由未在请求，去请求接口。
            monitorDataList.add(Utils.generatorNormalMonitorData("GET_FROM_CACHE", "从缓存没有获取到路由数据"));
            // A device the service already answered but that has no cached route gets 404 without
            // a new request. This holds until a logout broadcast clears the set.
            if (routerResultTypeSet.contains(productKey + "_" + deviceId)) {
                ALog.i(TAG, "已经请求过新的路由服务了，路由服务返回了数据，不需要再查询了，直接返空，走RN逻辑");
                monitorDataList.add(Utils.generatorNormalMonitorData("CHECK_FROM_FLAG_CACHE", "路由标记缓存中存在标记位，不存在H5路由"));
                listener.getRouterFailed(404, "no router");
            } else {
                ALog.i(TAG, "缓存中没有找到路由数据，并且没有请求过，请求新的H5路由");
                if (isRouterRequestFlag) {
                    ALog.i(TAG, "已经有单路由接口在请求了，直接返回");
                    monitorDataList.add(Utils.generatorNormalMonitorData("QUERY_ROUTER_FAILED", "路由已经在查询中，本次查询被拒绝"));
                    listener.getRouterFailed(ROUTER_CODE_REQUESTING, "a request is running");
                } else {
                    isRouterRequestFlag = true;
                    monitorDataList.add(Utils.generatorNormalMonitorData("QUERYING_ROUTER", "去云端查询路由"));
                    Utils.queryRouterService(userId, new RouterParam(productKey, deviceId, cdnEnv), new MonitorIotCallback(false, listener, monitorDataList));
                }

            }

        }
    }

    /**
     * Only productKey and deviceId are used; the query takes cdnEnv from this class, not from the
     * passed param.
     */
    public void getRouter(RouterParam routerParam, IRouterListener listener) {
        this.getRouter(routerParam.productKey, routerParam.deviceId, listener);
    }

    /*
     * 针对缓存中数据不存在的情况，单独按照设备维度在未发送过路由请求的维度下，调用批量接口
     * */
    private void refreshRouter() {
        // Each key is split at its last underscore, so a productKey may contain underscores but a
        // deviceId may not. For example, "a_b_c" gives productKey "a_b" and deviceId "c". A key
        // without an underscore makes substring throw.
        Set<String> deviceSet = cacheManager.getDeviceList();
        List<RouterParam> routerParamList = new ArrayList<>();
        String[] paramArray;
        for (String key : deviceSet) {
            if (!routerResultTypeSet.contains(key)) {
                //routerResultTypeSet 中不包含，需要重新设置请求
                paramArray = new String[]{key.substring(0, key.lastIndexOf("_")), key.substring(key.lastIndexOf("_") + 1)};
                routerParamList.add(new RouterParam(paramArray[0], paramArray[1], cdnEnv));
            }
        }

        // Called even with an empty list, so that an empty run can consume one pending refresh
        // count.
        queryRouterListFromService(routerParamList);
    }


    /**
     * 根据路由参数批量查询路由
     * 已有批量请求进行中时，只记录待查询次数
     * 单次最多请求50个参数，超出时记录待查询次数
     *
     * @param routerParamList 路由参数列表
     */
    private void queryRouterListFromService(List<RouterParam> routerParamList) {
        // An overlapping call's list is dropped. The count makes the answered batch run
        // refreshRouter again, which rebuilds the list from current state.
        if (isRouterListRequestFlag) {
            needNextRefreshRouterCount.incrementAndGet();
            ALog.i(TAG, "已经有批量接口在查询了，不需要并行请求，等待下一次自动触发，当前剩余查询次数：" + needNextRefreshRouterCount.get());
            return;
        } else if (routerParamList != null && !routerParamList.isEmpty()) {
            isRouterListRequestFlag = true;
            // At exactly 50 the count also rises, which costs one extra refresh that finds nothing
            // and decrements. Example with 120 pending devices: 50 are sent and count=1. After the
            // answer, the count drops to 0 and 50 of the remaining 70 are sent, so count=1 again.
            // After that answer, count=0 and the last 20 are sent.
            if (routerParamList.size() >= 50) {
                ALog.i(TAG, "路由参数超过50，当前请求结束之后，会自动请求下一次");
                // subList is a view over the list built in refreshRouter; that list is not used
                // elsewhere.
                routerParamList = routerParamList.subList(0, 50);
                needNextRefreshRouterCount.incrementAndGet();
            }

            for (int i = 0; i < routerParamList.size(); i++) {
                routerParamList.get(i).cdnEnv = cdnEnv;
            }
            // Batch callbacks have no listener; results only reach the cache and
            // routerResultTypeSet.
            Utils.queryRouterListService(userId, routerParamList, new DefaultIoTCallback(true, null, null));
        } else {
            // A null or empty list counts as one used-up pending refresh, and the count is clamped
            // so it never stays below zero.
            needNextRefreshRouterCount.decrementAndGet();
            ALog.i(TAG, "请求参数为空，当前请求被自动跳过,剩余自动请求次数：" + needNextRefreshRouterCount.get());
            if (needNextRefreshRouterCount.get() < 0) {
                ALog.i(TAG, "剩余自动请求次数重置为0");
                needNextRefreshRouterCount.set(0);
            }
        }
    }


    /**
     * 缓存加载完成后，主动获取没有保存的缓存设备
     */
    class DefaultCacheManagerLister implements CacheManager.ICacheManagerListener {
        @Override
        public void onLoadCacheFromFileSuccess() {
            ALog.i(TAG, "缓存加载数据完成");
            refreshRouter();
        }
    }


    /**
     * Used for single-device queries so their monitor list is closed after the base handling.
     */
    private class MonitorIotCallback extends DefaultIoTCallback {

        public MonitorIotCallback(boolean listRequestFlag, IRouterListener listener, List<MonitorData> monitorDataList) {
            super(listRequestFlag, listener, monitorDataList);
        }

        @Override
        public void onResponse(IoTRequest request, IoTResponse response) {
            super.onResponse(request, response);
            monitorDataList.add(Utils.generatorEndMonitorData());
        }

        @Override
        public void onFailure(IoTRequest request, Exception e) {
            super.onFailure(request, e);
            monitorDataList.add(Utils.generatorEndMonitorData());
        }
    }

    /**
     * Serves both query kinds; listRequestFlag selects which in-flight flag is cleared, which
     * request param is read and how the response is parsed.
     */
    private class DefaultIoTCallback implements IoTCallback {

        boolean listRequestFlag = false;
        IRouterListener listener;
        protected List<MonitorData> monitorDataList;

        public DefaultIoTCallback(boolean listRequestFlag, final IRouterListener listener, final List<MonitorData> monitorDataList) {
            this.listRequestFlag = listRequestFlag;
            this.listener = listener;
            this.monitorDataList = monitorDataList;
            if (monitorDataList == null) {
                this.monitorDataList = new ArrayList<>();
            }
        }

        @Override
        public void onFailure(IoTRequest request, Exception e) {
            // A transport failure marks no devices and does not run refreshNext, so those devices
            // stay eligible for the next refreshRouter.
            ALog.i(TAG, "请求路由单接口失败，走默认RN逻辑,异常信息为：" + e.toString());
            if (listRequestFlag) {
                isRouterListRequestFlag = false;
            } else {
                isRouterRequestFlag = false;
            }
            if (listener != null) {
                listener.getRouterFailed(ROUTER_CODE_REQUEST_FAILED, "query router service failed");
            }
        }

        private void refreshNext() {
            // Only batch callbacks drain the pending count, one refresh per answered batch.
            if (listRequestFlag && needNextRefreshRouterCount.get() > 0) {
                needNextRefreshRouterCount.decrementAndGet();
                refreshRouter();
            }
        }

        private void dealResultFlag(IoTRequest ioTRequest) {
            if (listRequestFlag) {
                // Reads the devices back from the request params instead of the response, so
                // devices missing from the response are still marked as answered.
                List<Map<String, String>> routerParamList = (List)ioTRequest.getParams().get("routerParamList");
                for (Map<String, String> routerParamMap : routerParamList) {
                    routerResultTypeSet.add(routerParamMap.get("productKey") + "_" + routerParamMap.get("deviceId"));
                }
                // Only now are these devices left out of refreshRouter; a failed batch runs no next
                // one, as it would send the same devices again and again.
                refreshNext();
            } else {
                Map<String, String> routerParamMap = (Map)ioTRequest.getParams().get("routerParam");
                routerResultTypeSet.add(routerParamMap.get("productKey") + "_" + routerParamMap.get("deviceId"));
            }
        }

        /**
         * 解析路由服务返回的数据，router => RouterInfo，routerList => List<RouterInfo>
         * @param response 云端返回数据
         * @return 解析结果，解析失败时为null
         */
        private  Object dealRouterInfoFromResponse(Object response) {
            // A single query expects an object and a batch expects an array. org.json values are
            // parsed from toString(), and other types are first re-serialized by fastjson. On a
            // parse exception null is returned, which onResponse reports as code 303.
            if (!listRequestFlag) {
                try {
                    if (response instanceof org.json.JSONObject) {
                        return JSONObject.parseObject(response.toString(), RouterInfo.class);
                    } else {
                        return JSONObject.parseObject(JSONObject.toJSONString(response), RouterInfo.class);
                    }
                } catch (Exception e) {
                    ALog.i(TAG, "解析云端返回数据异常，云端返回数据为：" + JSON.toJSONString(response));
                }
            } else {
                try {
                    if (response instanceof JSONArray) {
                        return com.alibaba.fastjson.JSONArray.parseArray(response.toString(), RouterInfo.class);
                    } else {
                        return com.alibaba.fastjson.JSONArray.parseArray(JSONObject.toJSONString(response), RouterInfo.class);
                    }
                } catch (Exception e) {
                    ALog.i(TAG, "解析云端返回数据异常，云端返回数据为：" + JSON.toJSONString(response));
                }
            }
            return null;
        }

        @Override
        public void onResponse(IoTRequest request, IoTResponse response) {
            ALog.i(TAG, "请求API Gateway 成功，有数据响应");
            // The flag is cleared before any listener call, so a listener can start a new query at
            // once.
            if (listRequestFlag) {
                isRouterListRequestFlag = false;
            } else {
                isRouterRequestFlag = false;
            }
            if (response.getCode() == 200) {
                if (response.getData() != null) {
                    ALog.i(TAG, "请求云端路由接口成功，返回数据为：" + response.getData());
                    // An empty string counts as an answer with no route: the devices are marked
                    // and the listener gets 301.
                    if ((response.getData() instanceof String) && TextUtils.isEmpty(response.getData().toString())) {
                        ALog.i(TAG, "路由服务返回空数据");
                        monitorDataList.add(Utils.generatorNormalMonitorData("QUERYING_ROUTER_FAILED", "云端返回数据为空"));
                        dealResultFlag(request);
                        if (listener != null) {
                            listener.getRouterFailed(ROUTER_CODE_NOT_FOUND, "router not found");
                        }
                    } else {
                        Object data = dealRouterInfoFromResponse(response.getData());
                        if (data != null) {
                            if (data instanceof RouterInfo) {
                                ALog.i(TAG, "成功从云端解析到了路由数据，将路由数据和缓存保存在缓存中");
                                cacheManager.updateRouterInfo((RouterInfo) data, true);
                                // A device resolved by a single query is also added to the device
                                // list, so later batches treat it as known.
                                cacheManager.updateDeviceList(new DeviceInfo(((RouterInfo) data).productKey, ((RouterInfo) data).deviceId));
                                monitorDataList.add(Utils.generatorNormalMonitorData("QUERYING_ROUTER_SUCCESS", "云端返回路由数据成功"));
                                if (listener != null) {
                                    ALog.i(TAG, "从路由服务获取到了路由，路由数据为：" + data.toString());
                                    listener.getRouterSuccess((RouterInfo) data);
                                }
                            } else {
                                ALog.i(TAG, "成功从云端解析到了批量路由数据，将路由数据和缓存保存在缓存中");
                                cacheManager.updateRouterInfoList((List<RouterInfo>) data);
                                cacheManager.updateDeviceListFromRouterInfoList((List<RouterInfo>) data);
                            }
                            // Devices are marked only after their routes are cached, and for a
                            // batch the next pending batch starts here.
                            dealResultFlag(request);
                        } else {
                            // On a format error nothing is marked and no next batch runs, so these
                            // devices are retried on the next trigger.
                            monitorDataList.add(Utils.generatorNormalMonitorData("QUERYING_ROUTER_FAILED", "云端返回数据格式异常"));
                            if (listener != null) {
                                listener.getRouterFailed(ROUTER_CODE_DATA_FORMAT_ERROR, "router format found");
                            }
                        }
                    }
                } else {
                    // A 200 response with null data is treated like an empty answer: the devices
                    // are marked and the listener gets 301.
                    ALog.i(TAG, "请求路由接口成功，但是没有response");
                    dealResultFlag(request);
                    monitorDataList.add(Utils.generatorNormalMonitorData("QUERYING_ROUTER_FAILED", "云端接口调用成功，但是没有正确返回数据"));
                    if (listener != null) {
                        listener.getRouterFailed(ROUTER_CODE_NOT_FOUND, "router not found");
                    }
                }
            } else {
                // A non-200 code marks nothing, so the device stays eligible for another query.
                ALog.i(TAG, "请求路由接口出错，错误信息为：" + response.getMessage());
                monitorDataList.add(Utils.generatorNormalMonitorData("QUERYING_ROUTER_FAILED", "云端查询路由失败：" + response.getMessage()));
                if (listener != null) {
                    listener.getRouterFailed(ROUTER_CODE_REQUEST_FAILED, "query router service failed");
                }
            }
        }

    }

    /*
     * LoginBroadcast
     * */
    private BroadcastReceiver loginBR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ALog.d(TAG, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");
            if (intent != null) {
                String status = intent.getStringExtra(AUTH_IOT_TOKEN_STATUS_KEY);
                String userid = intent.getStringExtra(AUTH_IOT_TOKEN_IDENTITY_ID_KEY);
                if (AUTH_IOT_TOKEN_STATUS_REFRESH_SUCCESS.equals(status)) {
                    ALog.i(TAG, "app login. userid = " + userid);
                    ALog.i(TAG, "获取到当前登录用户Id为：" + userid);
                    userId = userid;
                } else if (AUTH_IOT_TOKEN_STATUS_REFRESH_FAIL.equals(status)) {
                    ALog.i(TAG, "app logout. userid = " + userid);
                    ALog.i(TAG, "用户已退出登录，清空路由缓存");
                    routerResultTypeSet.clear();
                    cacheManager.clearCache();
                }
            }
        }
    };

}
