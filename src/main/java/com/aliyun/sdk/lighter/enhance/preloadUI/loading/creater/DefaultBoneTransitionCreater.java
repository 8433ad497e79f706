/*
 * Supplies a configurable skeleton loading screen: callers chain setters on the nested
 * TransitionBuilder, then build() copies every builder field into a new instance whose getters
 * report the chosen background, title, colors, timing and error icon. Each color setting has a
 * separate flag set by its setter, because an int color has no unset value, so an unset color
 * falls back to the superclass getter instead of returning 0. Background and error icon each
 * accept several alternative sources, and their getters pick one by a fixed priority, returning
 * null when none was set.
 */
package com.aliyun.sdk.lighter.enhance.preloadUI.loading.creater;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;

import com.aliyun.sdk.lighter.enhance.preloadUI.loading.ImageInfo;

/**
 * 默认骨架过渡态UI创建器
 *
 */
public class DefaultBoneTransitionCreater extends BoneTransitionCreater {
    private Uri uri;
    private int backgroundColor;
    private int[] gradientColors;
    private boolean hasBackgroundColor;
    private String title;
    private int titleColor;
    private boolean hasTitleColor;
    private int arrowColor;
    private boolean hasArrowColor;
    private int[] progressColors;
    private long maxInterval;
    private int fadeDuration;
    private int errorMessageColor;
    private boolean hasErrorMessageColor;
    private Uri errorUri;
    private int errorBackgroundColor;
    private boolean hasErrorBackgroundColor;
    private Drawable errorIcon;

    /**
     * Private so instances come only from TransitionBuilder.build(); the arrays and the Drawable
     * are copied by reference, so later changes to those objects made through the caller's
     * references show through here.
     */
    private DefaultBoneTransitionCreater(TransitionBuilder builder) {

        this.uri = builder.uri;
        this.backgroundColor = builder.backgroundColor;
        this.hasBackgroundColor = builder.hasBackgroundColor;
        this.gradientColors = builder.gradientColors;
        this.title = builder.title;
        this.titleColor = builder.titleColor;
        this.hasTitleColor = builder.hasTitleColor;
        this.hasArrowColor = builder.hasArrowColor;
        this.arrowColor = builder.arrowColor;
        this.progressColors = builder.progressColors;
        this.maxInterval = builder.maxInterval;
        this.fadeDuration = builder.fadeDuration;
        this.hasErrorMessageColor = builder.hasErrorMessageColor;
        this.errorMessageColor = builder.errorMessageColor;
        this.errorUri = builder.errorUri;
        this.hasErrorBackgroundColor = builder.hasErrorBackgroundColor;
        this.errorBackgroundColor = builder.errorBackgroundColor;
        this.errorIcon = builder.errorIcon;
    }

    public static TransitionBuilder newBuilder() {
        return new TransitionBuilder();
    }

    @Override
    public ImageInfo getBackground() {
        // Priority is URI, then gradient, then solid color: with setBackground(uri) and
        // setBackground(0xff0000ff) both called, the image wins and the color is ignored.
        if (uri != null) {
            return new ImageInfo(ImageInfo.Type.Image, uri);
        } else if (gradientColors != null && gradientColors.length > 0) {

            // An empty gradient array is skipped just like a null one; BOTTOM_TOP draws the first
            // color at the bottom edge.
            return new ImageInfo(ImageInfo.Type.Drawable, new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, this.gradientColors));
        } else if (hasBackgroundColor) {

            return new ImageInfo(ImageInfo.Type.Color, backgroundColor);
        }
        // Reached when no background setter was called, or when the URI and gradient were set to
        // null or empty and no color was set.
        return null;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public int getTitleColor() {
        if (hasTitleColor) {
            return titleColor;
        }
        // Without setTitleColor the superclass default applies, even though titleColor itself
        // holds 0.
        return super.getTitleColor();
    }

    @Override
    public int getBackArrowColor() {
        if (hasArrowColor) {
            return arrowColor;
        }
        return super.getBackArrowColor();
    }

