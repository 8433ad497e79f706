/*
 * Creates an assets handler from the class held by BHAGlobal and forwards resource lookups to it,
 * returning null when no handler could be made.
 */
package com.aliyun.sdk.lighter.enhance;

import android.content.Context;

import com.aliyun.sdk.lighter.context.BHAGlobal;
import com.aliyun.sdk.lighter.protocol.IBHAAssetsHandler;

import java.util.Map;

/**
 * 通过 IBHAAssetsHandler 获取所需要的离线资源
 */

public class BHAOfflineResourceFetcher {
    private static final String TAG = "BHAOfflineResourceFetcher";
    private IBHAAssetsHandler mAssetsHandler = null;

    /**
     * The class needs an accessible no-argument constructor. If instantiation fails, the trace is
     * printed; if the object is not an IBHAAssetsHandler, it is dropped. In both cases
     * mAssetsHandler stays null.
     */
    public BHAOfflineResourceFetcher(Context context) {
        Class clazz = BHAGlobal.instance().assetsHandlerClazz();
        try {
            Object instance = clazz.newInstance();
            if (instance instanceof IBHAAssetsHandler) {
                mAssetsHandler = (IBHAAssetsHandler) instance;
                mAssetsHandler.setContext(context);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

    }


    /**
     * 通过 BHAAssets 获取需要的资源
     */
    public String requestRemoteResource(String key, Map<String, String> options) {
        if (mAssetsHandler != null) {
            return mAssetsHandler.getAsset(key, options);
        }
        return null;
    }
}
