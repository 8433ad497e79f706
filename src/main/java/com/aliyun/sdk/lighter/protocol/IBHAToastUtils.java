/*
 * Declares toast operations: short or long messages from text, format strings or resource ids with
 * arguments, centred or context-specific toasts, custom-layout toasts that return a View, and
 * cancel.
 */
package com.aliyun.sdk.lighter.protocol;

import android.content.Context;
import android.view.View;

public interface IBHAToastUtils {
    void showToastWithContext(Context context, CharSequence text);
    void showShortInCenter(CharSequence text);

    void showShort(CharSequence text);

    void showShort(String text, Object... args);

    void showShort(int format, Object... args);

    void showShort(int resId);

    void showLong(String text, Object... args);

    void showLong(int format, Object... args);

    void showLong(CharSequence text);

    void showLong(int resId);

    View showCustomShort(int layoutResId);

    View showCustomLong(int layoutResId);

    void cancel();
}
