/*
 * Shows a small centred dialog with preload progress for a hybrid page, and drives
 * BHAPreloadManager. open pulls the real page URL out of the given URI. If everything is cached it
 * skips the dialog; otherwise it shows the dialog and starts the preload.
 */
package com.aliyun.sdk.lighter.enhance;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.sdk.lighter.R;
import com.aliyun.sdk.lighter.utils.BHALogUtils;

/**
 * Preload dialog, show progress when preload.
 */
public class BHAPreloadProgressDialog extends Dialog {

    private BHAProgressLoadBar bgaProgressBar = null;

    private BHAPreloadManager helper;

    private Activity activity;

    public BHAPreloadProgressDialog(Context context) {
        this(context, 0);
    }

    public BHAPreloadProgressDialog(Context context, int theme) {
        super(context, theme);
        init(context);
    }

    /**
     * requestFeature has to come before setContentView. The window is a square 30% of screen
     * width, so a 1080 px wide screen gives 324 x 324. It is undimmed and transparent, and can be
     * cancelled by back but not by touching outside it.
     */
    private void init(final Context context) {
        Window dialogWindow = this.getWindow();
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bha_dialog_progress);

        DisplayMetrics d = getContext().getResources().getDisplayMetrics();
        int width = (int) (d.widthPixels * 0.3f);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = width;
        lp.height = width;
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.dimAmount = 0.0f;
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        dialogWindow.setAttributes(lp);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        initView();

        helper = new BHAPreloadManager(context);
        // The constructor's context has to be an Activity; any other Context throws
        // ClassCastException here.
        activity = (Activity)context;
    }

    private void initView() {
        bgaProgressBar = (BHAProgressLoadBar) findViewById(R.id.bga_progress_bar);
    }

    public void setBgaProgressBarProgress(int progress) {
        if(bgaProgressBar != null) {
            bgaProgressBar.setProgress(progress);
        }
    }

    /**
     * Acts only on URIs whose host is "hybrid", and takes the page to preload from the page query
     * parameter. Other hosts, a null host (caught and logged) or a missing page parameter return
     * without showing anything.
     */
    public void open(String uri, JSONObject jsonObject, OnLoadCompleteListener listener) {
        String realUri = null;
        try {
            Uri url_uri;
            url_uri = Uri.parse(uri);
            if (url_uri == null)
                return;

            if(url_uri.getHost().equals("hybrid")) {
                realUri = url_uri.getQueryParameter("page");
            } else {
                return;
            }
        } catch (Exception e) {
            BHALogUtils.logi("BHAPreloadProgressDialog", "处理Hybrid页面参数异常，错误信息为：" + e.toString());
        }

        if (realUri == null) {
            return;
        }

        final OnLoadCompleteListenerWarp warpLoadListener = new OnLoadCompleteListenerWarp(listener);

        // When everything is already cached, the dialog is never shown and the listener gets 100
        // and success straight away.
        if(helper.isLoaded(realUri, jsonObject)) {
            warpLoadListener.onLoadProgressChange(100);//lighter to progress 100 %
            warpLoadListener.onSuccess(jsonObject);
        } else {
            show();
            helper.preload(realUri, jsonObject, warpLoadListener);
        }
    }

}
