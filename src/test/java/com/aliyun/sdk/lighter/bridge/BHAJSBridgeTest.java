/*
 * Checks that bha.nativeCall calls from a page in BHARootActivity reach the registered plugins and
 * that their answers come back as evaluated scripts. Before each test, the Lamp Bone service is
 * registered as sdk test, service lamp, and panel/index.html is opened. Calls go straight into the
 * page's bha interface. Replies are read from the window.bha.onSuccess, onFailure and onEvent
 * scripts the base class collects, each carrying a result such as BHA_SUCCESS, BHA_NO_HANDLER or
 * BHA_FAILED and a data object.
 */
package com.aliyun.sdk.lighter.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.iot.aep.sdk.bridge.core.BoneServiceFactoryRegistry;
import com.aliyun.iot.aep.sdk.bridge.core.context.ActivityLifeCircleManager;
import com.aliyun.iot.aep.sdk.bridge.core.context.JSContext;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneCallback;
import com.aliyun.iot.aep.sdk.bridge.core.service.BoneServiceFactory;
import com.aliyun.sdk.lighter.LighterTestBase;
import com.aliyun.sdk.lighter.runtime.activity.BHARootActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Page scripts' bha.nativeCall through the page's bridge to the plugins BHAGlobal.setup registers.
 */
@RunWith(RobolectricTestRunner.class)
public class BHAJSBridgeTest extends LighterTestBase {
    private BHABridgeEngine bha;
    private String pageUrl;
    /**
     * Kept as a controller so a test can pause and resume the page later.
     */
    private ActivityController<BHARootActivity> page;
    /** What the lifecycle listener that Lamp.follow registers heard. */
    private static final List<Object> heard = new ArrayList<>();

    /** A Bone service as an SDK module registers it: answers, then reports events on its topic. */
    public static class Lamp {
        /**
         * Answers first, then posts the event to the main looper, so the page gets the reply
         * before the onEvent script.
         */
        public void watch(JSContext context, String topic, BoneCallback callback) throws Exception {
            callback.success(new org.json.JSONObject().put("topic", topic));
            org.json.JSONObject event = new org.json.JSONObject().put("on", true);
            new Handler(Looper.getMainLooper()).post(() -> context.emitter(topic, event));
        }

        public void dim(JSContext context, BoneCallback callback) {
            // Fails from a background thread, then posts a dimmed event that the test uses as a
            // marker.
            new Thread(() -> {
                callback.failed("403", "dimming is off", "dimming is off");
                new Handler(Looper.getMainLooper()).post(() -> context.emitter("dimmed", new org.json.JSONObject()));
            }).start();
        }

        public void follow(JSContext context, BoneCallback callback) throws Exception {
            // Only pause and resume are recorded, each as the word followed by the activity, so
            // the list reads as ordered pairs.
            context.addActivityLifeCircleListener(new ActivityLifeCircleManager.ActivityLifeCircleListener() {
                public void onStart(Activity activity) {
                }

                public void onResume(Activity activity) {
                    heard.add("resume");
                    heard.add(activity);
                }

                public void onPause(Activity activity) {
                    heard.add("pause");
                    heard.add(activity);
                }

                public void onStop(Activity activity) {
                }
            });
            callback.success(new org.json.JSONObject());
        }
    }

