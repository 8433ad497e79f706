package com.zenlerex.aliiot.model;

/** Provisioning modes of startConfig; Unknown for any other input. */
public enum AliConfigTypeEnum {
    BleSupportConfig, APConfig, BroadcastConfig, QRCodeConfig, ZeroConfig, Unknown;

    public static AliConfigTypeEnum stringToEnum(String value) {
        for (AliConfigTypeEnum type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return Unknown;
    }
}
