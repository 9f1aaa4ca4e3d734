/*
 * Drives a camera2 preview on a texture view and records MP4 video through MediaRecorder, leaving
 * buttons and view rotation to a subclass. Each onResume starts a background handler thread.
 * openCamera runs once the surface texture and both permissions are there, whichever arrives last.
 * The camera's open callback builds a preview request and capture session. startRecording replaces
 * that session with one that also feeds the recorder's surface, and stopRecording closes it. Flash
 * mode and facing sit in fields that every new request or reopening reads. finishRecording returns
 * the saved file's path to the calling activity.
 */
package com.fenbenex.video_dictation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.SortedSet;

/**
 * Camera preview and video recording (camera2 and MediaRecorder) behind CameraFragment's controls.
 * Camera callbacks run on a background thread; enableControls and rotateViews run on the main one.
 */
public abstract class CameraVideoFragment extends Fragment {

    private static final String TAG = "CameraVideoFragment";
    /**
     * Both must be granted before the camera opens: the camera for frames and the microphone for
     * the recorder's audio source.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult reacts only to this
     * code.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    /**
     * Preferred ratio of the video; without recorder sizes of it, the first one's ratio is used.
     */
    private static final AspectRatio PREFERRED_RATIO = AspectRatio.of(16, 9);
    /**
     * Cap on the height of the chosen video and preview sizes, applied in largestUpToMaxHeight.
     */
    private static final int MAX_HEIGHT = 1080;

    /**
     * switchFlashMode walks these in declaration order, AUTO, ON, OFF, then back to AUTO.
     */
    public enum FlashMode {
        AUTO,
        ON,
        OFF
    }

    /**
     * Set true only after mediaRecorder.start() returns; stopRecording clears it before anything
     * else.
     */
    protected boolean isRecording;
    protected FlashMode flashMode = FlashMode.AUTO;

    private AutoFitTextureView textureView;
    private SurfaceTexture surfaceTexture;
    private OrientationEventListener orientationListener;
    /**
     * Quarter turns of the device, 0 to 3, from the orientation listener; orientationHint
     * multiplies it by 90.
     */
    private int rotation;
    /**
     * Which lens openCamera looks for; switchCamera toggles it between back and front.
     */
    private int facing = CameraCharacteristics.LENS_FACING_BACK;
    /**
     * Degrees the opened camera's sensor is mounted at, read each time a camera opens; 0 when the
     * characteristics don't give it.
     */
    private int sensorOrientation;
    private Size videoSize;
    private Size previewSize;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Written by camera callbacks on the background thread and read on the main thread by
     * startRecording, switchFlashMode and closeCamera, hence volatile.
     */
    private volatile CameraDevice cameraDevice;
    private volatile CameraCaptureSession session;
    /**
     * Replaced with a preview template when the camera opens and a record template when recording
     * starts; startSession adds its targets to whichever is current.
     */
    private CaptureRequest.Builder requestBuilder;
    private MediaRecorder mediaRecorder;
    /**
     * The latest recording's file, which finishRecording reports.
     */
    private File videoFile;

    /**
     * Id of the AutoFitTextureView in the subclass's layout, looked up in onViewCreated.
     */
    public abstract int getTextureResId();

    /**
     * Receives the new quarter-turn count, and only when it changes.
     */
    protected abstract void rotateViews(int rotation);

