package unnamed;

import org.json.JSONObject;

/**
 * Stores the switchSeq number in the JSON object and returns the shared UNIT value to satisfy
 * Transformer.
 */
public final class JsonIntSetter implements Transformer {
    public final int switchSeq;

    public JsonIntSetter(int switchSeq) {
        this.switchSeq = switchSeq;
    }

    @Override
    public final Object apply(Object obj) {
        try {
            ((JSONObject) obj).put("switchSeq", this.switchSeq);
            return VpnController.UNIT;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
