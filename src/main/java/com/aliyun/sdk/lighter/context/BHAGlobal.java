/*
 * Keeps one process-wide instance holding the initialized flag, the application context and the
 * handler registry. Each handler getter reads the current adaptor and asks it for that handler, so
 * a later setAdapter changes what every getter returns. The fields are volatile, so values set on
 * one thread are seen by reads on others. The static setup only registers the bridge plugin with
 * BHAPluginManager and touches none of the instance state.
 */
package com.aliyun.sdk.lighter.context;

import android.content.Context;

import com.aliyun.sdk.lighter.bridge.BHAPluginManager;
import com.aliyun.sdk.lighter.bridge.caller.BHAJSBridgeCall;
import com.aliyun.sdk.lighter.context.adaptor.BHAAdaptor;
import com.aliyun.sdk.lighter.context.adaptor.BHAContainerAdaptor;
import com.aliyun.sdk.lighter.protocol.IBHAConfig;
import com.aliyun.sdk.lighter.protocol.IBHAContainerConfig;
import com.aliyun.sdk.lighter.protocol.IBHAImageLoader;
import com.aliyun.sdk.lighter.protocol.IBHALogHandler;
import com.aliyun.sdk.lighter.protocol.IBHALoggerHandler;
import com.aliyun.sdk.lighter.protocol.IBHANetworkHandler;
import com.aliyun.sdk.lighter.protocol.IBHAToastUtils;

/**
 * Process-wide holder of the application context and the handler registry (BHAAdaptor). Each
 * handler getter gives null while no adaptor, or no such handler, is set.
 */
public class BHAGlobal {
    /**
     * Created eagerly, so instance() never returns null and needs no locking.
     */
    private static final BHAGlobal sInstance = new BHAGlobal();
    private volatile boolean mInited;
    private volatile Context mContext;
    private volatile BHAAdaptor mAdapter;

    public static BHAGlobal instance() {
        return sInstance;
    }

    /**
     * Registers the built-in JS plugins: the Bone services bridge under the "BoneBridge" namespace.
     */
    public static void setup() {
        BHAPluginManager.register("BoneBridge", BHAJSBridgeCall.class);
    }

    public boolean inited() {
        return mInited;
    }

    public void setInited(boolean inited) {
        mInited = inited;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Context context() {
        return mContext;
    }

    public void setAdapter(BHAAdaptor adapter) {
        mAdapter = adapter;
    }

    public BHAAdaptor adapter() {
        return mAdapter;
    }

    public BHAContainerAdaptor containerAdapter() {
        return mAdapter == null ? null : mAdapter.getContainerAdaptor();
    }

    public IBHAContainerConfig containerConfig() {
        // Reads the volatile field once into a local, so the null check and the calls use the same
        // adaptor even if setAdapter runs in between.
        BHAAdaptor a = mAdapter;
        // A missing config adaptor gives null. Otherwise its getConfig result is returned as is,
        // which may itself be null.
        return a == null || a.getContainerConfigAdaptor() == null ? null : a.getContainerConfigAdaptor().getConfig();
    }

    public IBHALoggerHandler loggerHandler() {
        return mAdapter == null ? null : mAdapter.getLoggerHandler();
    }

    public IBHALogHandler logHandler() {
        return mAdapter == null ? null : mAdapter.getLogHandler();
    }

    public IBHAImageLoader imageLoader() {
        return mAdapter == null ? null : mAdapter.getImageLoader();
    }

    public IBHANetworkHandler networkHandler() {
        return mAdapter == null ? null : mAdapter.getNetworkHandler();
    }

    public IBHAConfig configHandler() {
        return mAdapter == null ? null : mAdapter.getConfigHanlder();
    }

    public IBHAToastUtils toastUtils() {
        return mAdapter == null ? null : mAdapter.getToastUtils();
    }

    /**
     * Gives a Class, not an instance, and the raw type leaves the handler type unchecked.
     */
    public Class assetsHandlerClazz() {
        return mAdapter == null ? null : mAdapter.getAssetsHandlerClazz();
    }
}
