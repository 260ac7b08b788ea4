/*
 * Calls a VffVpnService method chosen by mode. Mode 1 calls retryLocation(arg) and swallows any
 * failure; any other mode calls startVpn(arg), whose exceptions propagate.
 */
package unnamed;

import app.elretia.VffVpnService;

public final class ServiceActionTask implements Runnable {
    
    public final byte mode;
    public final VffVpnService service;
    public final String arg;
    
    public ServiceActionTask(VffVpnService s, String arg, byte m) { this.mode = m; this.service = s; this.arg = arg; }
    
    @Override
    public final void run() {
        switch (mode) {
            case 1:
                try { service.retryLocation(arg); } catch (Throwable ignored) {}
                break;
            default:
                service.startVpn(arg);
                break;
        }
    }
}
