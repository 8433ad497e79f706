// Replacement for the Bone JS-bridge core's service instances: one instance per service id
// ("sdkName/serviceName") for this manager, made by the registered factory on first use.
package com.aliyun.iot.aep.sdk.bridge.core;

import android.content.Context;

import com.aliyun.iot.aep.sdk.bridge.core.service.BoneServiceFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BoneServiceInstanceManager {
    private final Context context;
    private final Map<String, Object> instances = new ConcurrentHashMap<>();

    public BoneServiceInstanceManager(Context context) {
        this.context = context;
    }

    /** The id of a registered service, or "" when no factory offers it. */
    public String getServiceId(String sdkName, String serviceName) {
        return BoneServiceFactoryRegistry.findBoneServiceFactory(sdkName, serviceName) == null ? "" : sdkName + "/" + serviceName;
    }

    /** The service's instance, made on first use; null for an id no factory offers. */
    public synchronized Object getServiceInstance(String serviceId) throws ReflectiveOperationException {
        Object instance = instances.get(serviceId);
        int slash = serviceId.lastIndexOf('/');
        if (instance == null && slash > 0) {
            String serviceName = serviceId.substring(slash + 1);
            BoneServiceFactory factory = BoneServiceFactoryRegistry.findBoneServiceFactory(serviceId.substring(0, slash), serviceName);
            if (factory != null) {
                instance = factory.createService(serviceName, context);
                instances.put(serviceId, instance);
            }
        }
        return instance;
    }
}
