package com.fenbenex.video_dictation;

/**
 * Immutable class for describing width and height dimensions.
 */
public class Size implements Comparable {

    private final int height;

    private final int width;

    /**
     * Create a new immutable Size instance.
     *
     * @param width  The width of the size
     * @param height The height of the size
     */
    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Get the width of the size.
     *
     * @return width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get the height of the size.
     *
     * @return height
     */
    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object o)  {
        // Null never equals a Size.
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof Size) {
            Size size = (Size) o;
            return width == size.width && height == size.height;
        }
        return false;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    @Override
    public int hashCode() {
        // Assuming most sizes are <2^16, doing a rotate will give us perfect hashing
        return height ^ ((width << (Integer.SIZE / 2)) | (width >>> (Integer.SIZE / 2)));
    }

    /**
     * Compares two sizes based on their areas.
     *
     * @param another The other size.
     * @return An integer of the comparison.
     */
    public int compareArea(Size another) {
        int thisArea = width * height;
        int anotherArea = another.width * another.height;
        // Positive when this area is larger, zero when equal. Areas and their difference use int
        // arithmetic and wrap for very large dimensions.
        return thisArea - anotherArea;
    }

    @Override
    public int compareTo(Object another) {
        // Ordering is by area only, so 6x2 and 4x3 both compare as 0. A non-Size argument throws
        // ClassCastException.
        return compareArea((Size) another);
    }
}
