/*
 * Shows the camera screen by inflating the activity layout and adding a CameraFragment to its
 * container. This happens only on first creation, because after a recreation the fragment manager
 * restores the existing fragment and adding another would stack a second copy.
 */
package com.fenbenex.video_dictation;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class CameraActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (null == savedInstanceState) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, CameraFragment.newInstance()).commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
