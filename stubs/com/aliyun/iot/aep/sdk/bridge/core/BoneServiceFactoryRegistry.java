// Replacement for the Bone JS-bridge core's registry of service factories, one per SDK name.
package com.aliyun.iot.aep.sdk.bridge.core;

import com.aliyun.iot.aep.sdk.bridge.core.service.BoneServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BoneServiceFactoryRegistry {
    private static final Map<String, BoneServiceFactory> FACTORIES = new ConcurrentHashMap<>();

    /** Registers (or replaces) the factory of its SDK name. */
    public static void register(BoneServiceFactory factory) {
        FACTORIES.put(factory.getSDKName(), factory);
    }

    /** The factory of sdkName when it offers serviceName, else null. */
    public static BoneServiceFactory findBoneServiceFactory(String sdkName, String serviceName) {
        BoneServiceFactory factory = sdkName == null ? null : FACTORIES.get(sdkName);
        return factory != null && factory.getServiceNames().contains(serviceName) ? factory : null;
    }

    /** Every registered service as "sdkName/serviceName". */
    public static List<String> dump() {
        List<String> list = new ArrayList<>();
        for (BoneServiceFactory factory : FACTORIES.values()) {
            for (String service : factory.getServiceNames()) {
                list.add(factory.getSDKName() + "/" + service);
            }
        }
        return list;
    }
}
