/*
 * Prepares a VPN config through VpnController.ALT and starts the VPN only when the returned JSON
 * has no "error" key, then finishes the broadcast's pending result.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;

import org.json.JSONObject;

public final class ReceiverTask implements Runnable {

	public final byte kind;
	public final Context context;
	public final BroadcastReceiver.PendingResult result;

	public ReceiverTask(Context context, BroadcastReceiver.PendingResult result, byte kind) {
		this.kind = kind;
		this.context = context;
		this.result = result;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				try {
					JSONObject res = VpnController.ALT.prepareConfig(context, true);
					if (!res.has("error")) {
						VpnHelper.startVpn(context);
					}
				} catch (Throwable th) {
				}
				// Runs after the catch that swallows every Throwable, so the pending result is
				// released even when preparation or start throws.
				result.finish();
				break;
			default:
				try {
					JSONObject res2 = VpnController.ALT.prepareConfig(context, true);
					if (!res2.has("error")) {
						VpnHelper.startVpn(context);
					}
				} catch (Throwable th2) {
				}
				result.finish();
				break;
		}
	}
}
