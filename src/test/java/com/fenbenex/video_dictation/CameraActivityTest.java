/*
 * Robolectric tests for the camera screen. Setup registers a shadow back camera and front camera
 * with chosen output sizes, grants both permissions, adds an accelerometer and hands the preview
 * surface over by hand. Camera callbacks run on the fragment's background thread, so tests poll
 * until the flip button is clickable again, the sign that the camera opened. The cases cover
 * recording and the returned path, switching lenses and the resulting view height, the flash icon
 * cycle, closing with a cancelled result, and turning controls from an accelerometer event.
 */
package com.fenbenex.video_dictation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private CameraActivity activity;
    private SensorManager sensors;
    private Sensor accelerometer;
    private AutoFitTextureView texture;
    private ImageView record;
    private ImageView flash;
    private ImageView flip;
    private TextView elapsed;

    /** A camera whose recorder and preview sizes are the given ones. */
    private static CameraCharacteristics camera(int facing, int... widthsAndHeights) {
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // Arguments come in width and height pairs, so their count must be even.
        for (int i = 0; i < widthsAndHeights.length; i += 2) {
            sizes.addOutputSize(new android.util.Size(widthsAndHeights[i], widthsAndHeights[i + 1]));
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        // Fixed at 90 for both cameras, so orientation hints here depend only on facing and
        // rotation.
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        return characteristics;
    }

    /** Camera callbacks run on the fragment's background thread; this waits for their effect. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so
        // posted UI work runs; the final assert fails the test on timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private int measuredHeight() {
        // Measured against a 1080 x 1920 portrait screen, so the height follows from the view's
        // ratio at full width.
        texture.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        return texture.getMeasuredHeight();
    }

    @Before
    public void openCamera() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        sensors = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        CameraManager cameras = (CameraManager) application.getSystemService(Context.CAMERA_SERVICE);
        // The back camera lists a 4:3 size first but also has 16:9 sizes; the front camera has
        // only 4:3.
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK,
                640, 480, 3840, 2160, 1280, 720, 1920, 1080));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, 1280, 960, 640, 480));

        activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        texture = activity.findViewById(R.id.mTextureView);
        record = activity.findViewById(R.id.mRecordVideo);
        flash = activity.findViewById(R.id.mSwitchFlashMode);
        flip = activity.findViewById(R.id.mFlipCamera);
        elapsed = activity.findViewById(R.id.mElapsedTime);
        // The test plays the renderer: the preview surface appears, then the camera opens.
        flip.setClickable(false);
        // SurfaceTexture(0) only names a texture; the fragment ignores the width and height passed
        // here.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        idleUntil(flip::isClickable);
    }

    @Test
    public void recordThenStopReturnsTheVideoPath() {
        record.performClick();
        // Drawables are compared by constant state, since getDrawable returns a new instance each
        // time.
        assertEquals(activity.getDrawable(R.drawable.ic_stop).getConstantState(), record.getDrawable().getConstantState());
        assertEquals(View.GONE, flash.getVisibility());
        assertEquals(View.GONE, flip.getVisibility());
        // Each tick comes an interval after the last one ran, so just over a minute shows 01:0x.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(61500));
        assertTrue(elapsed.getText().toString().matches("01:0\\d"));

        record.performClick();
        // The second click stops recording and finishes. The path is checked only for its .mp4
        // suffix because the name holds the current time.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getStringExtra("RESULT_FILE_PATH").endsWith(".mp4"));
    }

    @Test
    public void flipOpensTheOtherCamera() throws Exception {
        // The back camera records 16:9 and the front one 4:3, shown upright on a 1080 x 1920 screen.
        assertEquals(1920, measuredHeight());
        // Worked: width 1080 at 9:16 gives 1080 * 16 / 9 = 1920; after the flip, the front
        // camera's 3:4 gives 1080 * 4 / 3 = 1440.
        flip.performClick();
        assertFalse(flip.isClickable());
        idleUntil(flip::isClickable);
        assertEquals(1440, measuredHeight());
    }

    @Test
    public void flashCyclesAutoOnOff() {
        // Starting from AUTO, the clicks follow FlashMode's order: ON, OFF, then AUTO again.
        for (int icon : new int[] {R.drawable.ic_flash_on, R.drawable.ic_flash_off, R.drawable.ic_flash_auto}) {
            flash.performClick();
            assertEquals(activity.getDrawable(icon).getConstantState(), flash.getDrawable().getConstantState());
        }
    }

    @Test
    public void closeCancels() {
        activity.findViewById(R.id.mCloseCamera).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void turningTheDeviceRotatesTheControls() {
        // Gravity along the device's -x axis: its left side is up.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {-9.81f, 0, 0}).setTimestamp(1).build());
        assertTrue(activity.findViewById(R.id.mCloseCamera).getAnimation() instanceof RotateAnimation);
        // The elapsed label's rotation is checked after recording starts and carries the same
        // quarter turn, opposite in sign.
        record.performClick();
        assertEquals(-90f, elapsed.getRotation(), 0f);
    }
}
