// Stand-in for the IoT SDK's sign-in: the signed-in user is the world's "user" (standin.World); absent, nobody is signed in.
package com.aliyun.iot.aep.sdk.login;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.iot.aep.sdk.login.oa.OALoginAdapter;

import standin.World;

public final class LoginBusiness {
    private static final OALoginAdapter ADAPTER = new OALoginAdapter();

    public static class UserInfo {
        public String userId;
    }

    public static OALoginAdapter getLoginAdapter() {
        return ADAPTER;
    }

    public static boolean isLogin() {
        return getSessionToken() != null;
    }

    public static UserInfo getUserInfo() {
        JSONObject user = World.get().getJSONObject("user");
        if (user == null) {
            return null;
        }
        UserInfo info = new UserInfo();
        info.userId = user.getString("userId");
        return info;
    }

    /** The session token of the signed-in user, sent by the API client with iotAuth requests; null when nobody is signed in. */
    public static String getSessionToken() {
        JSONObject user = World.get().getJSONObject("user");
        return user == null ? null : user.getString("sessionToken");
    }
}
