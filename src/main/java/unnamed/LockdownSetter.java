package unnamed;

import org.json.JSONObject;

/**
 * Stores the lockdown flag in the JSON state. Checked JSON exceptions from put are rethrown
 * unchanged.
 */
public final class LockdownSetter implements Transformer {
    public final boolean lockdown;

    public LockdownSetter(boolean lockdown) {
        this.lockdown = lockdown;
    }

    @Override
    public final Object apply(Object obj) {
        try {
            ((JSONObject) obj).put("lockdown", this.lockdown);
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
