package com.zenlerex.aliiot.plugins.utils;

import android.content.Context;

import com.zenlerex.aliiot.BuildConfig;

/** The app's language as a tag of the "zh-CN" form. */
public class LocaleManager {

    public static String getCurrentLanguage(Context context) {
        if (!BuildConfig.PREFER_LANGUAGE.isEmpty()) {
            return BuildConfig.PREFER_LANGUAGE;
        }
        return context.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
    }
}
