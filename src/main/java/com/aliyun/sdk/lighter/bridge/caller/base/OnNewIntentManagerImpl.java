/*
 * Delivers new Intents reaching an Activity to registered listeners, in the order they were added.
 * The list is its own lock. Adding rejects null or already-present listeners, removing skips
 * absent ones, and onDestroy clears everything without notifying anyone. Dispatch iterates a
 * snapshot and logs any listener's exception before moving on.
 */
package com.aliyun.sdk.lighter.bridge.caller.base;

import android.app.Activity;
import android.content.Intent;

import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.iot.aep.sdk.bridge.core.context.OnNewIntentManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class OnNewIntentManagerImpl implements OnNewIntentManager {
    /**
     * A LinkedList keeps insertion order, and the ArrayList copy made during dispatch preserves
     * it.
     */
    final List<OnNewIntentListener> listeners = new LinkedList<>();
    private final static String TAG = "OnNewIntentManagerImpl";

    @Override
    public void addOnNewIntentListener(OnNewIntentListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener can not be null");
        }

        synchronized (listeners) {
            // Duplicates are detected with equals, under the same lock as the add.
            if (listeners.contains(listener)) {
                throw new IllegalArgumentException("listener has been added");
            }
            listeners.add(listener);

        }
    }

    @Override
    public void removeOnNewIntentListener(OnNewIntentListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("listener can not be null");
        }

        synchronized (listeners) {

            if (!listeners.contains(listener)) {
                // ignore
                return;
            }

            listeners.remove(listener);
        }

    }

    public void onNewIntent(Activity activity, Intent intent) {
        List<OnNewIntentListener> list;
        synchronized (listeners) {
            // The snapshot lets a listener unregister itself inside onNewIntent without disturbing
            // this loop.
            list = new ArrayList<>(listeners);
        }

        for (OnNewIntentListener listener : list) {
            try {
                listener.onNewIntent(activity, intent);
            } catch (Exception e) {
                ALog.e(TAG, "exception happens when call OnNewIntentListener.onNewIntent(Activity activity, Intent intent)");
                e.printStackTrace();
            }
        }

    }

    public void onDestroy(Activity activity) {
        // After this call the manager delivers nothing until listeners are added again.
        synchronized (listeners) {
            listeners.clear();
        }

    }
}
