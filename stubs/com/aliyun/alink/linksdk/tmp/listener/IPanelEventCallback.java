// Stand-in for the thing-model SDK's event listener: the device's iotId, the topic and the payload JSON.
package com.aliyun.alink.linksdk.tmp.listener;

public interface IPanelEventCallback {
    void onNotify(String iotId, String topic, Object payload);
}
