/*
 * The three provisioning steps a progress result can report.
 */
package com.zenlerex.aliiot.model.device;

public enum IoTNetworkConfigStep {
    DISCOVERED, CONNECTED_CLOUD, BINDED
}
