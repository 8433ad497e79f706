/*
 * Implements the title bar handler interface but declares no members of its own.
 */
package com.aliyun.iot.aep.sdk.lighter4ilop.handler;

import com.aliyun.sdk.lighter.protocol.IBHATitleBarHandler;

public class BHATitleBarHandler implements IBHATitleBarHandler {
}
