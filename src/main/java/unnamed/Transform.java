package unnamed;

import java.util.Locale;

public final class Transform implements Transformer {
    public final byte kind;

    public Transform(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                // Negated so that active entries sort first, because false orders before true.
                return Boolean.valueOf(!((AppEntry) obj).enabled);
            case 1:
                return ((AppEntry) obj).label.toLowerCase(Locale.ROOT);
            default:
                return String.format("%02x", obj);
        }
    }
}
