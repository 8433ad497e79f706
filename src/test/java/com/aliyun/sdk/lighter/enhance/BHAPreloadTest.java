package com.aliyun.sdk.lighter.enhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.iot.aep.sdk.lighter4ilop.BHAInitializer;
import com.aliyun.iot.aep.sdk.lighter4ilop.router.BHARouterUrlHandler;
import com.aliyun.sdk.lighter.LighterTestBase;
import com.aliyun.sdk.lighter.R;
import com.aliyun.sdk.lighter.context.BHAGlobal;
import com.aliyun.sdk.lighter.protocol.IBHADataCallback;
import com.aliyun.sdk.lighter.protocol.IBHANetworkHandler;
import com.aliyun.sdk.lighter.runtime.BHAContainerModel;
import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.CloudServer;

/**
 * ilop://hybrid manifest pages opened through the router's preload dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BHAPreloadTest extends LighterTestBase {
    /**
     * A real, fully set-up activity is needed as the context, because the manifest route shows a
     * progress dialog on it; route and the direct dialog test share it.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    private Intent route(String page) throws Exception {
        // The page is URL-encoded once so its own query and fragment stay inside the single page
        // parameter. manifest=true selects the preload-dialog path, and the completion lambda is
        // ignored because the outcome is read from started activities and toasts.
        new BHARouterUrlHandler().doAction(host, "ilop://hybrid?page=" + URLEncoder.encode(page, "UTF-8") + "&manifest=true",
                new Bundle(), false, 0, handled -> { });
        List<Intent> started = new ArrayList<>();
        // Each poll drains one started Intent. Polling also stops when a toast appears, because a
        // failed manifest shows a toast instead of starting anything.
        await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                started.add(next);
            }
            return !started.isEmpty() || ShadowToast.getTextOfLatestToast() != null;
        });
        // Waits another half second after the first outcome. The assertNull below then fails if a
        // late callback starts the same page a second time. A null return means only a toast
        // appeared.
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return started.isEmpty() ? null : started.get(0);
    }

    /**
     * Reads the whole intercepted body as UTF-8 text. Because the body comes from the WebView's
     * request interception, this shows what the container serves for the URL rather than what the
     * server now holds.
     */
    private static String get(WebView webView, String url) throws Exception {
        WebResourceResponse response = intercept(webView, Uri.parse(url));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getData().transferTo(out);
        return out.toString("UTF-8");
    }

    @Test
    public void manifestPageOpensOnceWithPrefetchedDataAndOfflineResources() throws Exception {
        // The manifest lists one offline script and one apiclient prefetch stored under the key
        // devices, with max_age 3600, so it stays cached for the rest of the test.
        write("offlineapp/a1/manifest.json", "{\"title\":\"Lamp\",\"max_age\":3600,\"offline_resources\":[\"http://localhost:{port}/site/offlineapp/a1/app.js\"],"
                + "\"data_prefetch\":[{\"prefetch_type\":\"apiclient\",\"key\":\"devices\",\"api\":\"/uc/device/list\",\"v\":\"1.0\",\"data\":{\"pageNo\":1,\"pageSize\":20}}]}");
        write("offlineapp/a1/app.js", "var v = 1;");
        String page = url("offlineapp/a1/source/index.html");
        String script = url("offlineapp/a1/app.js");

        Intent intent = route(page);
        assertEquals(page, intent.getData().toString());
        assertTrue(intent.getBooleanExtra("bha_is_manifest", false));
        // By the time the Intent is started, the preload dialog must be dismissed and its bar must
        // stand at 100. Its private mProgress field is read by reflection.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(100, (int) ReflectionHelpers.getField(ShadowDialog.getLatestDialog().findViewById(R.id.bga_progress_bar), "mProgress"));
        IBHAWebView web = page(open(intent));
        assertTrue(JSON.parseObject(bha(web).prefetchData()).getJSONObject("devices").containsKey("data"));
        // The script is changed on the server to v = 2, yet the page still gets v = 1. This proves
        // that the copy saved during preload is served, not the live file.
        write("offlineapp/a1/app.js", "var v = 2;");
        assertEquals("var v = 1;", get(web.getWebView(), script));

        // With the server stopped, a second route must still open and still carry a devices entry,
        // so both come from what the first run kept.
        CloudServer.stop();
        JSONObject prefetched = JSON.parseObject(bha(page(open(route(page)))).prefetchData());
        assertNotNull(prefetched.getJSONObject("devices"));
    }

    @Test
    public void manifestThatCannotBeFetchedReportsFailure() throws Exception {
        // No manifest exists for this path, so no activity may start and the toast must carry code
        // 40000.
        assertNull(route(url("offlineapp/missing/source/index.html")));
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("40000"));
        // Empty offline_resources and data_prefetch arrays are enough to open. The a4 manifest
        // shows that a missing data_prefetch key is also accepted.
        write("offlineapp/a2/manifest.json", "{\"title\":\"Lamp\",\"offline_resources\":[],\"data_prefetch\":[]}");
        ShadowToast.reset();
        assertNotNull(route(url("offlineapp/a2/source/index.html")));
        write("offlineapp/a4/manifest.json", "{\"title\":\"Lamp\",\"offline_resources\":[]}");
        assertNotNull(route(url("offlineapp/a4/source/index.html")));
        // A body that is not JSON must fail the same way as a missing manifest.
        write("offlineapp/a5/manifest.json", "<html>Not found</html>");
        ShadowToast.reset();
        assertNull(route(url("offlineapp/a5/source/index.html")));
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("40000"));
        // A manifest with neither list must fail. The loop routes it twice, so the second attempt
        // must not succeed from anything the first attempt left behind.
        write("offlineapp/a6/manifest.json", "{\"title\":\"Lamp\",\"icons\":\"lamp.png\"}");
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            assertNull(route(url("offlineapp/a6/source/index.html")));
            assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("40000"));
        }
        // Nothing was ever loaded for a3, so with the server down there is no cached copy to fall
        // back on.
        CloudServer.stop();
        assertNull(route(url("offlineapp/a3/source/index.html")));
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("40000"));
    }

    @Test
    public void pageParameterIsDecodedOnce() throws Exception {
        write("offlineapp/a7/manifest.json", "{\"title\":\"Lamp\",\"offline_resources\":[],\"data_prefetch\":[]}");
        // The name value is encoded into the fragment as a%2Bb+100%25, and the whole page is
        // encoded again for the link. Decoding once restores a%2Bb+100%25, and parsing that yields
        // "a+b 100%". Decoding twice would turn the plus into a space and leave a bare percent
        // sign.
        String page = url("offlineapp/a7/source/index.html") + "#/detail?name=" + URLEncoder.encode("a+b 100%", "UTF-8");
        JSONObject[] options = new JSONObject[1];
        // Opens the dialog directly so the options handed to onSuccess can be inspected. The
        // expected name shows that parameters from the page's fragment query end up in those
        // options.
        new BHAPreloadProgressDialog(host).open("ilop://hybrid?page=" + URLEncoder.encode(page, "UTF-8"), new JSONObject(), new OnLoadCompleteListener() {
            public void onLoadProgressChange(int progress) {
            }

            public void onSuccess(JSONObject result) {
                options[0] = result;
            }

            public void onFailure(int code, String msg) {
            }
        });
        await(() -> options[0] != null);
        assertEquals("a+b 100%", options[0].getString("name"));
    }

    @Test
    public void prefetchCompletesWhenEveryRequestHasEnded() {
        // Two prefetch entries with no prefetch_type, so each one goes to the network handler.
        List<BHAContainerModel.BHADataPrefetchModel> models = JSON.parseArray(
                "[{\"key\":\"a\",\"api\":\"/a\"},{\"key\":\"b\",\"api\":\"/b\"}]", BHAContainerModel.BHADataPrefetchModel.class);
        List<Boolean> completed = new ArrayList<>();
        BHADataPrefetch.ICompleteCallback callback = new BHADataPrefetch.ICompleteCallback() {
            public void complete(boolean done) {
                completed.add(done);
            }

            public void handleImageLoader(String url) {
            }
        };
        List<IBHADataCallback<JSONObject>> answers = new ArrayList<>();
        BHADataPrefetch prefetch = new BHADataPrefetch(host, null, new ArrayList<>(models), callback);
        // The handler only records each callback. This lets the test decide when and how every
        // request ends.
        ReflectionHelpers.setField(prefetch, "networkHandler", new IBHANetworkHandler() {
            public void asyncRequest(JSONObject params, IBHADataCallback<JSONObject> callback) {
                answers.add(callback);
            }

            public String syncRequest(JSONObject params) {
                return null;
            }
        });
        prefetch.startDataPrefeches(new JSONObject());
        // After one of the two requests ends, complete(false) is reported. When the last one ends,
        // complete(true) follows, and a failure counts as ending just like a success.
        answers.get(0).onSuccess(JSON.parseObject("{\"model\":{}}"));
        assertEquals(List.of(false), completed);
        answers.get(1).onFail("timeout");
        assertEquals(List.of(false, true), completed);

        completed.clear();
        prefetch = new BHADataPrefetch(host, null, new ArrayList<>(models), callback);
        // With no handler, both requests end at once. The callback sequence must still be false
        // then true, and key a must not be left pending.
        ReflectionHelpers.setField(prefetch, "networkHandler", null);
        prefetch.startDataPrefeches(new JSONObject());
        assertEquals(List.of(false, true), completed);
        assertFalse(prefetch.isPendingRequest("a"));
    }

    @Test
    public void progressAddsUpAndOnlyTheFirstOutcomeIsPassedOn() {
        List<String> heard = new ArrayList<>();
        OnLoadCompleteListener listener = new OnLoadCompleteListener() {
            public void onLoadProgressChange(int progress) {
                heard.add("" + progress);
            }

            public void onSuccess(JSONObject options) {
                heard.add("ok");
            }

            public void onFailure(int code, String msg) {
                heard.add(msg);
            }
        };
        OnLoadCompleteListenerWarp warp = new OnLoadCompleteListenerWarp(listener);
        warp.onLoadProgressChange(60);
        warp.onSuccess(null);
        warp.onLoadProgressChange(50);
        warp.onSuccess(null);
        warp.onSuccess(null);
        warp.onFailure(400001, "B400001");
        warp = new OnLoadCompleteListenerWarp(listener);
        warp.onFailure(400001, "B400001");
        warp.onFailure(400001, "B400001");
        warp.onLoadProgressChange(100);
        warp.onSuccess(null);
        assertEquals(List.of("60", "100", "ok", "B400001"), heard);
    }

    @Test
    public void prefetchTheCloudRefusesStillLetsThePageOpen() throws Exception {
        // The prefetch targets an API the server does not know. The page must open anyway, so a
        // refused prefetch is not treated as a manifest failure.
        write("offlineapp/a4/manifest.json", "{\"title\":\"Lamp\",\"offline_resources\":[],"
                + "\"data_prefetch\":[{\"prefetch_type\":\"apiclient\",\"key\":\"devices\",\"api\":\"/no/such/api\",\"v\":\"1.0\",\"data\":{}}]}");
        String page = url("offlineapp/a4/source/index.html");
        assertEquals(page, route(page).getData().toString());
    }

    @Test
    public void pageOpensWithoutOptionsOrActivityAndKeepsItsOwnQuery() throws Exception {
        write("offlineapp/a5/manifest.json", "{\"title\":\"Lamp\",\"offline_resources\":[],\"data_prefetch\":[]}");
        String page = url("offlineapp/a5/source/index.html");
        // Uses the Application context and null options. Routing must still start the container
        // with the manifest flag set.
        new BHARouterUrlHandler().doAction(RuntimeEnvironment.getApplication(), "ilop://hybrid?page=" + URLEncoder.encode(page, "UTF-8") + "&manifest=true",
                null, false, 0, handled -> { });
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(page, next[0].getData().toString());
        assertTrue(next[0].getBooleanExtra("bha_is_manifest", false));

        // A non-manifest link whose page query carries an encoded plus, a space and an ampersand
        // must reach the Intent unchanged. The Intent is read without polling, so this path has to
        // start the activity before doAction returns.
        String search = url("feedback/index.html?q=a%2Bb+c%26d");
        new BHARouterUrlHandler().doAction(host, "ilop://hybrid?page=" + URLEncoder.encode(search, "UTF-8"), new Bundle(), false, 0, handled -> { });
        assertEquals(search, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().toString());
    }

    @Test
    public void failedSetUpIsRunAgainByTheNextInit() {
        // Clears both the static guard and the global flag so init really runs. The first call
        // with a null environment throws, and the second call must still complete, which shows the
        // failed attempt did not leave the guard set.
        ReflectionHelpers.<AtomicBoolean>getStaticField(BHAInitializer.class, "sHasInited").set(false);
        BHAGlobal.instance().setInited(false);
        assertThrows(NullPointerException.class, () -> BHAInitializer.init(RuntimeEnvironment.getApplication(), null));
        HashMap<String, Object> env = new HashMap<>();
        env.put("apiGateWay", "apiclient");
        BHAInitializer.init(RuntimeEnvironment.getApplication(), env);
        assertTrue(BHAGlobal.instance().inited());
    }
}
