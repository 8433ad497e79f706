// Stand-in for the provisioning SDK's token answer: the bind token a provisioned device holds.
package com.aliyun.alink.business.devicecenter.api.discovery;

public class GetTokenResult {
    public String token;

    public GetTokenResult(String token) {
        this.token = token;
    }
}
