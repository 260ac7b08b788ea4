/*
 * Pauses and resumes the VPN on screen events, but only while the "lockoff" setting is on. Screen
 * off while the state is "on" stops the core, closes the tunnel and sets "sleep". Unlock while the
 * state is "sleep" reads active.json, sets "connecting" and hands the config to a mode-2 task on
 * the service worker. Each transition refreshes the quick settings tile and the widgets.
 */
package unnamed;

import app.elretia.core.vffxray.Vffxray;

public final class ScreenStateReceiver extends android.content.BroadcastReceiver {
    public final app.elretia.VffVpnService service;

    public ScreenStateReceiver(app.elretia.VffVpnService service) {
        this.service = service;
    }

    @java.lang.Override
    public final void onReceive(android.content.Context ctx, android.content.Intent intent) {
        // With the setting off, neither screen event changes anything.
        if (!VffSettings.getBoolSetting(ctx, "lockoff")) return;
        if (VpnHelper.safeEquals(intent.getAction(), "android.intent.action.SCREEN_OFF")
                && VpnHelper.getVpnState().equals("on")) {
            try {
                // A failure to stop the core is ignored, so the tunnel still closes and the state
                // still becomes "sleep".
                Vffxray.stop();
            } catch (java.lang.Throwable t) {
            }
            this.service.closeTunnel();
            VpnHelper.setVpnState("sleep");
            VpnHelper.appendLog("Пауза: экран выключен");
            // Refresh the quick settings tile and the widget; failures are ignored.
            try {
                android.service.quicksettings.TileService.requestListeningState(ctx,
                        new android.content.ComponentName(ctx, app.elretia.VffTile.class));
            } catch (java.lang.Throwable t) {
            }
            try {
                AppUtil.updateWidgets(ctx);
            } catch (java.lang.Throwable t) {
            }
        }
        if (VpnHelper.safeEquals(intent.getAction(), "android.intent.action.USER_PRESENT")
                && VpnHelper.getVpnState().equals("sleep")) {
            java.io.File appDir = this.service.getFilesDir();
            java.io.File activeFile = new java.io.File(appDir, "active.json");
            // If active.json is missing, nothing happens and the state stays "sleep".
            java.io.File result = activeFile.exists() ? activeFile : null;
            if (result != null) {
                java.lang.String config = FileUtils.readText(result);
                // The state becomes "connecting" before the tile and widget refresh, so they show
                // it.
                VpnHelper.setVpnState("connecting");
                try {
                    android.service.quicksettings.TileService.requestListeningState(ctx,
                            new android.content.ComponentName(ctx, app.elretia.VffTile.class));
                } catch (java.lang.Throwable t) {
                }
                try {
                    AppUtil.updateWidgets(ctx);
                } catch (java.lang.Throwable t) {
                }
                // The file's text is the config for the task. The task runs on the worker, off the
                // broadcast thread.
                this.service.worker.execute(new ServiceActionTask(this.service, config, (byte) 2));
            }
        }
    }
}
