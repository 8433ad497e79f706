// Stand-in for the RN panel container's plugin loader (a host, plain): a load reports progress on the main
// thread, then success, after which the plugin counts as loaded.
package com.aliyun.alink.page.rn.preload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BonePluginLoadHelper {
    private static final Set<String> LOADED = ConcurrentHashMap.newKeySet();

    public BonePluginLoadHelper(Context context) {
    }

    public boolean isLoaded(String pluginCode) {
        return pluginCode != null && LOADED.contains(pluginCode);
    }

    public void loadPlugin(String pluginCode, OnLoadProgressChangedListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (pluginCode == null || pluginCode.isEmpty()) {
            main.post(() -> listener.onFailure(-1, "no plugin code"));
            return;
        }
        for (int progress = 25; progress <= 100; progress += 25) {
            final int p = progress;
            main.post(() -> listener.onLoadProgressChange(p));
        }
        main.post(() -> {
            LOADED.add(pluginCode);
            listener.onSuccess();
        });
    }
}
