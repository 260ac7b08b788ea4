package unnamed;

import android.content.pm.PackageInstaller;

public abstract class InstallerCompat33 {
    /** Tells the installer the package was downloaded by this app itself (API 33). */
    public static void configureSession(PackageInstaller.SessionParams params) {
        params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_OTHER);
    }
}
