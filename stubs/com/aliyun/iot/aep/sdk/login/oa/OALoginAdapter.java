// Stand-in for the IoT SDK's account login adapter: reports the restored session to listeners on the main looper.
package com.aliyun.iot.aep.sdk.login.oa;

import android.os.Handler;
import android.os.Looper;

import com.aliyun.iot.aep.sdk.login.ILoginStatusChangeListener;
import com.aliyun.iot.aep.sdk.login.LoginBusiness;

public class OALoginAdapter {
    public void setDefaultLoginClass(Class<?> loginClass) {
    }

    public void registerLoginListener(ILoginStatusChangeListener listener) {
        if (LoginBusiness.isLogin()) {
            new Handler(Looper.getMainLooper()).post(listener::onLoginStatusChange);
        }
    }
}
