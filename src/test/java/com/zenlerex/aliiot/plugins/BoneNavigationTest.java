package com.zenlerex.aliiot.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.aliyun.sdk.lighter.runtime.activity.BHARootActivity;
import com.zenlerex.aliiot.model.ErrorCode;
import com.zenlerex.aliiot.model.IoTChannelName;
import com.zenlerex.aliiot.model.MethodName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import io.flutter.embedding.engine.FlutterEngine;
import standin.World;

@RunWith(RobolectricTestRunner.class)
public class BoneNavigationTest extends PluginTestBase {
    private static final IoTChannelName BONE = IoTChannelName.BoneSDK;

    @Override
    protected String routers() {
        StringBuilder s = new StringBuilder();
        for (String code : new String[]{"connect_config", "feed_back", "device_notices", "device_view", "device_scene", "cloud_time"}) {
            s.append(s.length() == 0 ? "" : ",").append("'").append(code)
                    .append("':'ilop://hybrid?page=http%3A%2F%2Flocalhost%3A{port}%2Fsite%2F").append(code).append(".html'");
        }
        return s.toString();
    }

    private Intent opened() {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app.get()).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void navigationsOpenPages() {
        ok(IoTChannelName.GenericSDK, MethodName.INIT_SDK, null);
        Object[][] pages = {{MethodName.Bone_NavigateToAliFeedBackView, "feed_back"}, {MethodName.Bone_NavigateToAliDeviceNotice, "device_notices"},
                {MethodName.Bone_NavigateToAliDeviceView, "device_view"}, {MethodName.Bone_NavigateToAliDeviceScene, "device_scene"},
                {MethodName.Bone_NavigateToAliCloudTime, "cloud_time"}};
        for (Object[] p : pages) {
            assertEquals(true, ok(BONE, (MethodName) p[0], args("iotId", "iot-1")));
            Intent page = opened();
            assertEquals(BHARootActivity.class.getName(), page.getComponent().getClassName());
            assertTrue(page.getDataString(), page.getDataString().endsWith("/site/" + p[1] + ".html"));
        }
    }

    @Test
    public void configPageResultBindsTheDevice() {
        ok(IoTChannelName.GenericSDK, MethodName.INIT_SDK, null);
        assertEquals(true, ok(BONE, MethodName.Bone_NavigateToAliConfigView, args("homeId", "h1")));
        ShadowActivity main = shadowOf(app.get());
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(() -> (started[0] = main.getNextStartedActivityForResult()) != null && started[0].requestCode != -1);
        ShadowActivity.IntentForResult page = started[0];
        assertEquals(AliBoneSDKPlugin.REQUEST_CODE_NETWORK_CONFIG, page.requestCode);
        assertTrue(page.intent.getDataString(), page.intent.getDataString().contains("/site/connect_config.html"));
        World.setDeviceToken("pk1", "lamp1", "page-token");
        main.receiveResult(page.intent, Activity.RESULT_OK, new Intent().putExtra("productKey", "pk1").putExtra("deviceName", "lamp1"));
        assertTrue(note(MethodName.Configuration_NTF_ConfigStatus).getJSONObject("data").getString("iotId").startsWith("iot-"));
        main.receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        assertEquals(ErrorCode.ErrDeviceNetworkConfigFailed.getValue(), note(MethodName.Configuration_NTF_ConfigStatus).getString("code"));
    }

    @Test
    public void navigationWithoutActivityFails() {
        new FlutterEngine(RuntimeEnvironment.getApplication()).getPlugins().add(new AliBoneSDKPlugin());
        assertEquals(ErrorCode.ErrIllegalState.getValue(), result(BONE, MethodName.Bone_NavigateToAliFeedBackView, null).getString("code"));
    }
}
