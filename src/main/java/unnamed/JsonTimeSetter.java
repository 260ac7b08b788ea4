package unnamed;

import org.json.JSONObject;

/**
 * Writes a long timestamp into the JSON state: kind 0 under pauseUntil, any other kind under
 * since.
 */
public final class JsonTimeSetter implements Transformer {
    public final byte kind;
    public final long timestamp;

    public JsonTimeSetter(long timestamp, byte kind) {
        this.kind = kind;
        this.timestamp = timestamp;
    }

    @Override
    public final Object apply(Object obj) {
        try {
            switch (kind) {
                case 0:
                    ((JSONObject) obj).put("pauseUntil", timestamp);
                    return VpnController.UNIT;
                default:
                    ((JSONObject) obj).put("since", timestamp);
                    return VpnController.UNIT;
            }
        } catch (Throwable th) {
            // Checked JSON exceptions from put are rethrown as is.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
