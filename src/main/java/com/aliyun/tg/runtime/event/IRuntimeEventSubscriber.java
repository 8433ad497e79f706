package com.aliyun.tg.runtime.event;

import java.util.List;

/**
 * Receives the runtime events whose type is in its type list.
 */
public interface IRuntimeEventSubscriber {

    List<String> getTypeList();

    void onEvent(RuntimeEvent event);
}
