// Replacement for the IoT API client: POSTs each request as JSON to the gateway that the stub.gateway setting names, on a background thread.
package com.aliyun.iot.aep.sdk.apiclient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.iot.aep.sdk.IoTSmart;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.login.LoginBusiness;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IoTAPIClientImpl implements IoTAPIClient {
    private static final IoTAPIClientImpl INSTANCE = new IoTAPIClientImpl();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "iot-api-client");
        t.setDaemon(true);
        return t;
    });

    public static IoTAPIClientImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public void send(IoTRequest request, IoTCallback callback) {
        executor.execute(() -> {
            IoTResponse response;
            try {
                response = post(request);
            } catch (Exception e) {
                callback.onFailure(request, e);
                return;
            }
            callback.onResponse(request, response);
        });
    }

    private static IoTResponse post(IoTRequest request) throws Exception {
        // The gateway is read from the stub.gateway system property and the body goes out as plain
        // unsigned JSON, unlike the SDK's client, which signs each call with the app key and sends
        // it to the platform's regional gateway.
        String gateway = System.getProperty("stub.gateway");
        if (gateway == null) {
            throw new IOException("no API gateway is set (stub.gateway)");
        }
        JSONObject body = new JSONObject(true);
        body.put("path", request.getPath());
        body.put("apiVersion", request.getApiVersion());
        body.put("params", request.getParams());
        body.put("language", IoTSmart.getLanguage());
        if ("iotAuth".equals(request.getAuthType())) {
            String token = LoginBusiness.getSessionToken();
            body.put("iotToken", token == null ? "" : token);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(gateway + request.getPath()).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + gateway + request.getPath());
            }
            JSONObject reply;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buf.write(chunk, 0, n);
                }
                reply = JSON.parseObject(buf.toString("UTF-8"));
            }
            Object data = reply.get("data");
            if (data instanceof JSONObject) {
                data = new org.json.JSONObject(((JSONObject) data).toJSONString());
            } else if (data instanceof JSONArray) {
                data = new org.json.JSONArray(((JSONArray) data).toJSONString());
            }
            return new IoTResponse(reply.getIntValue("code"), data, reply.getString("message"), reply.getString("localizedMsg"));
        } finally {
            conn.disconnect();
        }
    }
}
