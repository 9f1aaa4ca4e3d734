/*
 * Adds one VideoDictationPlugin instance to the given engine's plugins; tests also use it to wire
 * up a bare engine.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the plugins that this app holds with the engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.fenbenex.video_dictation.VideoDictationPlugin());
    }
}
