/*
 * Gives a platform history list the container's IBHAWebBackForwardList type; the list passed in is
 * not stored.
 */
package com.aliyun.sdk.lighter.webview.impl;

import android.webkit.WebBackForwardList;

import com.aliyun.sdk.lighter.webview.protocol.IBHAWebBackForwardList;

public class BHAAndroidWebBackForwardList implements IBHAWebBackForwardList {
    public BHAAndroidWebBackForwardList(WebBackForwardList list) {
    }
}
