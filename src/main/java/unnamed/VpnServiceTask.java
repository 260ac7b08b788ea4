/*
 * Calls pauseVpn on the held service with the stored start id and swallows any Throwable it
 * raises.
 */
package unnamed;

import app.elretia.VffVpnService;

public final class VpnServiceTask implements Runnable {
	public final VffVpnService service;
	public final int startId;

	public VpnServiceTask(VffVpnService service, int startId) {
		this.service = service;
		this.startId = startId;
	}

	@Override
	public final void run() {
		try {
			service.pauseVpn(startId);
		} catch (Throwable th) {
		}
	}
}
