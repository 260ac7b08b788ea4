/*
 * Reads and writes length-prefixed sections in a Parcel, where each section starts with an int
 * length and then an int key. beginSection writes a zero placeholder and back-fills the previous
 * section's length once the next section begins. seekKey walks sections forward from position
 * until it finds the requested key. copy() makes a nested cursor that shares the three maps and
 * has a longer prefix.
 */
package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelWriter extends ParcelCursor {
    
    public final Parcel parcel;
    public int position;
    public final int start, end;
    public final SparseIntArray offsets = new SparseIntArray();
    public final String prefix;
    
    /**
     * -1 means no section has begun yet, so the first beginSection has nothing to back-fill.
     */
    public int lastKey = -1;
    public int currentKey = -1;
    
    public ParcelWriter(Parcel in) {
        this(in, in.dataPosition(), in.dataSize(), "",
            new SmallArrayMap(), new SmallArrayMap(), new SmallArrayMap());
    }
    
    @Override
    public final ParcelWriter copy() {
        // The child starts at the current data position. If this cursor has not advanced (position
        // == start), the child keeps the same end; otherwise it ends at position.
        return new ParcelWriter(parcel, parcel.dataPosition(),
                (position == start ? end : position), prefix + "  ", firstMap, secondMap, thirdMap);
    }
    
    // Skips sections until the one with the given key; keys are expected in string order.
    @Override
    public final boolean seekKey(int key) {
        while (position < end) {
            if (currentKey == key) return true;
            // Keys are compared as decimal strings, so 10 sorts before 9. Seeking 9 while at key
            // 10 keeps scanning, but seeking 10 while at key 9 stops with false.
            if (String.valueOf(currentKey).compareTo(String.valueOf(key)) > 0) return false;
            parcel.setDataPosition(position);
            // The length counts from the start of the section header, so adding it to position
            // lands on the next section's header.
            int length = parcel.readInt();
            currentKey = parcel.readInt();
            position += length;
        }
        return (currentKey == key);
    }
    
    // Writes the length of the previous section, then starts a new one with a length placeholder.
    @Override
    public final void beginSection(int key) {
        if (lastKey >= 0) {
            int off = offsets.get(lastKey);
            int pos = parcel.dataPosition();
            parcel.setDataPosition(off);
            // The length covers both header ints. Example: a header written at 100 with the next
            // section starting at 140 stores 40.
            parcel.writeInt(pos - off);
            parcel.setDataPosition(pos);
        }
        lastKey = key;
        // Records where this section's length slot sits, so the next beginSection can back-fill
        // it.
        offsets.put(key, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(key);
    }
    
    public ParcelWriter(Parcel parcel, int start, int end, String prefix,
            SmallArrayMap first, SmallArrayMap second, SmallArrayMap third) {
        super(first, second, third);
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        this.position = start;
        this.prefix = prefix;
        
    }
    
}
