package com.aliyun.sdk.lighter.protocol;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Loads an image URL into an ImageView and reports the loaded drawable.
 */
public interface IBHAImageLoader {
    void setImageUrl(Context context, ImageView imageView, String url, IBHADataCallback<Drawable> callback);
}
