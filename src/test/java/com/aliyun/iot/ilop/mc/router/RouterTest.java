/*
 * Drives the router end to end through Flutter channel calls on a Robolectric app. The cloud
 * resolves navigation codes, which open as pages and are kept in a cache that outlives restarts
 * through the RouterCache SharedPreferences file. Each test shares the RouterBusiness singleton
 * and runs after INIT_SDK and a fixed wait. Two tests point the stub.gateway system property at a
 * local HttpServer to script the cloud's answers.
 */
package com.aliyun.iot.ilop.mc.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.page.rn.router.RouterUrlHandler;
import com.aliyun.iot.ilop.mc.router.data.DeviceInfo;
import com.aliyun.iot.ilop.mc.router.data.RouterInfo;
import com.sun.net.httpserver.HttpServer;
import com.zenlerex.aliiot.model.IoTChannelName;
import com.zenlerex.aliiot.model.MethodName;
import com.zenlerex.aliiot.plugins.PluginTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.CloudServer;

/** The router from the app's start: Flutter INIT_SDK, then link://router/<code> through Router. */
@RunWith(RobolectricTestRunner.class)
public class RouterTest extends PluginTestBase {
    private static final IoTChannelName BONE = IoTChannelName.BoneSDK;

    @Override
    protected String routers() {
        // Routes the base class answers with: code feed_back leads to feed_back.html and product
        // key pk1 to panel.html; other codes get no route, which the fallback test relies on.
        return route("feed_back", "feed_back.html") + "," + route("pk1", "panel.html");
    }

    @Before
    public void initSdk() {
        // Each test starts from an initialised SDK; the navigation calls below rely on it.
        ok(IoTChannelName.GenericSDK, MethodName.INIT_SDK, null);
        // Lets the cache load from SharedPreferences (background tasks) and the restored sign-in's report finish.
        long end = System.currentTimeMillis() + 300;
        // A plain 300 ms wait, since the background loads give nothing the test could await.
        await(() -> System.currentTimeMillis() > end);
    }

    /**
     * Reads RouterBusiness's private cacheManager field by name, so renaming that field breaks
     * these tests.
     */
    private static CacheManager cache() {
        return ReflectionHelpers.getField(RouterBusiness.getInstance(), "cacheManager");
    }

    @Test
    public void routerCodeIsLookedUpThenServedFromTheKeptCache() {
        // The first lookup goes to the cloud, and the started activity's data string must be the
        // page URL.
        String url = url("feed_back.html");
        ok(BONE, MethodName.Bone_NavigateToAliFeedBackView, null);
        assertEquals(url, started().getDataString());
        // RouterBusiness restarts with the cloud gone: the route comes from SharedPreferences.
        CloudServer.stop();
        // After the restart, init reloads kept routes in the background, hence the await; a code
        // with no device is kept under feed_back_null, that is the code, an underscore and the
        // null device id.
        restartRouter();
        RouterBusiness.init(RuntimeEnvironment.getApplication(), "key");
        await(() -> cache().getRouter("feed_back_null") != null);
        ok(BONE, MethodName.Bone_NavigateToAliFeedBackView, null);
        assertEquals(url, started().getDataString());
    }

    @Test
    public void codeTheCloudCannotAnswerFallsBackToRnContainer() {
        ok(BONE, MethodName.Bone_NavigateToAliDeviceNotice, null);
        await(() -> RouterUrlHandler.openedPanels().contains("link://router/device_notices"));
        assertNull(shadowOf(app.get()).getNextStartedActivity());
    }

    @Test
    public void updateDeviceInfoListRefreshesRoutesInBatchesOfFifty() {
        // 56 devices: feed_back/d1 plus pk1/d0 to pk1/d54, each to be cached under
        // productKey_deviceId, so feed_back_d1 and pk1_d1 stay distinct.
        List<DeviceInfo> devices = new ArrayList<>();
        devices.add(new DeviceInfo("feed_back", "d1"));
        for (int i = 0; i < 55; i++) {
            devices.add(new DeviceInfo("pk1", "d" + i));
        }
        RouterBusiness.getInstance().updateDeviceInfoList(devices);
        // A code holding "_" keeps it; the 6 beyond the first batch of 50 follow in a second batch.
        await(() -> devices.stream().allMatch(d -> cache().getRouter(d.productKey + "_" + d.deviceId) != null));
    }

