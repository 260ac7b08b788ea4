package unnamed;

import java.util.Comparator;

public final class ChainedComparator implements Comparator {
    public final Transformer[] keys;

    public ChainedComparator(Transformer[] keyArr) {
        this.keys = keyArr;
    }

    @Override
    public final int compare(Object a, Object b) {
        // Keys are tried in order and the first nonzero comparison decides, so earlier keys take
        // priority.
        for (Transformer key : this.keys) {
            int result = ((Comparable) key.apply(a)).compareTo((Comparable) key.apply(b));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
