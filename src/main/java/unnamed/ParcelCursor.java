package unnamed;

/** A cursor over keyed sections of a parcel; the three maps are shared by its copies. */
public abstract class ParcelCursor {
    public final SmallArrayMap firstMap;
    public final SmallArrayMap secondMap;
    public final SmallArrayMap thirdMap;

    public ParcelCursor(SmallArrayMap firstMap, SmallArrayMap secondMap, SmallArrayMap thirdMap) {
        this.firstMap = firstMap;
        this.secondMap = secondMap;
        this.thirdMap = thirdMap;
    }

    public abstract ParcelCursor copy();

    public abstract boolean seekKey(int key);

    public abstract void beginSection(int key);
}
