// Replacement for the Bone JS-bridge core's activity lifecycle listener registry.
package com.aliyun.iot.aep.sdk.bridge.core.context;

import android.app.Activity;

public interface ActivityLifeCircleManager {
    void addActivityLifeCircleListener(ActivityLifeCircleListener listener);

    void removeActivityLifeCircleListener(ActivityLifeCircleListener listener);

    interface ActivityLifeCircleListener {
        void onStart(Activity activity);

        void onResume(Activity activity);

        void onPause(Activity activity);

        void onStop(Activity activity);
    }
}
