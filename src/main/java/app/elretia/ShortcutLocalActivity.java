/*
 * Handles the SC_ON and SC_OFF shortcuts with no "automation" check, then finishes at once; a
 * failed start sends the user to the main screen.
 */
package app.elretia;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import unnamed.AppUtil;
import unnamed.VpnHelper;

/**
 * Невидимая Activity для локальных ярлыков SC_ON/SC_OFF: включает VPN
 * (при неудаче открывает главный экран) или выключает его и сразу закрывается.
 */
public final class ShortcutLocalActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent != null ? intent.getAction() : null;
        if (action != null)
            switch (action) {
                case "app.elretia.SC_ON":
                    // Does nothing if already active; without consent the main screen opens
                    // instead, and toggleVpn runs only once consent is held, with a false result
                    // also opening the main screen.
                    if (!AppUtil.isVpnActive() && (VpnService.prepare(this) != null || !AppUtil.toggleVpn(this)))
                        startActivity(AppUtil.mainActivityIntent(this));
                    break;
                // As the last case, it needs no break.
                case "app.elretia.SC_OFF": {
                    if (VpnHelper.getVpnState().equals("on") || VpnHelper.getVpnState().equals("connecting"))
                        VpnHelper.stopVpn(this);
                }
            }
        finish();
    }
}