    @Before
    public void openPage() {
        // Registered before the page opens, so getServiceList can list test/lamp.
        BoneServiceFactoryRegistry.register(new BoneServiceFactory("test", "1.0").addService("lamp", Lamp.class));
        pageUrl = url("panel/index.html");
        page = Robolectric.buildActivity(BHARootActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BHARootActivity.class).setData(Uri.parse(pageUrl))).setup();
        bha = bha(page(page.get()));
    }

    /**
     * Sends one call and waits for a script like window.bha.onSuccess('r1','{...}'). The JSON lies
     * between the first ',' after the request id and the last quote, and the escaped quotes and
     * doubled backslashes the reply adds are undone before parsing.
     */
    private JSONObject call(String name, String params, String reqId, String outcome) {
        bha.nativeCall(name, params, reqId, pageUrl);
        String script = awaitJs("window.bha." + outcome + "('" + reqId + "',");
        String json = script.substring(script.indexOf("','") + 3, script.lastIndexOf("'"));
        return JSON.parseObject(json.replace("\\'", "'").replace("\\\\", "\\"));
    }

    @Test
    public void nativeCallReachesPluginAndPageGetsResult() {
        // Empty params still make a valid call.
        JSONObject ok = call("BoneBridge.getServiceList", "", "r1", "onSuccess");
        assertEquals("BHA_SUCCESS", ok.getString("result"));
        assertTrue(ok.getString("data").contains("test/lamp"));

        // An unknown plugin and an unknown method of a known plugin both fail with BHA_NO_HANDLER.
        assertEquals("BHA_NO_HANDLER", call("Nope.getServiceList", "{}", "r2", "onFailure").getString("result"));
        assertEquals("BHA_NO_HANDLER", call("BoneBridge.nope", "{}", "r3", "onFailure").getString("result"));
        // A name without a dot is rejected too; this reply quotes the request id with double
        // quotes, so call cannot parse it and the raw script is checked.
        bha.nativeCall("BoneBridge", "{}", "r4", pageUrl);
        assertTrue(awaitJs("window.bha.onFailure(\"r4\"").contains("BHA_NO_HANDLER"));
    }

    @Test
    public void boneServicesAnswerAndTheirEventsReachThePage() {
        // getService hands back a serviceId that callService then names.
        String id = call("BoneBridge.getService", "{\"sdkName\":\"test\",\"serviceName\":\"lamp\"}", "s1", "onSuccess")
                .getJSONObject("data").getString("serviceId");
        JSONObject reply = call("BoneBridge.callService",
                "{\"serviceId\":\"" + id + "\",\"methodName\":\"watch\",\"args\":[\"lampEvents\"]}", "s2", "onSuccess");
        assertEquals("lampEvents", reply.getJSONObject("data").getString("topic"));
        // The event data arrives as escaped JSON inside the script, hence the backslash before
        // each quote.
        assertTrue(awaitJs("window.bha.onEvent(\"lampEvents\"").contains("{\\\"on\\\":true}"));

        // An unregistered service name fails with an error entry in data.
        JSONObject missing = call("BoneBridge.getService", "{\"sdkName\":\"test\",\"serviceName\":\"fan\"}", "s3", "onFailure");
        assertTrue(missing.getJSONObject("data").containsKey("error"));
    }

    @Test
    public void boneServiceFailuresReachThePageOnce() {
        String id = call("BoneBridge.getService", "{\"sdkName\":\"test\",\"serviceName\":\"lamp\"}", "f1", "onSuccess")
                .getJSONObject("data").getString("serviceId");
        JSONObject refused = call("BoneBridge.callService",
                "{\"serviceId\":\"" + id + "\",\"methodName\":\"dim\",\"args\":[]}", "f2", "onFailure");
        // The code passed to callback.failed reaches the page as data.code.
        assertEquals("403", refused.getJSONObject("data").getString("code"));
        // The dimmed event is posted after failed returns; waiting for it gives any repeated reply
        // a chance to appear before exactly one onFailure for f2 is required.
        awaitJs("window.bha.onEvent(\"dimmed\"");
        assertEquals(1, js.stream().filter(s -> s.contains("onFailure('f2'")).count());

        // An empty serviceId fails as BHA_FAILED, not BHA_NO_HANDLER, because the plugin and
        // method exist.
        JSONObject noService = call("BoneBridge.callService", "{\"serviceId\":\"\",\"methodName\":\"dim\",\"args\":[]}", "f3", "onFailure");
        assertEquals("BHA_FAILED", noService.getString("result"));
    }

    @Test
    public void bonesLifecycleListenersHearThePagePauseAndResume() {
        // heard is static, so it is cleared to hold only this test's events.
        heard.clear();
        String id = call("BoneBridge.getService", "{\"sdkName\":\"test\",\"serviceName\":\"lamp\"}", "l1", "onSuccess")
                .getJSONObject("data").getString("serviceId");
        call("BoneBridge.callService", "{\"serviceId\":\"" + id + "\",\"methodName\":\"follow\",\"args\":[]}", "l2", "onSuccess");
        // Pausing then resuming must give pause, then resume, each with the page's own activity.
        page.pause().resume();
        assertEquals(List.of("pause", page.get(), "resume", page.get()), heard);
    }

    @Test
    public void pageReadsTheEnvironmentSetAtInit() {
        // apiGateWay and language come from the env map given at init; platform is added by the
        // container.
        JSONObject env = JSON.parseObject(bha.environment());
        assertEquals("apiclient", env.getString("apiGateWay"));
        assertEquals("zh-CN", env.getString("language"));
        assertEquals("android", env.getString("platform"));
    }
}
