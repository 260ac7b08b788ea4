package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;

import app.elretia.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One runnable whose kind selects the action on the activity. Posting a new instance with another
 * kind chains steps between the worker and the main handler.
 */
public final class ActivityAction implements Runnable {
    public final byte kind;
    public final MainActivity activity;

    public ActivityAction(MainActivity mainActivity, byte b) {
        this.kind = b;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        byte b = this.kind;
        MainActivity mainActivity = this.activity;
        switch (b) {
            case 0: {
                boolean webUpdated = false;
                try {
                    webUpdated = VpnHelper.updateWeb(mainActivity);
                } catch (Throwable th) {
                }
                // The site is reloaded only if updateWeb returned true and the activity was active
                // within the last 20000 ms, that is 20 seconds. The retry runs on the main
                // handler.
                if (webUpdated && System.currentTimeMillis() - mainActivity.loadTime < 20000) {
                    mainActivity.handler.post(new ActivityAction(mainActivity, (byte) 4));
                }
                return;
            }
            case 1: {
                try { mainActivity.startInstall(); } catch (JSONException e) { throw new RuntimeException(e); }
                return;
            }
            case 2: {
                try {
                    VpnController.ALT.initialize(mainActivity);
                } catch (Throwable th) {
                }
                // The latch is released even when initialize throws, so threads waiting on it are
                // never blocked forever.
                mainActivity.startLatch.countDown();
                if (VffSettings.getBoolSetting(mainActivity, "autoconnect")) {
                    // Autoconnect starts only if the VPN is off and prepare returns null, meaning
                    // VPN consent was already granted and no dialog is needed.
                    if (VpnHelper.getVpnState().equals("off") && VpnService.prepare(mainActivity) == null) {
                        try {
                            mainActivity.startVpn(false);
                        } catch (Throwable th) {
                        }
                    }
                }
                try {
                    AppUpdater.backgroundCheck(mainActivity, false);
                } catch (Throwable th) {
                }
                Intent intent = mainActivity.getIntent();
                // A deferred job starts if the launch intent carries upd_install, or if a pending
                // update flag is set and canInstallPackages returns true.
                if ((intent != null && intent.getBooleanExtra("upd_install", false))
                        || (mainActivity.getSharedPreferences("vff_upd", Context.MODE_MULTI_PROCESS).getBoolean("pending", false) && AppUpdater.canManageUpdates(mainActivity))) {
                    try { mainActivity.startInstall(); } catch (JSONException e) { throw new RuntimeException(e); }
                }
                return;
            }
            case 3: {
                // Runs kind 0 on the worker executor instead of the calling thread.
                mainActivity.executor.execute(new ActivityAction(mainActivity, (byte) 0));
                return;
            }
            case 4: {
                mainActivity.loadSiteIfReady();
                return;
            }
            case 5: {
                // Kinds 5 and 7 both run performUpdate here and hand the result to the main
                // handler. They differ only in the kind passed to UiUpdateRunnable.
                JSONObject result = AppUpdater.performUpdate(mainActivity);
                mainActivity.handler.post(new UiUpdateRunnable(mainActivity, result, (byte) 2));
                return;
            }
            case 6: {
                try {
                    // The request code identifies this result when it returns, so keep it distinct
                    // from 7303 and 7304.
                    mainActivity.startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity.getPackageName())), 7305);
                } catch (Throwable th) {
                    // If the settings screen cannot open, the pending flag is cleared so the
                    // install is not retried on the next start.
                    mainActivity.getSharedPreferences("vff_upd", Context.MODE_MULTI_PROCESS).edit().putBoolean("pending", false).apply();
                }
                return;
            }
            case 7: {
                JSONObject result = AppUpdater.performUpdate(mainActivity);
                mainActivity.handler.post(new UiUpdateRunnable(mainActivity, result, (byte) 1));
                return;
            }
            case 8: {
                mainActivity.applyZoom();
                mainActivity.applyScreenLock();
                return;
            }
            case 9: {
                // The same choice as the background check: the app's own download where the install
                // permission is declared, the system download otherwise.
                if (AppUpdater.hasInstallPermission(mainActivity)) AppUpdater.download(mainActivity);
                else AppUpdater.ensureDownloaded(mainActivity);
                return;
            }
            case 10: {
                try {
                    // Any failure to launch the document picker is ignored, and nothing is
                    // exported.
                    mainActivity.startActivityForResult(new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("application/json").putExtra("android.intent.extra.TITLE", "ElreTia-настройки.json"), 7303);
                } catch (Throwable th) {
                }
                return;
            }
            case 11: {
                try {
                    mainActivity.startActivityForResult(new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("*/*"), 7304);
                } catch (Throwable th2) {
                }
                return;
            }
            case 12: {
                try {
                    mainActivity.startActivity(new Intent("android.settings.VPN_SETTINGS"));
                } catch (Throwable ignored) {
                }
                return;
            }
            case 13: {
                mainActivity.applyScreenLock();
                return;
            }
            // Kinds above 13 only reapply text zoom. Kind 8 applies both zoom and screen lock.
            default: {
                mainActivity.applyZoom();
                return;
            }
        }
    }
}
