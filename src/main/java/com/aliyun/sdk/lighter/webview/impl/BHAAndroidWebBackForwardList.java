package com.aliyun.sdk.lighter.webview.impl;

import android.webkit.WebBackForwardList;

import com.aliyun.sdk.lighter.webview.protocol.IBHAWebBackForwardList;

/**
 * IBHAWebBackForwardList over android.webkit.WebBackForwardList.
 */
public class BHAAndroidWebBackForwardList implements IBHAWebBackForwardList {
    private final WebBackForwardList mList;

    public BHAAndroidWebBackForwardList(WebBackForwardList list) {
        mList = list;
    }
}
