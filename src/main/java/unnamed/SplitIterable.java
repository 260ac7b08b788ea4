package unnamed;

import java.io.File;
import java.util.Iterator;

/**
 * Kind 0 splits a string by the delimiter list held in the mapper. Kind 1 walks a file tree bottom
 * up.
 */
public final class SplitIterable implements ItemSource {
    public final byte kind;
    public final Object source;
    public final Object mode;

    public SplitIterable(String text, JsonArrayMapper jsonModes) {
        this.kind = (byte) 0;
        this.source = text;
        this.mode = jsonModes;
    }

    public SplitIterable(File file) {
        this.kind = (byte) 1;
        this.source = file;
        this.mode = TreeOrder.BOTTOM_UP;
    }

    @Override
    public final Iterator iterator() {
        if (kind == 0) {
            return new MatchIterator(this);
        }
        return new FileTreeIterator2(this);
    }
}
