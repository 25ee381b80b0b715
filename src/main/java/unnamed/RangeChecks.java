/*
 * Rejects an end index past the size. An end equal to the size passes.
 */
package unnamed;

public final class RangeChecks {

    public static void checkRangeEnd(int end, int size) {
        if (end > size) throw new IndexOutOfBoundsException("end " + end + " > size " + size);
    }
}
