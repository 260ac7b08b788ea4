/*
 * Handles two broadcasts: the app's own package being replaced, and the status callback of a
 * PackageInstaller session. After replacement it empties files/upd and, when the VPN was on and
 * consent is still held, hands off to a background task. Installer results are written into the
 * static AppUpdater.status and errorMessage fields.
 */
package app.elretia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.VpnService;

import java.io.File;

import unnamed.AppUpdater;
import unnamed.ReceiverTask;
import unnamed.StringOps;
import unnamed.VffSettings;

public final class UpdReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
            // listFiles returns null when the folder does not exist; only direct children are
            // deleted, and failed deletes are ignored.
            File[] old = new File(context.getFilesDir(), "upd").listFiles();
            if (old != null) for (File f : old) f.delete();
            if (VffSettings.getBoolSetting(context, "was_on") && VpnService.prepare(context) == null) {
                // goAsync keeps the broadcast alive while the thread runs.
                PendingResult pr = goAsync();
                new Thread(new ReceiverTask(context, pr, (byte) 1)).start();
            }
            return;
        }
        // Результат установки
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, -999);
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // Set to idle before the confirm screen opens, as waiting on the user is not an
                // error.
                AppUpdater.status = "idle";
                // The break inside try skips the notification only when the confirm screen
                // actually started; a throw falls through to it.
                if (AppUpdater.notifyWhenReady && confirm != null) {
                    try {
                        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                    } catch (Throwable ignored) {}
                }
                // Экран подтверждения не открыт — сбрасываем отметку и показываем уведомление.
                context.getSharedPreferences("vff_upd", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE).edit().remove("told").apply();
                AppUpdater.showReadyNotification(context);
                break;
            case PackageInstaller.STATUS_SUCCESS:
                AppUpdater.status = "idle";
                break;
            default:
                AppUpdater.status = "error";
                String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                // With no message the text stays bare, e.g. status -999 gives just "Обновление не
                // установилось".
                AppUpdater.errorMessage = "Обновление не установилось"
                        + (msg != null ? " (" + status + ": " + StringOps.take(msg, 120) + ")" : "");
        }
    }
}
