/*
 * A static-only holder; being abstract, it cannot be instantiated directly.
 */
package unnamed;

public abstract class NoOpHooks {
    
    /** Does nothing. */
    public static void noop() {
    }
}
