// Stand-in for the thing-model SDK's panel device: each call goes to the cloud's thing paths through the
// IoT API client; changes made through it are reported to the in-process event subscribers.
package com.aliyun.alink.linksdk.tmp.device.panel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.linksdk.tmp.listener.IPanelCallback;
import com.aliyun.alink.linksdk.tmp.listener.IPanelEventCallback;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PanelDevice {
    private static final String API_VERSION = "1.0.0";
    /**
     * Subscribers live only in this process, so events come only from changes sent through a
     * PanelDevice here, never from the cloud.
     */
    private static final Map<String, List<IPanelEventCallback>> SUBSCRIBERS = new ConcurrentHashMap<>();
    private final String iotId;

    public PanelDevice(String iotId) {
        if (iotId == null || iotId.isEmpty()) {
            throw new IllegalArgumentException("iotId is empty");
        }
        this.iotId = iotId;
    }

    public void getStatus(IPanelCallback callback) {
        send("/thing/status/get", new HashMap<>(), callback, null, null);
    }

    public void getProperties(IPanelCallback callback) {
        send("/thing/properties/get", new HashMap<>(), callback, null, null);
    }

    public void getLastEvent(IPanelCallback callback) {
        send("/thing/event/last/get", new HashMap<>(), callback, null, null);
    }

    /** json: {"items":{...}}, or the properties themselves (an "iotId" key is not a property). */
    public void setProperties(String json, IPanelCallback callback) {
        JSONObject in = JSON.parseObject(json);
        JSONObject items = in.containsKey("items") ? in.getJSONObject("items") : in;
        items.remove("iotId");
        Map<String, Object> params = new HashMap<>();
        params.put("items", items);
        // The same map is both the request and the event payload, so once send adds the iotId,
        // {"power":1} reaches subscribers as {"items":{"power":1},"iotId":...}.
        send("/thing/properties/set", params, callback, "/thing/properties", params);
    }

    /** json: {"identifier":..., "args":{...}}. */
    public void invokeService(String json, IPanelCallback callback) {
        JSONObject in = JSON.parseObject(json);
        Map<String, Object> params = new HashMap<>();
        params.put("identifier", in.getString("identifier"));
        params.put("args", in.containsKey("args") ? in.getJSONObject("args") : new JSONObject());
        send("/thing/service/invoke", params, callback, "/thing/events", params);
    }

    /** Subscribes once the cloud knows the device; events are the changes later made through any PanelDevice. */
    public void subAllEvents(IPanelEventCallback events, IPanelCallback callback, Object options) {
        // options is ignored; events are subscribed only if the cloud answers 200 to a status
        // query for this iotId.
        send("/thing/status/get", new HashMap<>(), (ok, data) -> {
            if (ok) {
                SUBSCRIBERS.computeIfAbsent(iotId, k -> new CopyOnWriteArrayList<>()).add(events);
            }
            callback.onComplete(ok, data);
        }, null, null);
    }

    private void send(String path, Map<String, Object> params, IPanelCallback callback, String topic, Map<String, Object> change) {
        params.put("iotId", iotId);
        IoTRequest request = new IoTRequestBuilder().setPath(path).setApiVersion(API_VERSION)
                .setAuthType("iotAuth").setParams(params).build();
        new IoTAPIClientFactory().getClient().send(request, new IoTCallback() {
            @Override
            public void onFailure(IoTRequest req, Exception e) {
                callback.onComplete(false, String.valueOf(e));
            }

            @Override
            public void onResponse(IoTRequest req, IoTResponse response) {
                if (response.getCode() != 200) {
                    callback.onComplete(false, response.getCode() + ": " + response.getMessage());
                    return;
                }
                callback.onComplete(true, response.getData());
                List<IPanelEventCallback> subscribers = topic == null ? null : SUBSCRIBERS.get(iotId);
                for (int i = 0; subscribers != null && i < subscribers.size(); i++) {
                    subscribers.get(i).onNotify(iotId, topic, JSON.toJSONString(change));
                }
            }
        });
    }
}
