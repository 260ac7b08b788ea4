/*
 * Presents a PairTable's values as a collection. Size reads the backing map's count, and both
 * toArray and iteration ask the table for column 1, the value side.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

/** A view of a SmallArrayMap's values. */
public final class EntryCursor extends AbstractCollection {
    public final PairTable table;

    public EntryCursor(PairTable table) {
        this.table = table;
    }

    @Override
    public final int size() {
        return table.backing.count;
    }

    @Override
    public final Object[] toArray(Object[] dest) {
        return table.toArray(dest, 1);
    }

    @Override
    public final Iterator iterator() {
        return Arrays.asList(table.toArray(new Object[0], 1)).iterator();
    }
}
