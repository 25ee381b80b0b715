/*
 * Picks a starting capacity from an iterable: the exact size for a Collection, otherwise 10.
 */
package unnamed;

import java.util.Collection;

public final class CollectionSizes {

    // Only a Collection knows its size up front; anything else gets the usual default capacity.
    public static int sizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
