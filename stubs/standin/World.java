// Stand-in for the world outside the phone (Wi-Fi, nearby devices, user, cloud routers, site files), read from the JSON file that the stub.world setting names.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class World {
    private static String path;
    private static JSONObject world;
    /** productKey + "/" + deviceName -> the bind token the device holds after provisioning (it wins over the world's "token"). */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static synchronized JSONObject get() {
        String p = System.getProperty("stub.world");
        if (world == null || !Objects.equals(p, path)) {
            path = p;
            try {
                world = p == null ? new JSONObject()
                        : JSON.parseObject(new String(Files.readAllBytes(new File(p).toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return world;
    }

    public static synchronized void reset() {
        path = null;
        world = null;
        tokens.clear();
    }

    /** The folder of the world file (relative paths in the world are read from it). */
    public static File dir() {
        String p = System.getProperty("stub.world");
        return p == null ? new File(".") : new File(p).getAbsoluteFile().getParentFile();
    }

    /** The world's device with this productKey and deviceName, or null. */
    public static JSONObject device(String productKey, String deviceName) {
        JSONArray devices = get().getJSONArray("devices");
        for (int i = 0; devices != null && i < devices.size(); i++) {
            JSONObject d = devices.getJSONObject(i);
            if (Objects.equals(productKey, d.getString("productKey")) && Objects.equals(deviceName, d.getString("deviceName"))) {
                return d;
            }
        }
        return null;
    }

    public static void setDeviceToken(String productKey, String deviceName, String token) {
        tokens.put(productKey + "/" + deviceName, token);
    }

    /** The token that provisioning gave the device, else the world device's own "token", else null. */
    public static String deviceToken(String productKey, String deviceName) {
        String token = tokens.get(productKey + "/" + deviceName);
        JSONObject d = token == null ? device(productKey, deviceName) : null;
        return d == null ? token : d.getString("token");
    }
}
