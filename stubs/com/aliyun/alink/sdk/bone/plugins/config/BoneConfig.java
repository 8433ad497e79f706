// Stand-in for the Bone SDK's configuration: a key-value store.
package com.aliyun.alink.sdk.bone.plugins.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BoneConfig {
    private static final Map<String, String> values = new ConcurrentHashMap<>();

    private BoneConfig() {
    }

    public static void set(String key, String value) {
        values.put(key, value);
    }
}
