/*
 * Carries a container's title bar handler and web view factory, set through its Builder.
 */
package com.aliyun.sdk.lighter.context.adaptor;

import com.aliyun.sdk.lighter.protocol.IBHATitleBarHandler;
import com.aliyun.sdk.lighter.protocol.IBHAWebViewFactory;

public class BHAContainerAdaptor {
    private IBHATitleBarHandler mTitleBarHandler;
    private IBHAWebViewFactory mWebViewFactory;

    /**
     * Private, so instances come only from Builder.
     */
    private BHAContainerAdaptor() {

    }

    public IBHATitleBarHandler getTitleBarHandler() {
        return mTitleBarHandler;
    }

    public IBHAWebViewFactory getWebViewFactory() {
        return mWebViewFactory;
    }

    /**
     * The instance is created together with the Builder, and build() returns it without copying,
     * so later setter calls still change an adaptor already built.
     */
    public static class Builder {
        private BHAContainerAdaptor mAdapter = new BHAContainerAdaptor();
        public Builder setTitleBar(IBHATitleBarHandler titleBar) {
            mAdapter.mTitleBarHandler = titleBar;
            return this;
        }

        public Builder setWebViewFactory(IBHAWebViewFactory factory) {
            mAdapter.mWebViewFactory = factory;
            return this;
        }

        public BHAContainerAdaptor build() {
            return mAdapter;
        }
    }
}
