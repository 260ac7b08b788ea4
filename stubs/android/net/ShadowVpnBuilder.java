/*
 * Stand-in for the device's VPN interface: Robolectric has no TUN device, and the real
 * VpnService.Builder needs Android's own InetAddress parsing. This shadow takes what the app
 * configures and establish gives a descriptor of /dev/null.
 */
package android.net;

import android.os.ParcelFileDescriptor;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject VpnService.Builder real;

    @Implementation
    protected VpnService.Builder setSession(String session) { return real; }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) { return real; }

    @Implementation
    protected VpnService.Builder setMetered(boolean metered) { return real; }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) { return real; }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) { return real; }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) { return real; }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
