/*
 * Opens BHARootActivity directly from Intents built the way the router builds them, and checks
 * what it shows: the loaded URL, router options merged into page and prefetch data, titles, the
 * preload view, and back-key handling. Manifest tests first call BHAManifestManager.loadManifest,
 * then put the returned key, bha_is_manifest and a dsl object into the Intent through
 * openManifest. The remaining tests drive BHAManifestManager and BHAManifestCacheManager alone
 * through the two load helpers, checking callback models, error codes, cache refresh and cache
 * lifetimes. Every test starts from the demo manifest written in writeManifest.
 */
package com.aliyun.sdk.lighter.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.sdk.lighter.LighterTestBase;
import com.aliyun.sdk.lighter.R;
import com.aliyun.sdk.lighter.enhance.BHAOfflineResourceManager;
import com.aliyun.sdk.lighter.runtime.activity.BHARootActivity;
import com.aliyun.sdk.lighter.utils.BHAThreadPoolExecutorFactory;
import com.aliyun.sdk.lighter.utils.RouterHolder;
import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The web container: BHARootActivity opened from an Intent as the router opens it, with manifests
 * served from the cloud stand-in's site.
 */
@RunWith(RobolectricTestRunner.class)
public class BHAContainerTest extends LighterTestBase {
    /**
     * Preload description with a solid #112233 background and a zh-CN title, both of which the
     * manifest test expects to see on the preload view.
     */
    private static final String DSL = "{\"extraInfo\":{\"isImmersed\":false,\"background\":{\"type\":\"color\",\"color\":\"#112233\",\"gray\":80},"
            + "\"title\":{\"values\":[{\"language\":\"zh-CN\",\"value\":\"Loading demo\"}]}}}";
    private static final String PAGE = "offlineapp/demo/source/index.html";

    @Before
    public void writeManifest() throws Exception {
        write("offlineapp/demo/manifest.json", "{\"title\":\"Demo\",\"data_prefetch\":[]}");
    }

    @Test
    public void showsPageWithRouterOptionsAndTitle() {
        // The options are registered under the exact URI, including ?x=1, before the activity
        // opens. homeId is then expected both in the page options and in the prefetch data.
        Uri uri = Uri.parse(url(PAGE) + "?x=1");
        JSONObject options = new JSONObject();
        options.put("homeId", "h1");
        RouterHolder.getInstance().setOptions(uri, options);
        BHARootActivity activity = open(new Intent().setData(uri));
        IBHAWebView page = page(activity);

        assertEquals(uri.toString(), shadowOf(page.getWebView()).getLastLoadedUrl());
        assertEquals("h1", page.getOptions().getString("homeId"));
        assertEquals("h1", JSON.parseObject(bha(page).prefetchData()).getString("homeId"));
        // A page opened without a manifest keeps the preload view invisible from the start.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bha_preload_view).getVisibility());
        // A title reported through the chrome client becomes the activity title.
        shadowOf(page.getWebView()).getWebChromeClient().onReceivedTitle(page.getWebView(), "Panel");
        assertEquals("Panel", activity.getTitle().toString());
    }

    @Test
    public void backWalksHistoryBeforeFinishing() {
        String first = url(PAGE);
        BHARootActivity activity = open(new Intent().setData(Uri.parse(first)));
        IBHAWebView page = page(activity);
        // Two history entries make goBack possible, so the first back press steps the WebView back
        // once and leaves the activity open.
        shadowOf(page.getWebView()).pushEntryToHistory(first);
        shadowOf(page.getWebView()).pushEntryToHistory(url("offlineapp/demo/source/detail.html"));

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(page.getWebView()).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // The second press is a full down and up pair. The up event carries FLAG_TRACKING because
        // Android only treats a tracked back key-up as a completed press, and that press finishes
        // the activity.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, down);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), KeyEvent.FLAG_TRACKING));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noPageUriFinishes() {
        // An Intent without a data URI has no page to show, so the activity finishes itself.
        assertTrue(open(new Intent()).isFinishing());
    }

