/*
 * Keeps one process-wide list of runtime event subscribers and delivers each RuntimeEvent
 * synchronously to those whose type list contains the event's type. Subscribers are held through
 * weak references, so the center does not keep them alive. Cleared entries are skipped on send and
 * pruned on unregister. List changes happen under a lock on the list, while delivery runs over a
 * copy outside the lock.
 */
package com.aliyun.tg.runtime.event;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runtime 消息中心
 */
public class RuntimeEventCenter {

    private static final String TAG = "RuntimeEventCenter";

    /**
     * Guarded by its own monitor; entries are unique by subscriber identity.
     */
    private final List<WeakReference<IRuntimeEventSubscriber>> mRuntimeEventSubscribers = new ArrayList<>();

    /**
     * The instance is created on the first getInstance call, and JVM class initialization makes
     * that happen once across threads.
     */
    private static class RuntimeEventCenterHolder {
        private static RuntimeEventCenter INSTANCE = new RuntimeEventCenter();
    }

    public static RuntimeEventCenter getInstance() {
        return RuntimeEventCenterHolder.INSTANCE;
    }

    private RuntimeEventCenter() {

    }

    /**
     * 注册事件订阅者
     */
    public void registerEventSubscriber(IRuntimeEventSubscriber subscriber) {
        Log.d(TAG, "registerEventSubscriber");
        if (subscriber == null) {
            return;
        }
        synchronized (mRuntimeEventSubscribers) {
            for (WeakReference<IRuntimeEventSubscriber> refSubscriber : mRuntimeEventSubscribers) {
                // Identity check, so registering the same object twice is a no-op; equal but
                // distinct objects are both kept.
                if (refSubscriber != null && refSubscriber.get() == subscriber) {
                    return;
                }
            }
            mRuntimeEventSubscribers.add(new WeakReference<>(subscriber));
        }
    }

    /**
     * 反注册事件订阅者
     */
    public void unRegisterEventSubscriber(IRuntimeEventSubscriber subscriber) {
        Log.d(TAG, "unRegisterEventSubscriber");
        if (subscriber == null) {
            return;
        }
        synchronized (mRuntimeEventSubscribers) {
            Iterator<WeakReference<IRuntimeEventSubscriber>> iterator = mRuntimeEventSubscribers.iterator();
            while (iterator.hasNext()) {
                WeakReference<IRuntimeEventSubscriber> rtSubscriber = iterator.next();
                // Also drops entries whose subscriber has been collected.
                if (rtSubscriber != null && (rtSubscriber.get() == null || rtSubscriber.get() == subscriber)) {
                    iterator.remove();
                    Log.d(TAG, "unRegisterEventSubscriber " + subscriber + " success");
                }
            }
        }
    }

    /**
     * 发送消息
     */
    public void sendEvent(RuntimeEvent event) {
        Log.d(TAG, "sendEvent");
        if (event == null) {
            return;
        }
        Log.d(TAG, "sendEvent: event = " + event.getType());
        List<WeakReference<IRuntimeEventSubscriber>> refSubscribers;
        synchronized (mRuntimeEventSubscribers) {
            // Dispatching over a snapshot lets a subscriber register or unregister from onEvent
            // without a ConcurrentModificationException, and keeps the lock free during callbacks.
            refSubscribers = new ArrayList<>(mRuntimeEventSubscribers);
        }
        for (WeakReference<IRuntimeEventSubscriber> refSubscriber : refSubscribers) {
            IRuntimeEventSubscriber subscriber = refSubscriber != null ? refSubscriber.get() : null;
            // A subscriber with a null type list receives nothing; onEvent runs on the sender's
            // thread.
            if (subscriber != null && subscriber.getTypeList() != null
                && subscriber.getTypeList().contains(event.getType()) ) {
                subscriber.onEvent(event);
            }
        }
    }
}
