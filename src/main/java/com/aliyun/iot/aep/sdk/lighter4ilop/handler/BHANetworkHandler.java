/*
 * Serves two request styles for the lighter SDK. asyncRequest sends an IoT API call through the
 * shared IoTAPIClientImpl and converts a successful answer into a fastjson object for the
 * callback. syncRequest does a plain blocking HTTP GET with OkHttp and returns the body text.
 */
package com.aliyun.iot.aep.sdk.lighter4ilop.handler;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.sdk.lighter.protocol.IBHADataCallback;
import com.aliyun.sdk.lighter.protocol.IBHANetworkHandler;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BHANetworkHandler implements IBHANetworkHandler {
    private IoTAPIClientImpl apiClient = IoTAPIClientImpl.getInstance();

    @Override
    public void asyncRequest(JSONObject params, final IBHADataCallback callback) {
        // params must hold the API path under "api" and its arguments under "data"; the call
        // always goes over HTTPS with API version 1.0.0.
        final IoTRequest request = new IoTRequestBuilder()
                .setPath(params.getString("api"))
                .setScheme(Scheme.HTTPS)
                .setApiVersion("1.0.0")
                .setParams(params.getJSONObject("data"))
                .build();
        apiClient.send(request, new IoTCallback() {
            @Override
            public void onFailure(IoTRequest ioTRequest, Exception e) {
                callback.onFail(e.getLocalizedMessage());
            }

            @Override
            public void onResponse(IoTRequest ioTRequest, IoTResponse ioTResponse) {
                Object data = ioTResponse.getData();
                // Only a 200 answer with an object as data is a success; any other answer fails.
                if (ioTResponse.getCode() == 200 && data != null && data instanceof org.json.JSONObject) {
                    org.json.JSONObject json = (org.json.JSONObject) data;
                    // The org.json data becomes a fastjson object by serializing it to a string
                    // and parsing that string back.
                    JSONObject jsonObject = JSONObject.parseObject(json.toString());
                    callback.onSuccess(jsonObject);
                } else {
                    // The failure text joins the code and the message, so code 401 with message
                    // "x" gives "401: x".
                    callback.onFail(ioTResponse.getCode() + ": " + ioTResponse.getMessage());
                }
            }
        });
    }

    @Override
    public String syncRequest(JSONObject params) {
        try {
            // Reads the target from "url", not from the "api" key that asyncRequest uses, and adds
            // no host or scheme to it.
            String url = params.getString("url");
            if (url == null) {
                return null;
            }
            // A new client is built on each call, with reads timing out after 5 seconds; connect
            // and write use OkHttp's defaults.
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            Response response = client.newCall(request).execute();
            // Reads the whole body into memory as one string; an answer with a non-success HTTP
            // status is no answer.
            return response.isSuccessful() ? response.body().string() : null;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when url is absent, when the HTTP status is not a success, or when any exception is
        // thrown, including one from a null body.
        return null;
    }
}
