/*
 * Builds the splash view in code from the fragment arguments: a white, centered vertical layout
 * with an optional 96 dp icon and a name label below it. The icon is added only when the icons
 * argument is a non-empty list whose first item is an icon model with a source, and a global image
 * loader is set. The icon is then loaded through that loader.
 */
package com.aliyun.sdk.lighter.runtime.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aliyun.sdk.lighter.context.BHAGlobal;
import com.aliyun.sdk.lighter.protocol.IBHADataCallback;
import com.aliyun.sdk.lighter.protocol.IBHAImageLoader;
import com.aliyun.sdk.lighter.runtime.BHAContainerModel;

import java.util.List;

/**
 * Full-screen splash: the app's first icon over its name, from the fragment arguments.
 */
public class BHASplashFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.WHITE);
        // Clickable, so touches stop at the splash and do not reach views beneath it.
        root.setClickable(true);
        Bundle args = getArguments();
        if (args == null) {
            // Without arguments the splash is a blank white view with no name label.
            return root;
        }
        Object icons = args.getSerializable("BHA_container_splash_view_icons");
        IBHAImageLoader loader = BHAGlobal.instance().imageLoader();
        // Any other value, an empty list or a missing loader skips the icon and leaves only the
        // name.
        if (icons instanceof List && !((List) icons).isEmpty() && loader != null) {
            Object icon = ((List) icons).get(0);
            if (icon instanceof BHAContainerModel.BHAIconModel && ((BHAContainerModel.BHAIconModel) icon).src != null) {
                // 96 dp in pixels, truncated: at density 2.625 that is 252.
                int size = (int) (96 * getResources().getDisplayMetrics().density);
                ImageView iconView = new ImageView(getContext());
                // Added before the load starts, so the space is reserved at full size while the
                // image arrives.
                root.addView(iconView, new LinearLayout.LayoutParams(size, size));
                // Neither callback does anything, so a failed load leaves an empty 96 dp gap above
                // the name.
                loader.setImageUrl(getContext(), iconView, ((BHAContainerModel.BHAIconModel) icon).src, new IBHADataCallback<Drawable>() {
                    @Override
                    public void onSuccess(Drawable data) {
                    }

                    @Override
                    public void onFail(String error) {
                    }
                });
            }
        }
        TextView name = new TextView(getContext());
        // A missing name argument gives null text, which shows as an empty label.
        name.setText(args.getString("BHA_container_splash_view_name"));
        name.setTextSize(18);
        name.setGravity(Gravity.CENTER);
        root.addView(name);
        return root;
    }
}
