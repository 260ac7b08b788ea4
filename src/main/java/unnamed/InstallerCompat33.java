package unnamed;

import android.content.pm.PackageInstaller;

public abstract class InstallerCompat33 {
    /** Marks the session's package source as other than a store or a user download (API 33). */
    public static void configureSession(PackageInstaller.SessionParams params) {
        params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_OTHER);
    }
}
