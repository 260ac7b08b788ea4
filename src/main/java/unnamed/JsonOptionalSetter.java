package unnamed;

import org.json.JSONObject;

/**
 * Sets or clears a nested JSON object: kind 0 is speed, 1 is diag, anything else is switched.
 */
public final class JsonOptionalSetter implements Transformer {
    public final byte kind;
    public final JSONObject value;

    public JsonOptionalSetter(JSONObject value, byte kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object apply(Object obj) {
        try {
            switch (kind) {
                case 0:
                    // A null value removes the key instead of storing a null, so readers of the
                    // state see the key as absent.
                    if (value == null) {
                        ((JSONObject) obj).remove("speed");
                    } else {
                        ((JSONObject) obj).put("speed", value);
                    }
                    return VpnController.UNIT;
                case 1:
                    if (value == null) {
                        ((JSONObject) obj).remove("diag");
                    } else {
                        ((JSONObject) obj).put("diag", value);
                    }
                    return VpnController.UNIT;
                default:
                    if (value == null) {
                        ((JSONObject) obj).remove("switched");
                    } else {
                        ((JSONObject) obj).put("switched", value);
                    }
                    return VpnController.UNIT;
            }
        } catch (Throwable th) {
            // Checked JSON exceptions pass through unwrapped.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
