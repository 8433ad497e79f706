package com.zenlerex.aliiot.model;

/** IoT cloud API versions; the value is the name's numbers, e.g. ApiVersion_1_0_8 is "1.0.8". */
public enum AliApiVersion {
    ApiVersion_1_0_0, ApiVersion_1_0_1, ApiVersion_1_0_2, ApiVersion_1_0_3,
    ApiVersion_1_0_6, ApiVersion_1_0_7, ApiVersion_1_0_8, ApiVersion_1_0_9;

    public String getVersion() {
        return name().substring("ApiVersion_".length()).replace('_', '.');
    }
}
