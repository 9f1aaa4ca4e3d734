// Stand-in for the Flutter engine (not served here): no Dart VM and no renderer. It holds the
// messenger and the plugins, and attaches the activity-aware plugins to the host activity.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding =
            new FlutterPlugin.FlutterPluginBinding(dartExecutor.getBinaryMessenger());
    private final Plugins plugins = new Plugins();
    private ActivityPluginBinding activityBinding;

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public void attachToActivity(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin plugin : plugins.added) {
            attachToActivity(plugin);
        }
    }

    private void attachToActivity(FlutterPlugin plugin) {
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return activityBinding != null && activityBinding.onActivityResult(requestCode, resultCode, data);
    }

    /** Detaches the plugins from the activity, then from the engine. */
    public void destroy() {
        for (FlutterPlugin plugin : plugins.added) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(pluginBinding);
        }
        // The plugins stay in the list after destroy in this stub, whereas Flutter's engine
        // removes them.
        activityBinding = null;
    }

    public class Plugins {
        private final List<FlutterPlugin> added = new ArrayList<>();

        public void add(FlutterPlugin plugin) {
            // A plugin added twice is attached twice in this stub, whereas Flutter's engine skips
            // a plugin whose class is already registered.
            added.add(plugin);
            plugin.onAttachedToEngine(pluginBinding);
            attachToActivity(plugin);
        }
    }
}
