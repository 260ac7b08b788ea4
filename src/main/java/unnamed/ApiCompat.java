package unnamed;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.view.Window;

import app.elretia.VffVpnService;

public abstract class ApiCompat {
    public static void disableMetered(VpnService.Builder vpnBuilder) {
        // Declares the VPN network unmetered, whatever the underlying network is.
        vpnBuilder.setMetered(false);
    }

    public static void disableNavigationBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }

    public static void startForegroundCompat(VffVpnService vffVpnService, Notification notification) {
        // The notification id is fixed at 1, so repeated starts update the same notification.
        vffVpnService.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public static void disableStatusBarContrast(Window window) {
        window.setStatusBarContrastEnforced(false);
    }
}