    @Test
    public void batchTheCloudRefusesIsNotSentAgainAndAgain() throws Exception {
        // Counts only router-list queries; every answer is HTTP 200 with code 500 in the body, so
        // the refusal comes from the body, not the transport.
        AtomicInteger batches = new AtomicInteger();
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().endsWith("/router/list/query")) {
                batches.incrementAndGet();
            }
            byte[] b = "{\"code\":500,\"message\":\"busy\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        refusing.start();
        try {
            System.setProperty("stub.gateway", "http://localhost:" + refusing.getAddress().getPort());
            List<DeviceInfo> devices = new ArrayList<>();
            for (int i = 0; i < 55; i++) {
                devices.add(new DeviceInfo("pk1", "d" + i));
            }
            // 55 devices would need two batches, 50 and 5, yet exactly one query must arrive:
            // after the first refusal nothing more is sent.
            RouterBusiness.getInstance().updateDeviceInfoList(devices);
            await(() -> batches.get() > 0);
            // The extra second gives any resend time to show up before the count is checked.
            long end = System.currentTimeMillis() + 1000;
            await(() -> System.currentTimeMillis() > end);
            assertEquals(1, batches.get());
        } finally {
            refusing.stop(0);
        }
    }

    @Test
    public void keptRoutesExpireThirtyDaysAfterTheFirstStart() {
        ok(BONE, MethodName.Bone_NavigateToAliFeedBackView, null);
        started();
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("RouterCache", Context.MODE_PRIVATE);
        assertTrue(sp.contains("mc_router_cache"));
        // The first start noted when the cache began; 31 days on, the next start drops it.
        assertTrue(sp.contains("mc_router_cache_time"));
        // Moves the start time back 31 days; 31L keeps the product in long, since 31 × 86,400,000
        // = 2,678,400,000 ms exceeds the int range.
        sp.edit().putLong("mc_router_cache_time", sp.getLong("mc_router_cache_time", 0) - 31L * 24 * 60 * 60 * 1000).commit();
        restartRouter();
        RouterBusiness.init(RuntimeEnvironment.getApplication(), "key");
        // Checked without awaiting, so init must drop both the stored routes and the in-memory
        // entry before it returns.
        assertFalse(sp.contains("mc_router_cache"));
        assertNull(cache().getRouter("feed_back_null"));
    }

    @Test
    public void loginReportedAtStartSetsUserIdSentByRouterQueries() throws Exception {
        // Records every request body as JSON and answers code 200 with empty data, which the
        // router treats as a failed lookup.
        List<JSONObject> sent = new ArrayList<>();
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", ex -> {
            sent.add(JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            byte[] b = "{\"code\":200,\"data\":\"\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        recorder.start();
        try {
            System.setProperty("stub.gateway", "http://localhost:" + recorder.getAddress().getPort());
            // The int[1] lets the anonymous listener hand back the code; the await only ends if
            // that code is non-zero.
            int[] failed = new int[1];
            RouterBusiness.getInstance().getRouter("pk9", "d9", false, new IRouterListener() {
                public void getRouterSuccess(RouterInfo info) {
                }

                public void getRouterFailed(int code, String msg) {
                    failed[0] = code;
                }
            });
            await(() -> failed[0] != 0);
            // The first recorded body must carry the userId u-1 from the sign-in restored during
            // initSdk, next to the routerParam's productKey.
            JSONObject params = sent.get(0).getJSONObject("params");
            assertEquals("u-1", params.getString("userId"));
            assertEquals("pk9", params.getJSONObject("routerParam").getString("productKey"));
        } finally {
            recorder.stop(0);
        }
    }
}
