/*
 * A Runnable that dispatches on mode. Modes 0 to 10 cast the target to VffVpnService, and any
 * other mode casts it to VffTile. Many branches catch Throwable, so their failures never leave
 * run(). Modes 5, 6, 8 and 9 drive the pause cycle: 9 pauses a running tunnel and schedules mode 6
 * five minutes later. Mode 6 calls cancelPause() only for a pause without a deadline, 5 calls it
 * once a timed deadline is near, and 8 calls it unconditionally.
 */
package unnamed;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.quicksettings.TileService;

import app.elretia.Dpi;
import app.elretia.VffTile;
import app.elretia.VffVpnService;
import app.elretia.core.vffxray.Vffxray;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class ServiceTask implements Runnable {
    
    /**
     * Must be a VffVpnService for modes 0 to 10 and a VffTile for any other mode; a mismatch fails
     * with ClassCastException at run time.
     */
    public final Service target;
    public final byte mode;
    
    public ServiceTask(Service s, byte m) { this.mode = m; this.target = s; }
    
    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                VffVpnService s = (VffVpnService) target;
                try {
                    VpnController.ALT.initialize(s);
                    // Runs only when no network name is known yet. It then passes the "chosen"
                    // field of the native "list" reply to StateStore.updateState; optString yields
                    // "" when that field is missing.
                    if (VpnHelper.getNetworkName().length() == 0) {
                        String ch = new JSONObject(Objects.requireNonNull(
                            Vffxray.call("list", "{}"))).optString("chosen");
                        StateStore.updateState(new JsonStringSetter(ch, (byte) 3));
                    }
                } catch (Throwable ignored) {}
                break;
            }
            case 1:
                try { ((VffVpnService) target).checkHealth(); } catch (Throwable ignored) {}
                break;
            case 4:
                try { ((VffVpnService) target).updateTraffic(); } catch (Throwable ignored) {}
                break;
            case 5: {
                VffVpnService svc = (VffVpnService) target;
                // Resume once the pause deadline has been reached.
                if (VpnHelper.getVpnState().equals("paused")) {
                    // One second of slack lets a check that fires slightly early still end the
                    // pause. For example, a deadline of now + 600 ms satisfies r <= soon.
                    long soon = System.currentTimeMillis() + 1000;
                    long r = StateStore.getPauseUntil();
                    // The lower bound excludes a deadline of 0 (no deadline), which leaves that
                    // case to mode 6.
                    if (1 <= r && r <= soon) {
                        VpnHelper.appendLog("Пауза закончилась");
                        svc.cancelPause();
                    }
                }
                break;
            }
            case 6: {
                // Resume a pause that has no deadline set.
                VffVpnService svc = (VffVpnService) target;
                if (VpnHelper.getVpnState().equals("paused")) {
                    if (StateStore.getPauseUntil() == 0)
                        svc.cancelPause();
                }
                break;
            }
            case 7: {
                VffVpnService svc = (VffVpnService) target;
                // Rebuilds the config only when the state is "on" and Dpi.checkBypass returns
                // true. A reply containing "error" skips the restart.
                try { if (VpnHelper.getVpnState().equals("on") && Dpi.checkBypass(svc)) {
                    JSONObject r = VpnController.ALT.prepareConfig(svc, false);
                    if (!r.has("error"))
                        VpnHelper.startVpn(svc);
                } } catch (Throwable ignored) {}
                break;
            }
            case 8:
                ((VffVpnService) target).cancelPause();
                break;
            case 9: {
                VffVpnService svc = (VffVpnService) target;
                if (VpnHelper.getVpnState().equals("on")) {
                    // A failure in the native stop is ignored, so closeTunnel, the state change
                    // and the refreshes still run.
                    try { Vffxray.stop(); } catch (Throwable ignored) {}
                    svc.closeTunnel();
                    VpnHelper.setVpnState("paused");
                    try { TileService.requestListeningState(svc, new ComponentName(svc, VffTile.class)); } catch (Throwable ignored) {}
                    try { AppUtil.updateWidgets(svc); } catch (Throwable ignored) {}
                    // Opens an http URL with ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK is needed to
                    // start an activity from a Service context.
                    try { svc.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://connectivitycheck.gstatic.com/generate_204"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Throwable ignored) {}
                    // Mode 6 runs five minutes later and calls cancelPause() only if no pause
                    // deadline has been set by then.
                    svc.scheduler.schedule(new ServiceTask(svc, (byte) 6), 5, TimeUnit.MINUTES);
                }
                break;
            }
            case 2: {
                VffVpnService svc = (VffVpnService) target;
                try { AppUpdater.backgroundCheck(svc, true); } catch (Throwable e) {}
                break;
            }
            case 10: {
                VffVpnService svc = (VffVpnService) target;
                try {
                    // With the "autoloc" setting on, the native "best" call runs before the config
                    // is built.
                    if (VffSettings.getBoolSetting(svc, "autoloc")) {
                        AppUtil.xrayCall("best", "{}");
                    }
                    // prepareConfig reports failure through an "error" key. On failure the service
                    // shuts down with "error:" plus that text; otherwise the VPN starts.
                    JSONObject r = VpnController.ALT.prepareConfig(svc, true);
                    if (r.has("error")) {
                        svc.shutdown("error:" + r.optString("error"));
                    } else {
                        VpnHelper.startVpn(svc);
                    }
                } catch (Throwable e) {
                    // A thrown failure also shuts the service down, passing the message, or a
                    // default text when the message is null, through StringOps.take with 200.
                    String message = e.getMessage();
                    svc.shutdown("error:"
                        .concat(StringOps.take(message == null ? "ошибка запуска" : message, 200)));
                }
                break;
            }
            case 3: {
                VffVpnService svc = (VffVpnService) target;
                try { svc.refreshSubscription(); } catch (Throwable ignored) {}
                break;
            }
            default: {
                VffTile tile = (VffTile) target;
                // When toggleVpn returns false, the main activity is opened from the tile. The
                // tile is then refreshed in every case.
                if (!AppUtil.toggleVpn(tile)) {
                    PendingIntent activity = PendingIntent.getActivity(tile, 11, AppUtil.mainActivityIntent(tile), PendingIntent.FLAG_IMMUTABLE);
                    // From API 34, startActivityAndCollapse takes a PendingIntent; older releases
                    // use the Intent overload.
                    if (Build.VERSION.SDK_INT >= 34) {
                        tile.startActivityAndCollapse(activity);
                    } else {
                        tile.startActivityAndCollapse(AppUtil.mainActivityIntent(tile));
                    }
                }
                tile.updateTile();
                break;
            }
        }
    }
    
    
}
