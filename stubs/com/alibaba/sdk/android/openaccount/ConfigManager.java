// Stand-in for the account SDK's configuration: keeps the values it is given.
package com.alibaba.sdk.android.openaccount;

public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();
    private String apiGatewayHost;
    private String googleClientId;
    private String bundleName;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void setApiGatewayHost(String host) {
        apiGatewayHost = host;
    }

    public void setGoogleClientId(String id) {
        googleClientId = id;
    }

    public void setBundleName(String name) {
        bundleName = name;
    }
}
