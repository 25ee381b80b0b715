/*
 * Lets a callback and its creator share one int, as GattEventCallback does with the negotiated
 * MTU.
 */
package unnamed;

/**
 * A mutable int that a callback can update for the code that created it.
 */
public final class IntBox {
    public int value;
}
