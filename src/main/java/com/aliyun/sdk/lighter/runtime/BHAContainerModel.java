/*
 * Holds a parsed container manifest: fastjson maps keys such as appid, max_age and data_prefetch
 * onto these public fields, and filterValidDataPrefeches then narrows the prefetch list. The
 * nested models describe icons and data-prefetch requests, and getCachedKey gives the key under
 * which each request's result is cached.
 */
package com.aliyun.sdk.lighter.runtime;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.aliyun.sdk.lighter.context.BHAEnvironment;
import com.aliyun.sdk.lighter.utils.BHACommonUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class BHAContainerModel implements Serializable {
    private static final String TAG = "BHAContainerModel";
    @JSONField(name = "url")
    public String url;

    @JSONField(name = "appid")
    public String appId;

    public String title;

    @JSONField(name = "appName")
    public String appName;

    /**
     * This field and title have no JSONField, so they bind by field name; the list initialisers
     * keep lists non-null when the manifest omits the key.
     */
    public ArrayList<BHAIconModel> icons = new ArrayList<>();

    @JSONField(name = "version")
    public String version;
    /**
     * Stays null when max_age is absent, while serialising writes 0 in place of null.
     */
    @JSONField(name = "max_age", serialzeFeatures = SerializerFeature.WriteNullNumberAsZero)
    public Integer maxAge;
    @JSONField(name = "expires")
    public String expires;

    @JSONField(name = "splash_view_timeout")
    public int splashViewTimeout = 5000;

    @JSONField(name = "splash_view_auto_close")
    public boolean splashViewClose = true;

    @JSONField(name = "package_resources")
    public JSONObject packageResources;

    @JSONField(name = "cache_query_params")
    public JSONArray cacheQueryParams;

    @JSONField(name = "nsr_script")
    public String nsrScript;

    @JSONField(name = "data_prefetch")
    public ArrayList<BHADataPrefetchModel> dataPrefetch = new ArrayList<>();

    @JSONField(name = "offline_resources")
    public ArrayList<String> offlineResources = new ArrayList<>();

    /**
     * Keeps only entries whose prefetch_type equals BHAEnvironment.getApiGateWay(), ignoring case.
     * A manifest without data_prefetch keeps the empty list. Every entry needs a type, or this
     * throws NullPointerException.
     */
    public void filterValidDataPrefeches() {
        ArrayList<BHADataPrefetchModel> tmpArr = new ArrayList<>();
        for (int i = 0; i < dataPrefetch.size(); i++) {
            BHADataPrefetchModel prefetchModel = dataPrefetch.get(i);
            if (prefetchModel.type.equalsIgnoreCase(BHAEnvironment.getApiGateWay())) {
                tmpArr.add(prefetchModel);
            }
        }
        // The filtered list replaces the field instead of editing the old list in place.
        dataPrefetch = tmpArr;
    }
    public static class BHAIconModel implements Serializable {
        public String src;
        public String sizes;
        public String type;
    }

    public static class BHADataPrefetchModel implements Serializable {
        @JSONField(name = "prefetch_type")
        public String type;
        @JSONField(name = "key")
        public String key;
        @JSONField(name = "v")
        public String v;
        @JSONField(name = "api")
        public String api;
        @JSONField(name = "data")
        public JSONObject data;
        @JSONField(name = "ext_headers")
        public JSONObject header;

        /**
         * Returns key alone when data is null; otherwise key followed by an MD5-based string of
         * data's JSON text, so two requests with the same key but different data get separate
         * cache entries. key must not be null, or concat throws.
         */
        public String getCachedKey() {
            if (data != null) {
                return key.concat(BHACommonUtils.getMD5CacheKey(data.toJSONString()));
            } else {
                return key;
            }
        }
    }
}
