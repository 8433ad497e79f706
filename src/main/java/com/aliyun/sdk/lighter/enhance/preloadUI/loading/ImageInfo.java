package com.aliyun.sdk.lighter.enhance.preloadUI.loading;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * An image of the loading UI: an image to load from a Uri, a Drawable, or a plain color.
 */
public class ImageInfo {

    public enum Type {
        Image,
        Drawable,
        Color
    }

    private final Type type;
    private Uri uri;
    private Drawable drawable;
    private int color;

    public ImageInfo(Type type, Uri uri) {
        this.type = type;
        this.uri = uri;
    }

    public ImageInfo(Type type, Drawable drawable) {
        this.type = type;
        this.drawable = drawable;
    }

    public ImageInfo(Type type, int color) {
        this.type = type;
        this.color = color;
    }

    public Type getType() {
        return type;
    }

    public Uri getUri() {
        return uri;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public int getColor() {
        return color;
    }
}
