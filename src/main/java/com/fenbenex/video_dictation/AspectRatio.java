package com.fenbenex.video_dictation;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SparseArrayCompat;

/**
 * Immutable class for describing width and height dimensions in some arbitrary unit. Provides
 * various convenience methods for comparison and organization of resolution data.
 */
public class AspectRatio implements Comparable, Parcelable {

    /**
     * Two-level cache keyed by normalized width, then height, so of() hands out one shared
     * instance per ratio.
     */
    private final static SparseArrayCompat<SparseArrayCompat<AspectRatio>> cache = new SparseArrayCompat<>(16);

    @Override
    public int compareTo(Object o) {
        return this.compareRatio((AspectRatio)o);
    }

    /**
     * Returns an instance for the given width and height. These are the "raw" values, they are
     * divided by their greatest common divisor before storage.
     *
     * @param width  the width, in arbitrary units, greater than zero
     * @param height the height, in the same units as {@code width}, greater than zero
     * @return an {@code AspectRatio} with the correct aspect ratio
     */
    public static AspectRatio of(int width, int height) {
        // Reduce to lowest terms first, e.g. 1920x1080 has gcd 120 and becomes 16:9. With both
        // sides zero the gcd is 0 and the division throws ArithmeticException.
        int gcd = gcd(width, height);
        int normalizedWidth = width / gcd;
        int normalizedHeight = height / gcd;
        SparseArrayCompat<AspectRatio> cachedWidthMap = cache.get(normalizedWidth);
        if (cachedWidthMap == null) {
            AspectRatio ratio = new AspectRatio(normalizedWidth, normalizedHeight);
            cachedWidthMap = new SparseArrayCompat<>();
            cachedWidthMap.put(normalizedHeight, ratio);
            cache.put(normalizedWidth, cachedWidthMap);
            return ratio;
        }
        // This width was seen before; reuse the entry for this height or add one.
        AspectRatio ratio = cachedWidthMap.get(normalizedHeight);
        if (ratio == null) {
            ratio = new AspectRatio(normalizedWidth, normalizedHeight);
            cachedWidthMap.put(normalizedHeight, ratio);
        }
        return ratio;
    }

    private AspectRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    private final int width;

    /**
     * @return the aspect ratio's component defining width in arbitrary units
     */
    public int getWidth() {
        return width;
    }

    private final int height;

    /**
     * @return the aspect ratio's component defining height in arbitrary units
     */
    public int getHeight() {
        return height;
    }

    /**
     * Tests if the aspect ratio matches the width and height of the provided {@link Size}.
     *
     * @param size a non-null instance of {@code Size}
     * @return {@code true} if the {@code Size}'s width and height represent an equivalent aspect
     * ratio.
     */
    public boolean matches(Size size) {
        // The size is reduced the same way, so 1280x720 (gcd 80) matches 16:9.
        int gcd = gcd(size.getWidth(), size.getHeight());
        int thisWidth = size.getWidth() / gcd;
        int thisHeight = size.getHeight() / gcd;
        return width == thisWidth && height == thisHeight;
    }

    /**
     * Tests for the equality of two instances of AspectRatio. Note that aspect ratios are
     * normalized, so the 100 x 50 ratio is equivalent to the 10 x 5 ratio.
     *
     * @param obj the other instance to compare
     * @return true if the instances are equivalent; false if not
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (obj instanceof AspectRatio) {
            AspectRatio otherRatio = (AspectRatio) obj;
            // Both sides are stored normalized, so equal fields mean equal ratios.
            return width == otherRatio.width && height == otherRatio.height;
        }
        return false;
    }

    @Override
    public String toString() {
        return "" + width + ":" + height;
    }

    /**
     * @return this aspect ratio as a single floating point value (width / height)
     */
    public float getRatio() {
        return (float) width / height;
    }

    @Override
    public int hashCode() {
        // assuming most sizes are <2^16, doing a rotate will give us perfect hashing
        return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }

    /**
     * Orders by the width/height value. Unequal ratios never compare as 0, even if their float
     * values coincide.
     */
    public int compareRatio(AspectRatio other) {
        if (equals(other)) {
            return 0;
        }
        return (getRatio() - other.getRatio() > 0 ? 1 : -1);
    }

    /**
     * Gets the greatest common divisor.
     *
     * @param a the first value
     * @param b the second value
     * @return the greatest common divisor.
     */
    private static int gcd(int a, int b) {
        // Euclid's algorithm. For gcd(1920, 1080), b goes 1080, 840, 240, 120, 0, and the result
        // is 120.
        while (b != 0) {
            int c = a;
            a = b;
            b = c % b;
        }
        return a;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Width, then height. createFromParcel reads them back in this order.
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AspectRatio> CREATOR = new Creator<AspectRatio>() {
        @Override
        public AspectRatio createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so width is read before height. Going
            // through of() also normalizes the values and returns the cached instance.
            return AspectRatio.of(in.readInt(), in.readInt());
        }

        @Override
        public AspectRatio[] newArray(int size) {
            return new AspectRatio[size];
        }
    };
}