    /**
     * Called once each time the camera opens, after the preview session was requested.
     */
    protected abstract void enableControls();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If permissions are missing the request goes out here; the camera then opens from
        // onRequestPermissionsResult when the fragment is resumed, or from a later onResume.
        if (!hasPermissions()) {
            requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textureView = view.findViewById(getTextureResId());
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        // Created here but enabled only between onResume and onPause.
        orientationListener = new OrientationEventListener(requireContext()) {
            @Override
            public void onOrientationChanged(int degrees) {
                // The nearest quarter turn: 0 upright, 1 left side up, 2 upside down, 3 right side up.
                int newRotation = ((degrees + 45) / 90) % 4;
                // ORIENTATION_UNKNOWN is -1, which the formula would map to 0, so it is filtered
                // out. Example: 300 degrees gives 345/90 = 3, and 350 gives 395/90 = 4, which
                // wraps to 0.
                if (degrees != ORIENTATION_UNKNOWN && newRotation != rotation) {
                    rotation = newRotation;
                    rotateViews(rotation);
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh thread on every resume, since onPause quits and joins the previous one; camera
        // and session callbacks are delivered on it.
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        orientationListener.enable();
        // When the surface already exists, as on returning from a pause, its listener won't report
        // it again, so the camera is opened here instead.
        if (textureView.isAvailable()) {
            surfaceTexture = textureView.getSurfaceTexture();
            openCamera();
        }
    }

    @Override
    public void onPause() {
        // Camera, session and recorder are released before the background thread stops; join then
        // waits for work already queued on it.
        closeCamera();
        orientationListener.disable();
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
        backgroundThread = null;
        backgroundHandler = null;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs whatever was granted; openCamera re-checks both permissions and returns if either
        // is still denied.
        if (requestCode == REQUEST_PERMISSIONS && isResumed()) {
            openCamera();
        }
    }

    private boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tracks the preview surface, which openCamera needs to be non-null.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            surfaceTexture = texture;
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            surfaceTexture = null;
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    /**
     * Opens the camera facing the chosen way once the surface and both permissions are there.
     */
    private void openCamera() {
        Activity activity = getActivity();
        // Any of these missing makes the call a no-op; the next surface, resume or permission
        // callback tries again.
        if (activity == null || surfaceTexture == null || !hasPermissions()) {
            return;
        }
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = cameraIdFacing(manager);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation == null ? 0 : orientation;
            // Sizes and the view's ratio are fixed before opening, so onOpened can size the
            // preview buffer.
            chooseSizes(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));
            // The outcome arrives in stateCallback on the background thread.
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(TAG, "Cannot open the camera", e);
        }
    }

    /**
     * The first camera facing the chosen way, or the first camera when none does.
     */
    private String cameraIdFacing(CameraManager manager) throws CameraAccessException {
        String[] cameraIds = manager.getCameraIdList();
        for (String cameraId : cameraIds) {
            Integer lensFacing = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
            // The null check guards the unboxing, since LENS_FACING may be absent.
            if (lensFacing != null && lensFacing == facing) {
                return cameraId;
            }
        }
        // Used when no lens faces the chosen way, such as a device with only a front camera.
        return cameraIds[0];
    }

    private void chooseSizes(StreamConfigurationMap map) {
        android.util.Size[] recorderSizes = map.getOutputSizes(MediaRecorder.class);
        // Recorder sizes grouped by reduced aspect ratio, each group ordered by area.
        SizeBuckets videoSizes = bucketsOf(recorderSizes);
        // Example: recorder sizes 640x480, 3840x2160, 1280x720 and 1920x1080 include 16:9, so it
        // is kept; with only 1280x960 and 640x480, the first size's 4:3 is used.
        AspectRatio ratio = videoSizes.getBucket(PREFERRED_RATIO) != null ? PREFERRED_RATIO
                : AspectRatio.of(recorderSizes[0].getWidth(), recorderSizes[0].getHeight());
        videoSize = largestUpToMaxHeight(videoSizes.getBucket(ratio));
        SortedSet<Size> previewSizes = bucketsOf(map.getOutputSizes(SurfaceTexture.class)).getBucket(ratio);
        // The preview shares the video's ratio; if no preview size has it, the video size itself
        // is used.
        previewSize = previewSizes == null ? videoSize : largestUpToMaxHeight(previewSizes);
        // The sensor's sizes are landscape and the screen is portrait, so the ratio is turned.
        textureView.setAspectRatio(ratio.getHeight(), ratio.getWidth());
    }

    /**
     * Converts platform sizes to this package's Size so SizeBuckets can group them; a repeated
     * size is kept once.
     */
    private static SizeBuckets bucketsOf(android.util.Size[] sizes) {
        SizeBuckets buckets = new SizeBuckets();
        for (android.util.Size size : sizes) {
            buckets.add(new Size(size.getWidth(), size.getHeight()));
        }
        return buckets;
    }

    /**
     * The largest size no taller than MAX_HEIGHT, or the smallest when all are taller.
     */
    private static Size largestUpToMaxHeight(SortedSet<Size> sizes) {
        // Starts from the smallest, and each later size no taller than MAX_HEIGHT replaces it;
        // sizes ascend by area, so the last one that fits wins. Heights 720, 1080, 2160 give 1080;
        // a set with only 2160 keeps 2160.
        Size chosen = sizes.first();
        for (Size size : sizes) {
            if (size.getHeight() <= MAX_HEIGHT) {
                chosen = size;
            }
        }
        return chosen;
    }

    /**
     * Runs on backgroundHandler's thread.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // Stored first, because startSession reads cameraDevice.
            cameraDevice = camera;
            try {
                requestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                startSession(previewSurface());
            } catch (CameraAccessException e) {
                Log.e(TAG, "Cannot start the preview", e);
            }
            Activity activity = getActivity();
            if (activity != null) {
                // Reached whether or not the preview request succeeded; the UI work is posted to
                // the main thread.
                activity.runOnUiThread(() -> enableControls());
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Also used for errors; afterwards startRecording and closeCamera see null and skip
            // the device.
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            onDisconnected(camera);
        }
    };

    private Surface previewSurface() {
        // The buffer size must be set before the Surface is made so frames arrive at previewSize;
        // it runs for every session, since recording makes a second Surface on the same texture.
        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        return new Surface(surfaceTexture);
    }

    /**
     * Adds every surface to the current requestBuilder and opens a session over the same list; the
     * repeating request starts only once the session is configured.
     */
    private void startSession(Surface... surfaces) throws CameraAccessException {
        for (Surface surface : surfaces) {
            requestBuilder.addTarget(surface);
        }
        cameraDevice.createCaptureSession(Arrays.asList(surfaces), new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession configured) {
                // Stored before updateRequest, which uses it.
                session = configured;
                try {
                    updateRequest();
                } catch (CameraAccessException e) {
                    Log.e(TAG, "Cannot start the capture", e);
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession failed) {
                Log.e(TAG, "Capture session not configured");
            }
        }, backgroundHandler);
    }

