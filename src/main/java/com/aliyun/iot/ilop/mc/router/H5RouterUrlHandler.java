package com.aliyun.iot.ilop.mc.router;

import com.aliyun.iot.aep.sdk.lighter4ilop.router.BHARouterUrlHandler;

/**
 * H5 路由处理器：路由服务返回的 ilop://hybrid?page=... 链接在 BHARootActivity 中打开
 */
public class H5RouterUrlHandler extends BHARouterUrlHandler {
}
