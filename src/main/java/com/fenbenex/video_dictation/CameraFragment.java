/*
 * Builds the video recording screen on top of CameraVideoFragment, which holds the recording flag,
 * the flash mode and the camera operations. This class wires the record, flip, flash and close
 * buttons, shows elapsed time from a one-second timer and turns its controls to follow the
 * rotation value passed to rotateViews. Starting a recording hides flip and flash. Stopping stops
 * the timer and hands off to stopRecording and then finishRecording in the base class.
 */
package com.fenbenex.video_dictation;

import android.app.Activity;
import android.hardware.camera2.CameraAccessException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class CameraFragment extends CameraVideoFragment {

    /**
     * Maps a rotation code from 0 to 3 to the angle in degrees the controls turn to. Any other key
     * returns null, and unboxing that in rotateViews throws NullPointerException.
     */
    private static final Map<Integer, Float> ROTATION_BY_ORIENTATION = new HashMap<>();

    static {
        ROTATION_BY_ORIENTATION.put(3, 90f);
        ROTATION_BY_ORIENTATION.put(2, 180f);
        ROTATION_BY_ORIENTATION.put(1, -90f);
        ROTATION_BY_ORIENTATION.put(0, 0f);
    }

    private ImageView recordButton;
    private ImageView flipButton;
    private ImageView flashButton;
    private ImageView closeButton;
    private TextView elapsedTimeView;
    private IntervalTimer timer;

    /**
     * Angle the controls were last turned to; each new animation starts from it, and starting a
     * recording applies it to the elapsed time view.
     */
    private float currentRotation;

    public static CameraFragment newInstance() {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_camera, container, false);

        recordButton = view.findViewById(R.id.mRecordVideo);
        flashButton = view.findViewById(R.id.mSwitchFlashMode);
        flipButton = view.findViewById(R.id.mFlipCamera);
        closeButton = view.findViewById(R.id.mCloseCamera);
        elapsedTimeView = view.findViewById(R.id.mElapsedTime);

        recordButton.setOnClickListener(this::toggleRecording);
        flipButton.setOnClickListener(this::onFlipCameraClick);
        flashButton.setOnClickListener(this::onFlashClick);
        closeButton.setOnClickListener(this::onCloseClick);

        timer = new IntervalTimer(1000) {
            @Override
            public void onTick(long time) {
                // The arithmetic treats time as milliseconds: 125000 gives 2 minutes and (125000 %
                // 60000) / 1000 = 5 seconds, shown as 02:05.
                long minutes = time / (1000 * 60);
                long seconds = (time % (1000 * 60)) / 1000;

                elapsedTimeView.setText(String.format(
                    Locale.getDefault(), "%02d:%02d", minutes, seconds));
            }
        };

        return view;
    }

    @Override
    public int getTextureResId() {
        return R.id.mTextureView;
    }

    @Override
    protected void rotateViews(int rotation) {
        float newRotation = ROTATION_BY_ORIENTATION.get(rotation);
        // Flash and flip are hidden while recording, so only close and elapsed time are turned
        // then.
        if(!isRecording) {
            rotateView(flashButton, newRotation);
            rotateView(flipButton, newRotation);
        }
        rotateView(closeButton, newRotation);
        rotateView(elapsedTimeView, newRotation);
        // Stored after the animations so that they run from the previous angle to the new one.
        currentRotation = newRotation;
    }

    @Override
    protected void enableControls() {
        // Turns flip back on after onFlipCameraClick disables it, which keeps repeated taps from
        // starting a second camera switch.
        flipButton.setClickable(true);
        flashButton.setClickable(true);
    }

    /**
     * Toggle recording state.
     * */
    public void toggleRecording(View view) {

        if (isRecording) { // stop
            timer.stop();
            stopRecording();
            finishRecording();
        } else { // start
            startRecording();
            timer.start();
            recordButton.setImageResource(R.drawable.ic_stop);
            flashButton.clearAnimation();
            flashButton.setVisibility(View.GONE);

            flipButton.clearAnimation();
            flipButton.setVisibility(View.GONE);

            // Set as a view property rather than animated, so the view takes the current angle
            // even if rotateView skipped it while it was not visible.
            elapsedTimeView.setRotation(currentRotation);
        }
    }

    private void onFlipCameraClick(View view) {
        flipButton.setClickable(false);
        switchCamera();
    }

    private void onCloseClick(View view) {
        // Tells the calling activity the capture was cancelled before closing it; requireNonNull
        // throws if the fragment is detached.
        Objects.requireNonNull(getActivity()).setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    private void onFlashClick(View view) {
        try {
            switchFlashMode();
            // The icon changes only if switchFlashMode did not throw, so after a failure it still
            // shows the old mode.
            updateFlashIcon();
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void updateFlashIcon() {
        // A flash mode other than the three listed leaves the icon as it was.
        switch (flashMode) {
            case AUTO:
                flashButton.setImageResource(R.drawable.ic_flash_auto);
                break;
            case ON:
                flashButton.setImageResource(R.drawable.ic_flash_on);
                break;
            case OFF:
                flashButton.setImageResource(R.drawable.ic_flash_off);
                break;
        }
    }

    /**
     * Rotate given view to newRotation.
     */
    private void rotateView(View view, float newRotation) {
        // Hidden views are not animated, so they keep whatever angle they last showed.
        if (view.getVisibility() == View.VISIBLE) {
            RotateAnimation rotation = new RotateAnimation(currentRotation, newRotation, view.getPivotX(), view.getPivotY());
            rotation.setDuration(200);
            rotation.setRepeatCount(0);
            rotation.setRepeatMode(Animation.REVERSE);
            // Fill-after holds the end angle after the 200 ms animation without changing the
            // view's rotation property, which is why the next animation starts from
            // currentRotation.
            rotation.setFillAfter(true);
            view.startAnimation(rotation);
        }
    }
}
