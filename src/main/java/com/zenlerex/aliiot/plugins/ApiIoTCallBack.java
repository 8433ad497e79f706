package com.zenlerex.aliiot.plugins;

/**
 * Outcome of an IoT API request sent through AliApiSDKPlugin: the reply's data on code 200,
 * otherwise the code and message.
 */
public interface ApiIoTCallBack {
    void onSuccess(Object data);

    void onFailed(String code, String message);
}
