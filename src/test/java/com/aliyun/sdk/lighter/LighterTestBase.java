package com.aliyun.sdk.lighter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.aliyun.iot.aep.sdk.lighter4ilop.BHAInitializer;
import com.aliyun.sdk.lighter.bridge.BHABridgeEngine;
import com.aliyun.sdk.lighter.runtime.activity.BHAPageFragment;
import com.aliyun.sdk.lighter.runtime.activity.BHARootActivity;
import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CloudServer;

/**
 * The app set up as AliIoTSDKPlugin sets it up, with the cloud stand-in serving a "site" folder.
 */
public abstract class LighterTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** Every script the page in {@link #watched} evaluated, in order. */
    protected final List<String> js = new ArrayList<>();
    protected WebView watched;

    @Before
    public void startApp() throws Exception {
        File world = tmp.newFile("world.json");
        tmp.newFolder("site");
        Files.writeString(world.toPath(), "{\"site\":\"site\"}");
        System.setProperty("stub.world", world.getPath());
        CloudServer.start();
        HashMap<String, Object> env = new HashMap<>();
        env.put("appEnv", "");
        env.put("apiGateWay", "apiclient");
        env.put("language", "zh-CN");
        BHAInitializer.init(RuntimeEnvironment.getApplication(), env);
    }

    @After
    public void stopCloud() {
        CloudServer.stop();
    }

    protected static String url(String path) {
        return "http://localhost:" + CloudServer.port() + "/site/" + path;
    }

    protected void write(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), "site/" + path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    protected static BHARootActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), BHARootActivity.class);
        return Robolectric.buildActivity(BHARootActivity.class, intent).setup().get();
    }

    protected IBHAWebView page(BHARootActivity activity) {
        IBHAWebView page = ((BHAPageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.bha_page_container)).getWebView();
        watched = page.getWebView();
        return page;
    }

    protected static BHABridgeEngine bha(IBHAWebView page) {
        return (BHABridgeEngine) shadowOf(page.getWebView()).getJavascriptInterface("bha");
    }

    /** Runs main-looper tasks one by one (noting the page's scripts) until the condition holds. */
    protected void await(BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            do {
                if (watched != null) {
                    String last = shadowOf(watched).getLastEvaluatedJavascript();
                    if (last != null && (js.isEmpty() || js.get(js.size() - 1) != last)) {
                        js.add(last);
                    }
                }
                if (condition.getAsBoolean()) {
                    return;
                }
                if (looper.isIdle()) {
                    break;
                }
                looper.runOneTask();
            } while (true);
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the first script that holds all the parts. */
    protected String awaitJs(String... parts) {
        String[] found = new String[1];
        await(() -> {
            for (String s : js) {
                boolean all = true;
                for (String part : parts) {
                    all &= s.contains(part);
                }
                if (all) {
                    found[0] = s;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
