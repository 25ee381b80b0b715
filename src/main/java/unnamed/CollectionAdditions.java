/*
 * Copies every element of an iterable into a collection, in iteration order.
 */
package unnamed;

import java.util.Collection;

public final class CollectionAdditions {

    public static void appendAll(Iterable from, Collection to) {
        for (Object element : from) {
            to.add(element);
        }
    }
}
