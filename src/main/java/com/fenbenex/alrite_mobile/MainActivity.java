/*
 * Hosts the Flutter UI. When the engine is configured, it registers the generated plugins,
 * attaches the build-type handler to a named method channel and starts Sentry error reporting with
 * the shared configurator.
 */
package com.fenbenex.alrite_mobile;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.sentry.android.core.SentryAndroid;

public final class MainActivity extends FlutterFragmentActivity {
	private final String buildTypeChannel = "com.fenbenex.alrite/app_build_type";
	private final String sentryLogTag = "SentryLog";
	@Override
	public void configureFlutterEngine(FlutterEngine flutterEngine) {
		GeneratedPluginRegistrant.registerWith(flutterEngine);
		// The Dart side must open a channel with exactly this name, or its buildConfiguration
		// calls reach no handler.
		MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), buildTypeChannel);
		methodChannel.setMethodCallHandler(BuildTypeHandler.instance);
		SentryAndroid.init(this, SentryConfigurator.instance);
	}
}
