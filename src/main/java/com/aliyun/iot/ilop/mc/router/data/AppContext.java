/*
 * An empty type with no fields or methods of its own.
 */
package com.aliyun.iot.ilop.mc.router.data;

public class AppContext {
}
