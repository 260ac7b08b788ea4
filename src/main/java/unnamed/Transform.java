package unnamed;

import java.util.Arrays;
import java.util.Locale;

public final class Transform implements SortKey {
    public final byte kind;

    public Transform(byte b) {
        this.kind = b;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                // Negated so that active entries sort first, because false orders before true.
                return Boolean.valueOf(!((Status) obj).active);
            case 1:
                return ((String) ((Status) obj).label).toLowerCase(Locale.ROOT);
            default:
                return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) obj}, 1));
        }
    }
}
