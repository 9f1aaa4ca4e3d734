/*
 * Unit tests for the sizing helpers the camera fragment relies on and for the elapsed-time timer.
 * AspectRatio is checked for reduction with one shared instance per ratio, ordering, size matching
 * and a parcel round trip. Size is checked for ordering by area, and SizeBuckets for grouping by
 * ratio and refusing duplicates. The texture view is measured against a fixed screen.
 * IntervalTimer runs on the paused main looper to check its tick values and that stop, even from
 * inside onTick, ends the ticks.
 */
package com.fenbenex.video_dictation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Parcel;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraSizingTest {
    @Test
    public void aspectRatiosAreReducedSharedAndOrdered() {
        AspectRatio wide = AspectRatio.of(1920, 1080);
        // of reduces 1920:1080 to 16:9 and returns the shared instance, hence assertSame.
        assertSame(AspectRatio.of(16, 9), wide);
        assertEquals("16:9", wide.toString());
        assertTrue(wide.matches(new Size(1280, 720)));
        assertFalse(wide.matches(new Size(640, 480)));
        // 4:3 (1.33) sorts before 16:9 (1.78); 32:18 reduces to 16:9 and compares equal.
        assertTrue(AspectRatio.of(4, 3).compareTo(wide) < 0);
        assertTrue(wide.compareTo(AspectRatio.of(4, 3)) > 0);
        assertEquals(0, wide.compareTo(AspectRatio.of(32, 18)));

        Parcel parcel = Parcel.obtain();
        wide.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Reading back yields the same shared object, not a copy.
        assertSame(wide, AspectRatio.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void sizesOrderByAreaAndBucketByRatio() {
        assertTrue(new Size(1920, 1080).compareTo(new Size(1280, 720)) > 0);
        // Both have area 12, so they compare equal despite their different ratios; ordering uses
        // area alone.
        assertEquals(0, new Size(6, 2).compareTo(new Size(4, 3)));

        SizeBuckets buckets = new SizeBuckets();
        assertTrue(buckets.add(new Size(1920, 1080)));
        assertTrue(buckets.add(new Size(640, 480)));
        assertTrue(buckets.add(new Size(1280, 720)));
        // A size already present is refused.
        assertFalse(buckets.add(new Size(1280, 720)));
        // Within a bucket, sizes iterate from the smallest area up, whatever the order they were
        // added in.
        assertEquals(Arrays.asList(new Size(1280, 720), new Size(1920, 1080)),
                new ArrayList<>(buckets.getBucket(AspectRatio.of(16, 9))));
        assertEquals(Arrays.asList(new Size(640, 480)), new ArrayList<>(buckets.getBucket(AspectRatio.of(4, 3))));
    }

    @Test
    public void textureViewMeasuresToItsRatio() {
        AutoFitTextureView view = new AutoFitTextureView(RuntimeEnvironment.getApplication());
        view.setAspectRatio(3, 4);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        assertEquals(1080, view.getMeasuredWidth());
        // 3:4 at width 1080 gives 1440, which fits within the 1920 height.
        assertEquals(1440, view.getMeasuredHeight());
        // Negative ratio parts are rejected.
        assertThrows(IllegalArgumentException.class, () -> view.setAspectRatio(-1, 1));
    }

    @Test
    public void timerTicksElapsedMillisecondsUntilStopped() {
        List<Long> ticks = new ArrayList<>();
        IntervalTimer timer = new IntervalTimer(1000) {
            @Override
            public void onTick(long milliseconds) {
                ticks.add(milliseconds);
            }
        };
        timer.start();
        // 2500 ms covers ticks at 0, 1000 and 2000; the first tick fires at start.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        timer.stop();
        // Idling further after stop adds no ticks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList(0L, 1000L, 2000L), ticks);

        List<Long> limited = new ArrayList<>();
        IntervalTimer selfStopping = new IntervalTimer(1000) {
            @Override
            public void onTick(long milliseconds) {
                limited.add(milliseconds);
                // Stopping from inside onTick ends the sequence after the 1000 tick.
                if (milliseconds >= 1000) {
                    stop();
                }
            }
        };
        selfStopping.start();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList(0L, 1000L), limited);
    }
}
