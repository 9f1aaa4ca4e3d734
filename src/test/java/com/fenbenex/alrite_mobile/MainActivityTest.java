/*
 * Robolectric tests for the host activity's two method channels. Each sends a method call through
 * the engine's messenger and captures the answer in Reply. They check the build-type answer, that
 * unknown methods answer notImplemented, and that launch turns on error reporting. They also cover
 * the full pickVideo round trip: the camera activity is started for a result, and an OK, cancelled
 * or unknown result code becomes a path, a null success or an error. A separate engine with no
 * activity shows the plugin's error for that case.
 */
package com.fenbenex.alrite_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenbenex.video_dictation.CameraActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.sentry.core.Sentry;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String BUILD_TYPE = "com.fenbenex.alrite/app_build_type";
    private static final String VIDEO = "video_dictation";
    private MainActivity activity;

    @Before
    public void launch() {
        // Closing first means startTurnsErrorReportingOn depends on the activity's own start-up,
        // not on an earlier test.
        Sentry.close();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Tests read the Reply's fields right after this returns, so they rely on the answer arriving
     * within the call.
     */
    private Reply call(String channel, String method, Object arguments) {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send(channel, new MethodCall(method, arguments), new Reply());
    }

    @Test
    public void buildTypeIsLive() {
        assertEquals("Live", call(BUILD_TYPE, "buildConfiguration", null).value);
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        assertTrue(call(BUILD_TYPE, "pickVideo", null).notImplemented);
        assertTrue(call(VIDEO, "buildConfiguration", null).notImplemented);
    }

    @Test
    public void startTurnsErrorReportingOn() {
        assertTrue(Sentry.isEnabled());
    }

    @Test
    public void pickVideoAnswersWithTheCameraResult() {
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("maxDuration", 60);
        Reply reply = call(VIDEO, "pickVideo", arguments);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        // 10 is the request code the plugin starts the camera with.
        assertEquals(10, started.requestCode);
        assertEquals(arguments, started.intent.getSerializableExtra("arguments"));
        // No answer is given until the camera activity's result comes back.
        assertFalse(reply.answered);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("RESULT_FILE_PATH", "/v.mp4"));
        assertEquals("/v.mp4", reply.value);

        // Later calls reuse the first started intent, since only the result code shapes the
        // answer.
        reply = call(VIDEO, "pickVideo", arguments);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(reply.answered);
        assertNull(reply.value);
        assertNull(reply.errorCode);

        reply = call(VIDEO, "pickVideo", arguments);
        // 5 is none of the result codes the plugin handles.
        shadowOf(activity).receiveResult(started.intent, 5, null);
        assertEquals("Unknown result code received from activity", reply.errorCode);
    }

    @Test
    public void pickVideoWithoutActivityAnswersAnError() {
        // This engine was never attached to an activity, so pickVideo has nothing to start the
        // camera from.
        FlutterEngine engine = new FlutterEngine();
        GeneratedPluginRegistrant.registerWith(engine);
        Reply reply = engine.getDartExecutor().getBinaryMessenger()
                .send(VIDEO, new MethodCall("pickVideo", new HashMap<>()), new Reply());
        assertEquals("No activity attached", reply.errorCode);
    }
}
