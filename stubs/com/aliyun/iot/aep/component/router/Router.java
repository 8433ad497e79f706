// Replacement for the router component: keeps URL handlers by regex and hands each URL to the first match.
package com.aliyun.iot.aep.component.router;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class Router {
    private static final String TAG = "Router";
    private static final Router INSTANCE = new Router();
    /** In registration order; regex handlers are asked before module handlers; a regex registered again gets the new handler. */
    private final Map<String, AsyncUrlHandler> regexHandlers = new LinkedHashMap<>();
    private final Map<String, AsyncUrlHandler> moduleHandlers = new LinkedHashMap<>();

    public static Router getInstance() {
        return INSTANCE;
    }

    public synchronized void registerRegexUrlHandler(String regex, AsyncUrlHandler handler) {
        regexHandlers.put(regex, handler);
    }

    public synchronized void registerModuleUrlHandler(String regex, AsyncUrlHandler handler) {
        moduleHandlers.put(regex, handler);
    }

    public boolean toUrl(Context context, String url, Bundle bundle) {
        return route(context, url, bundle, false, 0);
    }

    public boolean toUrl(Context context, String url, Bundle bundle, int requestCode) {
        return route(context, url, bundle, true, requestCode);
    }

    private boolean route(Context context, String url, Bundle bundle, boolean forResult, int requestCode) {
        AsyncUrlHandler handler = url == null ? null : match(regexHandlers, url);
        if (handler == null && url != null) {
            handler = match(moduleHandlers, url);
        }
        if (handler == null) {
            Log.w(TAG, "no handler for " + url);
            return false;
        }
        handler.doAction(context, url, bundle, forResult, requestCode,
                handled -> Log.i(TAG, "url " + url + " handled: " + handled));
        return true;
    }

    private synchronized AsyncUrlHandler match(Map<String, AsyncUrlHandler> handlers, String url) {
        for (Map.Entry<String, AsyncUrlHandler> e : new ArrayList<>(handlers.entrySet())) {
            if (Pattern.compile(e.getKey()).matcher(url).find()) {
                return e.getValue();
            }
        }
        return null;
    }
}
