/*
 * Runs the native speed test for any mode except 0, which returns at once. The JSON reply, or an
 * error object if the call or parsing fails, is stamped with the current time and network name and
 * handed to StateStore. On success, a summary is also appended to the log.
 */
package unnamed;

import app.elretia.core.vffxray.Vffxray;

import org.json.JSONException;
import org.json.JSONObject;

public final class SpeedTestTask implements Runnable {
    
    public final byte mode;
    
    public SpeedTestTask(byte mode) {
        this.mode = mode;
    }
    
    @Override
    public final void run() {
        try {
            switch (mode) {
                case 0:
                    return;
                default:
                    JSONObject r;
                    // Any failure, including a null or unparsable reply, becomes a fixed error
                    // object, so r is never null below.
                    try { r = new JSONObject(Vffxray.speedTest()); }
                    catch (Throwable t) { r = new JSONObject().put("error", "Не получилось измерить"); }
                    r.put("t", System.currentTimeMillis()); r.put("loc", VpnHelper.getNetworkName());
                    // State is updated before logging, and this happens for error results too.
                    StateStore.updateState(new JsonOptionalSetter(r, (byte) 0));
                    // optDouble gives NaN and optLong gives 0 for missing fields, and those values
                    // appear in the log text as they are.
                    if (!r.has("error"))
                        VpnHelper.appendLog("Скорость: ↓ " + r.optDouble("down") + " ↑ " + r.optDouble("up") + " Мбит/с, пинг "
                                + r.optLong("ping") + " мс («" +
                                VpnHelper.getNetworkName() + "»)");
                    break;
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
