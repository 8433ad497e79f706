/*
 * Pairs each error with a six-digit code string and a string resource id for its message. getValue
 * gives the code, and getErrorResId gives the id to pass to Context.getString. The first digit
 * groups the codes: 1 for general errors, 3 for provisioning and binding, 4 for user device
 * management, 5 for device control and 8 for feedback.
 */
package com.zenlerex.aliiot.model;

import com.zenlerex.aliiot.R;

/** Error codes sent to Flutter; each has a message string sdk_str_<code>. */
public enum ErrorCode {
    /**
     * For example, ErrApiRequestFailed sends "100003", and its text comes from
     * R.string.sdk_str_100003.
     */
    ErrIllegalState("100001", R.string.sdk_str_100001),
    ErrApiRequestFailed("100003", R.string.sdk_str_100003),
    ErrDeviceNetworkConfigFailed("300001", R.string.sdk_str_300001),
    ErrDeviceNetworkConfigInProgress("300002", R.string.sdk_str_300002),
    ErrDeviceNetworkConfigTimeout("300003", R.string.sdk_str_300003),
    ErrFindDeviceFailed("300004", R.string.sdk_str_300004),
    ErrGetTokenFailed("300005", R.string.sdk_str_300005),
    ErrBindDeviceFailed("300006", R.string.sdk_str_300006),
    ErrUserDeviceNickNameSetFailed("400001", R.string.sdk_str_400001),
    ErrUserDeviceUnbindFailed("400002", R.string.sdk_str_400002),
    ErrUserSubDeviceOfDeviceQueryFailed("400003", R.string.sdk_str_400003),
    ErrUserDeviceListOfSharedQueryFailed("400004", R.string.sdk_str_400004),
    ErrUserDevicesOfSharedReorderFailed("400005", R.string.sdk_str_400005),
    ErrUserDeviceListQueryFailed("400006", R.string.sdk_str_400006),
    ErrUserDevicesReorderFailed("400007", R.string.sdk_str_400007),
    ErrUserDevicesPermissionQueryFailed("400008", R.string.sdk_str_400008),
    /**
     * The one 4-group code past 400008, at 410021, and the only name in upper case.
     */
    ERR_GET_DEVICE_TIMELINE_FAILED("410021", R.string.sdk_str_410021),
    ErrDeviceInitializeFailed("500001", R.string.sdk_str_500001),
    ErrGetDeviceStatusFailed("500002", R.string.sdk_str_500002),
    ErrGetDevicePropertiesFailed("500003", R.string.sdk_str_500003),
    ErrDeviceSetPropertiesFailed("500004", R.string.sdk_str_500004),
    ErrInvokeDeviceServiceFailed("500005", R.string.sdk_str_500005),
    ErrSubDeviceAllEventsFailed("500006", R.string.sdk_str_500006),
    ErrFeedbackFailed("800001", R.string.sdk_str_800001);

    /**
     * The code is kept as a string, so its six digits reach Flutter exactly as written.
     */
    private final String value;
    /**
     * An R.string id, an int that must be resolved against this app's resources to get the text.
     */
    private final int errorResId;

    ErrorCode(String value, int errorResId) {
        this.value = value;
        this.errorResId = errorResId;
    }

    public String getValue() {
        return value;
    }

    public int getErrorResId() {
        return errorResId;
    }
}
