package com.aliyun.sdk.lighter.runtime;

import androidx.fragment.app.FragmentManager;

/**
 * An activity that hosts an IBHAContainer.
 */
public interface IBHAContainerProxy {
    IBHAContainer getContainer();

    FragmentManager getContainerFragmentManager();
}
