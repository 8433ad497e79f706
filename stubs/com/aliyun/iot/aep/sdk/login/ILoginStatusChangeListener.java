// Stand-in for the IoT SDK's sign-in status listener.
package com.aliyun.iot.aep.sdk.login;

public interface ILoginStatusChangeListener {
    void onLoginStatusChange();
}
