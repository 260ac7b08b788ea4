/*
 * Stand-in for the device's VPN interface: Robolectric has no TUN device, and the real
 * VpnService.Builder needs Android's own InetAddress parsing. This shadow keeps what the app
 * configures (routes and the apps left out) and establish gives a descriptor of /dev/null.
 */
package android.net;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The routes and the left-out apps of the last interface established. */
    public static volatile List<String> routes = new ArrayList<>(), disallowed = new ArrayList<>();

    @RealObject VpnService.Builder real;
    final List<String> myRoutes = new ArrayList<>(), myDisallowed = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setSession(String session) { return real; }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) { return real; }

    @Implementation
    protected VpnService.Builder setMetered(boolean metered) { return real; }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) { return real; }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        myRoutes.add(address + "/" + prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        myDisallowed.add(packageName);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        routes = new ArrayList<>(myRoutes);
        disallowed = new ArrayList<>(myDisallowed);
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
