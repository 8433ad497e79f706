/*
 * Starts MainActivity for each test against the world file and cloud server that CloudTestBase
 * sets up, and acts as Dart. Calls reach the app's channel handlers through DartSide, and every
 * notification Java sends to Dart is recorded in notes. call, result and ok peel a reply in
 * layers: raw value, parsed ChannelResult, then data after asserting success. note and started
 * wait through await, because replies and page starts arrive as main-looper tasks. After each test
 * a StopConfig call ends any provisioning run left open.
 */
package com.zenlerex.aliiot.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.sdk.lighter.runtime.activity.BHARootActivity;
import com.zenlerex.aliiot.MainActivity;
import com.zenlerex.aliiot.model.IoTChannelName;
import com.zenlerex.aliiot.model.MethodName;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;
import standin.DartSide;
import testsupport.CloudTestBase;

/** The app started (MainActivity) against the cloud stand-in and a world file; Dart's calls and notifications. */
public abstract class PluginTestBase extends CloudTestBase {
    /**
     * lamp1 (pk1) has a QR token, BLE and cloud discovery and a PowerSwitch property at 0; plug2
     * (pk2) has no token, no discovery and no properties. %s is filled with routers(), and tests
     * that replace it with "" get an empty routers table.
     */
    protected static final String WORLD = "{'wifi':{'ssid':'HomeNet','password':'secret123'},'devices':["
            + "{'productKey':'pk1','productId':'1001','deviceName':'lamp1','mac':'AA:BB:CC:DD:EE:01','id':'dev-1','token':'qr-token',"
            + "'discovery':['BLE_ENROLLEE_DEVICE','CLOUD_ENROLLEE_DEVICE'],'properties':{'PowerSwitch':0}},"
            + "{'productKey':'pk2','productId':'1002','deviceName':'plug2','mac':'AA:BB:CC:DD:EE:02','id':'dev-2','properties':{}}],"
            + "'user':{'userId':'u-1','sessionToken':'tok-1'},'site':'site','routers':{%s}}";
    /** Notifications Java sent to Dart: {method, ChannelResult}. */
    protected final List<Object[]> notes = new ArrayList<>();
    /**
     * Controller of the running MainActivity, set anew in startApp before each test.
     */
    protected ActivityController<MainActivity> app;

    @Override
    protected String worldJson() {
        // Each subclass's routers() entries are placed inside the routers table.
        return WORLD.replace("%s", routers());
    }

    @Before
    public void startApp() {
        // DartSide is reset and given its listener before the activity is built, so notifications
        // sent while MainActivity sets up are recorded too. The listener expects every
        // notification's args to be a JSON string.
        DartSide.reset();
        DartSide.setListener((channel, method, args) -> notes.add(new Object[]{method, JSON.parseObject((String) args)}));
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stopApp() {
        // Ends any provisioning run the test left active, so the next test's StartConfig is not
        // refused as in progress.
        call(IoTChannelName.NetworkSDK, MethodName.Configuration_StopConfig, null);
    }

    /** The world's routers table: entries made by {@link #route}. */
    protected String routers() {
        return "";
    }

    /** A routers-table entry: the code's H5 page on the cloud's site. */
    protected static String route(String code, String page) {
        return "'" + code + "':'ilop://hybrid?page=http%3A%2F%2Flocalhost%3A{port}%2Fsite%2F" + page + "'";
    }

    /**
     * Takes alternating key and value items. Keys must be Strings, an odd count throws
     * ArrayIndexOutOfBoundsException, a repeated key keeps its last value, and no items give an
     * empty map.
     */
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

    /**
     * error keeps only the code, as "error:CODE", and drops msg and details. With wait false the
     * method returns whatever is set by then, which is null if the reply comes later.
     */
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
            // await runs main-looper tasks until a reply is set and fails after 15 seconds.
            await(() -> reply[0] != null);
        }
        return reply[0];
    }

    /** The call's ChannelResult. */
    protected JSONObject result(IoTChannelName channel, MethodName method, Object args) {
        // The reply must be a JSON string; an "error:" or "notImplemented" reply cannot be parsed
        // here.
        return JSON.parseObject((String) call(channel, method, args));
    }

    /** The call's data, asserting success. */
    protected Object ok(IoTChannelName channel, MethodName method, Object args) {
        JSONObject r = result(channel, method, args);
        // On failure the message names the method and shows the whole result.
        assertTrue(method + ": " + r, r.getBooleanValue("success"));
        return r.get("data");
    }

    /** Waits for, and takes, the first notification of the method. */
    protected JSONObject note(MethodName method) {
        // The match is removed from notes, so the next note call for the same method gets the
        // following one; two ConfigStatus notes are therefore taken in the order they were sent.
        // The loop returns right after the removal, so the iteration never goes on over the
        // changed list.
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

    /** Waits for the next page the app starts: a BHARootActivity. */
    protected Intent started() {
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so each call takes a different page.
        await(() -> (next[0] = shadowOf(app.get()).getNextStartedActivity()) != null);
        assertEquals(BHARootActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Binds the world device through the cloud (time-window bind) and gives its iotId. */
    protected String bind(String productKey, String deviceName) {
        // A time-window bind sends no token. The reply is a JSON string whose iotId is returned.
        Object reply = call(IoTChannelName.NetworkSDK, MethodName.Configuration_TimeWindowConfig,
                args("homeId", "h1", "productKey", productKey, "deviceName", deviceName));
        // Drops the bind's progress and status notifications so later note calls do not take them.
        notes.clear();
        return JSON.parseObject((String) reply).getString("iotId");
    }
}
