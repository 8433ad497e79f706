/*
 * Declares a lookup of a string config value by group name and key, with a caller-given default.
 */
package com.aliyun.sdk.lighter.protocol;

public interface IBHAConfig {
    String getConfig(final String groupName, final String key, final String defaultValue);

}
