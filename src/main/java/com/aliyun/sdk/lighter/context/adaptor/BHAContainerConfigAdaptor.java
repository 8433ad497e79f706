/*
 * Wraps a single IBHAContainerConfig, built through its nested Builder because the constructor is
 * private.
 */
package com.aliyun.sdk.lighter.context.adaptor;

import com.aliyun.sdk.lighter.protocol.IBHAContainerConfig;

public class BHAContainerConfigAdaptor {
    private IBHAContainerConfig mConfig;

    private BHAContainerConfigAdaptor() {

    }

    public IBHAContainerConfig getConfig() {
        return mConfig;
    }

    /**
     * build() returns the one instance made with this Builder; a config never set stays null.
     */
    public static class Builder {
        private BHAContainerConfigAdaptor mAdapter = new BHAContainerConfigAdaptor();

        public Builder setConfig(IBHAContainerConfig containerConfig) {
            mAdapter.mConfig = containerConfig;
            return this;
        }

        public BHAContainerConfigAdaptor build() {
            return mAdapter;
        }
    }
}
