package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

public abstract class ServiceUtils {
    
    /**
     * Starts a foreground service for {@code context} using the given {@code intent}.
     */
    public static void startForeground(Context context, Intent intent) {
        // startForegroundService needs API 26; the started service must call startForeground soon,
        // or the system stops it.
        context.startForegroundService(intent);
    }
    
    /**
     * Starts a foreground service for {@code context} using the given {@code intent}.
     */
    public static void startForegroundCompat(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
    
    /**
     * Does nothing.
     */
    public static void prepare() {
    }
    
    /**
     * Marks the install session as requested by the user.
     *
     * @param params The {@link PackageInstaller.SessionParams} to modify.
     */
    public static void applyInstallReason(PackageInstaller.SessionParams params) {
        // setInstallReason needs API 26.
        params.setInstallReason(PackageManager.INSTALL_REASON_USER);
    }
}
