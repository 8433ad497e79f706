package com.aliyun.sdk.lighter.enhance.preloadUI.loading;

/**
 * One color stop of a gradient background; stops sort by percentage, a missing one as 0.
 */
public class GradientEntry implements Comparable<GradientEntry> {

    public int color;

    public Double percentage;

    @Override
    public int compareTo(GradientEntry other) {
        return Double.compare(percentage == null ? 0 : percentage, other.percentage == null ? 0 : other.percentage);
    }
}
