package com.aliyun.sdk.lighter.enhance;

import com.alibaba.fastjson.JSONObject;

/**
 * Hears how a page preload goes: progress 0-100, then one success with the page options or one
 * failure.
 */
public interface OnLoadCompleteListener {

    void onLoadProgressChange(int progress);

    void onSuccess(JSONObject options);

    void onFailure(int code, String msg);
}
