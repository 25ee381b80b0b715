/*
 * Clamps an int into a closed range. For example, 300 in 0..255 gives 255, and -4 gives 0.
 */
package unnamed;

public final class NumberRanges {

    // The value, or the nearer bound when it lies outside min..max.
    public static int coerceIn(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }
}
