/*
 * Base for loading-UI descriptions. Subclasses must supply the background and the title. They may
 * override the colors, timings, error icon and immersion, which default to dark grey text and
 * arrow, lighter grey error text, a transparent-to-grey spinner, no error icon and no immersion.
 */
package com.aliyun.sdk.lighter.enhance.preloadUI.loading.creater;

import com.aliyun.sdk.lighter.enhance.preloadUI.loading.ImageInfo;

/**
 * Describes the loading ("bone") UI shown while a page loads. The defaults suit a light
 * background.
 */
public abstract class BoneTransitionCreater {

    public abstract ImageInfo getBackground();

    public abstract String getTitle();

    public int getTitleColor() {
        return 0xff333333;
    }

    public int getBackArrowColor() {
        return 0xff333333;
    }

    public int getErrorMessageColor() {
        return 0xff999999;
    }

    /**
     * Returns a new array on each call, so a caller may change it without affecting later calls.
     */
    public int[] getProgressColors() {
        return new int[]{0x00ffffff, 0xff333333};
    }

    public long getMaxInterval() {
        return 5000;
    }

    public long getFadeDuration() {
        return 300;
    }

    public ImageInfo getErrorIcon() {
        return null;
    }

    public boolean isImmersed() {
        return false;
    }
}
