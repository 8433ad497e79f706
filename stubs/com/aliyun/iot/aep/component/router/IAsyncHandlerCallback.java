// Replacement for the router component's handler callback: whether the handler dealt with the URL.
package com.aliyun.iot.aep.component.router;

public interface IAsyncHandlerCallback {
    void asyncHandle(boolean handled);
}
