/*
 * Receives a failure as an error code and a message string.
 */
package com.zenlerex.aliiot.model.device;

public interface IoTFailedCallback {
    void onError(String code, String message);
}
