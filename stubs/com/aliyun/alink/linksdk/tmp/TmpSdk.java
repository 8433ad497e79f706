// Stand-in for the thing-model SDK's entry point: keeps the ability settings it is given.
package com.aliyun.alink.linksdk.tmp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TmpSdk {
    private static final Map<String, String> ABILITY_CONFIG = new ConcurrentHashMap<>();

    public static void setTmpAbilityConfigMap(String key, String value) {
        ABILITY_CONFIG.put(key, value);
    }
}
