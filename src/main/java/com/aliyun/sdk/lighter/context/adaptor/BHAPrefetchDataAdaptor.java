/*
 * Declares no members; BHAAdaptor only stores and returns an instance of it.
 */
package com.aliyun.sdk.lighter.context.adaptor;

public class BHAPrefetchDataAdaptor {
}
