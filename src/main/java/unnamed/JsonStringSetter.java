package unnamed;

import org.json.JSONObject;

/**
 * Writes value into a JSON object under a key chosen by kind: 0 state, 1 cc, 2 ip, anything else
 * name.
 */
public final class JsonStringSetter implements Transformer {
    public final byte kind;
    public final String value;

    public JsonStringSetter(String value, byte kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object apply(Object obj) {
        try {
            switch (kind) {
                case 0:
                    ((JSONObject) obj).put("state", value);
                    return VpnController.UNIT;
                case 1:
                    ((JSONObject) obj).put("cc", value);
                    return VpnController.UNIT;
                case 2:
                    ((JSONObject) obj).put("ip", value);
                    return VpnController.UNIT;
                default:
                    ((JSONObject) obj).put("name", value);
                    return VpnController.UNIT;
            }
        } catch (Throwable th) {
            // Checked JSON exceptions from put are rethrown unchanged, without wrapping.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
