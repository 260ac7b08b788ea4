package unnamed;

import java.io.BufferedReader;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class LineIterator implements Iterator {
    public String nextLine;
    public boolean exhausted;
    public final LinesIterable source;

    public LineIterator(LinesIterable sequence) {
        this.source = sequence;
    }

    /**
     * Reads at most one line ahead. Once readLine returns null, the exhausted flag stops any
     * further reads from the reader.
     */
    private final void calculateNext() {
        try {
            if (this.nextLine == null && !this.exhausted) {
                this.nextLine = ((BufferedReader) source.source).readLine();
                if (this.nextLine == null) {
                    this.exhausted = true;
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    public final boolean hasNext() {
        calculateNext();
        return this.nextLine != null;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        String line = this.nextLine;
        // Clearing the buffered line makes the next hasNext read a fresh line instead of returning
        // this one again.
        this.nextLine = null;
        return line;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
