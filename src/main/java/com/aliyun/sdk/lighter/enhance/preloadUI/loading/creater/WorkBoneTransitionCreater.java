/*
 * Drives the skeleton loading screen from a JSON description: the Bundle constructor converts a
 * Map stored under "dsl" into a JSONObject, and the JSON constructor keeps the background and
 * title objects from its extraInfo section plus the isImmersed flag. The getters read those
 * objects on each call, turning a background type into an ImageInfo, picking the title text for
 * the current language, and deriving title, arrow, error-message and progress colors from the
 * background's gray value. A parse failure is printed, and the getter then falls back to null or
 * to the superclass value.
 */
package com.aliyun.sdk.lighter.enhance.preloadUI.loading.creater;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.sdk.lighter.context.BHAEnvironment;
import com.aliyun.sdk.lighter.enhance.preloadUI.loading.GradientEntry;
import com.aliyun.sdk.lighter.enhance.preloadUI.loading.ImageInfo;

import java.util.Arrays;
import java.util.Map;

/**
 * 工作台骨架过渡态UI创建器
 *
 */
public class WorkBoneTransitionCreater extends BoneTransitionCreater {

    private JSONObject background;
    private JSONObject titleInfo;

    private boolean isImmersed;

    public WorkBoneTransitionCreater(Bundle bundle) {
        this(initDsl(bundle));
    }

    public WorkBoneTransitionCreater(JSONObject dslObj) {
        try {
            // Without a DSL object the screen is immersed while background and title stay null, so
            // every getter takes its fallback path.
            if (null == dslObj) {
                this.isImmersed = true;
                return;
            }
            // A missing extraInfo leaves dslInfo null, so the next line throws a
            // NullPointerException into the catch and isImmersed stays false.
            JSONObject dslInfo = dslObj.getJSONObject("extraInfo");
            this.background = dslInfo.getJSONObject("background");
            this.titleInfo = dslInfo.getJSONObject("title");
            this.isImmersed = dslInfo.getBooleanValue("isImmersed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static JSONObject initDsl(Bundle bundle) {
        JSONObject dslObj = null;
        // Only a Map payload is accepted; it is serialized to JSON text and reparsed so that
        // nested values become JSONObject and JSONArray.
        if (bundle != null && bundle.getSerializable("dsl") != null && bundle.getSerializable("dsl") instanceof Map) {
            dslObj = JSONObject.parseObject(JSON.toJSONString(bundle.getSerializable("dsl")));
        }
        return dslObj;
    }

    @Override
    public ImageInfo getBackground() {
        try {
            if (null != this.background) {
                String type = this.background.getString("type");
                // Type matching ignores case; an unknown type, or a color string that
                // Color.parseColor rejects, ends with null.
                if ("color".equalsIgnoreCase(type)) {
                    return new ImageInfo(ImageInfo.Type.Color, Color.parseColor(this.background.getString("color"))
                    );
                } else if ("gradient".equalsIgnoreCase(type)) {
                    return new ImageInfo(ImageInfo
                            .Type.Drawable, getGradientDrawable(this.background.getJSONArray("colors")));
                } else if ("image".equalsIgnoreCase(type)) {
                    return new ImageInfo(ImageInfo
                            .Type.Image, Uri.parse(this.background.getString("url")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getTitle() {
        try {
            if (null != this.titleInfo) {
                JSONArray jsonArray = this.titleInfo.getJSONArray("values");
                if (jsonArray != null) {
                    int length = jsonArray.size();
                    for (int i = 0; i < length; i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        String language = item.getString("language");
                        // The first entry whose language equals the current language, ignoring
                        // case, wins; with no match the title is null.
                        if (BHAEnvironment.getLanguage().equalsIgnoreCase(language)) {
                            return item.getString("value");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getTitleColor() {
        try {
            if (this.background != null) {
                int gray = this.background.getIntValue("gray");
                // The threshold 65 picks a contrasting color: gray 80 gives opaque black, gray 30
                // gives opaque white, and a missing gray reads as 0 and gives white.
                if (gray >= 65) {
                    return 0xff000000;
                } else {
                    return 0xffffffff;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.getTitleColor();
    }

    @Override
    public int getBackArrowColor() {
        // The back arrow and the error message share the title color, so one gray value styles all
        // three.
        return getTitleColor();
    }

    @Override
    public int[] getProgressColors() {
        try {
            if (this.background != null) {
                int gray = this.background.getIntValue("gray");
                // Both gradients start at transparent white; a dark background (gray below 65)
                // ends in white, a light one ends in #333333.
                if (gray < 65) {
                    return new int[]{Color.parseColor("#00FFFFFF"),
                            Color.parseColor("#FFFFFF")};
                } else {
                    return new int[]{Color.parseColor("#00FFFFFF"), Color.parseColor("#333333")};
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.getProgressColors();
    }

    @Override
    public int getErrorMessageColor() {
        return getTitleColor();
    }

    @Override
    public boolean isImmersed() {
        return isImmersed;
    }

    /**
     * Reads each entry's color and percentage, sorts the entries by GradientEntry's natural
     * ordering, then copies their colors in sorted order; a bad color string throws out to the
     * catch in getBackground.
     */
    private GradientDrawable getGradientDrawable(JSONArray linearColorsArray) {
        int[] linearColors = new int[linearColorsArray.size()];
        GradientEntry[] gradientEntries = new GradientEntry[linearColors.length];
        for (int i = 0; i < linearColors.length; i++) {
            JSONObject item = linearColorsArray.getJSONObject(i);
            GradientEntry gradientEntry = new GradientEntry();
            gradientEntry.color = Color.parseColor(item.getString("color"));
            gradientEntry.percentage = item.getDouble("percentage");
            gradientEntries[i] = gradientEntry;
        }
        Arrays.sort(gradientEntries);
        for (int i = 0; i < linearColorsArray.size(); i++) {
            linearColors[i] = gradientEntries[i].color;
        }
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, linearColors);
    }


}
