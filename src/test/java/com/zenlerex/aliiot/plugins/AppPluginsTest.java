/*
 * Drives the app's Flutter channel handlers from Dart's side through PluginTestBase and checks
 * what they answer: the native resource channel, SDK init, the raw API request path, the feedback
 * calls and the device calls. Each test sends a call and waits on the main looper for the reply.
 * It then reads the ChannelResult's success, data, code and msg fields. The device tests first
 * bind world devices through the cloud with bind, so the iotIds they pass exist there. An EventBus
 * watcher shows that an unauthorized API reply posts a token-invalid event and the other replies
 * do not.
 */
package com.zenlerex.aliiot.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.iot.aep.sdk.IoTSmart;
import com.zenlerex.aliiot.R;
import com.zenlerex.aliiot.model.ErrorCode;
import com.zenlerex.aliiot.model.IoTChannelName;
import com.zenlerex.aliiot.model.MethodName;
import com.zenlerex.aliiot.model.event.EventUserTokenInvalid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Collections;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class AppPluginsTest extends PluginTestBase {

    /**
     * EventBus calls onEvent once for each EventUserTokenInvalid posted while this watcher is
     * registered, and seen counts those calls.
     */
    public static class TokenWatcher {
        int seen;

        public void onEvent(EventUserTokenInvalid event) {
            seen++;
        }
    }

    @Test
    public void nativeImageAndSound() throws Exception {
        // This channel is called by its raw name with wait true, so the replies are raw values
        // rather than ChannelResult JSON.
        String channel = "plugins.linkjob.top/native_resource_channel";
        try (InputStream in = app.get().getAssets().open("images/logo.png")) {
            // A found asset comes back as a byte array, compared with the bytes read from the same
            // assets path.
            assertArrayEquals(in.readAllBytes(), (byte[]) call(channel, "getNativeImage", "images/logo.png", true));
        }
        // A missing asset is answered with a JSON string instead of bytes, so the reply is parsed;
        // the test expects code "1001" and the asked path inside data.
        JSONObject missing = JSONObject.parseObject((String) call(channel, "getNativeImage", "images/none.png", true));
        assertEquals("1001", missing.getString("code"));
        assertTrue(missing.getString("data").contains("images/none.png"));
        assertEquals(true, call(channel, "playSound", null, true));
        // An unknown method gets the channel's notImplemented, which call turns into that string.
        assertEquals("notImplemented", call(channel, "nothing", null, true));
    }

    @Test
    public void initSdkIsAnswered() {
        // INIT_SDK with null args answers true, and afterwards IoTSmart reports en-US as the
        // language.
        assertEquals(true, ok(IoTChannelName.GenericSDK, MethodName.INIT_SDK, null));
        assertEquals("en-US", IoTSmart.getLanguage());
    }

    /**
     * Calls sendToRequest directly instead of going through a channel. On success out[0] holds the
     * data; on failure out[0] holds the code and out[1] the message. The method waits until out[0]
     * is set, so a success carrying null data would leave await to fail after its 15-second limit.
     */
    private Object[] send(String path) {
        Object[] out = new Object[2];
        AliApiSDKPlugin.getInstance().sendToRequest(path, args("content", "hi"), "1.0.0", new ApiIoTCallBack() {
            public void onSuccess(Object data) {
                out[0] = data;
            }

            public void onFailed(String code, String message) {
                out[0] = code;
                out[1] = message;
            }
        });
        await(() -> out[0] != null);
        return out;
    }

    @Test
    public void apiRequestAnswersDataOrCode() throws Exception {
        TokenWatcher watcher = new TokenWatcher();
        EventBus.getDefault().register(watcher);
        try {
            // A known path answers onSuccess with an org.json object, not a fastjson one, whose id
            // is 1 in a fresh world.
            assertEquals(1, ((org.json.JSONObject) send("/feedback/add")[0]).getInt("id"));
            // An unknown path fails with code 404 and a message naming the path, and this failure
            // posts no token event.
            assertArrayEquals(new Object[]{"404", "unknown api path: /nothing"}, send("/nothing"));
            assertEquals(0, watcher.seen);
            // The new world empties the routers table and renames the 'user' key, after which the
            // request is answered 401. That single 401 is the one event the watcher then counts.
            world(WORLD.replace("%s", "").replace("'user'", "'nobody'"));
            assertEquals("401", send("/feedback/list")[0]);
            assertEquals(1, watcher.seen);
        } finally {
            // EventBus.getDefault is process-wide, so the watcher is unregistered even when an
            // assertion fails; otherwise it would keep counting during later tests.
            EventBus.getDefault().unregister(watcher);
        }
    }

    @Test
    public void feedbackCalls() {
        IoTChannelName fb = IoTChannelName.FeedbackSDK;
        // The id of the added feedback is kept for the reply, info and update calls that follow.
        long id = ((JSONObject) ok(fb, MethodName.FEEDBACK_ADD, args("content", "lamp blinks"))).getLongValue("id");
        JSONArray list = ((JSONObject) ok(fb, MethodName.FEEDBACK_LIST, args())).getJSONArray("data");
        assertEquals("lamp blinks", list.getJSONObject(0).getString("content"));
        ok(fb, MethodName.FEEDBACK_REPLY_ADD, args("id", id, "content", "we look into it"));
        // The single reply added above gives a red-point count of 1.
        assertEquals(1, ((JSONObject) ok(fb, MethodName.FEEDBACK_REDPOINT_GET, args())).getIntValue("count"));
        JSONObject info = (JSONObject) ok(fb, MethodName.FEEDBACK_INFO, args("id", id));
        assertEquals("we look into it", info.getJSONArray("replies").getJSONObject(0).getString("content"));
        assertEquals("closed", ((JSONObject) ok(fb, MethodName.FEEDBACK_UPDATE, args("id", id, "status", "closed"))).getString("status"));
        // Id 99 is not in the world, so the call fails with ErrFeedbackFailed and names the id in
        // data.
        JSONObject fail = result(fb, MethodName.FEEDBACK_INFO, args("id", 99));
        assertEquals(ErrorCode.ErrFeedbackFailed.getValue(), fail.getString("code"));
        assertEquals("unknown feedback: 99", fail.getString("data"));
    }

    @Test
    public void deviceControl() {
        IoTChannelName dev = IoTChannelName.DeviceSDK;
        // bind returns the iotId the cloud gave pk1/lamp1 and clears the notifications the bind
        // produced.
        String iotId = bind("pk1", "lamp1");
        assertEquals(1, ((JSONObject) ok(dev, MethodName.Device_GetDeviceStatus, args("iotId", iotId))).getIntValue("status"));
        // An empty iotId fails with ErrDeviceInitializeFailed.
        assertEquals(ErrorCode.ErrDeviceInitializeFailed.getValue(), result(dev, MethodName.Device_GetDeviceStatus, args("iotId", "")).getString("code"));
        assertEquals(true, ok(dev, MethodName.Device_SubAllEvent, args("iotId", iotId)));
        // PowerSwitch is one of lamp1's world properties and starts at 0, so setting it to 1
        // succeeds and reading it back gives value 1.
        assertEquals(true, ok(dev, MethodName.Device_SetProperties, args("iotId", iotId, "PowerSwitch", 1)));
        JSONObject props = (JSONObject) ok(dev, MethodName.Device_GetProperties, args("iotId", iotId));
        assertEquals(1, props.getJSONObject("PowerSwitch").getIntValue("value"));
        // Invoking the Blink service is what makes Blink the event that Device_GetEvents reports
        // next.
        ok(dev, MethodName.Device_InvokeService, args("iotId", iotId, "identifier", "Blink", "args", args("times", 2)));
        JSONObject event = (JSONObject) ok(dev, MethodName.Device_GetEvents, args("iotId", iotId));
        assertEquals("Blink", event.getString("identifier"));
        assertEquals(true, ok(dev, MethodName.Device_DestroyPanelDevice, args()));
        // Color is not among lamp1's properties, so setting it fails; msg carries the app's own
        // string sdk_str_500004.
        JSONObject fail = result(dev, MethodName.Device_SetProperties, args("iotId", iotId, "Color", 3));
        assertEquals(ErrorCode.ErrDeviceSetPropertiesFailed.getValue(), fail.getString("code"));
        assertEquals(app.get().getString(R.string.sdk_str_500004), fail.getString("msg"));
    }

    @Test
    public void deviceCloudRelays() {
        IoTChannelName dev = IoTChannelName.DeviceSDK;
        String lamp = bind("pk1", "lamp1"), plug = bind("pk2", "plug2");
        ok(dev, MethodName.Device_DeviceNickNameSet, args("iotId", lamp, "nickName", "Desk"));
        // Reordering with only plug in the list puts plug first in the list query and lamp second,
        // where its new nickname shows.
        ok(dev, MethodName.Device_DevicesReorder, args("iotIds", Collections.singletonList(plug)));
        JSONArray list = ((JSONObject) ok(dev, MethodName.Device_DeviceListQuery, args())).getJSONArray("data");
        assertEquals(plug, list.getJSONObject(0).getString("iotId"));
        assertEquals("Desk", list.getJSONObject(1).getString("nickName"));
        assertEquals("owner", ((JSONArray) ok(dev, MethodName.Device_DevicePermissionQuery, args("iotId", lamp))).getJSONObject(0).getString("permission"));
        assertEquals(0, ((JSONObject) ok(dev, MethodName.Device_SubDeviceOfDeviceQuery, args("iotId", lamp))).getIntValue("total"));
        assertEquals(0, ((JSONObject) ok(dev, MethodName.Device_DeviceListOfSharedQuery, args())).getIntValue("total"));
        ok(dev, MethodName.Device_DevicesOfSharedReorder, args("iotIds", Collections.emptyList()));
        assertEquals(0, ((JSONObject) ok(dev, MethodName.DEVICE_TIMELINE, args("iotId", lamp))).getIntValue("total"));
        // A successful unbind answers success with null data.
        assertNull(ok(dev, MethodName.Device_DeviceUnbind, args("iotId", lamp)));
        assertNull(ok(dev, MethodName.Device_DeviceUnbindByManager, args("iotId", plug)));
        // Lamp is already unbound, so a second unbind fails: success is false, the code is
        // ErrUserDeviceUnbindFailed, msg is the app string sdk_str_400002, and the cloud's message
        // is in data.
        JSONObject fail = result(dev, MethodName.Device_DeviceUnbind, args("iotId", lamp));
        assertFalse(fail.getBooleanValue("success"));
        assertEquals(ErrorCode.ErrUserDeviceUnbindFailed.getValue(), fail.getString("code"));
        assertEquals(app.get().getString(R.string.sdk_str_400002), fail.getString("msg"));
        assertTrue(fail.getString("data").startsWith("device is not bound"));
    }
}
