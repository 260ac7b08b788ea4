package unnamed;

import org.json.JSONObject;

/**
 * Writes value into a JSON object under a key chosen by kind: 0 state, 1 cc, 2 ip, anything else
 * name.
 */
public final class JsonStringSetter implements Transformer {
    public final byte kind;
    public final String value;

    public JsonStringSetter(String str, byte b) {
        this.kind = b;
        this.value = str;
    }

    @Override
    public final Object apply(Object obj) {
        try {
            byte b = this.kind;
            String str = this.value;
            switch (b) {
                case 0:
                    ((JSONObject) obj).put("state", str);
                    return VpnController.UNIT;
                case 1:
                    ((JSONObject) obj).put("cc", str);
                    return VpnController.UNIT;
                case 2:
                    ((JSONObject) obj).put("ip", str);
                    return VpnController.UNIT;
                default:
                    ((JSONObject) obj).put("name", str);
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
