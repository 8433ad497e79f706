// Stand-in for Flutter's FlutterEngine: attaches added plugins to the messenger that the Dart side (standin.DartSide) plays.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import standin.DartSide;

public class FlutterEngine {
    private final Plugins plugins;

    public FlutterEngine(Context context) {
        plugins = new Plugins(context);
    }

    public Plugins getPlugins() {
        return plugins;
    }

    /** Detaches every plugin, as the engine does when it is destroyed. */
    public void destroy() {
        plugins.removeAll();
    }

    public static class Plugins {
        private final List<FlutterPlugin> added = new ArrayList<>();
        private final FlutterPlugin.FlutterPluginBinding binding;
        private final Activity activity;

        Plugins(Context context) {
            binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), DartSide.messenger());
            activity = context instanceof Activity ? (Activity) context : null;
        }

        public void add(FlutterPlugin plugin) {
            // Flutter instead skips any plugin whose class is already added.
            if (added.contains(plugin)) {
                return;
            }
            added.add(plugin);
            plugin.onAttachedToEngine(binding);
            // Flutter attaches ActivityAware plugins only after an activity attaches to the
            // engine; here an Activity context counts as attached at once.
            if (plugin instanceof ActivityAware && activity != null) {
                ((ActivityAware) plugin).onAttachedToActivity(new ActivityPluginBinding(activity));
            }
        }

        void removeAll() {
            for (FlutterPlugin plugin : added) {
                if (plugin instanceof ActivityAware && activity != null) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
                plugin.onDetachedFromEngine(binding);
            }
            added.clear();
        }
    }
}
