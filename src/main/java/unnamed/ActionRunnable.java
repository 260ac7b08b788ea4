/*
 * Runs one of three UI or check actions on whatever thread executes it, chosen by mode, with
 * target and payload cast to the types that mode expects. Mode 0 starts an activity for a result,
 * and mode 1 starts an activity with failures ignored. Any other mode runs a site check or a leak
 * test through Vffxray, then stamps the JSON result, stores it in StateStore and logs a summary
 * for site checks.
 */
package unnamed;

public final class ActionRunnable implements java.lang.Runnable {
    public final byte mode;            // 0: start activity for result, 1: start activity, otherwise: site check or leak test
    public final java.lang.Object target;
    public final java.lang.Object payload;

    public ActionRunnable(java.lang.Object target, java.lang.Object payload, byte mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
    }

    @java.lang.Override
    public final void run() {
        try {
            switch (mode) {
                case 0:
                    ((app.elretia.MainActivity) target).startActivityForResult(
                            (android.content.Intent) payload, 7301);
                    return;
                case 1:
                    android.content.Context ctx = (app.elretia.MainActivity) target;
                    // Only the pair's first element is used, as the Intent to launch.
                    Pair item = (Pair) payload;
                    try {
                        ctx.startActivity((android.content.Intent) item.first);
                    } catch (java.lang.Throwable t) {
                    }
                    return;
                default: {
                    java.lang.String kind = (java.lang.String) target;
                    java.lang.String url = (java.lang.String) payload;
                    org.json.JSONObject result;
                    try {
                        // Kind "site" checks the given url, and any other kind runs the leak test
                        // and ignores url.
                        result = new org.json.JSONObject(
                                kind.equals("site")
                                        ? app.elretia.core.vffxray.Vffxray.siteCheck(url)
                                        : app.elretia.core.vffxray.Vffxray.leakTest());
                    } catch (java.lang.Throwable t) {
                        // Any failure, including a bad JSON result, leaves an object holding only
                        // "error", which is still stamped and stored below.
                        result = new org.json.JSONObject()
                                .put("error", "Не получилось проверить");
                    }
                    // Each stored result carries its kind, the epoch milliseconds and the current
                    // network name.
                    result.put("kind", kind).put("t", java.lang.System.currentTimeMillis()).put("loc", VpnHelper.getNetworkName());
                    StateStore.updateState(new JsonOptionalSetter(result, (byte) 1));
                    // Only successful site checks are logged, so leak tests and errors add no log
                    // line.
                    if (kind.equals("site") && !result.has("error")) {
                        java.lang.String host = result.optString("host");
                        org.json.JSONObject vpn = result.optJSONObject("vpn");
                        org.json.JSONObject direct = result.optJSONObject("direct");
                        // A missing "vpn" or "direct" object counts the same as ok=false.
                        java.lang.String vpnOk = (vpn != null && vpn.optBoolean("ok")) ? "открывается" : "нет";
                        java.lang.String directOk = (direct != null && direct.optBoolean("ok")) ? "открывается" : "нет";
                        VpnHelper.appendLog("Проверка сайта " + host + ": через VPN — " + vpnOk + ", напрямую — " + directOk);
                    }
                    return;
                }
            }
        } catch (java.lang.Throwable thrown) {
            // JSONException and other checked throwables leave run() unchecked, because Runnable
            // declares none.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @java.lang.SuppressWarnings("unchecked")
    private static <T extends java.lang.Throwable> java.lang.RuntimeException sneakyThrow(java.lang.Throwable thrown) throws T {
        throw (T) thrown;
    }
}
