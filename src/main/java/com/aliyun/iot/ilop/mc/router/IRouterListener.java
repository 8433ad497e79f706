package com.aliyun.iot.ilop.mc.router;

import com.aliyun.iot.ilop.mc.router.data.RouterInfo;

/**
 * 路由查询结果回调
 */
public interface IRouterListener {
    void getRouterSuccess(RouterInfo info);

    void getRouterFailed(int code, String msg);
}
