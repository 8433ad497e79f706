/*
 * Registers two subscribers with the shared RuntimeEventCenter, opens a container page and presses
 * back, then checks that the back event reaches only the subscriber that lists its type, and
 * reaches it once even though that subscriber was registered twice.
 */
package com.aliyun.tg.runtime.event;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.aliyun.sdk.lighter.LighterTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Events the container sends reach the subscribers of their type.
 */
@RunWith(RobolectricTestRunner.class)
public class RuntimeEventCenterTest extends LighterTestBase {

    /**
     * Records each event as its type followed by its data, so a back press with empty data is
     * recorded as hardwareBackPress{}.
     */
    private static IRuntimeEventSubscriber subscriber(List<String> got, String... types) {
        return new IRuntimeEventSubscriber() {
            @Override
            public List<String> getTypeList() {
                return Arrays.asList(types);
            }

            @Override
            public void onEvent(RuntimeEvent event) {
                got.add(event.getType() + event.getData());
            }
        };
    }

    @Test
    public void backPressReachesItsSubscribersOnly() {
        List<String> back = new ArrayList<>();
        List<String> other = new ArrayList<>();
        IRuntimeEventSubscriber backSubscriber = subscriber(back, "pageAppear", "hardwareBackPress");
        IRuntimeEventSubscriber otherSubscriber = subscriber(other, "pageRenderEnd");
        RuntimeEventCenter.getInstance().registerEventSubscriber(backSubscriber);
        // The second registration of the same subscriber is what the single-delivery count below
        // checks against.
        RuntimeEventCenter.getInstance().registerEventSubscriber(backSubscriber);
        RuntimeEventCenter.getInstance().registerEventSubscriber(otherSubscriber);

        open(new Intent().setData(Uri.parse(url("panel/index.html")))).onBackPressed();
        // The event center is a process-wide singleton, so both subscribers are removed before the
        // asserts to keep later tests from feeding these lists.
        RuntimeEventCenter.getInstance().unRegisterEventSubscriber(backSubscriber);
        RuntimeEventCenter.getInstance().unRegisterEventSubscriber(otherSubscriber);

        // Other listed events, such as pageAppear, may arrive earlier, so only the last recorded
        // event is compared.
        assertEquals(Arrays.asList("hardwareBackPress{}"), back.subList(back.size() - 1, back.size()));
        assertEquals(1, back.stream().filter(s -> s.startsWith("hardwareBackPress")).count());
        assertEquals(0, other.size());
    }
}
