/*
 * Answers the "buildConfiguration" call on a Flutter method channel with the resolved build type's
 * enum name and reports every other method as not implemented. It keeps no state, so the one
 * shared instance can serve the channel.
 */
package com.fenbenex.alrite_mobile;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

final class BuildTypeHandler implements MethodChannel.MethodCallHandler {
	@Override
	public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
		if ("buildConfiguration".equals(call.method)) {
			result.success(BuildTypeResolver.resolveBuildType().toString());
		} else {
			result.notImplemented();
		}

	}
	public static final BuildTypeHandler instance = new BuildTypeHandler();
}
