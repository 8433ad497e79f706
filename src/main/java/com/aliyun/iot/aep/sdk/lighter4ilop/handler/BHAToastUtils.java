/*
 * Routes the SDK's toast requests to the app's LinkToast component; showToastWithContext builds a
 * toast from the context it is given and shows it at once.
 */
package com.aliyun.iot.aep.sdk.lighter4ilop.handler;

import android.content.Context;
import android.view.View;

import com.aliyun.iot.link.ui.component.LinkToast;
import com.aliyun.sdk.lighter.protocol.IBHAToastUtils;

public class BHAToastUtils implements IBHAToastUtils {
    @Override
    public void showLong(CharSequence text) {

    }

    @Override
    public void showLong(int resId) {

    }

    @Override
    public void showLong(String format, Object... args) {

    }

    @Override
    public void showLong(int resId, Object... args) {

    }

    @Override
    public View showCustomLong(int layout) {
        return null;
    }

    @Override
    public void showShort(CharSequence text) {

    }

    @Override
    public void showShort(int resId) {

    }

    @Override
    public void showShort(String format, Object... args) {

    }

    @Override
    public void showShort(int resId, Object... args) {

    }

    @Override
    public View showCustomShort(int layout) {
        return null;
    }

    @Override
    public void cancel() {

    }

    @Override
    public void showShortInCenter(CharSequence string) {

    }

    @Override
    public void showToastWithContext(Context context, CharSequence string) {
        // The caller's context is used instead of a stored one, so this class holds no context of
        // its own.
        LinkToast.makeText(context, string).show();
    }


}
