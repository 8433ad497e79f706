/*
 * Receives the result of a successful call, typed by T.
 */
package com.zenlerex.aliiot.model.device;

public interface IoTSuccessCallback<T> {
    void onSuccess(T data);
}
