/*
 * Finds the launcher activity through the package manager instead of naming it and builds it
 * through Robolectric's full create, start and resume setup. It then sends one call on the
 * build-type channel through the started engine. The reply is only printed and nothing is
 * asserted, so the run passes whenever start-up completes.
 */
package com.fenbenex.alrite_mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.plugin.common.MethodCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here, not a test: Robolectric launches the manifest's launcher
 * activity as Android does, and the Dart side's buildConfiguration call prints its reply.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast assumes the launcher extends FlutterFragmentActivity, whose getFlutterEngine is
        // used next.
        FlutterFragmentActivity activity = (FlutterFragmentActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        Reply reply = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send("com.fenbenex.alrite/app_build_type", new MethodCall("buildConfiguration", null), new Reply());
        System.out.println(launcher.getSimpleName() + " started; build type: " + reply.value);
    }
}
