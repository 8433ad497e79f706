package com.aliyun.iot.aep.sdk.lighter4ilop.handler;

import com.aliyun.sdk.lighter.protocol.IBHAConfig;

public class BHAConfigHandler implements IBHAConfig {
    /**
     * @param key           配置项名称，可在代码中根据key对不同的原生能力进行灰度
     * @param group         配置项group
     * @param defaultString 默认值
     * @return key对应的valueString
     */
    @Override
    public String getConfig(String key, String group, String defaultString) {
        // Every key and group answers "true", so defaultString is never returned and every gated
        // feature is on.
        return "true";
    }}
