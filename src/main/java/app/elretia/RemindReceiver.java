/*
 * Shows the subscription-expiry reminder from a broadcast whose "until" extra holds the expiry
 * time in epoch milliseconds and whose "d" extra holds the days left; the "remind" setting and an
 * expiry still in the future are both required.
 */
package app.elretia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import unnamed.ServiceUtils;
import unnamed.VffSettings;

/**
 * Напоминание о скором истечении подписки. Показывает локальное уведомление
 * только пока подписка ещё активна.
 */
public final class RemindReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!VffSettings.getBoolSetting(context, "remind")) return;
        long until = intent.getLongExtra("until", 0);
        // A missing "until" defaults to 0, which is always in the past, so nothing is shown.
        if (until < System.currentTimeMillis()) return;

        // Defaults to 1; any value other than 1 produces the three-day text.
        int days = intent.getIntExtra("d", 1);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Notification channels exist only from API 26; re-creating an existing channel leaves it
        // as it is, so repeated reminders are fine.
        if (Build.VERSION.SDK_INT >= 26) {
            ServiceUtils.prepare();
            nm.createNotificationChannel(new NotificationChannel("remind", "Подписка", NotificationManager.IMPORTANCE_DEFAULT));
        }

        Notification.Builder nb = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, "remind")
                : new Notification.Builder(context);
        nb.setSmallIcon(R.drawable.ic_vpn).setContentTitle("ElreTia")
                .setContentText(days == 1 ? "Подписка заканчивается завтра — продлите, чтобы VPN не отключился"
                        : "Подписка заканчивается через 3 дня").setAutoCancel(true);

        // NEW_TASK is needed because the activity is started from a non-activity context.
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required from API 31; request code 15 keeps this PendingIntent apart
        // from others the app creates.
        nb.setContentIntent(PendingIntent.getActivity(
                context, 15, open, PendingIntent.FLAG_IMMUTABLE));

        // The fixed id 3 means a newer reminder replaces the one still shown.
        nm.notify(3, nb.build());
    }
}
