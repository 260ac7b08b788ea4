package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Yields IntRange pieces of the source string between delimiter matches, including the piece after
 * the last match. state -1 means not yet computed, 0 means done, 1 means current is ready.
 */
public final class MatchIterator implements Iterator {
    public IntRange current;
    public final SplitIterable input;
    public int state;
    public int position;
    public int searchFrom;

    public MatchIterator(SplitIterable source) {
        this.input = source;
        this.state = -1;
        int coerceIn = VpnHelper.coerceIn(0, 0, ((String) source.source).length());
        this.position = coerceIn;
        this.searchFrom = coerceIn;
    }

    public final void advance() {
        SplitIterable splitIterable = this.input;
        String text = (String) splitIterable.source;
        Pair pair = null;
        // A searchFrom of -1 marks that the final piece was already produced.
        if (this.searchFrom < 0) {
            this.state = 0;
            this.current = null;
            return;
        }
        // The search start passes the end only after an empty delimiter matched at the end. The
        // remaining range is then empty and becomes the last piece.
        if (this.searchFrom > text.length()) {
            this.current = new IntRange(this.position, text.length() - 1, 1);
            this.searchFrom = -1;
        } else {
            JsonArrayMapper jsonArrayMapper = (JsonArrayMapper) splitIterable.mode;
            int index = this.searchFrom;
            List delimiters = (List) jsonArrayMapper.json;
            Pair findAnyOf = null;
            // A single delimiter goes through StringOps.indexOf. With several, each position is
            // tried against the delimiters in list order, so the earlier entry wins when two match
            // at the same position.
            if (delimiters.size() == 1) {
                int size = delimiters.size();
                if (size == 0) {
                    throw new NoSuchElementException("List is empty.");
                }
                if (size != 1) {
                    throw new IllegalArgumentException("List has more than one element.");
                }
                String delimiter = (String) delimiters.get(0);
                int found = StringOps.indexOf(text, delimiter, index, false);
                if (found >= 0) {
                    findAnyOf = new Pair(Integer.valueOf(found), delimiter);
                }
            } else {
                if (index < 0) {
                    index = 0;
                }
                // The scan includes the index equal to the length, where only an empty delimiter
                // can match.
                int last = new IntRange(index, text.length(), 1).endInclusive;
                // Try each start position until one of the delimiters matches there
                if (index <= last) {
                    while (true) {
                        String match = null;
                        Iterator it = delimiters.iterator();
                        while (it.hasNext()) {
                            String delimiter = (String) it.next();
                            if (delimiter.regionMatches(0, text, index, delimiter.length())) {
                                match = delimiter;
                                break;
                            }
                        }
                        if (match != null) {
                            findAnyOf = new Pair(Integer.valueOf(index), match);
                            break;
                        }
                        if (index == last) {
                            break;
                        }
                        index++;
                    }
                }
            }
            if (findAnyOf != null) {
                pair = new Pair(findAnyOf.first, Integer.valueOf(((String) findAnyOf.second).length()));
            }
            if (pair == null) {
                this.current = new IntRange(this.position, text.length() - 1, 1);
                this.searchFrom = -1;
            } else {
                int start = ((Number) pair.first).intValue();
                int length = ((Number) pair.second).intValue();
                // The piece runs from the previous end up to the match start, and the next piece
                // begins just after the match.
                this.current = VpnHelper.createRange(this.position, start);
                this.position = start + length;
                // An empty delimiter would match at the same spot forever, so the search moves one
                // further. For "a,b" split on ",", the match at 1 with length 1 sets position to
                // 2.
                this.searchFrom = this.position + (length == 0 ? 1 : 0);
            }
        }
        this.state = 1;
    }

    @Override
    public final boolean hasNext() {
        if (this.state == -1) {
            advance();
        }
        return this.state == 1;
    }

    @Override
    public final Object next() {
        if (this.state == -1) {
            advance();
        }
        if (this.state == 0) {
            throw new NoSuchElementException();
        }
        IntRange currentRangeCopy = this.current;
        this.current = null;
        // Resetting state to -1 makes the following piece get computed lazily on the next call.
        this.state = -1;
        return currentRangeCopy;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
