// Replacement for the Bone JS-bridge core's invoker: calls the named service method by reflection, with the
// JS arguments converted to its parameter types and JSContext, BoneCall and BoneCallback injected. A method
// without a BoneCallback parameter answers with its return value (a JSONObject, else {"result": value}).
package com.aliyun.iot.aep.sdk.bridge.invoker;

import com.aliyun.iot.aep.sdk.bridge.core.BoneServiceInstanceManager;
import com.aliyun.iot.aep.sdk.bridge.core.context.JSContext;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneCall;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneCallMode;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncBoneInvoker implements BoneInvoker {
    private final BoneServiceInstanceManager manager;

    public SyncBoneInvoker(BoneServiceInstanceManager manager) {
        this.manager = manager;
    }

    @Override
    public void invoke(JSContext context, BoneCall call, BoneCallback syncCallback, BoneCallback asyncCallback) {
        BoneCallback callback = call.mode == BoneCallMode.ASYNC ? asyncCallback : syncCallback;
        int argc = call.args == null ? 0 : call.args.length();
        try {
            Object service = manager.getServiceInstance(call.serviceId);
            Method method = service == null ? null : find(service.getClass(), call.methodName, argc);
            if (method == null) {
                String msg = (service == null ? "no service " : "no method " + call.methodName + " in ") + call.serviceId;
                callback.failed("404", msg, msg);
                return;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            boolean answers = false;
            for (int i = 0, k = 0; i < types.length; i++) {
                if (types[i] == JSContext.class) {
                    values[i] = context;
                } else if (types[i] == BoneCall.class) {
                    values[i] = call;
                } else if (types[i] == BoneCallback.class) {
                    values[i] = callback;
                    answers = true;
                } else {
                    values[i] = convert(k < argc ? call.args.opt(k) : null, types[i]);
                    k++;
                }
            }
            Object ret = method.invoke(service, values);
            if (!answers) {
                if (ret == null) {
                    callback.success();
                } else {
                    callback.success(ret instanceof JSONObject ? (JSONObject) ret : new JSONObject().put("result", ret));
                }
            }
        } catch (InvocationTargetException e) {
            callback.failed("500", String.valueOf(e.getCause()), String.valueOf(e.getCause().getMessage()));
        } catch (Exception e) {
            callback.failed("400", String.valueOf(e), String.valueOf(e.getMessage()));
        }
    }

    /** The public method of that name taking argc JS arguments, else the first of that name. */
    private static Method find(Class<?> clazz, String name, int argc) {
        Method byName = null;
        for (Method m : clazz.getMethods()) {
            if (!m.getName().equals(name) || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) {
                continue;
            }
            long js = Arrays.stream(m.getParameterTypes())
                    .filter(t -> t != JSContext.class && t != BoneCall.class && t != BoneCallback.class).count();
            if (js == argc) {
                return m;
            }
            byName = byName == null ? m : byName;
        }
        return byName;
    }

    private static Object convert(Object v, Class<?> t) throws Exception {
        boolean none = v == null || v == JSONObject.NULL;
        String s = none ? null : v.toString();
        if (t == int.class || t == Integer.class) {
            return none ? (t.isPrimitive() ? 0 : null) : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(s);
        }
        if (t == long.class || t == Long.class) {
            return none ? (t.isPrimitive() ? 0L : null) : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(s);
        }
        if (t == double.class || t == Double.class) {
            return none ? (t.isPrimitive() ? 0d : null) : v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(s);
        }
        if (t == boolean.class || t == Boolean.class) {
            return none ? (t.isPrimitive() ? false : null) : v instanceof Boolean ? v : Boolean.valueOf(s);
        }
        if (none) {
            return null;
        }
        if (t == String.class) {
            return s;
        }
        if (t == JSONObject.class) {
            return v instanceof JSONObject ? v : new JSONObject(s);
        }
        if (t == JSONArray.class) {
            return v instanceof JSONArray ? v : new JSONArray(s);
        }
        if (t.isInstance(v)) {
            return v;
        }
        throw new IllegalArgumentException("argument " + s + " does not fit " + t.getName());
    }
}
