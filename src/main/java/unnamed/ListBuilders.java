/*
 * Wraps an array as a fixed-size list that is backed by that same array.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ListBuilders {

    // The elements in their array order.
    public static List listOf(Object[] elements) {
        return Arrays.asList(elements);
    }
}
