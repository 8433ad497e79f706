// Stand-in for the account SDK's configuration: takes the values it is given; nothing here reads them.
package com.alibaba.sdk.android.openaccount;

public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void setApiGatewayHost(String host) {
    }

    public void setGoogleClientId(String id) {
    }

    public void setBundleName(String name) {
    }
}
