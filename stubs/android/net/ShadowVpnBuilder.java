/*
 * Stand-in for the device's VPN interface: Robolectric has no TUN device, and the real
 * VpnService.Builder needs Android's own InetAddress parsing. This shadow keeps the routes the app
 * adds; establish gives a descriptor of /dev/null and, as Android does, shows a network with the
 * VPN transport and those routes in ConnectivityManager until the descriptor is closed.
 */
package android.net;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    static final AtomicInteger nextNetId = new AtomicInteger(100);
    @RealObject VpnService.Builder real;
    final List<RouteInfo> routes = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setSession(String session) { return real; }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) { return real; }

    @Implementation
    protected VpnService.Builder setMetered(boolean metered) { return real; }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) { return real; }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) throws Exception {
        routes.add(new RouteInfo(new IpPrefix(InetAddress.getByName(address), prefix)));
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) { return real; }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        ShadowConnectivityManager cm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        Network network = ShadowNetwork.newInstance(nextNetId.getAndIncrement());
        LinkProperties link = new LinkProperties();
        for (RouteInfo route : routes) link.addRoute(route);
        // Listed last, so that whoever sees the network also sees its transport and routes.
        cm.setNetworkCapabilities(network, new NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_VPN).build());
        cm.setLinkProperties(network, link);
        cm.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        ParcelFileDescriptor devNull = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        return new ParcelFileDescriptor(devNull) {
            @Override
            public void close() throws IOException {
                super.close();
                cm.removeNetwork(network);
            }
        };
    }
}
