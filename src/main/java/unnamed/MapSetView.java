/*
 * Presents a PairTable as a set, of key/value entries or of bare keys depending on kind. Size and
 * equality go through the table. Iteration takes the key column (0) and, unless kind is 1, also
 * the value column (1), then pairs the two by index.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** A view of a SmallArrayMap: kind 0 gives its entries, kind 1 its keys. */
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
        Object[] keys = table.toArray(new Object[0], 0);
        if (kind == 1) return Arrays.asList(keys).iterator();
        Object[] values = table.toArray(new Object[0], 1);
        List entries = new ArrayList(keys.length);
        // The key and value arrays are matched by position. SimpleImmutableEntry makes setValue
        // throw on these entries.
        for (int i = 0; i < keys.length; i++) entries.add(new AbstractMap.SimpleImmutableEntry(keys[i], values[i]));
        return entries.iterator();
    }
}
