// Stand-in for the IoT cloud: an HTTP server on loopback answering the API paths from in-memory state and the world, and serving the world's site folder.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Answers IoT API requests posted as JSON to a loopback HTTP server, and serves files from the
 * world's site folder for GET requests under /site/, with {port} replaced by the live port in text
 * files. For each POST, handle reads "path" and "params" from the body. If "iotToken" is present,
 * it must equal the world user's "sessionToken", else the reply code is 401. Otherwise answer
 * dispatches on the path, and an ApiError becomes the reply's code and message. Replies go out
 * with HTTP 200, or 500 with the exception text when another runtime exception escapes. All cloud
 * state lives in the one instance. It is cleared by each start, which first gives the world's
 * shared devices "iot-N" ids. It is guarded by the synchronized handle.
 */
public final class CloudServer {
    private static final CloudServer INSTANCE = new CloudServer();
    private static volatile HttpServer server;

    // State, fresh per start.
    private int seq;
    private final Map<String, String> ids = new HashMap<>();                 // productKey/deviceName -> iotId
    private final Map<String, JSONObject> devices = new HashMap<>();         // iotId -> world device
    private final Map<String, JSONObject> props = new HashMap<>();           // iotId -> {name: {value, time}}
    private final Map<String, List<JSONObject>> events = new HashMap<>();    // iotId -> recorded events
    private final Map<String, String> nickNames = new HashMap<>();
    private final LinkedHashMap<String, Boolean> bound = new LinkedHashMap<>();  // the user's devices, in order
    private final LinkedHashMap<String, Boolean> shared = new LinkedHashMap<>(); // devices shared with the user
    private final LinkedHashMap<Long, JSONObject> feedback = new LinkedHashMap<>();

    private CloudServer() {
    }

