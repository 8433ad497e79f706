/*
 * Relays Activity start, resume, pause and stop events to registered listeners held in one list
 * that doubles as its own lock. Adding rejects null and duplicate listeners, while removing
 * ignores unknown ones. Each dispatch copies the list under the lock and calls the listeners
 * outside it, logging any listener's exception and going on to the next. onDestroy drops every
 * registration instead of forwarding the event.
 */
package com.aliyun.sdk.lighter.bridge.caller.base;

import android.app.Activity;

import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.iot.aep.sdk.bridge.core.context.ActivityLifeCircleManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ActivityLifeCircleManagerImpl implements ActivityLifeCircleManager {

    /**
     * Every read or write of this list is done inside synchronized on the list itself.
     */
    final List<ActivityLifeCircleListener> listeners = new LinkedList<>();
    private final static String TAG = "ActivityLifeCircleManagerImpl";

    @Override
    public void addActivityLifeCircleListener(ActivityLifeCircleListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("listener can not be null");
        }

        // The contains check and the add share one lock, so two threads cannot both pass the test
        // and add an equal listener twice; equality is decided by equals.
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                throw new IllegalArgumentException("listener has been added");
            }
            listeners.add(listener);

        }

    }

    @Override
    public void removeActivityLifeCircleListener(ActivityLifeCircleListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener can not be null");
        }

        synchronized (listeners) {

            // Removing a listener that was never registered does nothing, unlike adding one twice,
            // which throws.
            if (!listeners.contains(listener)) {
                // ignore
                return;
            }

            listeners.remove(listener);
        }
    }

    public void onStart(Activity activity) {
        List<ActivityLifeCircleListener> list;
        synchronized (listeners) {
            // Iterating a snapshot lets a listener remove itself or add another during onStart
            // without a ConcurrentModificationException; such a change applies from the next
            // event.
            list = new ArrayList<>(listeners);
        }

        for (ActivityLifeCircleListener listener : list) {
            // A listener that throws does not keep later listeners from being called.
            try {
                listener.onStart(activity);
            } catch (Exception e) {
                ALog.e(TAG, "exception happens when call ActivityLifeCircleListener.onStart(Activity activity);");
                e.printStackTrace();
            }
        }

    }

    public void onResume(Activity activity) {
        List<ActivityLifeCircleListener> list;
        synchronized (listeners) {
            list = new ArrayList<>(listeners);
        }

        for (ActivityLifeCircleListener listener : list) {
            try {
                listener.onResume(activity);
            } catch (Exception e) {
                ALog.e(TAG, "exception happens when call ActivityLifeCircleListener.onStart(Activity activity);");
                e.printStackTrace();
            }
        }

    }

    public void onPause(Activity activity) {
        List<ActivityLifeCircleListener> list;
        synchronized (listeners) {
            list = new ArrayList<>(listeners);
        }

        for (ActivityLifeCircleListener listener : list) {
            try {
                listener.onPause(activity);
            } catch (Exception e) {
                ALog.e(TAG, "exception happens when call ActivityLifeCircleListener.onStart(Activity activity);");
                e.printStackTrace();
            }
        }

    }

    public void onStop(Activity activity) {
        List<ActivityLifeCircleListener> list;
        synchronized (listeners) {
            list = new ArrayList<>(listeners);
        }

        for (ActivityLifeCircleListener listener : list) {
            try {
                listener.onStop(activity);
            } catch (Exception e) {
                ALog.e(TAG, "exception happens when call ActivityLifeCircleListener.onStart(Activity activity);");
                e.printStackTrace();
            }
        }

    }

    public void onDestroy(Activity activity) {
        // Listeners get no destroy callback; the list is emptied, so they must register again to
        // receive later events.
        synchronized (listeners) {
            listeners.clear();
        }

    }
}
