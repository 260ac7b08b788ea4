/*
 * Runs the TOGGLE_VPN, CONNECT and DISCONNECT shortcut actions, each only when the "automation"
 * setting is on, and finishes right away in every case, including a null intent or an unknown
 * action.
 */
package app.elretia;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import unnamed.AppUtil;
import unnamed.VffSettings;
import unnamed.VpnHelper;

/**
 * Невидимая Activity для ярлыков: если разрешена автоматизация, выполняет
 * действие (подключить/отключить/переключить VPN) и сразу закрывается.
 */
public final class ShortcutActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent != null ? intent.getAction() : null;
        if (action != null)
            switch (action) {
                case "app.elretia.TOGGLE_VPN":
                    // Toggles only when VPN consent is already held, since this invisible activity
                    // never asks for it.
                    if (VffSettings.getBoolSetting(this, "automation") && VpnService.prepare(this) == null)
                        AppUtil.toggleVpn(this);
                    break;
                case "app.elretia.CONNECT":
                    // Checking isVpnActive first means CONNECT can never switch a running VPN off.
                    if (VffSettings.getBoolSetting(this, "automation") && !AppUtil.isVpnActive()
                            && VpnService.prepare(this) == null)
                        AppUtil.toggleVpn(this);
                    break;
                case "app.elretia.DISCONNECT":
                    if (VffSettings.getBoolSetting(this, "automation")) {
                        // Stopping needs no consent check; states other than "on" and "connecting"
                        // are left alone.
                        if (VpnHelper.getVpnState().equals("on") || VpnHelper.getVpnState().equals("connecting"))
                            VpnHelper.stopVpn(this);
                    }
                    break;
            }
        finish();
    }
}
