package unnamed;

import java.util.Iterator;

/** Lets a for-each loop run over an ItemSource. */
public final class IteratorIterable implements Iterable {
    public final ItemSource source;

    public IteratorIterable(ItemSource source) {
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        return source.iterator();
    }
}
