// Stand-in for the provisioning SDK's local device manager: scans the world file's nearby devices and reads
// the bind token a provisioned device holds.
package com.aliyun.alink.business.devicecenter.api.discovery;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import standin.World;

public class LocalDeviceMgr {
    private static final LocalDeviceMgr INSTANCE = new LocalDeviceMgr();
    private final ExecutorService radio = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "standin-device-scan");
        t.setDaemon(true);
        return t;
    });
    /** Bumped by every start and stop; a scan reports only while its own run is current. */
    private final AtomicInteger run = new AtomicInteger();

    public static LocalDeviceMgr getInstance() {
        return INSTANCE;
    }

    /** Reports, on the scan thread, the world's devices of each asked kind (kinds with none are not reported). */
    public void startDiscovery(Context context, EnumSet<DiscoveryType> types, Object params,
                               IDeviceDiscoveryListener listener) {
        final int mine = run.incrementAndGet();
        radio.execute(() -> {
            for (DiscoveryType type : types) {
                List<DeviceInfo> found = new ArrayList<>();
                JSONArray devices = World.get().getJSONArray("devices");
                for (int i = 0; devices != null && i < devices.size(); i++) {
                    JSONObject d = devices.getJSONObject(i);
                    JSONArray kinds = d.getJSONArray("discovery");
                    if (kinds != null && kinds.contains(type.name())) {
                        found.add(DeviceInfo.of(d));
                    }
                }
                if (found.isEmpty() || run.get() != mine) {
                    continue;
                }
                listener.onDeviceFound(type, found);
            }
        });
    }

    public void stopDiscovery() {
        run.incrementAndGet();
    }

    /** Answers, on the scan thread, the token the device got when it was provisioned. */
    public void getDeviceToken(Context context, GetTokenParams params, IOnTokenGetListerner listener) {
        radio.execute(() -> {
            String token = World.deviceToken(params.productKey, params.deviceName);
            if (token == null) {
                listener.onFail(new DCErrorCode("GET_TOKEN_FAILED",
                        "device " + params.productKey + "/" + params.deviceName + " holds no bind token"));
            } else {
                listener.onSuccess(new GetTokenResult(token));
            }
        });
    }
}
