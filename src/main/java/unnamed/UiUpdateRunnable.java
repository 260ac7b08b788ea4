/*
 * Delivers a JSON event to MainActivity.sendEvent. Mode 0 sends the payload object itself. Any
 * other mode sends a copy with "ev" set to "upd", so the caller's payload is left unchanged.
 */
package unnamed;

import app.elretia.MainActivity;

import org.json.JSONObject;

public final class UiUpdateRunnable implements Runnable {
    public final byte mode;
    public final MainActivity activity;
    public final JSONObject payload;

    public UiUpdateRunnable(MainActivity activity, JSONObject payload, byte mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        try {
            switch (mode) {
                case 0:
                    activity.sendEvent(payload);
                    return;
                case 1: {
                    // The toString and reparse round trip gives an independent copy, so setting
                    // "ev" does not touch the shared payload.
                    final JSONObject copy = new JSONObject(payload.toString());
                    activity.sendEvent(copy.put("ev", "upd"));
                    return;
                }
                default: {
                    final JSONObject copy = new JSONObject(payload.toString());
                    activity.sendEvent(copy.put("ev", "upd"));
                    return;
                }
            }
        } catch (Throwable thrown) {
            // A JSONException from parsing or put leaves run() unchecked.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
