/*
 * Holds an inclusive integer range of zoom levels and tests, clamps and merges float zoom values
 * against it.
 */
package de.mirorix.maps;

/**
 * An immutable range of zoom levels, both ends included.
 */
public class Range {

    private final int mMinimum;
    private final int mMaximum;

    public Range(int minimum, int maximum) {
        mMinimum = minimum;
        mMaximum = maximum;
    }

    public int getMinimum() {
        return mMinimum;
    }

    public int getMaximum() {
        return mMaximum;
    }

    /**
     * Both ends count: Range(3, 18) holds 3.0 and 18.0 but not 18.5.
     */
    public boolean contains(float zoom) {
        return zoom >= mMinimum && zoom <= mMaximum;
    }

    /**
     * The value moved into this range.
     */
    public float clamp(float zoom) {
        // Range(3, 18) turns 20.4 into 18 and 1.0 into 3; values inside come back unchanged.
        return Math.max(mMinimum, Math.min(mMaximum, zoom));
    }

    /**
     * The smallest range holding both ranges.
     */
    public Range union(Range other) {
        if (other == null) {
            return this;
        }
        // Gaps are filled: [1..2] and [5..6] give [1..6], and [3..10] with [8..18] gives [3..18].
        return new Range(Math.min(mMinimum, other.mMinimum), Math.max(mMaximum, other.mMaximum));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Range)) {
            return false;
        }
        Range other = (Range) o;
        return mMinimum == other.mMinimum && mMaximum == other.mMaximum;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal ranges hash alike.
        return mMinimum * 31 + mMaximum;
    }

    @Override
    public String toString() {
        return "Range[" + mMinimum + ".." + mMaximum + "]";
    }
}
