/*
 * Forwards Activity result callbacks to registered listeners kept in a list that is also its own
 * lock. Adding rejects null and duplicate listeners, and removing ignores unknown ones.
 * onActivityResult passes requestCode, resultCode and data unchanged to a copy of the list, so
 * listeners may register or unregister during delivery. A listener's exception is logged and
 * delivery continues, and onDestroy empties the list.
 */
package com.aliyun.sdk.lighter.bridge.caller.base;

import android.app.Activity;
import android.content.Intent;

import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.iot.aep.sdk.bridge.core.context.OnActivityResultManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class OnActivityResultManagerImpl implements OnActivityResultManager {

    final List<OnActivityResultListener> listeners = new LinkedList<>();
    private final static String TAG = "OnActivityResultManagerImpl";

    @Override
    public void addOnActivityResultListener(OnActivityResultListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener can not be null");
        }

        // The check and the insert share one lock, so concurrent adds of an equal listener cannot
        // both succeed.
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                throw new IllegalArgumentException("listener has been added");
            }
            listeners.add(listener);

        }


    }

    @Override
    public void removeOnActivityResultListener(OnActivityResultListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("listener can not be null");
        }

        synchronized (listeners) {

            // An absent listener is skipped silently rather than reported.
            if (!listeners.contains(listener)) {
                // ignore
                return;
            }

            listeners.remove(listener);
        }

    }


    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        List<OnActivityResultListener> list;
        synchronized (listeners) {
            // The list is copied under the lock and called outside it, so a slow listener never
            // holds the lock, and removals made during delivery take effect from the next result.
            list = new ArrayList<>(listeners);
        }

        for (OnActivityResultListener listener : list) {
            try {
                listener.onActivityResult(activity, requestCode, resultCode, data);
            } catch (Exception e) {
                ALog.e(TAG, "exception happens when call ActivityLifeCircleListener.onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)");
                e.printStackTrace();
            }
        }

    }

    public void onDestroy(Activity activity) {
        // Registrations do not survive destroy; listeners must be added again.
        synchronized (listeners) {
            listeners.clear();
        }

    }
}
