/*
 * Builds each message as a JSONObject from alternating key/value pairs. It then appends the
 * message to a list under a lock, so calls from several threads share one insertion order.
 */
package com.aliyun.sdk.lighter.bridge.caller.queue;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages from native code to the page, kept in order: events ({"event", "data"}) and callback
 * results ({"callbackId", "status", "message"}).
 */
public class NativeToJsMessageQueue {

    private final List<JSONObject> mMessages = new ArrayList<>();

    public void sendEvent(String eventName, JSONObject event) {
        add(new Object[]{"event", eventName, "data", event});
    }

    public void addPluginResult(PluginResult result, String callbackId) {
        // The status is stored by its enum name, "OK" or "ERROR". A null message or callbackId
        // leaves that key out, because JSONObject.put removes a key whose value is null.
        add(new Object[]{"callbackId", callbackId, "status", result.status.name(), "message", result.message});
    }

    private void add(Object[] pairs) {
        JSONObject message = new JSONObject();
        try {
            // If a put throws, the pairs added so far are kept and the message is still queued.
            for (int i = 0; i < pairs.length; i += 2) {
                message.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (mMessages) {
            mMessages.add(message);
        }
    }
}
