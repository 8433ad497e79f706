/*
 * Declares a page container's contract: the page URI and key, the activity lifecycle callbacks,
 * showing and hiding the splash, performance recording, the manifest and container model, calls
 * into the page's JavaScript, and downgrading to another URL. A nested interface serves
 * navigation-bar actions through asynchronous callbacks.
 */
package com.aliyun.sdk.lighter.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.sdk.lighter.protocol.IBHADataCallback;

/**
 * A page container: the activity forwards its lifecycle here; the WebView reads the page and
 * manifest from it.
 */
public interface IBHAContainer {
    Uri getPageUri();

    void setPageUri(Uri pageUri);

    String getPageUrlKey();

    /**
     * A separate hook from onCreate that takes the same saved state.
     */
    void onBeforeCreate(Bundle savedInstanceState);

    void onSaveInstanceState(Bundle outState);

    void onCreate(Bundle savedInstanceState);

    void checkAndShowSplashView();

    void hideSplashView();

    void onBackPressed();

    void onPageRenderFinished();

    void onFPSCommitData();

    void onStart();

    void onStop();

    void onResume();

    void onPause();

    void onDestroy();

    boolean isActivityFinished();

    long performanceReport(long start, long end);

    void setPagePerformanceData(long manifestStartLoad, long manifestFinishedLoad, long manifestParseStart, String status, boolean offlineResource, long pageNavigationStartMills, long pageNavigationStartUTC, long bhaStartTime, String e);

    View getRootView();

    void onCreateOptionsMenu(Menu menu);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    JSONObject getPerformanceData();

    void setAppManifest(String appManifest);

    /**
     * Takes a message object, while evaluateJavaScript takes the script statement as text.
     */
    void callJS(Object msg);

    void evaluateJavaScript(String jsStatement);

    /**
     * Returns an Activity, despite the name.
     */
    Activity getContext();

    IBHANavigationBarHandler getNavigationBarHandler();

    BHAManifest getBHAManifest();

    boolean isNavigationBarHidden();

    boolean isImmersiveStatus();

    boolean isBHAManifest();

    void setContainerModelByManifest(BHAContainerModel model);

    void downgrade(Context context, String url, boolean useSystemUrlHandler);

    /**
     * Differs from the other overload by taking removeOffline and removeType in place of
     * useSystemUrlHandler.
     */
    void downgrade(Context context, String url, boolean removeOffline, int removeType);

    BHAContainerModel getContainerModel();

    /**
     * Each action answers through an IBHADataCallback, with a string result or an error string.
     */
    interface IBHANavigationBarHandler {
        void back(IBHADataCallback<String> callback);

        void setMoreItems(Context context, String message, IBHADataCallback<String> callback);

        void showMenu(IBHADataCallback<String> callback);
    }
}
