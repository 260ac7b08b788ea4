package unnamed;

public final class NetworkChangeCallback extends android.net.ConnectivityManager.NetworkCallback {
    public final app.elretia.VffVpnService service;

    public NetworkChangeCallback(app.elretia.VffVpnService service) {
        this.service = service;
    }

    @java.lang.Override
    public final void onCapabilitiesChanged(android.net.Network network, android.net.NetworkCapabilities caps) {
        // Wi-Fi or Ethernet counts as "wifi", cellular as "cell".
        java.lang.String type;
        if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) type = "wifi";
        else if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) type = "cell";
        else type = "";
        // Capabilities and DNS servers are applied on every callback, even when the type is
        // unchanged.
        this.service.handleCapabilities(caps);
        VpnController.applyDnsServers(this.service);
        // Only a change of type resets failCount. A task is scheduled only for a known type; an
        // empty type just records the loss.
        if (!type.equals(this.service.networkType)) {
            this.service.networkType = type;
            this.service.failCount = 0;
            if (type.length() > 0) {
                this.service.scheduler.execute(new ServiceActionTask(this.service, type, (byte) 1));
            }
        }
    }
}
