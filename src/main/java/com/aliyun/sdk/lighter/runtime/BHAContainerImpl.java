/*
 * Concrete container that passes its BHARootActivity to BHAbstractContainer and adds no behaviour
 * of its own.
 */
package com.aliyun.sdk.lighter.runtime;

import com.aliyun.sdk.lighter.runtime.activity.BHARootActivity;

public class BHAContainerImpl extends BHAbstractContainer {
    private static final String TAG = "BHAContainerImpl";

    public BHAContainerImpl(BHARootActivity activity) {
        super(activity);
    }
}