    @Override
    public int[] getProgressColors() {
        // Returned as stored, so this is null when setProgressColors was never called; unlike the
        // color getters there is no superclass fallback.
        return this.progressColors;
    }

    @Override
    public long getMaxInterval() {
        // Zero when never set, with no fallback.
        return this.maxInterval;
    }

    @Override
    public long getFadeDuration() {
        // Stored as an int and widened to long here; 0 when unset.
        return this.fadeDuration;
    }

    @Override
    public int getErrorMessageColor() {
        if (hasErrorMessageColor) {
            return errorMessageColor;
        }
        return super.getErrorMessageColor();
    }

    @Override
    public ImageInfo getErrorIcon() {
        // The priority differs from getBackground: URI first, then solid color, then Drawable, so
        // a color set through setErrorIcon(int) hides any Drawable that was also set.
        if (errorUri != null) {
            return new ImageInfo(ImageInfo.Type.Image, this.errorUri);
        } else if (hasErrorBackgroundColor) {
            return new ImageInfo(ImageInfo.Type.Color, this.errorBackgroundColor);
        } else if (errorIcon != null) {
            return new ImageInfo(ImageInfo.Type.Drawable, this.errorIcon);
        }
        return null;
    }

    /**
     * Collects settings without validation; each setter overwrites its own field and returns the
     * builder for chaining, and the three overloads of setBackground and of setErrorIcon fill
     * separate fields instead of replacing one another.
     */
    public static class TransitionBuilder {
        Uri uri;
        int backgroundColor;
        boolean hasBackgroundColor;
        int[] gradientColors;
        String title;
        int titleColor;
        boolean hasTitleColor;
        int arrowColor;
        boolean hasArrowColor;
        int[] progressColors;
        long maxInterval;
        int fadeDuration;
        int errorMessageColor;
        boolean hasErrorMessageColor;
        Uri errorUri;
        int errorBackgroundColor;
        boolean hasErrorBackgroundColor;
        Drawable errorIcon;

        public TransitionBuilder setBackground(Uri uri) {
            this.uri = uri;
            return this;
        }

        /**
         * Sets the flag as well, so even 0 (fully transparent) counts as a chosen color.
         */
        public TransitionBuilder setBackground(int backgroundColor) {
            this.hasBackgroundColor = true;
            this.backgroundColor = backgroundColor;
            return this;
        }

        public TransitionBuilder setBackground(int[] gradientColors) {
            this.gradientColors = gradientColors;
            return this;
        }

        public TransitionBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public TransitionBuilder setTitleColor(int titleColor) {
            this.hasTitleColor = true;
            this.titleColor = titleColor;
            return this;
        }

        public TransitionBuilder setBackArrowColor(int arrowColor) {
            this.hasArrowColor = true;
            this.arrowColor = arrowColor;
            return this;
        }

        public TransitionBuilder setProgressColors(int[] progressColors) {
            this.progressColors = progressColors;
            return this;
        }

        public TransitionBuilder setMaxInterval(long maxInterval) {
            this.maxInterval = maxInterval;
            return this;
        }

        public TransitionBuilder setFadeDuration(int fadeDuration) {
            this.fadeDuration = fadeDuration;
            return this;
        }

        public TransitionBuilder setErrorMessageColor(int errorMessageColor) {
            this.hasErrorMessageColor = true;
            this.errorMessageColor = errorMessageColor;
            return this;
        }

        public TransitionBuilder setErrorIcon(Uri errorUri) {
            this.errorUri = errorUri;
            return this;
        }

        public TransitionBuilder setErrorIcon(int errorBackgroundColor) {
            this.hasErrorBackgroundColor = true;
            this.errorBackgroundColor = errorBackgroundColor;
            return this;
        }

        public TransitionBuilder setErrorIcon(Drawable errorIcon) {
            this.errorIcon = errorIcon;
            return this;
        }

        /**
         * May be called more than once; each call yields a new instance that shares the builder's
         * array and Drawable references.
         */
        public DefaultBoneTransitionCreater build() {
            return new DefaultBoneTransitionCreater(this);
        }

    }
}
