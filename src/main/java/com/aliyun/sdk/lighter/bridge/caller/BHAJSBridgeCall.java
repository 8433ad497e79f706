/*
 * Exposes three bridge actions to the page, getService, callService and getServiceList, by
 * matching the action name in execute and handing the work to a BHAJSBridgeCallImpl. That helper
 * is created in initialize, so initialize has to run before any action or lifecycle call reaches
 * this plugin. Each action parses its JSON argument text and answers through the
 * BHACallBackContext, as success or error. Exceptions are caught and reported as an error carrying
 * their message. Pause, resume, destroy and activity results go to the superclass first and then
 * to the helper.
 */
package com.aliyun.sdk.lighter.bridge.caller;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.aliyun.sdk.lighter.bridge.BHACallBackContext;
import com.aliyun.sdk.lighter.bridge.BHAJSApiPlugin;
import com.aliyun.sdk.lighter.bridge.BHAResult;
import com.aliyun.sdk.lighter.webview.protocol.IBHAWebView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 兼容老的封装逻辑
 */
public class BHAJSBridgeCall extends BHAJSApiPlugin {

    /**
     * Holds service lookup, invocation and lifecycle forwarding; it stays null until initialize
     * runs.
     */
    private BHAJSBridgeCallImpl callImpl;

    @Override
    public void initialize(Context context, IBHAWebView webView) {
        super.initialize(context, webView);
        this.callImpl = new BHAJSBridgeCallImpl(context, webView);
    }

    @Override
    protected boolean execute(String action, String data, BHACallBackContext callbackContext) {
        // Action names are matched exactly and case-sensitively. Returning false tells the base
        // plugin that this action is not handled here.
        if ("getService".equals(action)) {
            getService(callbackContext, data);
            return true;
        }
        if ("callService".equals(action)) {
            callService(callbackContext, data);
            return true;
        }
        if ("getServiceList".equals(action)) {
            getServiceList(callbackContext, data);
            return true;
        }
        return false;
    }

    /**
     * 根据传入的serviceName和sdkName获取某个特定的服务
     *
     * @param args            JSON string {"sdkName"："sdkName","serviceName":"serviceName"}, you also can ues minVersion like :
     *                        args{"sdkName"："sdkName","serviceName":"serviceName","minSdkVer":"minSdkVersion"} incase you sdk have more
     *                        than one version installed this time
     */
    public void getService(BHACallBackContext callbackContext, String args) {
        try {
            // Malformed argument text throws a JSONException, which the catch below reports as an
            // error.
            JSONObject json = new JSONObject(args);
            // optString returns an empty string for a missing key, so absent names reach the
            // lookups as "" rather than null.
            String serviceName = json.optString("serviceName");
            String sdkName = json.optString("sdkName");
            // "*" is the default when the page does not send minSdkVer.
            String minSdkVer = json.optString("minSdkVer", "*");

            if (callImpl != null) {
                callImpl.getServiceDetail(serviceName, sdkName, minSdkVer);
            }

            // The answer is the id that the instance manager holds for this sdk and service pair;
            // an empty id leads to the error branch.
            String serviceKey = callImpl.serviceInstanceManager.getServiceId(sdkName, serviceName);
            if (!TextUtils.isEmpty(serviceKey)) {
                BHAResult bhaResult = new BHAResult();
                bhaResult.addData("serviceId", serviceKey);
                callbackContext.success(bhaResult);
            } else {
                BHAResult bhaResult = new BHAResult();
                bhaResult.addData("error", "the method that you need to call is not finded");
                callbackContext.error(bhaResult);
            }
        } catch (Exception e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * 获取注册了的services 服务列表
     */
    public void getServiceList(BHACallBackContext callbackContext, String args) {
        try {
            List<String> list = BHAJSBridgeCallImpl.getServiceList();
            if (list != null) {
                // The list is sent in its toString form, for example "[a, b]", not as a JSON
                // array.
                callbackContext.success(list.toString());
            } else {
                callbackContext.error();
            }
        } catch (Exception e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    /**
     * 调用特定的service
     *
     * @param args            JSON string {"serviceId"："getServiceId","methodName":"YourMothodName","args":[Array value]}
     */
    public void callService(BHACallBackContext callbackContext, String args) {
        try {
            JSONObject json = new JSONObject(args);
            String serviceId = json.optString("serviceId");
            String methodName = json.optString("methodName");
            // optJSONArray returns null when "args" is missing or is not an array.
            JSONArray jsonArgs = json.optJSONArray("args");
            callImpl.callService(serviceId, methodName, jsonArgs, callbackContext);
        } catch (Exception e) {
            callbackContext.error(e.getLocalizedMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The superclass handles the event first, then the helper, and the same order is kept for
        // every lifecycle method below.
        super.onActivityResult(requestCode, resultCode, intent);
        callImpl.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        callImpl.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        callImpl.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callImpl.onDestroy();
    }
}
