package com.aliyun.sdk.lighter.protocol;

/**
 * Container switches, e.g. enable_data_prefetches, disk_size_limit, offline_resource_url_suffix.
 */
public interface IBHAContainerConfig {
    String getConfig(String key, String defaultValue);

    /**
     * Seconds a cached manifest stays valid when the manifest gives no max_age.
     */
    double manifestExpireTime();

    boolean enableDomainSecurity();
}
