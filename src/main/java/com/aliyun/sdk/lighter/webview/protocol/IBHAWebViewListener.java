/*
 * Callbacks for the listener given to IBHAWebView.setWebViewListener: page started, finished,
 * progress, error and title. It also has two boolean hooks, for touch dispatch and over-scroll.
 */
package com.aliyun.sdk.lighter.webview.protocol;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

public interface IBHAWebViewListener {
    void onPageStarted(View webview, String url, Bitmap favicon);

    void onPageFinished(View webview, String url);

    void onProgressChanged(View webview, int progress);

    void onReceivedError(View webview);

    void onReceivedTitle(String title);

    boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);

    boolean dispatchTouchEvent(MotionEvent ev);
}
