package com.aliyun.sdk.lighter.enhance;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

/**
 * Turns the stage reports of BHAPreloadManager into one result: progress values are increments,
 * passed on as a running total capped at 100; onSuccess is passed on once, when the total has
 * reached 100; only the first failure is passed on, and nothing after it. Calls reach the listener
 * on the main thread.
 */
public class OnLoadCompleteListenerWarp implements OnLoadCompleteListener {

    private final OnLoadCompleteListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mProgress;
    private boolean mFinished;

    public OnLoadCompleteListenerWarp(OnLoadCompleteListener listener) {
        mListener = listener;
    }

    @Override
    public void onLoadProgressChange(final int increment) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!mFinished) {
                    mProgress = Math.min(100, mProgress + increment);
                    mListener.onLoadProgressChange(mProgress);
                }
            }
        });
    }

    @Override
    public void onSuccess(final JSONObject options) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!mFinished && mProgress >= 100) {
                    mFinished = true;
                    mListener.onSuccess(options);
                }
            }
        });
    }

    @Override
    public void onFailure(final int code, final String msg) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (!mFinished) {
                    mFinished = true;
                    mListener.onFailure(code, msg);
                }
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }
}
