package unnamed;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** A live view of a SmallArrayMap's values. */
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
        return new Iterator() {
            int index;

            @Override
            public boolean hasNext() {
                return index < table.backing.count;
            }

            @Override
            public Object next() {
                if (!hasNext()) throw new NoSuchElementException();
                return table.valueAt(index++, 1);
            }

            @Override
            public void remove() {
                table.removeAt(--index);
            }
        };
    }
}
