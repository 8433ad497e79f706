/*
 * A monitor record built from a code and a message; Utils' factory methods create it.
 */
package com.aliyun.iot.ilop.mc.router.data;

/**
 * 路由查询过程中的一条监控记录
 */
public class MonitorData {
    public MonitorData(String code, String msg) {
    }
}
