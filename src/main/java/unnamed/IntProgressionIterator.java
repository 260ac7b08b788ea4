/*
 * Walks an arithmetic int progression from first to last by step. Iteration stops only when the
 * value equals end, so last must lie on the step grid from first, as IntRange guarantees. hasMore
 * records whether a value remains; for an empty progression it starts false.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator implements Iterator {
    public final int end;
    public boolean hasMore;
    public int next;
    public final int step;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        boolean hasElements = step > 0 ? first <= last : first >= last;
        this.hasMore = hasElements;
        this.next = hasElements ? first : last;
    }

    @Override
    public final boolean hasNext() {
        return this.hasMore;
    }

    @Override  // java.util.Iterator
    public final Object next() {
        return this.nextInt();
    }

    /**
     * Returns the current value, then advances it by step. On reaching end it returns end once and
     * clears hasMore. For 1..5 by 2 this yields 1, 3, 5, and then throws NoSuchElementException.
     */
    public final int nextInt() {
        int current = this.next;
        if(current == this.end) {
            if(this.hasMore) {
                this.hasMore = false;
                return current;
            }
            throw new NoSuchElementException();
        }
        this.next = this.step + current;
        return current;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
