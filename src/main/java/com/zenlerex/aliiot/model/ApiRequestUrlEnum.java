/*
 * The request paths of the IoT cloud APIs. getUrl returns each path exactly as given: leading
 * slash, no host, query or version.
 */
package com.zenlerex.aliiot.model;

public enum ApiRequestUrlEnum {
    /**
     * Feedback paths, all under /feedback.
     */
    feedbackAdd("/feedback/add"),
    feedbackReplyAdd("/feedback/reply/add"),
    feedbackRedpointGet("/feedback/redpoint/get"),
    feedbackList("/feedback/list"),
    feedbackInfo("/feedback/info/get"),
    feedbackUpdate("/feedback/update"),
    /**
     * Three bind paths under /awss, for enrollee, time window and GPRS binds.
     */
    bindDeviceUrl("/awss/enrollee/user/bind"),
    bindDeviceTimeWindowUrl("/awss/time/window/user/bind"),
    bindDeviceGPRS("/awss/gprs/user/bind"),
    /**
     * User-center device paths under /uc; lists and reorders of shared devices have their own
     * /uc/shared paths.
     */
    userDeviceNickNameSetUrl("/uc/device/nickname/set"),
    userDeviceUnbindUrl("/uc/device/unbind"),
    userSubDeviceOfDeviceQueryUrl("/uc/subdevice/list"),
    userDeviceListOfSharedQueryUrl("/uc/shared/device/list"),
    userDevicesOfSharedReorderUrl("/uc/shared/device/reorder"),
    userDeviceListQueryUrl("/uc/device/list"),
    userDevicesReorderUrl("/uc/device/reorder"),
    userDevicesPermissionQueryUrl("/uc/device/permission/query"),
    userDevicesUnbindByManager("/uc/device/unbind/manager"),
    /**
     * The only path outside /feedback, /awss and /uc.
     */
    DEVICE_TIMELINE("/device/timeline/list");

    private final String url;

    ApiRequestUrlEnum(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
