package com.zenlerex.aliiot.model.device;

/** The cloud's answer to a bind. */
public class AliDeviceBindResponse {
    private String iotId;

    public String getIotId() {
        return iotId;
    }

    public void setIotId(String iotId) {
        this.iotId = iotId;
    }
}
