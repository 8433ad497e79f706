package com.zenlerex.aliiot.model;

/** Router URLs of the Bone pages. */
public enum AliBoneEnum {
    CONNECT_CONFIG("link://router/connect_config"),
    DEVICE_VIEW("link://router/device_view"),
    DEVICE_SCENE("link://router/device_scene");

    private final String url;

    AliBoneEnum(String url) {
        this.url = url;
    }

    /**
     * Returns the URL exactly as given to the constructor.
     */
    public String getURL() {
        return url;
    }
}
