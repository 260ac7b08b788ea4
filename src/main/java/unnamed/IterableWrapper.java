/*
 * Adapts a SplitIterable to Iterable so it can be used in for-each loops. Each iterator() call
 * builds a fresh MatchIterator over the same source.
 */
package unnamed;

import java.util.Iterator;

public final class IterableWrapper implements Iterable {
    
    public final SplitIterable source;
    
    public IterableWrapper(SplitIterable source) {
        this.source = source;
    }
    
    @Override
    public final Iterator iterator() {
        return new MatchIterator(source);
    }
}