    @Test
    public void manifestPageShowsPreloadViewUntilPageLoaded() {
        String url = url(PAGE);
        BHARootActivity activity = openManifest(url);
        // The page fragment is attached asynchronously after the manifest arrives, so the checks
        // wait for it.
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.bha_page_container) != null);
        View preload = activity.findViewById(R.id.bha_preload_view);

        assertEquals(View.VISIBLE, preload.getVisibility());
        // 0xff112233 is the DSL colour #112233 with full alpha.
        assertEquals(0xff112233, ((ColorDrawable) preload.getBackground()).getColor());
        ArrayList<View> titles = new ArrayList<>();
        preload.findViewsWithText(titles, "Loading demo", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, titles.size());
        IBHAWebView page = page(activity);
        assertEquals(url, shadowOf(page.getWebView()).getLastLoadedUrl());
        // The manifest title Demo replaces the activity title, and exactly one fragment must
        // exist, so the page is not attached twice.
        assertEquals("Demo", activity.getTitle().toString());
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());

        WebView webView = page.getWebView();
        // Finishing the page load is what hides the preload view.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertEquals(View.INVISIBLE, preload.getVisibility());
    }

    @Test
    public void offlineScriptWithQueryKeepsItsType() {
        BHARootActivity activity = openManifest(url(PAGE));
        await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.bha_page_container) != null);
        WebView webView = page(activity).getWebView();
        // The script URL carries a ?v=2 query. After saving it, the intercepted response must
        // still report a JavaScript MIME type, so the query must not spoil type detection.
        Uri script = Uri.parse(url("offlineapp/demo/source/app.js?v=2"));
        BHAOfflineResourceManager offline = BHAOfflineResourceManager.getInstance();
        assertFalse(offline.checkExistFromDisk(script, null, null));
        offline.saveResource(script, "var v = 2;");

        WebResourceResponse response = intercept(webView, script);
        assertEquals("application/javascript", response.getMimeType());
    }

    @Test
    public void manifestThatCannotBeFetchedShowsError() {
        // The manifest cannot be fetched, so the preload view must show code 40005 and no page
        // fragment may be attached.
        BHARootActivity activity = openManifest(url("offlineapp/gone/source/index.html"));
        ArrayList<View> errors = new ArrayList<>();
        await(() -> {
            errors.clear();
            activity.findViewById(R.id.bha_preload_view).findViewsWithText(errors, "40005", View.FIND_VIEWS_WITH_TEXT);
            return !errors.isEmpty();
        });
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.bha_page_container));
    }

    @Test
    public void manifestModeWithoutStoredManifestShowsThePage() {
        // bha_manifest=1 in the URL, without a manifest key extra, must not block the page; it
        // loads as a plain page.
        String url = url(PAGE) + "?bha_manifest=1";
        BHARootActivity activity = open(new Intent().setData(Uri.parse(url)));
        assertEquals(url, shadowOf(page(activity).getWebView()).getLastLoadedUrl());
    }

    @Test
    public void closingBeforeTheManifestLoadsCancelsTheTimeout() {
        String url = url("offlineapp/gone/source/index.html");
        // Loading starts for a manifest that never arrives, and the activity is destroyed right
        // after setup. Running the looper six seconds ahead must log no timeout, so destroying the
        // activity has to cancel the pending timeout.
        int key = BHAManifestManager.getInstance().loadManifest(Uri.parse(url), null);
        Robolectric.buildActivity(BHARootActivity.class, new Intent(RuntimeEnvironment.getApplication(), BHARootActivity.class)
                .setData(Uri.parse(url)).putExtra("bha_manifest_key", key).putExtra("bha_is_manifest", true)).setup().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("manifest load timeout"));
        }
    }

    @Test
    public void manifestCacheServesSecondLoad() throws Exception {
        // The first load fetches Demo, and the cache is written in the background, hence the wait.
        // After the server copy changes to New, the next load still returns the cached Demo while
        // a background refresh moves the cache to New.
        Uri page = Uri.parse(url(PAGE));
        assertEquals("Demo", load(page).title);
        await(() -> BHAManifestCacheManager.getInstance().getValidCachedContent(page) != null);
        write("offlineapp/demo/manifest.json", "{\"title\":\"New\",\"data_prefetch\":[]}");

        assertEquals("Demo", load(page).title);
        await(() -> String.valueOf(BHAManifestCacheManager.getInstance().getValidCachedContent(page)).contains("New"));

        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Background refresh runs off the test thread, so any crash is collected through the
        // default handler, which is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // A non-JSON body must neither crash the refresh nor overwrite the cached New
            // manifest, and the load still returns New.
            write("offlineapp/demo/manifest.json", "<html>Bad gateway</html>");
            assertEquals("New", load(page).title);
            long end = System.currentTimeMillis() + 1000;
            await(() -> !crashes.isEmpty() || System.currentTimeMillis() > end);
            assertEquals(List.of(), crashes);
            assertTrue(BHAManifestCacheManager.getInstance().getValidCachedContent(page).contains("New"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void manifestsLoadAndOnlyErrorFreeOnesAreCached() throws Exception {
        // A manifest with offline resources and no data_prefetch loads with errorCode -1 and
        // isOfflineResource set, and it is cached.
        write("offlineapp/b1/manifest.json", "{\"title\":\"Plain\",\"offline_resources\":[\"" + url("offlineapp/b1/app.js") + "\"]}");
        Uri plain = Uri.parse(url("offlineapp/b1/source/index.html"));
        BHAManifest manifest = BHAManifestManager.getInstance().getManifest(BHAManifestManager.getInstance().loadManifest(plain, null));
        assertEquals("Plain", load(manifest).title);
        assertEquals(-1, manifest.errorCode);
        assertTrue(manifest.isOfflineResource);
        await(() -> BHAManifestCacheManager.getInstance().getValidCachedContent(plain) != null);

        // A prefetch entry without a type yields errorCode 5. The model is still delivered, but it
        // must not be cached.
        write("offlineapp/b2/manifest.json", "{\"title\":\"Typeless\",\"data_prefetch\":[{\"key\":\"devices\"}]}");
        Uri typeless = Uri.parse(url("offlineapp/b2/source/index.html"));
        manifest = BHAManifestManager.getInstance().getManifest(BHAManifestManager.getInstance().loadManifest(typeless, null));
        assertEquals("Typeless", load(manifest).title);
        assertEquals(5, manifest.errorCode);
        // Waits until the shared worker pool is idle, so that any late cache write would already
        // have happened before the absence is asserted.
        ThreadPoolExecutor workers = ReflectionHelpers.getStaticField(BHAThreadPoolExecutorFactory.class, "sExecutor");
        await(() -> workers.getActiveCount() == 0 && workers.getQueue().isEmpty());
        assertNull(BHAManifestCacheManager.getInstance().getValidCachedContent(typeless));

        // Loading the manifest.json URL itself resolves to the demo manifest.
        assertEquals("Demo", load(Uri.parse(url("offlineapp/demo/manifest.json"))).title);
    }

    @Test
    public void manifestCacheExpiry() {
        BHAManifestCacheManager cache = BHAManifestCacheManager.getInstance();
        Uri page = Uri.parse(url("offlineapp/x1/source/main/index.html"));
        cache.putItem(page, JSON.parseObject("{\"max_age\":5}"), 1);
        assertNotNull(cache.getValidCachedContent(Uri.parse(url("offlineapp/x1/manifest.json"))));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        assertNull(cache.getValidCachedContent(page));

        // Without max_age, the entry is still valid at 599 seconds and gone at 601, which places
        // the default lifetime between the two.
        Uri plain = Uri.parse(url("plain.html"));
        cache.putItem(plain, new JSONObject(), 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(599));
        assertNotNull(cache.getValidCachedContent(plain));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertNull(cache.getValidCachedContent(plain));

        // Neither a null URI nor null content makes a later lookup return anything.
        cache.putItem(null, new JSONObject(), 1);
        cache.putItem(plain, null, 1);
        assertNull(cache.getValidCachedContent(null));
        assertNull(cache.getValidCachedContent(plain));
    }

    /**
     * Starts the manifest load before the activity exists and passes its key. The Serializable
     * cast selects the putExtra overload that carries the DSL object.
     */
    private BHARootActivity openManifest(String url) {
        int key = BHAManifestManager.getInstance().loadManifest(Uri.parse(url), null);
        return open(new Intent().setData(Uri.parse(url)).putExtra("bha_manifest_key", key)
                .putExtra("bha_is_manifest", true).putExtra("dsl", (Serializable) JSON.parseObject(DSL)));
    }

    private BHAContainerModel load(Uri page) {
        return load(BHAManifestManager.getInstance().getManifest(BHAManifestManager.getInstance().loadManifest(page, null)));
    }

    /**
     * The callback fills one-element arrays because a lambda can only capture effectively final
     * locals. The helper polls until the callback has run and returns the delivered model.
     */
    private BHAContainerModel load(BHAManifest manifest) {
        BHAContainerModel[] model = new BHAContainerModel[1];
        boolean[] done = new boolean[1];
        manifest.setManifestCallback(m -> {
            model[0] = m;
            done[0] = true;
        });
        await(() -> done[0]);
        return model[0];
    }
}
