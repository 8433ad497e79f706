// Replacement for the Bone JS-bridge core's new-intent listener registry.
package com.aliyun.iot.aep.sdk.bridge.core.context;

import android.app.Activity;
import android.content.Intent;

public interface OnNewIntentManager {
    void addOnNewIntentListener(OnNewIntentListener listener);

    void removeOnNewIntentListener(OnNewIntentListener listener);

    interface OnNewIntentListener {
        void onNewIntent(Activity activity, Intent intent);
    }
}
