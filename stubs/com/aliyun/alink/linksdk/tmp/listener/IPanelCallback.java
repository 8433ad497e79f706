// Stand-in for the thing-model SDK's completion callback: success flag and the cloud's data (or error text).
package com.aliyun.alink.linksdk.tmp.listener;

public interface IPanelCallback {
    void onComplete(boolean success, Object data);
}