    /** Starts a fresh cloud on a free loopback port and points stub.gateway at it. */
    public static synchronized CloudServer start() throws IOException {
        stop();
        INSTANCE.clear();
        JSONArray all = World.get().getJSONArray("devices");
        for (int i = 0; all != null && i < all.size(); i++) {
            JSONObject d = all.getJSONObject(i);
            if (d.getBooleanValue("shared")) {
                INSTANCE.shared.put(INSTANCE.idOf(d), true);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", INSTANCE::handle);
        server.start();
        System.setProperty("stub.gateway", "http://localhost:" + port());
        return INSTANCE;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static int port() {
        HttpServer s = server;
        return s == null ? -1 : s.getAddress().getPort();
    }

    private void clear() {
        seq = 0;
        ids.clear();
        devices.clear();
        props.clear();
        events.clear();
        nickNames.clear();
        bound.clear();
        shared.clear();
        feedback.clear();
    }

    private static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String uri = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && uri.startsWith("/site/")) {
                serveSite(ex, uri.substring("/site/".length()));
                return;
            }
            JSONObject body = JSON.parseObject(new String(readAll(ex), StandardCharsets.UTF_8));
            JSONObject reply = new JSONObject();
            JSONObject user = World.get().getJSONObject("user");
            if (body.containsKey("iotToken") && (user == null || !Objects.equals(user.getString("sessionToken"), body.getString("iotToken")))) {
                reply.put("code", 401);
                reply.put("message", "session token is invalid");
            } else {
                try {
                    JSONObject params = body.getJSONObject("params");
                    reply.put("data", answer(body.getString("path"), params == null ? new JSONObject() : params));
                    reply.put("code", 200);
                    reply.put("message", "success");
                } catch (ApiError e) {
                    reply.put("code", e.code);
                    reply.put("message", e.getMessage());
                }
            }
            reply.put("localizedMsg", reply.get("message"));
            send(ex, HttpURLConnection.HTTP_OK, "application/json", JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object answer(String path, JSONObject p) {
        String iotId = p.getString("iotId");
        switch (String.valueOf(path)) {
            case "/awss/enrollee/user/bind":
            case "/awss/token/user/bind": {
                JSONObject d = worldDevice(p);
                String token = World.deviceToken(d.getString("productKey"), d.getString("deviceName"));
                if (token == null || !token.equals(p.getString("token"))) {
                    throw new ApiError(403, "bind token does not match the device");
                }
                String id = bind(d);
                return path.startsWith("/awss/token") ? id : new JSONObject().fluentPut("iotId", id);
            }
            case "/awss/time/window/user/bind":
                return new JSONObject().fluentPut("iotId", bind(worldDevice(p)));
            case "/awss/gprs/user/bind":
                return bind(worldDevice(p));
            case "/uc/device/list":
                return page(describe(bound.keySet(), "owner"), p);
            case "/uc/device/unbind":
                if (bound.remove(known(iotId)) == null) {
                    throw new ApiError(404, "device is not bound to the user: " + iotId);
                }
                return null;
            case "/uc/device/unbind/manager":
                if (!bound.containsKey(known(iotId))) {
                    throw new ApiError(403, "only the device's manager can unbind it: " + iotId);
                }
                bound.remove(iotId);
                shared.remove(iotId);
                return null;
            case "/uc/device/nickname/set":
                known(iotId);
                nickNames.put(iotId, p.getString("nickName"));
                return null;
            case "/uc/device/reorder":
                reorder(bound, p);
                return null;
            case "/uc/device/permission/query": {
                JSONArray list = p.containsKey("iotIds") ? p.getJSONArray("iotIds") : new JSONArray().fluentAdd(iotId);
                JSONArray out = new JSONArray();
                for (Object id : list) {
                    String s = String.valueOf(id);
                    String permission = bound.containsKey(s) ? "owner" : shared.containsKey(s) ? "shared" : null;
                    if (permission == null) {
                        throw new ApiError(404, "device is not the user's: " + s);
                    }
                    out.add(new JSONObject().fluentPut("iotId", s).fluentPut("permission", permission));
                }
                return out;
            }
            case "/uc/shared/device/list":
                return page(describe(shared.keySet(), "shared"), p);
            case "/uc/shared/device/reorder":
                reorder(shared, p);
                return null;
            case "/uc/subdevice/list": {
                String gateway = devices.get(known(iotId)).getString("deviceName");
                List<String> subs = new ArrayList<>();
                JSONArray all = World.get().getJSONArray("devices");
                for (int i = 0; all != null && i < all.size(); i++) {
                    if (Objects.equals(gateway, all.getJSONObject(i).getString("parent"))) {
                        subs.add(idOf(all.getJSONObject(i)));
                    }
                }
                return page(describe(subs, "owner"), p);
            }
            case "/feedback/add": {
                JSONObject entry = new JSONObject(true).fluentPutAll(p);
                long id = feedback.size() + 1;
                entry.put("id", id);
                entry.put("gmtCreate", System.currentTimeMillis());
                entry.put("replies", new JSONArray());
                entry.put("read", true);
                feedback.put(id, entry);
                return new JSONObject().fluentPut("id", id);
            }
            case "/feedback/reply/add": {
                JSONObject entry = entry(p);
                entry.getJSONArray("replies").add(new JSONObject().fluentPut("content", p.getString("content"))
                        .fluentPut("gmtCreate", System.currentTimeMillis()));
                entry.put("read", false);
                return null;
            }
            case "/feedback/redpoint/get": {
                int unread = 0;
                for (JSONObject e : feedback.values()) {
                    unread += e.getBooleanValue("read") ? 0 : 1;
                }
                return new JSONObject().fluentPut("redPoint", unread > 0).fluentPut("count", unread);
            }
            case "/feedback/list": {
                List<Object> list = new ArrayList<>(feedback.values());
                Collections.reverse(list);
                return page(list, p);
            }
            case "/feedback/info/get":
                return entry(p).fluentPut("read", true);
            case "/feedback/update": {
                JSONObject entry = entry(p);
                for (Map.Entry<String, Object> e : p.entrySet()) {
                    if (!"id".equals(e.getKey()) && !"replies".equals(e.getKey())) {
                        entry.put(e.getKey(), e.getValue());
                    }
                }
                return entry;
            }
            case "/thing/status/get":
                return new JSONObject().fluentPut("status", devices.get(known(iotId)).getBooleanValue("offline") ? 3 : 1)
                        .fluentPut("time", System.currentTimeMillis());
            case "/thing/properties/get":
                return props.get(known(iotId));
            case "/thing/properties/set": {
                JSONObject state = props.get(known(iotId));
                JSONObject items = p.getJSONObject("items");
                if (items == null || items.isEmpty()) {
                    throw new ApiError(400, "items are missing");
                }
                for (String name : items.keySet()) {
                    if (!state.containsKey(name)) {
                        throw new ApiError(400, "unknown property: " + name);
                    }
                }
                long now = System.currentTimeMillis();
                for (Map.Entry<String, Object> e : items.entrySet()) {
                    state.put(e.getKey(), new JSONObject().fluentPut("value", e.getValue()).fluentPut("time", now));
                }
                record(iotId, new JSONObject().fluentPut("type", "property").fluentPut("identifier", "propertySet").fluentPut("items", items));
                return null;
            }
            case "/thing/service/invoke": {
                String identifier = p.getString("identifier");
                if (identifier == null) {
                    throw new ApiError(400, "identifier is missing");
                }
                JSONObject args = p.getJSONObject("args");
                record(known(iotId), new JSONObject().fluentPut("type", "service").fluentPut("identifier", identifier)
                        .fluentPut("args", args == null ? new JSONObject() : args));
                return null;
            }
            case "/thing/event/last/get": {
                List<JSONObject> list = events.get(known(iotId));
                return list.isEmpty() ? null : list.get(list.size() - 1);
            }
            case "/device/timeline/list": {
                List<Object> list = new ArrayList<>(events.get(known(iotId)));
                Collections.reverse(list);
                return page(list, p);
            }
            case "/router/query":
                Object info = route(p.getJSONObject("routerParam"));
                return info == null ? "" : info;
            case "/router/list/query": {
                JSONArray out = new JSONArray();
                JSONArray list = p.getJSONArray("routerParamList");
                for (int i = 0; list != null && i < list.size(); i++) {
                    JSONObject router = route(list.getJSONObject(i));
                    if (router != null) {
                        out.add(router);
                    }
                }
                return out;
            }
            default:
                throw new ApiError(404, "unknown api path: " + path);
        }
    }

    private JSONObject worldDevice(JSONObject p) {
        JSONObject d = World.device(p.getString("productKey"), p.getString("deviceName"));
        if (d == null) {
            throw new ApiError(404, "unknown device: " + p.getString("productKey") + "/" + p.getString("deviceName"));
        }
        return d;
    }

    /** The device's iotId, made the first time the cloud meets the device. */
    private String idOf(JSONObject d) {
        String key = d.getString("productKey") + "/" + d.getString("deviceName");
        String id = ids.get(key);
        if (id == null) {
            id = "iot-" + (++seq);
            ids.put(key, id);
            devices.put(id, d);
            JSONObject state = new JSONObject(true);
            JSONObject initial = d.getJSONObject("properties");
            for (Map.Entry<String, Object> e : initial == null ? new JSONObject().entrySet() : initial.entrySet()) {
                state.put(e.getKey(), new JSONObject().fluentPut("value", e.getValue()).fluentPut("time", 0));
            }
            props.put(id, state);
            events.put(id, new ArrayList<>());
        }
        return id;
    }

    private String bind(JSONObject d) {
        String id = idOf(d);
        bound.put(id, true);
        return id;
    }

    private String known(String iotId) {
        if (iotId == null || !devices.containsKey(iotId)) {
            throw new ApiError(404, "unknown iotId: " + iotId);
        }
        return iotId;
    }

    private List<Object> describe(Collection<String> iotIds, String owner) {
        List<Object> out = new ArrayList<>();
        for (String id : iotIds) {
            JSONObject d = devices.get(id);
            out.add(new JSONObject(true).fluentPut("iotId", id).fluentPut("productKey", d.getString("productKey"))
                    .fluentPut("productId", d.getString("productId")).fluentPut("deviceName", d.getString("deviceName"))
                    .fluentPut("nickName", nickNames.get(id)).fluentPut("owned", "owner".equals(owner) ? 1 : 0));
        }
        return out;
    }

    private static JSONObject page(List<Object> all, JSONObject p) {
        int pageNo = p.containsKey("pageNo") ? p.getIntValue("pageNo") : 1;
        int pageSize = p.containsKey("pageSize") ? p.getIntValue("pageSize") : 20;
        int from = Math.min(all.size(), Math.max(0, (pageNo - 1) * pageSize));
        return new JSONObject(true).fluentPut("total", all.size()).fluentPut("pageNo", pageNo)
                .fluentPut("pageSize", pageSize).fluentPut("data", new JSONArray(all.subList(from, Math.min(all.size(), from + pageSize))));
    }

    /** Puts the listed iotIds ("iotIds") first, in the given order; the others follow as they were. */
    private static void reorder(LinkedHashMap<String, Boolean> list, JSONObject p) {
        JSONArray order = p.getJSONArray("iotIds");
        if (order == null) {
            throw new ApiError(400, "iotIds are missing");
        }
        LinkedHashMap<String, Boolean> copy = new LinkedHashMap<>();
        for (Object id : order) {
            if (!list.containsKey(String.valueOf(id))) {
                throw new ApiError(404, "device is not in the list: " + id);
            }
            copy.put(String.valueOf(id), true);
        }
        copy.putAll(list);
        list.clear();
        list.putAll(copy);
    }

    private JSONObject entry(JSONObject p) {
        JSONObject entry = feedback.get(p.getLong("id"));
        if (entry == null) {
            throw new ApiError(404, "unknown feedback: " + p.get("id"));
        }
        return entry;
    }

    private void record(String iotId, JSONObject event) {
        events.get(iotId).add(event.fluentPut("iotId", iotId).fluentPut("time", System.currentTimeMillis()));
    }

    /** The world's router for the param's productKey (or router code), or null. */
    private static JSONObject route(JSONObject param) {
        JSONObject routers = World.get().getJSONObject("routers");
        String key = param == null ? null : param.getString("productKey");
        String url = routers == null || key == null ? null : routers.getString(key);
        if (url == null) {
            return null;
        }
        return new JSONObject(true).fluentPut("productKey", key).fluentPut("deviceId", param.getString("deviceId"))
                .fluentPut("url", url.replace("{port}", String.valueOf(port())));
    }

    private static void serveSite(HttpExchange ex, String file) throws IOException {
        String site = World.get().getString("site");
        File f = site == null ? null : new File(new File(World.dir(), site), file);
        if (f == null || !f.isFile()) {
            send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", ("not found: " + file).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = file.endsWith(".html") ? "text/html" : file.endsWith(".js") ? "application/javascript"
                : file.endsWith(".json") ? "application/json" : file.endsWith(".css") ? "text/css" : "application/octet-stream";
        byte[] bytes = Files.readAllBytes(f.toPath());
        if (!type.endsWith("octet-stream")) {
            // Pages name the server as http://localhost:{port}/site/...
            bytes = new String(bytes, StandardCharsets.UTF_8).replace("{port}", String.valueOf(port())).getBytes(StandardCharsets.UTF_8);
        }
        send(ex, HttpURLConnection.HTTP_OK, type + (type.endsWith("octet-stream") ? "" : "; charset=utf-8"), bytes);
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
