/*
 * Helpers for the device route service: a class-presence probe, the app's version name, monitor
 * record factories and two HTTPS requests. Both route queries build their parameter map through
 * send. send adds userId, plus the appKey and appVersion held in RouterBusiness, and hands an
 * iotAuth request to the shared API client. The result comes back only through the given callback.
 */
package com.aliyun.iot.ilop.mc.router;

import android.content.Context;

import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.ilop.mc.router.data.MonitorData;
import com.aliyun.iot.ilop.mc.router.data.RouterInfo;
import com.aliyun.iot.ilop.mc.router.data.RouterParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 路由服务工具类：类探测、版本、监控数据与路由查询请求
 */
public class Utils {
    static final String ROUTER_QUERY_PATH = "/router/query";
    static final String ROUTER_LIST_QUERY_PATH = "/router/list/query";

    /**
     * Catching Throwable turns linkage and initialization errors into false as well, not only
     * ClassNotFoundException.
     */
    public static boolean hasClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static String getAppVersion(Context context) {
        try {
            String v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Returns an empty string, never null, when the version name is missing or the package
            // lookup throws.
            return v == null ? "" : v;
        } catch (Exception e) {
            return "";
        }
    }

    public static MonitorData generatorStartMonitorData() {
        return new MonitorData("START", "start");
    }

    public static MonitorData generatorNormalMonitorData(String code, String msg) {
        return new MonitorData(code, msg);
    }

    public static MonitorData generatorEndMonitorData() {
        return new MonitorData("END", "end");
    }

    /**
     * 单设备路由查询，routerParam 为 {productKey, deviceId, cdnEnv}
     */
    public static void queryRouterService(String userId, RouterParam param, IoTCallback callback) {
        send(ROUTER_QUERY_PATH, "routerParam", param.getRequestParam(), userId, callback);
    }

    /**
     * 批量路由查询，routerParamList 为 [{productKey, deviceId, cdnEnv}, ...]
     */
    public static void queryRouterListService(String userId, List<RouterParam> params, IoTCallback callback) {
        // Keeps the order of params. An empty list sends an empty routerParamList, while a null
        // list throws NullPointerException.
        List<Map<String, String>> list = new ArrayList<>();
        for (RouterParam p : params) {
            list.add(p.getRequestParam());
        }
        send(ROUTER_LIST_QUERY_PATH, "routerParamList", list, userId, callback);
    }

    private static void send(String path, String key, Object value, String userId, IoTCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        params.put("userId", userId);
        // appkey and appVersion are read from RouterBusiness each time a request is sent, not when
        // this class loads.
        params.put("appKey", RouterBusiness.appkey);
        params.put("appVersion", RouterBusiness.appVersion);
        IoTAPIClientImpl.getInstance().send(new IoTRequestBuilder()
                .setScheme(Scheme.HTTPS)
                .setPath(path)
                .setApiVersion("1.0.0")
                .setParams(params)
                .setAuthType("iotAuth")
                .build(), callback);
    }

    /**
     * 缓存键：productKey_deviceId，与 RouterBusiness 的查询键一致
     */
    public static String convertRouterInfoToKey(RouterInfo info) {
        // Example: productKey "a1" and deviceId "d9" give "a1_d9". A null field appears as "null".
        return info.productKey + "_" + info.deviceId;
    }
}
