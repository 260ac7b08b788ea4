package unnamed;

import android.content.pm.PackageInstaller;

public abstract class InstallerCompat {
    public static void disableUserAction(PackageInstaller.SessionParams sessionParams) {
        // setRequireUserAction exists only on newer Android releases, so callers must check the
        // API level first.
        sessionParams.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
