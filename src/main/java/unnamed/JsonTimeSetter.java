package unnamed;

import org.json.JSONObject;

/**
 * Writes a long timestamp into the JSON state: kind 0 under pauseUntil, any other kind under
 * since.
 */
public final class JsonTimeSetter implements Transformer {
    public final byte kind;
    public final long timestamp;

    public JsonTimeSetter(long j, byte b) {
        this.kind = b;
        this.timestamp = j;
    }

    @Override
    public final Object apply(Object obj) {
        try {
            byte b = this.kind;
            long j = this.timestamp;
            switch (b) {
                case 0:
                    ((JSONObject) obj).put("pauseUntil", j);
                    return VpnController.UNIT;
                default:
                    ((JSONObject) obj).put("since", j);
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
