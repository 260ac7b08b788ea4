package unnamed;

/**
 * Single-method untyped function from one object to another.
 */
public interface Transformer {
    Object apply(Object obj);
}
