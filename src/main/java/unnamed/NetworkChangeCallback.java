/*
 * Handles connectivity capability changes for the VPN service. On every callback it passes the
 * capabilities to the service and reapplies DNS servers. Only when the network type changes does
 * it reset the failure count and schedule a task on the service's scheduler.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.elretia.VffVpnService;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final VffVpnService service;

    public NetworkChangeCallback(VffVpnService service) {
        this.service = service;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        // Wi-Fi or Ethernet counts as "wifi", cellular as "cell".
        String type;
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) type = "wifi";
        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) type = "cell";
        else type = "";
        // These two calls run on every callback, even when the network type is unchanged.
        this.service.handleCapabilities(caps);
        VpnController.applyDnsServers(this.service);
        // Example: wifi to cell stores "cell", zeroes failCount and schedules a mode-1 task with
        // "cell". A network with none of the three transports stores "" and schedules nothing.
        if (!type.equals(this.service.networkType)) {
            this.service.networkType = type;
            this.service.failCount = 0;
            if (type.length() > 0) {
                this.service.scheduler.execute(new ServiceActionTask(this.service, type, (byte) 1));
            }
        }
    }
}
