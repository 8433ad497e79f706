// Stand-in for the IoT SDK's entry point: hands the API environment to GlobalConfig and keeps the language and country it is given.
package com.aliyun.iot.aep.sdk;

import android.app.Application;

import com.aliyun.iot.aep.sdk.framework.config.GlobalConfig;

public final class IoTSmart {
    private static String language = "zh-CN";
    private static Country country;

    public static class AppKeyConfig {
        public String appKey;
        public String appSecret;
    }

    public static class PushConfig {
        public String fcmSendId;
        public String fcmApplicationId;
        public String fcmProjectId;
        public String fcmApiKey;
        public String xiaomiAppId;
        public String xiaomiAppkey;
        public String oppoAppKey;
        public String oppoAppSecret;
    }

    public static class InitConfig {
        String productEnv;

        public InitConfig setProductEnv(String productEnv) {
            this.productEnv = productEnv;
            return this;
        }

        /**
         * This setter and the three below return the builder without keeping their argument in
         * this stub, unlike the SDK's InitConfig, whose values init goes on to use.
         */
        public InitConfig setRegionType(int regionType) {
            return this;
        }

        public InitConfig setDebug(boolean debug) {
            return this;
        }

        public InitConfig setPushConfig(PushConfig pushConfig) {
            return this;
        }

        public InitConfig setAppKeyConfig(AppKeyConfig appKeyConfig) {
            return this;
        }
    }

    public static class Country {
        public String code;
        public String domainAbbreviation;
    }

    public interface ICountrySetCallBack {
        void onCountrySet(boolean success);
    }

    /**
     * Only the product environment is passed on here; the SDK's init also sets up its API client,
     * login and other services.
     */
    public static void init(Application application, InitConfig config) {
        GlobalConfig.getInstance().setApiEnv(config.productEnv);
    }

    public static void setProductScope(String scope) {
    }

    public static void setLanguage(String lang) {
        language = lang;
    }

    public static String getLanguage() {
        return language;
    }

    public static void setCountry(String code, ICountrySetCallBack callBack) {
        Country c = new Country();
        c.code = code;
        setCountry(c, callBack);
    }

    public static void setCountry(Country c, ICountrySetCallBack callBack) {
        boolean ok = c != null && c.code != null && !c.code.isEmpty();
        if (ok) {
            country = c;
        }
        callBack.onCountrySet(ok);
    }

    /** The data centre of the chosen country: mainland China ("86") or international. */
    public static String getShortRegionId() {
        if (country == null) {
            return null;
        }
        return "86".equals(country.code) || "CN".equalsIgnoreCase(country.domainAbbreviation) ? "cn" : "intl";
    }
}
