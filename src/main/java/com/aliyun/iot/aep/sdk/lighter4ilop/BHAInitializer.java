/*
 * Sets up the lighter SDK once per process. init hands BHAGlobal the application and an adaptor
 * built from this package's handlers and a web view factory. It then copies three environment
 * strings from envMap into BHAEnvironment, calls BHAGlobal.setup() and marks BHAGlobal inited. A
 * static flag and BHAGlobal's own inited state both keep the setup from running twice, and a
 * failure clears the flag so that the next init call tries again.
 */
package com.aliyun.iot.aep.sdk.lighter4ilop;

import android.app.Application;
import android.util.Log;

import com.aliyun.iot.aep.sdk.lighter4ilop.handler.BHAAssetsHandler;
import com.aliyun.iot.aep.sdk.lighter4ilop.handler.BHAConfigHandler;
import com.aliyun.iot.aep.sdk.lighter4ilop.handler.BHAImageLoader;
import com.aliyun.iot.aep.sdk.lighter4ilop.handler.BHALogHandler;
import com.aliyun.iot.aep.sdk.lighter4ilop.handler.BHALoggerHandler;
import com.aliyun.iot.aep.sdk.lighter4ilop.handler.BHANetworkHandler;
import com.aliyun.iot.aep.sdk.lighter4ilop.handler.BHATitleBarHandler;
import com.aliyun.iot.aep.sdk.lighter4ilop.handler.BHAToastUtils;
import com.aliyun.sdk.lighter.context.BHAEnvironment;
import com.aliyun.sdk.lighter.context.BHAGlobal;
import com.aliyun.sdk.lighter.context.adaptor.BHAAdaptor;
import com.aliyun.sdk.lighter.context.adaptor.BHAContainerAdaptor;
import com.aliyun.sdk.lighter.protocol.IBHAWebViewFactory;
import com.aliyun.sdk.lighter.runtime.BHAContainerModel;
import com.aliyun.sdk.lighter.webview.impl.BHAAndroidWebView;
import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class BHAInitializer {
    /**
     * Keys read from the envMap passed to init; only String values stored under them are used.
     */
    public final static String languageKey = "language";
    public final static String appEnvKey = "appEnv";
    public final static String apiGateWayKey = "apiGateWay";


    /**
     * The first caller sets this to true before any setup work runs. A setup that throws sets it
     * back to false, so a later call runs the setup again.
     */
    private static volatile AtomicBoolean sHasInited = new AtomicBoolean(false);

    /**
     * Package-private, so code outside this package reaches the class only through its static
     * members.
     */
    BHAInitializer() {}

    /**
     * initialize the SDK
     *
     * @param application current application instance
     */
    public static void init(Application application, HashMap<String, Object> envMap) {
        // 添加防护，确保只初始化一次
        Log.e("BHA", "BHAInitializer pkg name:" + application.getPackageName()+ ", inited"+sHasInited.get());
        // This quick read lets every caller after the first return at once. The compareAndSet
        // below still settles a race: of two threads that pass this check together, only one runs
        // the setup, and the other returns without waiting for it to finish.
        if (sHasInited.get()) {
            return;
        }
        if (sHasInited.compareAndSet(false, true)) {
            try {
                // If BHAGlobal was already set up by other code, init returns here with sHasInited
                // left true, so later init calls also stop at the first check.
                if (BHAGlobal.instance().inited()) {
                    // already inited all services
                    return;
                }
                BHAGlobal.instance().setContext(application);
                Map innerMap = BHAEnvironment.getBHAEnvironment(application.getApplicationContext()).getInnerMap();
                // start init
                BHAGlobal.instance().setAdapter(new BHAAdaptor.Builder()
                        .setBHAEnvironmentOptions(innerMap)
                        .setImageLoader(new BHAImageLoader())
                        .setNetworkHandler(new BHANetworkHandler())
                        .setLogHandler(new BHALogHandler())
                        .setBHALoggerHandler(new BHALoggerHandler())
                        .setAssetsHandler(BHAAssetsHandler.class)
                        .setConfigHandler(new BHAConfigHandler())
                        .setToastUtils(new BHAToastUtils())
                        .setContainerAdapter(new BHAContainerAdaptor.Builder()
                                .setTitleBar(new BHATitleBarHandler())
                                .setWebViewFactory(new IBHAWebViewFactory() {
                                    @Override
                                    public IBHAWebView newInstance(BHAContainerModel model) {
                                        // Each container gets its own BHAAndroidWebView, built
                                        // from that container's model.
                                        return new BHAAndroidWebView(model);
                                    }
                                }).build())
                        .build());
                // init enviroment
                String env = envMap.get(appEnvKey) == null ? "" : (envMap.get(appEnvKey) instanceof String ? envMap.get(appEnvKey).toString() : "");
                String apiGateWay = envMap.get(apiGateWayKey) == null ? "" : (envMap.get(apiGateWayKey) instanceof String ? envMap.get(apiGateWayKey).toString() : "");
                String language = envMap.get(languageKey) == null ? "" : (envMap.get(languageKey) instanceof String ? envMap.get(languageKey).toString() : "");
                // Each of the three values is the empty string when envMap lacks the key or maps
                // it to a non-String. For example, {appEnv: 1, language: "en"} gives env "" and
                // language "en". A null envMap throws inside the try block, so it also clears the
                // flag and is rethrown.
                BHAEnvironment.setAppEnv(env);
                BHAEnvironment.setApiGateWay(apiGateWay);
                BHAEnvironment.setLanguage(language);
                // setup
                BHAGlobal.setup();
                //  init done
                BHAGlobal.instance().setInited(true);
                Log.e("BHA","BHA initialized success");
            } catch (Exception e) {
                // A failed setup clears the flag, so a later call runs it again, and is rethrown,
                // so the caller can tell that init failed.
                e.printStackTrace();
                sHasInited.set(false);
                throw e;
            }
        }
    }


}
