/*
 * Loads an image URL into an ImageView with Glide and reports the outcome to an IBHADataCallback:
 * the loaded Drawable on success, or the exception's localized message on failure.
 */
package com.aliyun.iot.aep.sdk.lighter4ilop.handler;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.aliyun.sdk.lighter.protocol.IBHADataCallback;
import com.aliyun.sdk.lighter.protocol.IBHAImageLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class BHAImageLoader implements IBHAImageLoader {

    @Override
    public void setImageUrl(Context context, ImageView imageView, String url, final IBHADataCallback<Drawable> callback) {
        RequestOptions options = new RequestOptions();
        // RESOURCE keeps only the decoded, transformed image in Glide's disk cache, not the
        // original fetched data.
        options.diskCacheStrategy(DiskCacheStrategy.RESOURCE);

        Glide.with(context).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                callback.onFail(e.getLocalizedMessage());
                // Returning false from either listener method lets Glide go on to update the
                // target, so the ImageView is still updated as usual after the callback has run.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                callback.onSuccess(resource);
                return false;
            }
        }).apply(options).into(imageView);
    }
}
