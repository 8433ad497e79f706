/*
 * Holds the handlers and adaptors that the BHA runtime is set up with: monitor, logging, image
 * loading, networking, toasts, configuration, package resources, container parts and an assets
 * handler class. Builder fills one BHAAdaptor instance field by field, and build() hands back that
 * same instance. A few members can also be replaced later through public setters on the adaptor
 * itself. Getters return whatever was stored, so any member never set reads as null.
 */
package com.aliyun.sdk.lighter.context.adaptor;

import com.aliyun.sdk.lighter.protocol.IBHAConfig;
import com.aliyun.sdk.lighter.protocol.IBHAImageLoader;
import com.aliyun.sdk.lighter.protocol.IBHALogHandler;
import com.aliyun.sdk.lighter.protocol.IBHALoggerHandler;
import com.aliyun.sdk.lighter.protocol.IBHAMonitor;
import com.aliyun.sdk.lighter.protocol.IBHANetworkHandler;
import com.aliyun.sdk.lighter.protocol.IBHAPackageResourceHandler;
import com.aliyun.sdk.lighter.protocol.IBHAToastUtils;
import com.aliyun.sdk.lighter.runtime.IBHAContainerHandler;

import java.util.Map;

/**
 * 提供BHA需要的长远适配接口
 */
public class BHAAdaptor {
    /**
     * Written only by Builder, which as a nested class reaches these private fields directly. The
     * adaptor has getters but no setters for the fields from here down to mNetworkHandler;
     * mToastUtils also has a public setter.
     */
    private IBHALogHandler mLogHandler;
    private IBHAMonitor mMonitor;
    private Map<String, String> mEnvOptions;
    private IBHAImageLoader mImageLoader;
    private IBHANetworkHandler mNetworkHandler;
    private IBHAToastUtils mToastUtils;

    /**
     * Of these three, mConfigHandler can be set through both Builder and a public setter.
     * mPackageResourceHandler can be set only through its public setter, and mLoggerHandler only
     * through Builder.
     */
    private IBHAConfig mConfigHandler;
    private IBHAPackageResourceHandler mPackageResourceHandler;
    private IBHALoggerHandler mLoggerHandler;

    /**
     * mContainerAdaptor and mPrefetchDataAdapter come only from Builder; mContainerConfigAdaptor
     * has no Builder method and is set only through setContainerConfigAdaptor.
     */
    private BHAContainerAdaptor mContainerAdaptor;
    private BHAPrefetchDataAdaptor mPrefetchDataAdapter;
    private BHAContainerConfigAdaptor mContainerConfigAdaptor;

    /**
     * Stored as a raw Class rather than an instance, so whoever reads it must create the handler
     * itself.
     */
    private Class mAssetsHandlerClazz;

    /**
     * Written only by setTabContainerHandler, which is the setter matching getContainerHandler
     * despite the different name.
     */
    private IBHAContainerHandler mContainerHandler;

    public IBHAMonitor getMonitor() {
        return mMonitor;
    }

    public Map<String, String> getEnvOptions() {
        return mEnvOptions;
    }

    public IBHAImageLoader getImageLoader() {
        return mImageLoader;
    }

    public IBHALogHandler getLogHandler() {
        return mLogHandler;
    }

    public IBHALoggerHandler getLoggerHandler() {
        return mLoggerHandler;
    }

    public BHAPrefetchDataAdaptor getPrefetchDataAdapter() {
        return mPrefetchDataAdapter;
    }

    public IBHAToastUtils getToastUtils() {
        return mToastUtils;
    }

    public void setToastUtils(IBHAToastUtils toastUtils) {
        this.mToastUtils = toastUtils;
    }

    public IBHAConfig getConfigHanlder() {
        return mConfigHandler;
    }

    public void setConfigHanlder(IBHAConfig mConfigHandler) {
        this.mConfigHandler = mConfigHandler;
    }

    public BHAContainerAdaptor getContainerAdaptor() {
        return mContainerAdaptor;
    }

    public IBHAPackageResourceHandler getPackageResourceHandler() {
        return mPackageResourceHandler;
    }

    public IBHANetworkHandler getNetworkHandler() {return mNetworkHandler;}

    public void setPackageResourceHandler(IBHAPackageResourceHandler mPackageResourceHandler) {
        this.mPackageResourceHandler = mPackageResourceHandler;
    }

    public BHAContainerConfigAdaptor getContainerConfigAdaptor() {
        return mContainerConfigAdaptor;
    }

    public void setContainerConfigAdaptor(BHAContainerConfigAdaptor mContainerConfigAdaptor) {
        this.mContainerConfigAdaptor = mContainerConfigAdaptor;
    }

    public IBHAContainerHandler getContainerHandler() {return mContainerHandler; }

    public void setTabContainerHandler(IBHAContainerHandler handler) {mContainerHandler = handler; }

    public Class getAssetsHandlerClazz() {return  mAssetsHandlerClazz; }

    /**
     * Creates its BHAAdaptor up front, and every setter writes straight into it. As a result,
     * build() returns the same object each time, and calling a setter after build() changes the
     * adaptor already handed out.
     */
    public static class Builder {
        private BHAAdaptor mAdapter;
        public Builder() {
            mAdapter = new BHAAdaptor();
        }

        public Builder setMonitorHandler(IBHAMonitor monitorHandlelr) {
            mAdapter.mMonitor = monitorHandlelr;
            return this;
        }

        public Builder setConfigHandler(IBHAConfig configHandler) {
            mAdapter.mConfigHandler = configHandler;
            return this;
        }

        public Builder setContainerAdapter(BHAContainerAdaptor adapter) {
            mAdapter.mContainerAdaptor = adapter;
            return this;
        }

        public Builder setPrefetchDataAdapter(BHAPrefetchDataAdaptor adapter) {
            mAdapter.mPrefetchDataAdapter = adapter;
            return this;
        }

        public Builder setBHAEnvironmentOptions(Map<String, String> options) {
            mAdapter.mEnvOptions = options;
            return this;
        }

        public Builder setLogHandler(IBHALogHandler logHandler) {
            mAdapter.mLogHandler = logHandler;
            return this;
        }

        public Builder setImageLoader(IBHAImageLoader imageLoader) {
            mAdapter.mImageLoader = imageLoader;
            return this;
        }

        public Builder setAssetsHandler(Class assetsHandlerClazz) {
            mAdapter.mAssetsHandlerClazz = assetsHandlerClazz;
            return this;
        }

        public Builder setBHALoggerHandler(IBHALoggerHandler loggerHandler) {
            mAdapter.mLoggerHandler = loggerHandler;
            return this;

        }

        public Builder setNetworkHandler(IBHANetworkHandler networkHandler) {
            mAdapter.mNetworkHandler = networkHandler;
            return this;
        }

        public Builder setToastUtils(IBHAToastUtils utils) {
            mAdapter.mToastUtils = utils;
            return this;
        }

        /**
         * Nothing is checked here: members left unset stay null.
         */
        public BHAAdaptor build() {
            return mAdapter;
        }
    }
}
