// Replacement for the Bone JS-bridge core's page context, handed to Bone services.
package com.aliyun.iot.aep.sdk.bridge.core.context;

import android.app.Activity;

import org.json.JSONObject;

public interface JSContext {
    String getId();

    Activity getCurrentActivity();

    String getCurrentUrl();

    void emitter(String eventName, JSONObject event);

    void reload();

    void addActivityLifeCircleListener(ActivityLifeCircleManager.ActivityLifeCircleListener listener);

    void removeActivityLifeCircleListener(ActivityLifeCircleManager.ActivityLifeCircleListener listener);

    void addOnActivityResultListener(OnActivityResultManager.OnActivityResultListener listener);

    void removeOnActivityResultListener(OnActivityResultManager.OnActivityResultListener listener);

    void addOnNewIntentListener(OnNewIntentManager.OnNewIntentListener listener);

    void removeOnNewIntentListener(OnNewIntentManager.OnNewIntentListener listener);
}
