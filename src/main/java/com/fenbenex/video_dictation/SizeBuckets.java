/*
 * Groups sizes into buckets by aspect ratio, each bucket a TreeSet ordered by Size's area
 * comparison. add places a size in the first existing bucket whose ratio matches it, or otherwise
 * opens a new bucket.
 */
package com.fenbenex.video_dictation;

import android.util.ArrayMap;

import java.util.SortedSet;
import java.util.TreeSet;

class SizeBuckets {

    private final ArrayMap<AspectRatio, SortedSet<Size>> buckets = new ArrayMap<>();

    public boolean add(Size size) {
        for (AspectRatio ratio : buckets.keySet()) {
            if (ratio.matches(size)) {
                final SortedSet<Size> sizes = buckets.get(ratio);
                // TreeSet.contains uses compareTo, so an equal area counts as a duplicate.
                if (sizes.contains(size)) {
                    return false; // Duplicate
                } else {
                    sizes.add(size);
                    return true;
                }
            }
        }
        // None of the existing bucket fit this size, so make a new bucket
        SortedSet<Size> newSizes = new TreeSet<>();
        newSizes.add(size);
        buckets.put(AspectRatio.of(size.getWidth(), size.getHeight()), newSizes);
        return true;
    }

    SortedSet<Size> getBucket(AspectRatio ratio) {
        // Returns null when no bucket exists for the ratio.
        return buckets.get(ratio);
    }

    void clear() {
        buckets.clear();
    }

}
