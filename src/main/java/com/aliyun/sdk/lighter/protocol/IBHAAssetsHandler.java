package com.aliyun.sdk.lighter.protocol;

import android.content.Context;

import java.util.Map;

/**
 * Fetches an offline resource; made by reflection, so implementors need a public no-arg constructor.
 */
public interface IBHAAssetsHandler {
    void setContext(Context context);

    String getAsset(String url, Map<String, String> headers);
}
