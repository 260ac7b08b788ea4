/*
 * Drives a Quick Settings tile from VPN state. While the panel listens, updateTile draws state,
 * label, subtitle and icon, and a VpnStatePoller is posted on the main looper after one second. A
 * click runs a ServiceTask, asking for an unlock first when the device is locked. lastState
 * records what was last drawn.
 */
package app.elretia;

import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.util.regex.Pattern;

import unnamed.ServiceTask;
import unnamed.VpnHelper;
import unnamed.VpnStatePoller;

/** Плитка в шторке быстрых настроек с состоянием VPN. */
public final class VffTile extends TileService {
    /**
     * Main looper, so the posted refresh runs on the UI thread like the tile callbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A single instance, so removeCallbacks can cancel exactly the pending refresh.
     */
    public final VpnStatePoller refreshTask = new VpnStatePoller(this, (byte) 1);

    /**
     * State and network name joined, e.g. "on" plus the server name; empty until the first update.
     */
    public String lastState = "";

    @Override
    public void onStartListening() {
        updateTile();
        // Removing first keeps repeated onStartListening calls from stacking duplicate refreshes.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 1_000);
    }

    @Override
    public void onStopListening() {
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onClick() {
        ServiceTask toggle = new ServiceTask(this, (byte) 11);
        if (isLocked()) unlockAndRun(toggle);
        else toggle.run();
    }

    public final void updateTile() {
        Tile tile = getQsTile();
        // getQsTile can return null when the tile is not bound.
        if (tile == null) return;

        String state = VpnHelper.getVpnState();
        lastState = state + VpnHelper.getNetworkName();

        // "connecting" also shows as active, so the tile lights up as soon as a start begins.
        tile.setState(state.equals("on") || state.equals("connecting")
                ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setLabel("ElreTia");
        // setSubtitle exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            String subtitle;
            if (state.equals("connecting")) {
                subtitle = "Подключаемся…";
            } else if (state.equals("on") && !isLocked()) {
                // Сокращённое название сервера для подзаголовка
                subtitle = Pattern.compile("\\s*·\\s*запасной\\s*(\\d+)").matcher(VpnHelper.getNetworkName()).replaceAll(" #$1");
                subtitle = Pattern.compile("\\s*\\(при белых[^)]*\\)").matcher(subtitle).replaceAll("");
                // Falls back when the network name was empty or fully stripped.
                if (subtitle.isEmpty()) subtitle = "Подключено";
            } else if (!state.equals("on")) {
                subtitle = "Отключено";
            } else {
                subtitle = "Подключено";
            }
            tile.setSubtitle(subtitle);
        }
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_vpn));
        tile.updateTile();
    }
}
