package com.aliyun.sdk.lighter.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.iot.aep.sdk.bridge.core.BoneServiceFactoryRegistry;
import com.aliyun.iot.aep.sdk.bridge.core.context.JSContext;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneCallback;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneServiceFactory;
import com.aliyun.sdk.lighter.LighterTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Page scripts' bha.nativeCall through the page's bridge to the plugins BHAGlobal.setup registers.
 */
@RunWith(RobolectricTestRunner.class)
public class BHAJSBridgeTest extends LighterTestBase {
    private BHABridgeEngine bha;
    private String pageUrl;

    /** A Bone service as an SDK module registers it: answers, then reports events on its topic. */
    public static class Lamp {
        public void watch(JSContext context, String topic, BoneCallback callback) throws Exception {
            callback.success(new org.json.JSONObject().put("topic", topic));
            org.json.JSONObject event = new org.json.JSONObject().put("on", true);
            new Handler(Looper.getMainLooper()).post(() -> context.emitter(topic, event));
        }
    }

    @Before
    public void openPage() {
        BoneServiceFactoryRegistry.register(new BoneServiceFactory("test", "1.0").addService("lamp", Lamp.class));
        pageUrl = url("panel/index.html");
        bha = bha(page(open(new Intent().setData(Uri.parse(pageUrl)))));
    }

    private JSONObject call(String name, String params, String reqId, String outcome) {
        bha.nativeCall(name, params, reqId, pageUrl);
        String script = awaitJs("window.bha." + outcome + "('" + reqId + "',");
        String json = script.substring(script.indexOf("','") + 3, script.lastIndexOf("'"));
        return JSON.parseObject(json.replace("\\'", "'").replace("\\\\", "\\"));
    }

    @Test
    public void nativeCallReachesPluginAndPageGetsResult() {
        JSONObject ok = call("BoneBridge.getServiceList", "", "r1", "onSuccess");
        assertEquals("BHA_SUCCESS", ok.getString("result"));
        assertTrue(ok.getString("data").contains("test/lamp"));

        assertEquals("BHA_NO_HANDLER", call("Nope.getServiceList", "{}", "r2", "onFailure").getString("result"));
        assertEquals("BHA_NO_HANDLER", call("BoneBridge.nope", "{}", "r3", "onFailure").getString("result"));
        bha.nativeCall("BoneBridge", "{}", "r4", pageUrl);
        assertTrue(awaitJs("window.bha.onFailure(\"r4\"").contains("BHA_NO_HANDLER"));
    }

    @Test
    public void boneServicesAnswerAndTheirEventsReachThePage() {
        String id = call("BoneBridge.getService", "{\"sdkName\":\"test\",\"serviceName\":\"lamp\"}", "s1", "onSuccess")
                .getJSONObject("data").getString("serviceId");
        JSONObject reply = call("BoneBridge.callService",
                "{\"serviceId\":\"" + id + "\",\"methodName\":\"watch\",\"args\":[\"lampEvents\"]}", "s2", "onSuccess");
        assertEquals("lampEvents", reply.getJSONObject("data").getString("topic"));
        assertTrue(awaitJs("window.bha.onEvent(\"lampEvents\"").contains("{\\\"on\\\":true}"));

        JSONObject missing = call("BoneBridge.getService", "{\"sdkName\":\"test\",\"serviceName\":\"fan\"}", "s3", "onFailure");
        assertTrue(missing.getJSONObject("data").containsKey("error"));
    }

    @Test
    public void pageReadsTheEnvironmentSetAtInit() {
        JSONObject env = JSON.parseObject(bha.environment());
        assertEquals("apiclient", env.getString("apiGateWay"));
        assertEquals("zh-CN", env.getString("language"));
        assertEquals("android", env.getString("platform"));
    }
}
