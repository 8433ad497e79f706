// Replacement for the Bone JS-bridge core's service factory: one SDK's services (name -> class), their
// public methods, and new instances (a (Context) constructor is preferred to a no-argument one).
package com.aliyun.iot.aep.sdk.bridge.core.service;

import android.content.Context;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BoneServiceFactory {
    private final String sdkName;
    private final String sdkVersion;
    private final Map<String, Class<?>> services = new LinkedHashMap<>();

    public BoneServiceFactory(String sdkName, String sdkVersion) {
        this.sdkName = sdkName;
        this.sdkVersion = sdkVersion;
    }

    public BoneServiceFactory addService(String serviceName, Class<?> serviceClass) {
        services.put(serviceName, serviceClass);
        return this;
    }

    public String getSDKName() {
        return sdkName;
    }

    public String getSDKVersion() {
        return sdkVersion;
    }

    public Set<String> getServiceNames() {
        return services.keySet();
    }

    public Object createService(String serviceName, Context context) throws ReflectiveOperationException {
        Class<?> clazz = services.get(serviceName);
        try {
            return clazz.getConstructor(Context.class).newInstance(context);
        } catch (NoSuchMethodException e) {
            return clazz.getConstructor().newInstance();
        }
    }

    /** The public instance methods of the service class (Object's left out), by name. */
    public List<BoneMethodSpec> getMethods(String serviceName) {
        List<BoneMethodSpec> specs = new ArrayList<>();
        Class<?> clazz = services.get(serviceName);
        for (Method m : clazz == null ? new Method[0] : clazz.getMethods()) {
            if (m.getDeclaringClass() != Object.class && !Modifier.isStatic(m.getModifiers())) {
                specs.add(new BoneMethodSpec(m.getName(), m.getParameterTypes()));
            }
        }
        specs.sort(Comparator.comparing(s -> s.name));
        return specs;
    }
}