    /**
     * Repeats the request with the flash mode; ON keeps the light on while filming.
     */
    private void updateRequest() throws CameraAccessException {
        // AUTO lets auto-exposure fire the flash; ON and OFF both use plain auto-exposure and
        // leave the light to FLASH_MODE, so OFF gives AE ON with FLASH_MODE_OFF.
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, flashMode == FlashMode.AUTO
                ? CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH : CaptureRequest.CONTROL_AE_MODE_ON);
        requestBuilder.set(CaptureRequest.FLASH_MODE, flashMode == FlashMode.ON
                ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        // setRepeatingRequest replaces the running repeating request, which is how a flash change
        // takes effect mid-session.
        session.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
    }

    private void closeSession() {
        if (session != null) {
            session.close();
            session = null;
        }
    }

    /**
     * Closes the session before the device, then the recorder; each field is nulled, so a second
     * call does nothing more.
     */
    private void closeCamera() {
        closeSession();
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    protected void switchFlashMode() throws CameraAccessException {
        // Next constant in declaration order with wraparound: OFF has ordinal 2, and (2 + 1) % 3 =
        // 0, which is AUTO.
        flashMode = FlashMode.values()[(flashMode.ordinal() + 1) % FlashMode.values().length];
        // Without a session, the new mode is applied when the next session is configured.
        if (session != null) {
            updateRequest();
        }
    }

    protected void switchCamera() {
        facing = facing == CameraCharacteristics.LENS_FACING_BACK
                ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        // Reopening repeats openCamera's checks and picks sizes again, since the other camera may
        // offer different ratios.
        closeCamera();
        openCamera();
    }

    /**
     * The sensor's orientation turned by the device's, against it for the front camera.
     */
    private int orientationHint() {
        // Worked: a back sensor at 90 with rotation 1 gives (90 + 90) % 360 = 180; the front
        // camera gives (90 - 90 + 360) % 360 = 0.
        int degrees = rotation * 90;
        return facing == CameraCharacteristics.LENS_FACING_FRONT
                ? (sensorOrientation - degrees + 360) % 360 : (sensorOrientation + degrees) % 360;
    }

    protected void startRecording() {
        // No camera yet, for example before onOpened; the tap is ignored.
        if (cameraDevice == null) {
            return;
        }
        try {
            // The preview-only session is closed so a new one can include the recorder's surface.
            closeSession();
            // Named by the current time in milliseconds, inside the app's private files directory.
            videoFile = new File(requireContext().getFilesDir(), "VID_" + System.currentTimeMillis() + ".mp4");
            if (mediaRecorder == null) {
                mediaRecorder = new MediaRecorder();
            }
            // MediaRecorder needs this order: sources, output format, file, encoding settings and
            // encoders, then prepare.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
            mediaRecorder.setVideoEncodingBitRate(10_000_000);
            mediaRecorder.setVideoFrameRate(30);
            mediaRecorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The hint is stored as rotation metadata in the MP4; the frames themselves are not
            // turned.
            mediaRecorder.setOrientationHint(orientationHint());
            mediaRecorder.prepare();
            // The recorder's surface exists only after prepare, so the record request and session
            // come after it.
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            startSession(previewSurface(), mediaRecorder.getSurface());
            mediaRecorder.start();
            // Stays false if any step above throws.
            isRecording = true;
        } catch (IOException | CameraAccessException e) {
            Log.e(TAG, "Cannot start recording", e);
        }
    }

    protected void stopRecording() {
        isRecording = false;
        // The session feeding the recorder's surface is closed before the recorder stops.
        closeSession();
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // MediaRecorder throws when no frame reached it, e.g. right after start.
            Log.w(TAG, "Recording stopped without data", e);
        }
        // reset returns the recorder to its initial state so startRecording can configure it
        // again; only closeCamera releases it.
        mediaRecorder.reset();
    }

    /**
     * Hands the recorded file's path to the caller, as VideoDictationPlugin reads it.
     */
    protected void finishRecording() {
        Activity activity = requireActivity();
        // Requires a recording to have set videoFile; the extra's key is the one the host reads
        // back.
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("RESULT_FILE_PATH", videoFile.getAbsolutePath()));
        activity.finish();
    }
}
