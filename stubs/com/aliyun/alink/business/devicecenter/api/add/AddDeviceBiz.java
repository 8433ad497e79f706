// Stand-in for the provisioning SDK's add-device flow: the chosen world device joins the Wi-Fi when the
// credentials match the world's, and then holds a fresh bind token.
package com.aliyun.alink.business.devicecenter.api.add;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import standin.World;

public class AddDeviceBiz {
    private static final AddDeviceBiz INSTANCE = new AddDeviceBiz();
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "standin-provision");
        t.setDaemon(true);
        return t;
    });
    /** Bumped by every start and stop; callbacks of a stopped run are dropped. */
    private final AtomicInteger run = new AtomicInteger();
    private volatile DeviceInfo device;
    private volatile IAddDeviceListener listener;

    public static AddDeviceBiz getInstance() {
        return INSTANCE;
    }

    public void setDevice(DeviceInfo device) {
        this.device = device;
    }

    /**
     * Only the pre-check is simulated: any device with a productKey passes, and prepare type 1 is
     * always reported next, whatever the link type.
     */
    public void startAddDevice(Context context, IAddDeviceListener listener) {
        this.listener = listener;
        final int mine = run.incrementAndGet();
        final DeviceInfo asked = device;
        radio.execute(() -> {
            if (run.get() != mine) {
                return;
            }
            if (asked == null || asked.productKey == null) {
                listener.onPreCheck(false, new DCErrorCode("PARAMS_ERROR", "no device with a productKey was set"));
                return;
            }
            listener.onPreCheck(true, null);
            listener.onProvisionPrepare(1);
        });
    }

    /** Hands the Wi-Fi credentials to the device; the timeout is the SDK's own limit and not needed here. */
    public void toggleProvision(String ssid, String pwd, int timeoutSeconds) {
        // After stopAddDevice the listener is null, so this call does nothing, and a stop after it
        // bumps the run and drops its result; on success a random UUID becomes the device's bind
        // token, which LocalDeviceMgr.getDeviceToken then returns.
        final int mine = run.get();
        final DeviceInfo asked = device;
        final IAddDeviceListener l = listener;
        radio.execute(() -> {
            if (run.get() != mine || l == null) {
                return;
            }
            l.onProvisioning();
            JSONObject found = find(asked);
            JSONObject wifi = World.get().getJSONObject("wifi");
            if (found == null) {
                l.onProvisionedResult(false, asked, new DCErrorCode("DEVICE_NOT_FOUND", "no such device nearby: " + asked));
                return;
            }
            DeviceInfo joined = DeviceInfo.of(found);
            joined.linkType = asked.linkType;
            if (wifi == null || !String.valueOf(wifi.getString("ssid")).equals(ssid)
                    || !String.valueOf(wifi.getString("password")).equals(pwd)) {
                l.onProvisionedResult(false, joined, new DCErrorCode("WIFI_AUTH_FAILED", "device could not join Wi-Fi " + ssid));
                return;
            }
            World.setDeviceToken(joined.productKey, joined.deviceName, UUID.randomUUID().toString());
            l.onProvisionStatus(ProvisionStatus.DEVICE_JOINED_WIFI);
            l.onProvisionedResult(true, joined, null);
        });
    }

    public void stopAddDevice() {
        run.incrementAndGet();
        listener = null;
    }

    /** The world device with the asked productKey, and deviceName / mac / id where they were given. */
    private static JSONObject find(DeviceInfo asked) {
        JSONArray devices = World.get().getJSONArray("devices");
        for (int i = 0; asked != null && devices != null && i < devices.size(); i++) {
            JSONObject d = devices.getJSONObject(i);
            if (same(asked.productKey, d.getString("productKey")) && (asked.deviceName == null || same(asked.deviceName, d.getString("deviceName")))
                    && (asked.mac == null || same(asked.mac, d.getString("mac"))) && (asked.id == null || same(asked.id, d.getString("id")))) {
                return d;
            }
        }
        return null;
    }

    private static boolean same(String a, String b) {
        return a != null && a.equals(b);
    }
}
