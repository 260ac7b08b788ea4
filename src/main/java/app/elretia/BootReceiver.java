/*
 * Restarts the VPN after the device finishes booting, but only if the "boot" and "was_on" settings
 * are both set and VPN consent is still held; each check returns early on failure.
 */
package app.elretia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import unnamed.ReceiverTask;
import unnamed.VffSettings;
import unnamed.VpnHelper;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!VpnHelper.safeEquals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) return;
        if (!VffSettings.getBoolSetting(context, "boot")) return;
        if (!VffSettings.getBoolSetting(context, "was_on")) return;
        // prepare returns null only when this app already holds VPN consent; a receiver cannot
        // show the consent dialog, so it gives up.
        if (VpnService.prepare(context) != null) return;
        // goAsync keeps the broadcast open after onReceive returns, so the work on the new thread
        // is not cut short; the PendingResult goes to the task.
        PendingResult pr = goAsync();
        new Thread(new ReceiverTask(context, pr, (byte) 0)).start();
    }
}
