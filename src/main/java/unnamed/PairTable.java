/*
 * Gives index-based access into a SmallArrayMap's flat keysAndValues array. Entry i occupies slots
 * 2i and 2i+1, and an offset of 0 or 1 picks one of the two. Removal and count come from the
 * backing map, so this table holds no copy of the data.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Set;

public final class PairTable {
    
    public MapSetView primary;
    public MapSetView secondary;
    public EntryCursor extra;
    public final SmallArrayMap backing;
    /** Returns true iff the two sets contain the same elements. */
    public static boolean setsEqual(Set left, Object other) {
        if (left == other) return true;
        if (!(other instanceof Set)) return false;
        Set right = (Set) other;
        try {
            // Equal size plus containsAll means the two sets hold the same elements. If either set
            // throws NullPointerException or ClassCastException on an element it cannot handle,
            // the sets count as not equal.
            return (left.size() == right.size() && left.containsAll(right));
        } catch (NullPointerException ignored) { return false;
        } catch (ClassCastException ignored) { return false; }
    }
    
    public PairTable(SmallArrayMap map) {
        this.backing = map;
    }
    
    public final Object valueAt(int position, int offset) {
        // Example: position 3 with offset 1 reads slot 7.
        return backing.keysAndValues[(position << 1) + offset];
    }
    
    public final void removeAt(int position) {
        backing.removeAt(position);
    }
    
    /**
     * Follows the Collection.toArray contract. When dest is too small, a new array of dest's
     * component type is allocated; otherwise dest itself is filled and returned.
     */
    public final Object[] toArray(Object[] dest, int offset) {
        final int size = backing.count;
        if (dest.length < size) {
            dest = (Object[]) Array.newInstance(dest.getClass().getComponentType(), size);
        }
        for (int i = 0; i < size; i++) dest[i] = valueAt(i, offset);
        // Marks the end when dest is longer than the count: a count of 2 copied into a length-5
        // array sets dest[2] to null.
        if (dest.length > size) dest[size] = null;
        return dest;
    }
}
