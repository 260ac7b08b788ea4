package unnamed;

/**
 * Sends payload to the activity. Every mode other than 0 sends a copy tagged "ev": "upd".
 */
public final class UiUpdateRunnable implements java.lang.Runnable {
    public final byte mode;
    public final app.elretia.MainActivity activity;
    public final org.json.JSONObject payload;

    public UiUpdateRunnable(app.elretia.MainActivity activity, org.json.JSONObject payload, byte mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @java.lang.Override
    public final void run() {
        try {
            switch (mode) {
                case 0:
                    activity.sendEvent(payload);
                    return;
                case 1: {
                    // The toString round trip makes a separate object, so adding "ev" leaves the
                    // shared payload untouched. Mode 0 sends the original object.
                    final org.json.JSONObject copy = new org.json.JSONObject(payload.toString());
                    activity.sendEvent(copy.put("ev", "upd"));
                    return;
                }
                default: {
                    final org.json.JSONObject copy = new org.json.JSONObject(payload.toString());
                    activity.sendEvent(copy.put("ev", "upd"));
                    return;
                }
            }
        } catch (java.lang.Throwable thrown) {
            // Rethrows the original throwable unchanged, so checked exceptions leave run()
            // unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @java.lang.SuppressWarnings("unchecked")
    private static <T extends java.lang.Throwable> java.lang.RuntimeException sneakyThrow(java.lang.Throwable thrown) throws T {
        throw (T) thrown;
    }
}
