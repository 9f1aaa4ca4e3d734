/*
 * Connects the "video_dictation" method channel to CameraActivity. A pickVideo call starts that
 * activity with the call's arguments and keeps the call's Result. onActivityResult answers it with
 * the file path, with null on cancel, or with an error. The activity reference follows the attach
 * and detach callbacks, and calls made while none is attached fail immediately.
 */
package com.fenbenex.video_dictation;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;

public class VideoDictationPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;
    private Activity activity;
    private MethodChannel.Result pendingResult;
    /**
     * One listener instance is kept so the same object is registered on each activity binding.
     */
    final PluginRegistry.ActivityResultListener activityResultListener = this::onActivityResult;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "video_dictation");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // This is stored before the method name is checked, and only one is held, so a later call
        // replaces an earlier one still waiting.
        pendingResult = result;
        if (call.method.equals("pickVideo")) {
            if (activity != null) {
                Intent cameraIntent = new Intent(activity, CameraActivity.class);
                // The cast only succeeds if the arguments are a HashMap or null.
                cameraIntent.putExtra("arguments", (HashMap) call.arguments);
                // Request code 10 is what onActivityResult matches to answer pendingResult.
                activity.startActivityForResult(cameraIntent, 10);
            } else {
                result.error("No activity attached", "The activity returned null", null);
            }
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        binding.addActivityResultListener(activityResultListener);

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Until reattachment, pickVideo calls get the "No activity attached" error.
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        // A new binding needs the listener added again to receive results.
        binding.addActivityResultListener(activityResultListener);
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    private void reportSuccess(String path) {
        pendingResult.success(path);
    }

    private void reportError(String message, String details) {
        pendingResult.error(message, details, null);
    }

    private boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes are ignored here.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                String resultPath = intent.getStringExtra("RESULT_FILE_PATH");
                reportSuccess(resultPath);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancelling reaches Dart as a successful null result rather than an error.
                reportSuccess(null);
            } else {
                String errorCode = "Unknown result code received from activity";
                String errorMessage = "Unknown result code: " + resultCode;
                reportError(errorCode, errorMessage);
            }
        }
        // Returning false even after handling lets other registered listeners see the same result.
        return false;
    }
}
