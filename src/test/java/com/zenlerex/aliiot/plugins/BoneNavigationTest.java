/*
 * Checks the Bone channel's navigation calls: each call opens an H5 page from the world's routers
 * table in a BHARootActivity started by MainActivity. routers() gives every router code a page
 * named after it, so each test can predict the URL it expects. The config page test also feeds
 * activity results back through MainActivity and reads the ConfigStatus notification the plugin
 * sends. The last test adds a plugin to an engine with no activity and expects ErrIllegalState.
 */
package com.zenlerex.aliiot.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zenlerex.aliiot.model.ErrorCode;
import com.zenlerex.aliiot.model.IoTChannelName;
import com.zenlerex.aliiot.model.MethodName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import io.flutter.embedding.engine.FlutterEngine;
import standin.World;

@RunWith(RobolectricTestRunner.class)
public class BoneNavigationTest extends PluginTestBase {
    /**
     * Shorthand for the channel under test.
     */
    private static final IoTChannelName BONE = IoTChannelName.BoneSDK;

    @Override
    protected String routers() {
        // Each code maps to "<code>.html" on the server's site. For example, feed_back maps to
        // feed_back.html, which url() turns into the full address the started intent must carry.
        return Stream.of("connect_config", "feed_back", "device_notices", "device_view", "device_scene", "cloud_time")
                .map(code -> route(code, code + ".html")).collect(Collectors.joining(","));
    }

    @Test
    public void navigationsOpenPages() {
        // SDK init is called before any navigation, as in the config test below.
        ok(IoTChannelName.GenericSDK, MethodName.INIT_SDK, null);
        Object[][] pages = {{MethodName.Bone_NavigateToAliFeedBackView, "feed_back"}, {MethodName.Bone_NavigateToAliDeviceNotice, "device_notices"},
                {MethodName.Bone_NavigateToAliDeviceView, "device_view"}, {MethodName.Bone_NavigateToAliDeviceScene, "device_scene"},
                {MethodName.Bone_NavigateToAliCloudTime, "cloud_time"}};
        for (Object[] p : pages) {
            // Each navigation is answered true for the iotId argument. started() then takes the
            // next started activity, checks that it is a BHARootActivity and returns it, and its
            // data must be the page's URL.
            assertEquals(true, ok(BONE, (MethodName) p[0], args("iotId", "iot-1")));
            assertEquals(url(p[1] + ".html"), started().getDataString());
        }
    }

    /** The config page opens for result 9001; MainActivity hands its result on: bind and ConfigStatus, or failure. */
    @Test
    public void configPageResultBindsTheDevice() {
        ok(IoTChannelName.GenericSDK, MethodName.INIT_SDK, null);
        assertEquals(true, ok(BONE, MethodName.Bone_NavigateToAliConfigView, args("homeId", "h1")));
        // The config page is started for a result, so it is read from
        // getNextStartedActivityForResult and not through started().
        ShadowActivity main = shadowOf(app.get());
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The page start arrives as a main-looper task, so the loop polls until it appears.
        await(() -> (started[0] = main.getNextStartedActivityForResult()) != null);
        ShadowActivity.IntentForResult page = started[0];
        assertEquals(AliBoneSDKPlugin.REQUEST_CODE_NETWORK_CONFIG, page.requestCode);
        // The homeId argument shows up in the page URL as a query parameter.
        assertEquals(url("connect_config.html?homeId=h1"), page.intent.getDataString());
        // The world is given a device token for pk1/lamp1 before the page's result is delivered,
        // and the bind that follows depends on it.
        World.setDeviceToken("pk1", "lamp1", "page-token");
        // RESULT_OK with productKey and deviceName extras is handed to MainActivity. The plugin
        // then binds the device and notifies ConfigStatus with an iotId.
        main.receiveResult(page.intent, Activity.RESULT_OK, new Intent().putExtra("productKey", "pk1").putExtra("deviceName", "lamp1"));
        assertTrue(note(MethodName.Configuration_NTF_ConfigStatus).getJSONObject("data").getString("iotId").startsWith("iot-"));
        // A cancelled result with no data ends in a ConfigStatus carrying
        // ErrDeviceNetworkConfigFailed.
        main.receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        assertEquals(ErrorCode.ErrDeviceNetworkConfigFailed.getValue(), note(MethodName.Configuration_NTF_ConfigStatus).getString("code"));
    }

    @Test
    public void navigationWithoutActivityFails() {
        // The plugin is added to a new FlutterEngine that has no activity attached; the navigation
        // after it is expected to answer ErrIllegalState.
        new FlutterEngine(RuntimeEnvironment.getApplication()).getPlugins().add(new AliBoneSDKPlugin());
        assertEquals(ErrorCode.ErrIllegalState.getValue(), result(BONE, MethodName.Bone_NavigateToAliFeedBackView, null).getString("code"));
    }
}
