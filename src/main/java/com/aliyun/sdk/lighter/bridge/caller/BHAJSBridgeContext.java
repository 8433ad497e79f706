/*
 * Implements the bridge's JSContext on top of a web view, the lifecycle, activity-result and
 * new-intent managers, and the message queue given by BHAJSBridgeCallImpl. Those collaborators are
 * held through weak references, and each method checks get() and quietly returns or yields null
 * when the target is gone. Each instance gets a random UUID as its id. Events are sent both to the
 * message queue and to the web view's fireEvent. The owner calls the lifecycle methods at the
 * bottom, which forward to the bridge's own manager types together with the current Activity.
 */
package com.aliyun.sdk.lighter.bridge.caller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.aliyun.iot.aep.sdk.bridge.core.context.ActivityLifeCircleManager;
import com.aliyun.iot.aep.sdk.bridge.core.context.JSContext;
import com.aliyun.iot.aep.sdk.bridge.core.context.OnActivityResultManager;
import com.aliyun.iot.aep.sdk.bridge.core.context.OnNewIntentManager;
import com.aliyun.sdk.lighter.bridge.caller.base.ActivityLifeCircleManagerImpl;
import com.aliyun.sdk.lighter.bridge.caller.base.OnActivityResultManagerImpl;
import com.aliyun.sdk.lighter.bridge.caller.queue.NativeToJsMessageQueue;
import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.json.JSONObject;

public class BHAJSBridgeContext implements JSContext {
    /**
     * A strong reference to the same web view, used only by emitter for fireEvent.
     */
    private IBHAWebView mWebView;
    private WeakReference<IBHAWebView> webViewWeakReference;
    private WeakReference<ActivityLifeCircleManager> activityLifeCircleManagerWeakReference;
    private WeakReference<OnActivityResultManager> onActivityResultManagerWeakReference;
    private WeakReference<OnNewIntentManager> onNewIntentManagerWeakReference;
    private WeakReference<NativeToJsMessageQueue> nativeToJsMessageQueueWeakReference;
    /**
     * A random UUID fixed at construction and returned by getId.
     */
    private String contextId;

    public BHAJSBridgeContext(IBHAWebView webView,
                              ActivityLifeCircleManager activityLifeCircleManager,
                              OnActivityResultManager onActivityResultManager,
                              OnNewIntentManager onNewIntentManager,
                              NativeToJsMessageQueue nativeToJsMessageQueue) {
        this.mWebView = webView;
        webViewWeakReference = new WeakReference<>(webView);
        activityLifeCircleManagerWeakReference = new WeakReference<>(activityLifeCircleManager);
        onActivityResultManagerWeakReference = new WeakReference<>(onActivityResultManager);
        onNewIntentManagerWeakReference = new WeakReference<>(onNewIntentManager);
        nativeToJsMessageQueueWeakReference = new WeakReference<>(nativeToJsMessageQueue);
        this.contextId = UUID.randomUUID().toString();
    }

    @Override
    public String getId() {
        return contextId;
    }

    @Override
    public Activity getCurrentActivity() {
        // Each accessor calls get() again after this check instead of keeping the result in a
        // local variable.
        if (webViewWeakReference.get() == null) {
            return null;
        }
        Context context = webViewWeakReference.get().getContext();
        // Returns null when the web view's context is not an Activity, for example when it is the
        // application context.
        if (context instanceof Activity) {
            return (Activity) context;
        }

        return null;
    }

    @Override
    public String getCurrentUrl() {
        if (webViewWeakReference.get() == null) {
            return null;
        }
        return webViewWeakReference.get().getUrl();
    }

    @Override
    public void emitter(String eventName, JSONObject event) {
        // Needs both the queue and the web view. The event goes to the queue first and is then
        // fired on the web view as JSON text.
        if (nativeToJsMessageQueueWeakReference.get() != null &&
                webViewWeakReference.get() != null) {
            nativeToJsMessageQueueWeakReference.get().sendEvent(eventName, event);
            try {
                // Exceptions from fireEvent are ignored, so the queue delivery above still stands.
                if (mWebView != null && mWebView instanceof IBHAWebView) {
                    mWebView.fireEvent(eventName, event.toString());
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void reload() {
        if (webViewWeakReference.get() == null) {
            return;
        }
        webViewWeakReference.get().reload();
    }

    @Override
    public void addActivityLifeCircleListener(ActivityLifeCircleManager.ActivityLifeCircleListener listener) {
        // If the manager has been collected, the listener is dropped without notice; the other add
        // and remove methods behave the same way.
        if (activityLifeCircleManagerWeakReference.get() == null) {
            return;
        }
        activityLifeCircleManagerWeakReference.get().addActivityLifeCircleListener(listener);
    }

    @Override
    public void removeActivityLifeCircleListener(ActivityLifeCircleManager.ActivityLifeCircleListener listener) {
        if (activityLifeCircleManagerWeakReference.get() == null) {
            return;
        }
        activityLifeCircleManagerWeakReference.get().removeActivityLifeCircleListener(listener);
    }

    @Override
    public void addOnActivityResultListener(OnActivityResultManager.OnActivityResultListener listener) {
        if (onActivityResultManagerWeakReference.get() == null) {
            return;
        }
        onActivityResultManagerWeakReference.get().addOnActivityResultListener(listener);
    }

    @Override
    public void removeOnActivityResultListener(OnActivityResultManager.OnActivityResultListener listener) {
        if (onActivityResultManagerWeakReference.get() == null) {
            return;
        }
        onActivityResultManagerWeakReference.get().removeOnActivityResultListener(listener);
    }

    @Override
    public void addOnNewIntentListener(OnNewIntentManager.OnNewIntentListener listener) {
        if (onNewIntentManagerWeakReference.get() == null) {
            return;
        }
        onNewIntentManagerWeakReference.get().addOnNewIntentListener(listener);
    }

    @Override
    public void removeOnNewIntentListener(OnNewIntentManager.OnNewIntentListener listener) {
        if (onNewIntentManagerWeakReference.get() == null) {
            return;
        }
        onNewIntentManagerWeakReference.get().removeOnNewIntentListener(listener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // instanceof is false for null, so a collected manager or a foreign implementation is
        // skipped.
        if (onActivityResultManagerWeakReference.get() instanceof OnActivityResultManagerImpl) {
            ((OnActivityResultManagerImpl) (onActivityResultManagerWeakReference.get())).onActivityResult(getCurrentActivity(), requestCode, resultCode, data);
        }
    }

    /** Like onActivityResult, these act only on the bridge's own manager type. */
    public void onPause() {
        if (activityLifeCircleManagerWeakReference.get() instanceof ActivityLifeCircleManagerImpl) {
            ((ActivityLifeCircleManagerImpl) (activityLifeCircleManagerWeakReference.get())).onPause(getCurrentActivity());
        }
    }

    public void onResume() {
        if (activityLifeCircleManagerWeakReference.get() instanceof ActivityLifeCircleManagerImpl) {
            ((ActivityLifeCircleManagerImpl) (activityLifeCircleManagerWeakReference.get())).onResume(getCurrentActivity());
        }
    }

    public void onDestroy() {
        // Destruction is reported to the activity-result manager along with the current Activity.
        if (onActivityResultManagerWeakReference.get() instanceof OnActivityResultManagerImpl) {
            ((OnActivityResultManagerImpl) (onActivityResultManagerWeakReference.get())).onDestroy(getCurrentActivity());
        }
    }
}
