package unnamed;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** A live view of a SmallArrayMap: kind 0 gives its entries, kind 1 its keys. */
public final class MapSetView extends AbstractSet {
    public final PairTable table;
    public final byte kind;

    public MapSetView(PairTable table, byte kind) {
        this.table = table;
        this.kind = kind;
    }

    @Override
    public final int size() {
        return table.backing.count;
    }

    @Override
    public final boolean equals(Object other) {
        return PairTable.setsEqual(this, other);
    }

    @Override
    public final Iterator iterator() {
        return new Iterator() {
            int index;
            boolean canRemove;

            @Override
            public boolean hasNext() {
                return index < table.backing.count;
            }

            @Override
            public Object next() {
                if (!hasNext()) throw new NoSuchElementException();
                int i = index++;
                canRemove = true;
                if (kind == 1) return table.valueAt(i, 0);
                return new AbstractMap.SimpleImmutableEntry(table.valueAt(i, 0), table.valueAt(i, 1));
            }

            @Override
            public void remove() {
                if (!canRemove) throw new IllegalStateException();
                canRemove = false;
                table.removeAt(--index);
            }
        };
    }
}
