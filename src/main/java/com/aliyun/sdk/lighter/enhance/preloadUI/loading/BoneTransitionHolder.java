/*
 * Wraps one BoneTransitionCreater built from the intent extras and forwards each styling query to
 * it unchanged. WorkBoneTransitionCreater is the only creator used, and the holder does not pass
 * on getMaxInterval or getFadeDuration.
 */
package com.aliyun.sdk.lighter.enhance.preloadUI.loading;

import android.os.Bundle;

import com.aliyun.sdk.lighter.enhance.preloadUI.loading.creater.BoneTransitionCreater;
import com.aliyun.sdk.lighter.enhance.preloadUI.loading.creater.WorkBoneTransitionCreater;

/**
 * The loading UI of a page, read from its intent extras (the "dsl" extra).
 */
public class BoneTransitionHolder {

    private final BoneTransitionCreater creater;

    public BoneTransitionHolder(Bundle extras) {
        // How missing or empty extras are handled is left to WorkBoneTransitionCreater.
        creater = new WorkBoneTransitionCreater(extras);
    }

    public boolean isImmersed() {
        return creater.isImmersed();
    }

    public String getTitle() {
        return creater.getTitle();
    }

    public int getTitleColor() {
        return creater.getTitleColor();
    }

    public int[] getProgressColors() {
        return creater.getProgressColors();
    }

    public int getBackArrowColor() {
        return creater.getBackArrowColor();
    }

    public int getErrorMessageColor() {
        return creater.getErrorMessageColor();
    }

    public ImageInfo getErrorIcon() {
        return creater.getErrorIcon();
    }

    public ImageInfo getBackground() {
        return creater.getBackground();
    }
}
