package com.aliyun.sdk.lighter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.aliyun.iot.aep.sdk.lighter4ilop.BHAInitializer;
import com.aliyun.sdk.lighter.bridge.BHABridgeEngine;
import com.aliyun.sdk.lighter.runtime.activity.BHAPageFragment;
import com.aliyun.sdk.lighter.runtime.activity.BHARootActivity;
import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import testsupport.CloudTestBase;

/**
 * The container set up as AliIoTSDKPlugin sets it up, with the cloud stand-in serving a "site" folder.
 */
public abstract class LighterTestBase extends CloudTestBase {
    /** Every script the page in {@link #watched} evaluated, in order. */
    protected final List<String> js = new ArrayList<>();
    protected WebView watched;

    @Before
    public void initContainer() {
        HashMap<String, Object> env = new HashMap<>();
        env.put("appEnv", "");
        env.put("apiGateWay", "apiclient");
        env.put("language", "zh-CN");
        BHAInitializer.init(RuntimeEnvironment.getApplication(), env);
    }

    protected static BHARootActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), BHARootActivity.class);
        return Robolectric.buildActivity(BHARootActivity.class, intent).setup().get();
    }

    /** The page's web view, from now on watched for the scripts it evaluates. */
    protected IBHAWebView page(BHARootActivity activity) {
        IBHAWebView page = ((BHAPageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.bha_page_container)).getWebView();
        watched = page.getWebView();
        return page;
    }

    /** What the page's web view client answers to a GET of the URL, as the WebView asks for it. */
    protected static WebResourceResponse intercept(WebView webView, Uri url) {
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() {
                return url;
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        });
    }

    protected static BHABridgeEngine bha(IBHAWebView page) {
        return (BHABridgeEngine) shadowOf(page.getWebView()).getJavascriptInterface("bha");
    }

    /** Runs main-looper tasks one by one (noting the watched page's scripts) until the condition holds. */
    @Override
    protected void await(BooleanSupplier condition) {
        super.await(() -> {
            String last = watched == null ? null : shadowOf(watched).getLastEvaluatedJavascript();
            if (last != null && (js.isEmpty() || js.get(js.size() - 1) != last)) {
                js.add(last);
            }
            return condition.getAsBoolean();
        });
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
