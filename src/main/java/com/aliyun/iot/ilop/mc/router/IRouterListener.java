/*
 * Receives the outcome of a route lookup: a RouterInfo, or a failure code and message.
 */
package com.aliyun.iot.ilop.mc.router;

import com.aliyun.iot.ilop.mc.router.data.RouterInfo;

public interface IRouterListener {
    void getRouterSuccess(RouterInfo info);

    void getRouterFailed(int code, String msg);
}
