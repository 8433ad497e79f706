/*
 * Exposes one Flutter channel call that configures and starts the Aliyun IoT SDKs for the app. A
 * single shared instance registers INIT_SDK. Its handler runs initSDK and then replies true.
 * initSDK sets the account gateway, builds key and push settings and calls IoTSmart.init. It then
 * starts routing and the BHA layer and applies language, country and login defaults. Every step
 * after the account gateway is skipped when getAliApplication returns null.
 */
package com.zenlerex.aliiot.plugins;

import android.util.Log;

import anet.channel.util.ALog;

import com.alibaba.sdk.android.openaccount.ConfigManager;
import com.aliyun.alink.linksdk.tmp.TmpSdk;
import com.aliyun.alink.sdk.bone.plugins.config.BoneConfig;
import com.aliyun.iot.aep.sdk.IoTSmart;
import com.aliyun.iot.aep.sdk.framework.AApplication;
import com.aliyun.iot.aep.sdk.framework.config.GlobalConfig;
import com.aliyun.iot.aep.sdk.lighter4ilop.BHAInitializer;
import com.aliyun.iot.aep.sdk.login.LoginBusiness;
import com.aliyun.iot.aep.sdk.login.oa.OALoginAdapter;
import com.aliyun.iot.ilop.mc.router.RouterBusiness;
import com.aliyun.sdk.lighter.context.BHAEnvironment;
import com.zenlerex.aliiot.BuildConfig;
import com.zenlerex.aliiot.model.IoTChannelName;
import com.zenlerex.aliiot.model.MethodName;
import com.zenlerex.aliiot.plugins.utils.LocaleManager;
import com.zenlerex.aliiot.ui.OALoginActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class AliIoTSDKPlugin extends AliBasePlugin {

    /**
     * Created eagerly, and the private constructor leaves getInstance as the only way to reach it,
     * so every caller shares this one object.
     */
    private static final AliIoTSDKPlugin instance = new AliIoTSDKPlugin();

    public static AliIoTSDKPlugin getInstance() {
        return instance;
    }

    private AliIoTSDKPlugin() {
    }

    @Override
    protected String getMethodChannelName() {
        return IoTChannelName.GenericSDK.getValue();
    }

    @Override
    protected void initMethodHandlers() {
        // Only INIT_SDK is routed here, so this plugin has no handler for any other method name.
        methodHandlers.put(MethodName.INIT_SDK.getValue(), this::init);
    }

    private void init(Map<String, Object> parameters, MethodChannel.Result result) {
        // Replies true once initSDK returns, even when it returned early because no application
        // was available.
        initSDK();
        methodChannelSuccess(result, true);
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        super.onAttachedToEngine(binding);
        // Runs on every engine attach, after the parent's attach handling, and turns off the
        // TmpSdk option for looking up IP addresses during local search.
        TmpSdk.setTmpAbilityConfigMap("KEY_ENABLE_LOCAL_SEARCH_GET_IP_ADDRESS", "false");
    }

    private void initSDK() {
        // 设置阿里账号SDK服务器地址
        ConfigManager.getInstance().setApiGatewayHost("living-account.cn-shanghai.aliyuncs.com");

        // 阿里SDK初始化配置
        AApplication aliApplication = getAliApplication();
        // The gateway host set above stays in effect on this path, but none of the SDK
        // initialization below runs.
        if (aliApplication == null) {
            Log.e(TAG, "application is null, cannot init sdk");
            return;
        }

        // appKey&appSecret设置
        IoTSmart.AppKeyConfig appKeyConfig = new IoTSmart.AppKeyConfig();
        appKeyConfig.appKey = "YOUR_APP_KEY";
        appKeyConfig.appSecret = "YOUR_APP_SECRET";

        IoTSmart.PushConfig pushConfig = new IoTSmart.PushConfig();
        // A push vendor's fields are filled only when both of its build values are non-empty; if
        // one of them is missing, this code sets none of that vendor's fields.
        if (!BuildConfig.PUSH_FCM_SEND_ID.isEmpty() && !BuildConfig.PUSH_FCM_APPLICATION_ID.isEmpty()) {
            pushConfig.fcmSendId = BuildConfig.PUSH_FCM_SEND_ID;
            pushConfig.fcmApplicationId = BuildConfig.PUSH_FCM_APPLICATION_ID;
            pushConfig.fcmProjectId = "YOUR_FCM_PROJECT_ID";
            pushConfig.fcmApiKey = "YOUR_FCM_API_KEY";
        }

        if (!"YOUR_XIAOMI_APP_ID".isEmpty() && !"YOUR_XIAOMI_APP_KEY".isEmpty()) {
            pushConfig.xiaomiAppId = "YOUR_XIAOMI_APP_ID";
            pushConfig.xiaomiAppkey = "YOUR_XIAOMI_APP_KEY";
        }

        if (!BuildConfig.PUSH_OP_APP_KEY.isEmpty() && !BuildConfig.PUSH_OP_APP_SECRET.isEmpty()) {
            pushConfig.oppoAppKey = BuildConfig.PUSH_OP_APP_KEY;
            pushConfig.oppoAppSecret = BuildConfig.PUSH_OP_APP_SECRET;
        }

        // The region type comes from BuildConfig, and setDefaultCountry checks the same value,
        // acting only when it is 0.
        IoTSmart.InitConfig initConfig = new IoTSmart.InitConfig()
                .setProductEnv("production") // 阿里云环境: 线上环境
                .setRegionType(BuildConfig.REGION_TYPE)
                .setDebug(false) // 是否开启日志输出
                .setPushConfig(pushConfig)
                .setAppKeyConfig(appKeyConfig);
        // The product scope is set before IoTSmart.init, so it is already in place when init runs.
        IoTSmart.setProductScope("product_scope_all");
        // 插件初始化方法
        IoTSmart.init(aliApplication, initConfig);


        /*
         * 可视化sdk初始化
         */
        BoneConfig.set("APP_CODE", "thirdApp");//这个是当前业务线标识
        // Router and BHA setup are each wrapped in a try block, so a failure is logged through
        // ALog and the language, country and login steps below still run.
        try {
            RouterBusiness.init(aliApplication, "YOUR_APP_KEY");
        } catch (Exception e) {
            ALog.e("AliIoTSDKPlugin", "RouterBusiness init failed", String.valueOf(e));
        }
        try {
            // A null API environment becomes an empty string, so the BHA map never holds null for
            // appEnv.
            String appEnv = GlobalConfig.getInstance().getApiEnv() != null ? GlobalConfig.getInstance().getApiEnv() : "";
            HashMap<String, Object> bhaParams = new HashMap<>();
            bhaParams.put("appEnv", appEnv);
            bhaParams.put("apiGateWay", "apiclient");
            bhaParams.put("language", "zh-CN");
            // BHA is fixed to zh-CN here, while IoTSmart.setLanguage below uses the locale that
            // LocaleManager reports for the application.
            BHAEnvironment.mUseInitLanguageKey = "zh-CN";
            BHAInitializer.init(aliApplication, bhaParams);
        } catch (Exception e) {
            ALog.e("AliIoTSDKPlugin", "BHA init failed", String.valueOf(e));
        }

        // 初始化sdk语言
        IoTSmart.setLanguage(LocaleManager.getCurrentLanguage(aliApplication));

        // With an empty Google client id in the build, this code never sets a client id on
        // ConfigManager.
        if (!BuildConfig.GOOGLE_CLIENT_ID.isEmpty()) {
            ConfigManager.getInstance().setGoogleClientId(BuildConfig.GOOGLE_CLIENT_ID);
        }
        setDefaultCountry(BuildConfig.PREFER_COUNTRY_CODE, BuildConfig.PREFER_COUNTRY_ABBR);
        ConfigManager.getInstance().setBundleName("com.zenlerex.aliiot");
        ConfigManager.getInstance().setBundleName("com.alibaba.sdk.android.openaccount.ui");
        // The cast assumes LoginBusiness returns an OALoginAdapter; any other adapter type throws
        // ClassCastException here, after all the earlier steps have already run.
        OALoginAdapter adapter = (OALoginAdapter) LoginBusiness.getLoginAdapter();
        adapter.setDefaultLoginClass(OALoginActivity.class);
    }

    /**
     * Applies the preferred country only when REGION_TYPE is 0; any other region type returns
     * without a call. With an empty abbreviation it uses the setCountry overload that takes only
     * the code and never builds a Country. Otherwise it sends a Country that carries both values.
     * domainAbbreviation must not be null, because isEmpty is called on it. Both callbacks only
     * log the outcome and the short region id, so the caller gets no result back.
     */
    public void setDefaultCountry(String code, String domainAbbreviation) {
        if (BuildConfig.REGION_TYPE == 0) {
            if (domainAbbreviation.isEmpty()) {
                IoTSmart.setCountry(code, success -> {
                    Log.d(TAG, String.format("设置国家/地区. [country = %s, success = %b]", code, success));
                    Log.d(TAG, "APP连接的数据中心为: " + IoTSmart.getShortRegionId());
                });
                return;
            }

            IoTSmart.Country country = new IoTSmart.Country();
            country.code = code;
            country.domainAbbreviation = domainAbbreviation;
            IoTSmart.setCountry(country, success -> {
                Log.d(TAG, String.format("设置国家/地区. [country = %s, success = %b]", code, success));
                Log.d(TAG, "APP连接的数据中心为: " + IoTSmart.getShortRegionId());
            });
        }
    }
}
