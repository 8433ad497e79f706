// Stand-in for the provisioning SDK's token query: the device whose bind token is asked for.
package com.aliyun.alink.business.devicecenter.api.discovery;

public class GetTokenParams {
    public String productKey;
    public String deviceName;
}
