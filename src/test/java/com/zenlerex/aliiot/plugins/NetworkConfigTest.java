/*
 * Checks the Wi-Fi provisioning channel: discovery, StartConfig for each config type, timeouts,
 * stopping, failures and the cloud bind calls. StartConfig answers at once, and the run's outcome
 * arrives later as ConfigProgress and ConfigStatus notifications, which the tests take with note.
 * While a run is active the plugin holds a static configuringLock. runEnd waits for that lock to
 * be released, so the next run is not refused as in progress. Several tests switch to a changed
 * world file to remove BLE discovery or to alter a device.
 */
package com.zenlerex.aliiot.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenlerex.aliiot.model.ErrorCode;
import com.zenlerex.aliiot.model.IoTChannelName;
import com.zenlerex.aliiot.model.MethodName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class NetworkConfigTest extends PluginTestBase {
    private static final IoTChannelName NET = IoTChannelName.NetworkSDK;

    /**
     * Builds StartConfig args from the world's Wi-Fi ssid and password and pk1's product key and
     * id. The pairs in more are put afterwards and override the defaults; for example, "pwd",
     * "wrong" replaces secret123.
     */
    private Map<String, Object> config(String type, Object... more) {
        Map<String, Object> a = args("networkConfigType", type, "ssid", "HomeNet", "pwd", "secret123",
                "productKey", "pk1", "productId", "1001", "homeId", "h1");
        a.putAll(args(more));
        return a;
    }

    /**
     * The failure message includes the whole status, so a wrong code shows what came back instead.
     */
    private void assertFails(ErrorCode code, JSONObject status) {
        assertFalse(status.toString(), status.getBooleanValue("success"));
        assertEquals(code.getValue(), status.getString("code"));
    }

    /** The run's end: the plugin notifies before it frees its lock, so the next run waits for both. */
    private JSONObject runEnd() {
        JSONObject status = note(MethodName.Configuration_NTF_ConfigStatus);
        // configuringLock is a private static field read by reflection, so renaming it breaks this
        // wait.
        await(() -> !ReflectionHelpers.<AtomicBoolean>getStaticField(AliNetworkSDKPlugin.class, "configuringLock").get());
        return status;
    }

    @Test
    public void discoveryReportsDevices() {
        // Discovery answers true, and the notification lists lamp1 with its mac. Lamp1 is the
        // world device whose discovery list names BLE_ENROLLEE_DEVICE.
        assertEquals(true, ok(NET, MethodName.Configuration_DiscoverDevice, null));
        JSONObject device = note(MethodName.Configuration_NTF_DeviceDiscovered).getJSONObject("data").getJSONArray("devices").getJSONObject(0);
        assertEquals("lamp1", device.getString("deviceName"));
        assertEquals("AA:BB:CC:DD:EE:01", device.getString("mac"));
        assertEquals(true, ok(NET, MethodName.Configuration_StopDiscover, null));
    }

    @Test
    public void everyConfigTypeProvisionsAndBinds() {
        ok(NET, MethodName.Configuration_DiscoverDevice, null);
        // The discovery notification is taken here, so the step scan inside the loop sees only
        // provisioning notes.
        note(MethodName.Configuration_NTF_DeviceDiscovered);
        // The first BLE run names lamp1 directly and the second gives no deviceName; every run
        // must still end bound to lamp1.
        Object[][] runs = {{"BleSupportConfig", "deviceName", "lamp1"}, {"BleSupportConfig"}, {"APConfig"},
                {"BroadcastConfig"}, {"QRCodeConfig"}, {"ZeroConfig"}};
        for (Object[] run : runs) {
            // more is the rest of the row after the type: {"deviceName", "lamp1"} for the first
            // row and empty for all the others.
            Object[] more = java.util.Arrays.copyOfRange(run, 1, run.length);
            assertEquals(true, ok(NET, MethodName.Configuration_StartConfig, config((String) run[0], more)));
            JSONObject status = runEnd();
            assertTrue(run[0] + ": " + status, status.getBooleanValue("success"));
            assertEquals("lamp1", status.getJSONObject("data").getString("deviceName"));
            assertTrue(status.getJSONObject("data").getString("iotId").startsWith("iot-"));
            boolean discovered = false;
            String step = null;
            // After runEnd has taken the status, the remaining notes are scanned in order. step
            // ends as the last note's step, which must be BINDED, and a DISCOVERED step must
            // appear only in BLE runs.
            for (Object[] n : notes) {
                step = ((JSONObject) n[1]).getJSONObject("data").getString("step");
                discovered |= "DISCOVERED".equals(step);
            }
            assertEquals("BINDED", step);
            assertEquals(run[0].equals("BleSupportConfig"), discovered);
            // Maps each config type to the link-type suffix expected in the provision log line;
            // for example, APConfig gives "linkType=ForceAliLinkTypeSoftAP".
            String linkType = "linkType=ForceAliLinkType" + Map.of("BleSupportConfig", "BLE", "APConfig", "SoftAP",
                    "BroadcastConfig", "Broadcast", "QRCodeConfig", "QR", "ZeroConfig", "ZeroAP").get(run[0]);
            assertTrue(run[0] + " " + linkType, ShadowLog.getLogsForTag(AliNetworkSDKPlugin.class.getName()).stream()
                    .anyMatch(log -> log.msg.startsWith("provision: 配网成功") && log.msg.contains(linkType)));
            // Clearing the logs and notes keeps the next run's checks from matching output of this
            // run.
            ShadowLog.clear();
            notes.clear();
        }
    }

    @Test
    public void timeoutEndsRunAndRefusesSecondMeanwhile() throws Exception {
        // Replacing BLE_ENROLLEE_DEVICE with "none" leaves lamp1 with no BLE discovery, so a BLE
        // run finds nothing and lasts until its timeout of 1.
        world(WORLD.replace("%s", "").replace("BLE_ENROLLEE_DEVICE", "none"));
        assertEquals(true, ok(NET, MethodName.Configuration_StartConfig, config("BleSupportConfig", "timeout", 1)));
        // While the first run holds the lock, a second StartConfig is refused both in its reply
        // and in a notification; the first run then ends with ErrDeviceNetworkConfigTimeout.
        assertFails(ErrorCode.ErrDeviceNetworkConfigInProgress, result(NET, MethodName.Configuration_StartConfig, config("APConfig")));
        assertFails(ErrorCode.ErrDeviceNetworkConfigInProgress, note(MethodName.Configuration_NTF_ConfigStatus));
        assertFails(ErrorCode.ErrDeviceNetworkConfigTimeout, note(MethodName.Configuration_NTF_ConfigStatus));
        // A stopped run's timeout does not end the next run.
        assertEquals(true, ok(NET, MethodName.Configuration_StartConfig, config("BleSupportConfig", "timeout", 1)));
        // The run is stopped, and a new one is started with timeout 60. Sleeping 2.5 s and idling
        // the main looper gives the stopped run's timeout of 1 time to fire, and no notification
        // may result.
        assertEquals(true, ok(NET, MethodName.Configuration_StopConfig, null));
        assertEquals(true, ok(NET, MethodName.Configuration_StartConfig, config("BleSupportConfig", "timeout", 60)));
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notes.size());
        assertEquals(true, ok(NET, MethodName.Configuration_StopConfig, null));
        // After a stop, a StartConfig without a timeout argument is accepted again.
        assertEquals(true, ok(NET, MethodName.Configuration_StartConfig, config("BleSupportConfig")));
    }

    /** A BLE scan provisions the device it found; a device that cannot join the Wi-Fi fails the provisioning step. */
    @Test
    public void provisioningUsesTheFoundDeviceAndReportsItsFailure() throws Exception {
        // In this world lamp1 loses its BLE entry, and the pk2 entry becomes a pk1 device with BLE
        // discovery. The BLE run for product key pk1 therefore finds and binds plug2.
        world(WORLD.replace("%s", "").replace("'BLE_ENROLLEE_DEVICE',", "")
                .replace("{'productKey':'pk2'", "{'discovery':['BLE_ENROLLEE_DEVICE'],'productKey':'pk1'"));
        assertEquals(true, ok(NET, MethodName.Configuration_StartConfig, config("BleSupportConfig")));
        assertEquals("plug2", runEnd().getJSONObject("data").getString("deviceName"));
        // With the wrong password the device cannot join HomeNet, so the run fails with
        // ErrDeviceNetworkConfigFailed.
        assertEquals(true, ok(NET, MethodName.Configuration_StartConfig, config("APConfig", "pwd", "wrong")));
        assertFails(ErrorCode.ErrDeviceNetworkConfigFailed, note(MethodName.Configuration_NTF_ConfigStatus));
    }

    @Test
    public void unknownTypeFailsAndFreesTheLock() {
        // The unknown type "Smoke" fails in the reply itself. The APConfig run that then succeeds
        // shows the lock was released.
        assertFails(ErrorCode.ErrDeviceNetworkConfigFailed, result(NET, MethodName.Configuration_StartConfig, config("Smoke")));
        assertEquals(true, ok(NET, MethodName.Configuration_StartConfig, config("APConfig")));
        assertTrue(note(MethodName.Configuration_NTF_ConfigStatus).getBooleanValue("success"));
    }

    @Test
    public void cloudBinds() {
        // Each row holds the method, product key and device name; every call sends the token
        // "qr-token", which is lamp1's token in the world.
        Object[][] binds = {{MethodName.Configuration_TimeWindowConfig, "pk2", "plug2"},
                {MethodName.Configuration_GPRSConfig, "pk2", "plug2"}, {MethodName.Configuration_DDQRConfig, "pk1", "lamp1"}};
        for (Object[] b : binds) {
            Object reply = call(NET, (MethodName) b[0], args("homeId", "h1", "productKey", b[1], "deviceName", b[2], "token", "qr-token"));
            // The reply is a JSON string carrying the iotId. The same iotId must appear in
            // ConfigStatus after a BINDED progress note.
            String iotId = JSON.parseObject((String) reply).getString("iotId");
            assertEquals("BINDED", note(MethodName.Configuration_NTF_ConfigProgress).getJSONObject("data").getString("step"));
            assertEquals(iotId, note(MethodName.Configuration_NTF_ConfigStatus).getJSONObject("data").getString("iotId"));
        }
        // A token that does not match lamp1's is refused: the reply is an error with
        // ErrBindDeviceFailed, and ConfigStatus reports the same code.
        assertEquals("error:" + ErrorCode.ErrBindDeviceFailed.getValue(), call(NET, MethodName.Configuration_DDQRConfig,
                args("homeId", "h1", "productKey", "pk1", "deviceName", "lamp1", "token", "forged")));
        assertFails(ErrorCode.ErrBindDeviceFailed, note(MethodName.Configuration_NTF_ConfigStatus));
    }
}
