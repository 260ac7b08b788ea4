package unnamed;

import java.util.Iterator;

public final class LinesIterable implements ItemSource {
    public final byte kind;
    public final Object source;

    public LinesIterable(Object source, byte kind) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        // Kind 0 reads lines from a BufferedReader source. Any other kind returns the source
        // itself as the iterator.
        switch (this.kind) {
            case 0:
                return new LineIterator(this);
            default:
                return (Iterator) this.source;
        }
    }
}
