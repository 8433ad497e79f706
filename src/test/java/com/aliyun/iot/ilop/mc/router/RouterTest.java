package com.aliyun.iot.ilop.mc.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.page.rn.router.RouterUrlHandler;
import com.aliyun.iot.ilop.mc.router.data.DeviceInfo;
import com.aliyun.iot.ilop.mc.router.data.RouterInfo;
import com.aliyun.sdk.lighter.R;
import com.aliyun.sdk.lighter.runtime.activity.BHARootActivity;
import com.sun.net.httpserver.HttpServer;
import com.zenlerex.aliiot.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import io.flutter.plugin.common.MethodChannel;
import standin.CloudServer;
import standin.DartSide;
import standin.World;

/** Router jobs from the app's start: Flutter INIT_SDK, then link://router/<code> through Router. */
@RunWith(RobolectricTestRunner.class)
public class RouterTest {
    private static final String BONE = "plugins.linkjob.top/bone_sdk_channel";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;
    private final List<String> notified = new ArrayList<>();

    private static String hybrid(String page, boolean manifest) throws Exception {
        return "ilop://hybrid?page=" + URLEncoder.encode("http://localhost:{port}/site/" + page, "UTF-8").replace("%7Bport%7D", "{port}") + (manifest ? "&manifest=true" : "");
    }

    /** Writes the world (routers table, optional user, site files), starts the cloud, the app and INIT_SDK. */
    private void start(boolean user) throws Exception {
        JSONObject world = new JSONObject().fluentPut("site", "site").fluentPut("routers", new JSONObject()
                .fluentPut("feed_back", hybrid("feedback/index.html", false))
                .fluentPut("connect_config", hybrid("config/index.html", false))
                .fluentPut("pk1", hybrid("panel/index.html", false))
                .fluentPut("device_view", hybrid("offlineapp/app1/source/index.html", true)));
        if (user) {
            world.put("user", JSON.parseObject("{\"userId\":\"u-1\",\"sessionToken\":\"tok-1\"}"));
        }
        File f = tmp.newFile("world.json");
        Files.writeString(f.toPath(), world.toJSONString());
        File manifest = new File(tmp.getRoot(), "site/offlineapp/app1/manifest.json");
        manifest.getParentFile().mkdirs();
        Files.writeString(manifest.toPath(), "{\"data_prefetch\":[],\"offline_resources\":[]}");
        System.setProperty("stub.world", f.getPath());
        World.reset();
        CloudServer.start();
        DartSide.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide.setListener((channel, method, args) -> notified.add(method));
        restartRouter();
        call("plugins.linkjob.top/generic_sdk_channel", "INIT_SDK", null);
        settle();
    }

    /** RouterBusiness is a process singleton: drop it so INIT_SDK builds it for this app. */
    private static void restartRouter() {
        ReflectionHelpers.setStaticField(RouterBusiness.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(RouterBusiness.class, "context", null);
    }

    /** Lets the cache load from SharedPreferences (background tasks) finish. */
    private static void settle() throws Exception {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void call(String channel, String method, Object args) {
        DartSide.call(channel, method, args, new MethodChannel.Result() {
            public void success(Object r) {
            }

            public void error(String c, String m, Object d) {
            }

            public void notImplemented() {
            }
        });
    }

    private static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private Intent started() throws Exception {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(BHARootActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static CacheManager cache() {
        return ReflectionHelpers.getField(RouterBusiness.getInstance(), "cacheManager");
    }

    private static String page(String path) {
        return "http://localhost:" + CloudServer.port() + "/site/" + path;
    }

    @After
    public void stop() {
        CloudServer.stop();
        restartRouter();
    }

    @Test
    public void routerCodeIsLookedUpThenServedFromTheKeptCache() throws Exception {
        start(true);
        call(BONE, "Bone_NavigateToAliFeedBackView", null);
        assertEquals(page("feedback/index.html"), started().getDataString());
        String url = page("feedback/index.html");
        // RouterBusiness restarts with the cloud gone: the route comes from SharedPreferences.
        CloudServer.stop();
        restartRouter();
        RouterBusiness.init(RuntimeEnvironment.getApplication(), "key");
        await(() -> cache().getRouter("feed_back_null") != null);
        call(BONE, "Bone_NavigateToAliFeedBackView", null);
        assertEquals(url, started().getDataString());
    }

    @Test
    public void codeTheCloudCannotAnswerFallsBackToRnContainer() throws Exception {
        start(true);
        RouterUrlHandler.openedPanels().clear();
        call(BONE, "Bone_NavigateToAliDeviceNotice", null);
        await(() -> RouterUrlHandler.openedPanels().contains("link://router/device_notices"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void updateDeviceInfoListRefreshesRoutesInBatchesOfFifty() throws Exception {
        start(true);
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
    public void loginReportedAtStartSetsUserIdSentByRouterQueries() throws Exception {
        start(true);
        List<JSONObject> sent = new ArrayList<>();
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", ex -> {
            sent.add(JSON.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            byte[] b = "{\"code\":200,\"data\":\"\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        recorder.start();
        try {
            System.setProperty("stub.gateway", "http://localhost:" + recorder.getAddress().getPort());
            int[] failed = new int[1];
            RouterBusiness.getInstance().getRouter("pk9", "d9", false, new IRouterListener() {
                public void getRouterSuccess(RouterInfo info) {
                }

                public void getRouterFailed(int code, String msg) {
                    failed[0] = code;
                }
            });
            await(() -> failed[0] != 0);
            JSONObject params = sent.get(0).getJSONObject("params");
            assertEquals("u-1", params.getString("userId"));
            assertEquals("pk9", params.getJSONObject("routerParam").getString("productKey"));
        } finally {
            recorder.stop(0);
        }
    }

    @Test
    public void manifestPageOpensAfterPreloadDialogReportsProgress() throws Exception {
        start(true);
        call(BONE, "Bone_NavigateToAliDeviceView", new HashMap<>(Map.of("iotId", "dev-1")));
        Intent intent = started();
        assertEquals(page("offlineapp/app1/source/index.html"), intent.getDataString());
        assertTrue(intent.getBooleanExtra("bha_is_manifest", false));
        Object bar = ShadowDialog.getLatestDialog().findViewById(R.id.bga_progress_bar);
        assertEquals(100, (int) ReflectionHelpers.getField(bar, "mProgress"));
    }

    @Test
    public void configPageStartedForResultHandsResultToMainActivity() throws Exception {
        start(true);
        call(BONE, "Bone_NavigateToAliConfigView", new HashMap<>(Map.of("homeId", "h1")));
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(9001, next[0].requestCode);
        assertEquals(page("config/index.html?homeId=h1"), next[0].intent.getDataString());
        shadowOf(activity).receiveResult(next[0].intent, Activity.RESULT_CANCELED, null);
        await(() -> notified.contains("Configuration_NTF_ConfigStatus"));
    }
}
