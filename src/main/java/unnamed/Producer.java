/*
 * Lets a caller hold a step that may throw, and run it later.
 */
package unnamed;

/**
 * A step deferred until its caller asks for the result.
 */
public interface Producer {
    Object produce() throws Exception;
}
