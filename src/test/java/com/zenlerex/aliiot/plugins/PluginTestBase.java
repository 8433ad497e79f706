package com.zenlerex.aliiot.plugins;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenlerex.aliiot.MainActivity;
import com.zenlerex.aliiot.model.IoTChannelName;
import com.zenlerex.aliiot.model.MethodName;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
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

/** The app started (MainActivity) against the cloud stand-in and a world file; Dart's calls and notifications. */
public abstract class PluginTestBase {
    static final String WORLD = "{'wifi':{'ssid':'HomeNet','password':'secret123'},'devices':["
            + "{'productKey':'pk1','productId':'1001','deviceName':'lamp1','mac':'AA:BB:CC:DD:EE:01','id':'dev-1',"
            + "'discovery':['BLE_ENROLLEE_DEVICE','CLOUD_ENROLLEE_DEVICE'],'properties':{'PowerSwitch':0}},"
            + "{'productKey':'pk2','productId':'1002','deviceName':'plug2','mac':'AA:BB:CC:DD:EE:02','id':'dev-2','properties':{}}],"
            + "'user':{'userId':'u-1','sessionToken':'tok-1'},'routers':{%s}}";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** Notifications Java sent to Dart: {method, ChannelResult}. */
    protected final List<Object[]> notes = new ArrayList<>();
    protected ActivityController<MainActivity> app;

    @Before
    public void startApp() throws Exception {
        World.reset();
        world(WORLD.replace("%s", routers()));
        CloudServer.start();
        DartSide.reset();
        DartSide.setListener((channel, method, args) -> notes.add(new Object[]{method, JSON.parseObject((String) args)}));
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stopApp() {
        call(IoTChannelName.NetworkSDK, MethodName.Configuration_StopConfig, null);
        CloudServer.stop();
    }

    protected String routers() {
        return "";
    }

    /** Switches to a new world file (single quotes stand for double ones). */
    protected void world(String json) throws Exception {
        File file = tmp.newFile();
        Files.writeString(file.toPath(), json.replace('\'', '"'));
        System.setProperty("stub.world", file.getPath());
    }

    protected static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** Dart's call, answered with the reply (String), "error:CODE" or "notImplemented". */
    protected Object call(IoTChannelName channel, MethodName method, Object args) {
        return call(channel.getValue(), method.getValue(), args, true);
    }

    protected Object call(String channel, String method, Object args, boolean wait) {
        Object[] reply = new Object[1];
        DartSide.call(channel, method, args, new MethodChannel.Result() {
            public void success(Object result) {
                reply[0] = result;
            }

            public void error(String code, String msg, Object details) {
                reply[0] = "error:" + code;
            }

            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        if (wait) {
            await(() -> reply[0] != null);
        }
        return reply[0];
    }

    /** The call's ChannelResult. */
    protected JSONObject result(IoTChannelName channel, MethodName method, Object args) {
        return JSON.parseObject((String) call(channel, method, args));
    }

    /** The call's data, asserting success. */
    protected Object ok(IoTChannelName channel, MethodName method, Object args) {
        JSONObject r = result(channel, method, args);
        assertTrue(method + ": " + r, r.getBooleanValue("success"));
        return r.get("data");
    }

    /** Waits for, and takes, the first notification of the method. */
    protected JSONObject note(MethodName method) {
        JSONObject[] found = new JSONObject[1];
        await(() -> {
            for (Object[] n : notes) {
                if (n[0].equals(method.getValue())) {
                    notes.remove(n);
                    found[0] = (JSONObject) n[1];
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Binds the world device through the cloud (time-window bind) and gives its iotId. */
    protected String bind(String productKey, String deviceName) {
        Object reply = call(IoTChannelName.NetworkSDK, MethodName.Configuration_TimeWindowConfig,
                args("homeId", "h1", "productKey", productKey, "deviceName", deviceName));
        notes.clear();
        return JSON.parseObject((String) reply).getString("iotId");
    }
}
