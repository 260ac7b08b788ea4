/*
 * Runs the app's VPN as an Android VpnService. onStartCommand dispatches intent actions, posts the
 * foreground notification and hands the active profile to the worker thread. startVpn establishes
 * the interface, starts the Vffxray core on its descriptor and records the new state through
 * StateStore and VpnHelper. A single-thread scheduler runs the periodic ServiceTask jobs, pause
 * timers and follow-up work, so those jobs never overlap each other. checkHealth, retryLocation
 * and refreshSubscription pick another server through VpnController, rebuild the config and call
 * VpnHelper.reconnect, and logSwitch records each move. shutdown and onDestroy both stop the core
 * before closing tunnelFd.
 */
package app.elretia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.service.quicksettings.TileService;

import app.elretia.core.vffxray.Vffxray;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionRunnable;
import unnamed.ApiCompat;
import unnamed.AppUtil;
import unnamed.CopyExitInfoTask;
import unnamed.CollectionUtils;
import unnamed.FileUtils;
import unnamed.JsonArrayMapper;
import unnamed.IntProgressionIterator;
import unnamed.IntRange;
import unnamed.NumberParser;
import unnamed.IterableWrapper;
import unnamed.JsonIntSetter;
import unnamed.JsonOptionalSetter;
import unnamed.JsonStringSetter;
import unnamed.JsonTimeSetter;
import unnamed.LockdownSetter;
import unnamed.ListUtils;
import unnamed.MatchIterator;
import unnamed.NetworkChangeCallback;
import unnamed.NoOpHooks;
import unnamed.ScreenStateReceiver;
import unnamed.ServiceActionTask;
import unnamed.ServiceTask;
import unnamed.ServiceUtils;
import unnamed.SpeedTestTask;
import unnamed.SplitIterable;
import unnamed.StateStore;
import unnamed.StringOps;
import unnamed.VffSettings;
import unnamed.VpnController;
import unnamed.VpnHelper;
import unnamed.VpnServiceTask;

/**
 * Держит само VPN: поднимает/гасит интерфейс, следит за связью, меняет локации.
 * Большая часть работы — в ядре vffxray; этот класс решает, когда соединяться
 * и куда переключаться.
 */
public final class VffVpnService extends VpnService {

    /**
     * Counts health checks made while the screen is off. checkHealth runs the real check only when
     * this reaches a multiple of 6, and resets it to 0 once the screen is interactive.
     */
    public volatile int idleChecks;                // проверки, пропущенные при погашенном экране
    /**
     * Registered in onCreate and kept so onDestroy can unregister it; stays null if registration
     * threw.
     */
    public ScreenStateReceiver screenReceiver;     // слушает выключение/включение экрана

    /**
     * Compared with isDetailedNotif() in updateTraffic, so changing the notif setting while
     * connected re-posts the notification on the matching channel.
     */
    public volatile boolean notifWasOn = true;     // подробное ли уведомление сейчас показано
    /**
     * Same lifecycle as screenReceiver: set only after registerDefaultNetworkCallback succeeds,
     * and unregistered in onDestroy.
     */
    public NetworkChangeCallback connectivity;     // следит, когда сеть сменилась

    /**
     * Id of the ongoing service notification. startForeground, updateTraffic and pauseVpn all post
     * under it, so each update replaces the previous one.
     */
    private static final int NOTIF_ID = 1;
    /**
     * One thread runs every periodic and delayed job of the service, so a long health check delays
     * the other jobs rather than running beside them. Shut down with shutdownNow in onDestroy.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Used only while on a white-internet location: checkHealth needs 2 successful pings of the
     * default location in a row before it switches back.
     */
    public volatile int pingStreak;      // подряд идущих удачных проверок пинга
    /**
     * Must reach 3 before checkHealth acts, then starts again from 0.
     */
    public volatile int failCount;       // подряд идущих неудачных проверок здоровья
    /**
     * Incremented on each reserve switch in checkHealth and cleared on a healthy check. At 2 or
     * more on a cellular network, the next escalation goes straight to the white-internet
     * location.
     */
    public volatile int reserveSwitches; // сколько раз подряд уходили на резерв
    /**
     * Owned by this service: startVpn swaps in a new descriptor and closes the old one, and
     * closeTunnel closes and clears it. Volatile because those run on the worker and scheduler
     * threads.
     */
    public volatile ParcelFileDescriptor tunnelFd;
    /**
     * checkHealth treats the value "cell" as a cellular network.
     */
    public volatile String networkType = "";

    /**
     * A separate single thread for the connect started from onStartCommand, so a slow connect does
     * not block the scheduler's periodic tasks.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Снимок трафика для подсчёта текущей скорости в шторке (↓/↑)
    public long lastRxBytes = -1L, lastTxBytes = -1L;

    /** Скорость за 3 секунды в виде «N КБ/с» или «N,N МБ/с». */
    public static final String formatSpeed(long bytesLast3s) {
        // The argument is a 3-second byte count, so dividing by 3 gives a per-second rate. 3145728
        // bytes gives 1.0, which becomes "1,0 МБ/с" after the dot turns into a comma. 30720 bytes
        // gives 30720 / 3 / 1024 = "10 КБ/с". The КБ branch uses integer division and drops any
        // fraction.
        if (bytesLast3s >= 1048576L) {
            return String.format(Locale.ROOT, "%.1f МБ/с", bytesLast3s / 3.0 / 1048576.0).replace('.', ',');
        }
        return bytesLast3s / 3L / 1024L + " КБ/с";
    }

    /**
     * Set when the captive-portal notification is shown, and cleared by handleCapabilities once a
     * network without a portal is reported. The user is therefore alerted once per portal episode.
     */
    public volatile boolean portalNotified; // за текущий заход в сеть с порталом уже показали «вход в Wi-Fi»

    /** Записывает смену локации в состояние и в журнал. */
    public static void logSwitch(String from, String why) throws JSONException {
        // The target is taken from the currently selected name, so callers must call this after
        // the switch has made the new location current. "from" is the name they captured
        // beforehand.
        JSONObject event = new JSONObject().put("from", from).put("to", VpnHelper.getNetworkName()).put("why", why);
        StateStore.updateState(new JsonOptionalSetter(event, (byte) 2));
        // switchSeq is read back and rewritten as a separate step, giving each switch a number one
        // higher than the last. With no stored value, the first switch is 1.
        int seq = StateStore.readState().optInt("switchSeq", 0) + 1;
        StateStore.updateState(new JsonIntSetter(seq));
        String to = VpnHelper.getNetworkName();
        String reason = why;
        // Maps the reason code to a readable phrase for the log; any other code is logged exactly
        // as passed in.
        switch (why) {
            case "normal":
                reason = "белые списки сняты";
                break;
            case "sub":
                reason = "обновилась подписка";
                break;
            case "cell":
                reason = "мобильная сеть";
                break;
            case "wifi":
                reason = "Wi-Fi";
                break;
            case "white":
                reason = "белые списки";
                break;
            case "reserve":
                reason = "не отвечала";
                break;
            default:
                break;
        }
        VpnHelper.appendLog("Смена локации: «" + from + "» → «" + to + "» (" + reason + ")");
    }

    /** Уведомление сервиса: пауза, подключение или защищённое состояние со скоростью. */
    public final Notification buildNotification(String down, String up) {
        // The channel id follows the notif setting: "vpn" at low importance, or "vpn_min" at
        // minimum importance. Creating an existing channel again does not reset the user's changes
        // to it, so doing it on every build is harmless.
        NotificationManager nm = getSystemService(NotificationManager.class);
        String channelId = isDetailedNotif() ? "vpn" : "vpn_min";
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 26) {
            NotificationChannel channel;
            if (isDetailedNotif()) {
                ServiceUtils.prepare();
                channel = new NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW);
            } else {
                ServiceUtils.prepare();
                channel = new NotificationChannel("vpn_min", "VPN (скромно)", NotificationManager.IMPORTANCE_MIN);
            }
            nm.createNotificationChannel(channel);
        }
        // Each PendingIntent in the service uses its own request code (0, 1 and 16 to 19). This
        // keeps intents with the same action, such as the two PAUSE buttons, from replacing each
        // other.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, VffVpnService.class).setAction("app.elretia.STOP"), PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder nb;
        if (sdk >= 26) {
            NoOpHooks.noop();
            nb = new Notification.Builder(this, channelId);
        } else {
            nb = new Notification.Builder(this);
        }
        boolean on = VpnHelper.getVpnState().equals("on");
        long pauseUntil = StateStore.getPauseUntil();
        // A paused state with a deadline gets its own layout and returns early. The title shows
        // the resume time, and the buttons resume, extend by 15 minutes or stop.
        // FLAG_UPDATE_CURRENT keeps the "min" extra up to date.
        if (VpnHelper.getVpnState().equals("paused") && pauseUntil > 0L) {
            PendingIntent resume = PendingIntent.getService(this, 17,
                    new Intent(this, VffVpnService.class).setAction("app.elretia.START"),
                    PendingIntent.FLAG_IMMUTABLE);
            PendingIntent extend = PendingIntent.getService(this, 18,
                    new Intent(this, VffVpnService.class).setAction("app.elretia.PAUSE").putExtra("min", 15),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            return nb.setSmallIcon(R.drawable.ic_vpn)
                    .setContentTitle("Пауза до " + new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(pauseUntil)))
                    .setContentText("VPN выключен — интернет напрямую. Включится сам")
                    .setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent(open).setShowWhen(false).setColor(0xFF3C3C39)
                    .addAction(new Notification.Action.Builder(null, "Включить", resume).build())
                    .addAction(new Notification.Action.Builder(null, "+15 мин", extend).build())
                    .addAction(new Notification.Action.Builder(null, "Отключить", stop).build())
                    .build();
        }
        // Outside a timed pause, the title follows the state: on, connecting, or the app name for
        // any other state.
        String title;
        if (on) {
            title = "Защищено";
        } else if (VpnHelper.getVpnState().equals("connecting")) {
            title = "Подключение…";
        } else {
            title = "ElreTia";
        }
        nb.setSmallIcon(R.drawable.ic_vpn).setContentTitle(title).setOngoing(true).setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE).setContentIntent(open).setShowWhen(false)
                .addAction(new Notification.Action.Builder(null, "Отключить", stop).build());
        // при «Блокировать соединения без VPN» пауза недоступна — кнопку не показываем
        if (on && !VpnHelper.isLockdown()) {
            nb.addAction(new Notification.Action.Builder(null, "Пауза 15 мин",
                    PendingIntent.getService(this, 19,
                            new Intent(this, VffVpnService.class).setAction("app.elretia.PAUSE").putExtra("min", 15),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
        }
        nb.setColor(0xFF3C3C39);
        // The detailed connected layout shows the speed strings passed in. With down == null, as
        // from pauseVpn and onStartCommand, it shows a fixed line instead. A positive "since" time
        // drives a running chronometer from the moment the tunnel came up.
        if (isDetailedNotif() && on) {
            // короткое название локации: «· запасной N» → « #N», без пометки «(при белых …)»
            String shortName = Pattern.compile("\\s*·\\s*запасной\\s*(\\d+)")
                    .matcher(VpnHelper.getNetworkName()).replaceAll(" #$1");
            shortName = Pattern.compile("\\s*\\(при белых[^)]*\\)").matcher(shortName).replaceAll("");
            nb.setContentTitle(shortName.length() > 0 ? "Защищено · " + shortName : "Защищено");
            String speed = down != null ? "↓ " + down + "   ↑ " + up : "Защищённое подключение";
            nb.setContentText(speed);
            nb.setStyle(new Notification.BigTextStyle().bigText(speed));
            if (StateStore.readState().optLong("since", 0L) > 0L) {
                nb.setWhen(StateStore.readState().optLong("since", 0L));
                nb.setShowWhen(true);
                nb.setUsesChronometer(true);
            }
            return nb.build();
        }
        // Compact or not-yet-connected layout. Before API 26 there are no channels, so the minimal
        // style is set through PRIORITY_MIN instead.
        nb.setContentText(on ? "Защищённое подключение" : title);
        if (isDetailedNotif() && VpnHelper.getNetworkName().length() > 0) {
            nb.setSubText(VpnHelper.getNetworkName());
        }
        if (!isDetailedNotif() && sdk < 26) {
            nb.setPriority(Notification.PRIORITY_MIN);
        }
        return nb.build();
    }

    /** Подробное ли уведомление (настройка notif не «min»). */
    public final boolean isDetailedNotif() { return !VffSettings.getPref(this, "notif").equals("min"); }

    /** Собирает настроенный VPN-интерфейс. */
    public final Builder buildVpnBuilder() {
        // The tunnel gets one IPv4 and one IPv6 host address and a default IPv6 route; the IPv4
        // routes are added below according to the tailscale setting.
        Builder b = new Builder().setSession("ElreTia")
                .setMtu(VffSettings.getMtu(this))
                .addAddress("10.7.0.1", 32)
                .addAddress("fd00:7872::1", 128)
                .addRoute("::", 0);
        // с флагом tailscale весь IPv4, кроме 100.64.0.0/10; без флага — 0.0.0.0/0 целиком
        boolean tsOnly = VffSettings.getBoolSetting(this, "tailscale");
        if (tsOnly) {
            // Together the blocks cover every IPv4 address except the excluded range. Each string
            // is split at "/" into an address and a prefix length for addRoute.
            for (String c : (List<String>) ListUtils.listOf(new String[]{"0.0.0.0/2", "64.0.0.0/3", "96.0.0.0/6",
                    "100.0.0.0/10", "100.128.0.0/9", "101.0.0.0/8", "102.0.0.0/7", "104.0.0.0/5", "112.0.0.0/4",
                    "128.0.0.0/1"})) {
                // делим «адрес/префикс» по «/»
                String[] delimiters = {"/"};
                String delimiter = delimiters[0];
                List cd;
                if (delimiter.length() <= 0) {
                    List delimiterList = Arrays.asList(delimiters);
                    IterableWrapper ranges = new IterableWrapper(new SplitIterable(c, new JsonArrayMapper(delimiterList)));
                    ArrayList parts = new ArrayList<>(CollectionUtils.sizeOrDefault(ranges));
                    cd = parts;
                    Iterator iterator = ranges.iterator();
                    while (true) {
                        MatchIterator matches = (MatchIterator) iterator;
                        if (!matches.hasNext()) {
                            break;
                        }
                        IntRange range = (IntRange) matches.next();
                        parts.add(c.subSequence(range.start, range.endInclusive + 1).toString());
                    }
                } else {
                    // Splits at every "/" by repeated indexOf; a string without one becomes a
                    // single-element list. For a block written as address/3, the parts are the
                    // address and "3", so cd.get(1) parses to prefix length 3.
                    int index = c.indexOf(delimiter, 0);
                    if (index != -1) {
                        ArrayList parts = new ArrayList<>(10);
                        cd = parts;
                        int start = 0;
                        do {
                            parts.add(c.subSequence(start, index).toString());
                            start = delimiter.length() + index;
                            index = c.indexOf(delimiter, start);
                        } while (index != -1);
                        parts.add(c.subSequence(start, c.length()).toString());
                    } else {
                        cd = VpnHelper.singleList(c);
                    }
                }
                // Every block in the list contains exactly one "/", so both indexes exist.
                b.addRoute((String) cd.get(0), Integer.parseInt((String) cd.get(1)));
            }
        } else {
            b.addRoute("0.0.0.0", 0);
        }
        // Applied only on API 29 and above.
        if (Build.VERSION.SDK_INT >= 29) ApiCompat.disableMetered(b);
        // Excludes this app's own traffic from the tunnel. addDisallowedApplication throws for a
        // package that is not installed, so unknown entries in the bypass set are skipped instead
        // of aborting the build.
        try { b.addDisallowedApplication(getPackageName()); } catch (Throwable ignored) {}
        for (String pkg : (Set<String>) VffSettings.getBypassSet(this)) {
            try { b.addDisallowedApplication(pkg); } catch (Throwable ignored) {}
        }
        return b;
    }

    /** Закрывает текущий интерфейс туннеля. */
    public final void closeTunnel() {
        // Reads the volatile field once, so the null check and the close act on the same
        // descriptor. Close errors are ignored, and the field is always cleared.
        ParcelFileDescriptor fd = tunnelFd;
        if (fd != null) {
            try { fd.close(); } catch (Throwable ignored) {}
        }
        tunnelFd = null;
    }

    // Передаёт интерфейс ядру и выводит из паузы.
    public final void startVpn(String config) {
        try {
            // Any failure below, including a null establish() result, lands in the outer catch.
            // That catch calls shutdown with "error:" and the message cut to 200 characters.
            AppUtil.extractGeoAssets(this);
            Dpi.startBypass(this);

            // если Android вернул null — разрешения на VPN нет
            Builder b = buildVpnBuilder();
            ParcelFileDescriptor pfd = b.establish();
            if (pfd == null) throw new IllegalStateException("Android не дал создать VPN — разрешите подключение");
            // прежний интерфейс закрываем только после удачного старта ядра
            try { Vffxray.stop(); } catch (Throwable ignored) {}
            ParcelFileDescriptor fd;
            try {
                Vffxray.start(config, pfd.getFd(), new File(getFilesDir(), "geo").getPath());
            } catch (Throwable t) {
                try { pfd.close(); } catch (Throwable ignored2) {}
                throw t;
            }
            // Under the same lock as shutdown: a stop that came while the core was starting has
            // already set its state, so this start is undone instead of taking the tunnel over.
            synchronized (this) {
                if (!VpnHelper.getVpnState().equals("connecting") && !VpnHelper.getVpnState().equals("on")) {
                    try { Vffxray.stop(); } catch (Throwable ignored) {}
                    try { pfd.close(); } catch (Throwable ignored) {}
                    return;
                }
                // The swap happens only after the core is running on pfd, so tunnelFd always refers to
                // the interface the core uses.
                ParcelFileDescriptor old = tunnelFd;
                tunnelFd = pfd;
                fd = old;
                if (fd != null) try { fd.close(); } catch (Throwable ignored) {}

                // A successful connect ends any pause by clearing the stored pause deadline.
                long p = StateStore.getPauseUntil();
                if (p != 0) StateStore.updateState(new JsonTimeSetter(0L, (byte) 0));
                // «с какого момента горим» считаем только по переходу в «on»
                if (!VpnHelper.getVpnState().equals("on")) StateStore.updateState(new JsonTimeSetter(System.currentTimeMillis(), (byte) 1));

                // Uses the same transition test as the line above, so a reconnect while already on is
                // not logged again.
                if (!VpnHelper.getVpnState().equals("on"))
                    VpnHelper.appendLog("Подключено · " + VpnHelper.getNetworkName());
                VpnHelper.setVpnState("on");
                getSharedPreferences("vff_opts", MODE_MULTI_PROCESS).edit().putBoolean("was_on", true).apply();
            }
            // страну выхода показываем сразу, если уже когда-то встречали её на этой локации
            JSONObject exitCache;
            try {
                // exit_ip maps each location name to an object with "ip" and "cc". Unparseable
                // JSON falls back to an empty cache. A location with no entry writes empty
                // strings, so the previous location's exit info is not shown for the new one.
                String saved = getSharedPreferences("vff_opts", MODE_MULTI_PROCESS).getString("exit_ip", "{}");
                exitCache = new JSONObject(saved != null ? saved : "{}");
            }
            catch (Throwable e) { exitCache = new JSONObject(); }
            JSONObject c = exitCache.optJSONObject(VpnHelper.getNetworkName());
            StateStore.updateState(new JsonStringSetter(c != null ? c.optString("ip") : "", (byte) 2));
            StateStore.updateState(new JsonStringSetter(c != null ? c.optString("cc") : "", (byte) 1));
            // адрес и страна выхода уточняются в фоне
            scheduler.execute(new CopyExitInfoTask(VpnHelper.getNetworkName(), this, exitCache));
            // включён обход для YouTube или Discord — через 2,5 с отдельная задача
            if (VffSettings.getBoolSetting(this, "dpi_yt") || VffSettings.getBoolSetting(this, "dpi_dc"))
                scheduler.schedule(new ServiceTask(this, (byte) 7), 2500, TimeUnit.MILLISECONDS);
            // «Постоянный VPN» с блокировкой соединений без VPN (Android 10+)
            boolean lockdown = false;
            // isAlwaysOn and isLockdownEnabled exist only from API 29. On earlier versions, or if
            // either call throws, lockdown is stored as false.
            if (Build.VERSION.SDK_INT >= 29) {
                try { lockdown = isAlwaysOn() && isLockdownEnabled(); }
                catch (Throwable ignored) {}
            }
            StateStore.updateState(new LockdownSetter(lockdown));
        }
        catch (Throwable t) {
            String m = t.getMessage();
            shutdown("error:" + StringOps.take(m != null ? m : "не удалось подключиться", 200));
            return;
        }
        // Reached only when the try block succeeded, so the tile and widgets refresh with the new
        // state; their failures are ignored.
        try { TileService.requestListeningState(this, new ComponentName(this, VffTile.class)); } catch (Throwable ignored) {}
        try { AppUtil.updateWidgets(this); } catch (Throwable ignored) {}
    }

    /** Подновляет скорость в уведомлении; интервал замера — 3 с. */
    public final void updateTraffic() {
        // The first block re-posts the notification when the notif setting changed since the last
        // post. The channel and layout then follow the setting without a reconnect.
        if (VpnHelper.getVpnState().equals("on") && isDetailedNotif() != notifWasOn) {
            notifWasOn = isDetailedNotif();
            getSystemService(NotificationManager.class).notify(NOTIF_ID, buildNotification(null, null));
        }
        // Setting lastRxBytes to -1 discards the baseline. The first sample after the VPN is back
        // on, detail is re-enabled or the screen wakes only records new totals, so no speed is
        // shown for the gap.
        if (!VpnHelper.getVpnState().equals("on") || !isDetailedNotif()) { lastRxBytes = -1; return; }
        boolean interactive;
        try { interactive = getSystemService(PowerManager.class).isInteractive(); }
        catch (Throwable t) { interactive = true; }
        if (!interactive) { lastRxBytes = -1; return; }
        // TrafficStats totals are device-wide counters, so the deltas cover all traffic. Example:
        // if rx was 1000000 at the last sample and is now 4145728, dRx is 3145728 and the
        // notification shows "↓ 1,0 МБ/с".
        long rx = TrafficStats.getTotalRxBytes(), tx = TrafficStats.getTotalTxBytes();
        if (lastRxBytes >= 0) {
            long dRx = rx - lastRxBytes, dTx = tx - lastTxBytes;
            getSystemService(NotificationManager.class).notify(NOTIF_ID, buildNotification(formatSpeed(dRx), formatSpeed(dTx)));
        }
        lastRxBytes = rx; lastTxBytes = tx;
    }

    /** Смена сети: подбирает сервер под новую сеть и переподключается. */
    public final void retryLocation(String name) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Returns early unless the state is on or connecting. name is used both to select a server
        // for the new network and as the reason code given to logSwitch.
        VpnController.ALT.initialize(this);
        if (!VpnHelper.getVpnState().equals("on") && !VpnHelper.getVpnState().equals("connecting")) return;
        String alt = VpnHelper.getNetworkName();
        Dpi.forced = false; Dpi.youtubeFailed = false; Dpi.discordFailed = false; Dpi.checking = false; // другая сеть — свежий разбор сайтов
        // нового сервера нет или конфиг не собрался — остаёмся на прежнем
        if (VpnController.selectSavedLocation(this, name).length() == 0 && VpnController.pickWifiServer(this, name).length() == 0) return;
        // pickWifiServer is tried only when pickServer returns an empty name. The rebuilt config
        // must have no "error" key before reconnecting. The Dpi flags stay reset even when no
        // switch follows.
        if (VpnController.ALT.prepareConfig(this, false).has("error")) return;
        // alt was captured before picking, so logSwitch records the old name as "from" and the
        // now-current name as "to".
        VpnHelper.startVpn(this); logSwitch(alt, name);
    }

    /** Ставит паузу: первое нажатие гасит VPN, повторное только продлевает таймер. */
    public final void pauseVpn(int minutes) {
        // Minutes are clamped to 1..240: a request for 500 becomes 240, and 0 becomes 1. Under
        // lockdown the pause is refused with only a log line.
        int mins = VpnHelper.coerceIn(minutes, 1, 240);
        if (VpnHelper.isLockdown()) {
            VpnHelper.appendLog("Пауза недоступна: в Android включено «Блокировать соединения без VPN»"); return;
        }
        long now = System.currentTimeMillis();
        // A running timed pause is extended from its current deadline, not from now: 10 minutes
        // left plus a 15-minute request leaves 25 minutes. A paused state whose deadline has
        // passed, and any state other than on or connecting, returns without change.
        if (VpnHelper.getVpnState().equals("paused") && StateStore.getPauseUntil() > now) {
            long p = StateStore.getPauseUntil() + mins * 60_000L;
            StateStore.updateState(new JsonTimeSetter(p, (byte) 0));
        } else if (!VpnHelper.getVpnState().equals("on") && !VpnHelper.getVpnState().equals("connecting")) {
            return;
        } else {
            // Starting a pause stops the core and closes the tunnel, so traffic goes directly
            // until the deadline stored just below.
            try { Vffxray.stop(); } catch (Throwable ignored) {}
            closeTunnel();
            StateStore.updateState(new JsonTimeSetter(mins * 60_000L + now, (byte) 0));
            VpnHelper.setVpnState("paused");
            StateStore.updateState(new JsonStringSetter("", (byte) 2));
            StateStore.updateState(new JsonStringSetter("", (byte) 1)); // сведения о выходе сбрасываем
        }
        long p = StateStore.getPauseUntil();
        VpnHelper.appendLog("Пауза до " + new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(p)));
        getSystemService(NotificationManager.class).notify(NOTIF_ID, buildNotification(null, null));
        try { TileService.requestListeningState(this, new ComponentName(this, VffTile.class)); } catch (Throwable ignored) {}
        try { AppUtil.updateWidgets(this); } catch (Throwable ignored) {}
        // Schedules the resume job for the deadline; a deadline already in the past gives a delay
        // of 0. Each call schedules its own job for the deadline current at that moment.
        long delay = StateStore.getPauseUntil() - System.currentTimeMillis();
        scheduler.schedule(new ServiceTask(this, (byte) 5), delay < 0 ? 0 : delay, TimeUnit.MILLISECONDS);
    }

    /** Реагирует на смену возможностей сети: портал Wi-Fi и снятие паузы без таймера. */
    public final void handleCapabilities(NetworkCapabilities nc) {
        // Shows the high-importance "portal" notification at most once per portal episode, and
        // only while on with the travel setting enabled. Tapping it sends the PORTAL action
        // handled in onStartCommand.
        boolean portal = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        if (portal && VpnHelper.getVpnState().equals("on") && !portalNotified
                && VffSettings.getBoolSetting(this, "travel")) {
            portalNotified = true;
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (Build.VERSION.SDK_INT >= 26) {
                ServiceUtils.prepare();
                nm.createNotificationChannel(new NotificationChannel("portal", "Вход в Wi-Fi", NotificationManager.IMPORTANCE_HIGH));
            }
            Intent i = new Intent(this, VffVpnService.class).setAction("app.elretia.PORTAL");
            PendingIntent pi = PendingIntent.getService(this, 16, i, PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder nb;
            if (Build.VERSION.SDK_INT >= 26) {
                NoOpHooks.noop();
                nb = new Notification.Builder(this, "portal");
            } else {
                nb = new Notification.Builder(this);
            }
            Notification pn = nb.setSmallIcon(R.drawable.ic_vpn)
                    .setContentTitle("Wi-Fi просит войти")
                    .setContentText("Нажмите — VPN ненадолго отступит, откроется страница входа, потом VPN включится сам")
                    .setAutoCancel(true)
                    .setContentIntent(pi).build();
            // Uses id 4, so it sits beside the service notification; onStartCommand cancels the
            // same id when it is tapped.
            nm.notify(4, pn);
        }
        if (!portal) portalNotified = false; // портала больше нет — следующий раз уведомим снова
        // пауза без таймера, а сеть уже без портала и проверена — задача в фоне
        if (VpnHelper.getVpnState().equals("paused") && StateStore.getPauseUntil() == 0 && !portal
                && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
            scheduler.execute(new ServiceTask(this, (byte) 8));
    }

    // ---- Проверка здоровья канала и автопереключение ---------------------------------
    /** Проверяет туннель и при сбоях включает обход, резерв или «Белый интернет». */
    public final void checkHealth() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Leaving the on state or disabling reserve clears the failure count, so failures from a
        // previous session do not count towards the threshold.
        if (!VpnHelper.getVpnState().equals("on") || !VffSettings.getBoolSetting(this, "reserve")) {
            failCount = 0;
            return;
        }
        // при погашенном экране проверяем только каждый шестой раз
        boolean interactive;
        try { interactive = getSystemService(PowerManager.class).isInteractive(); }
        catch (Throwable t) { interactive = true; }
        // Example: with the screen off, calls 1 to 5 return at once and the sixth runs the check.
        if (!interactive) {
            if (++idleChecks % 6 != 0) return;
        } else idleChecks = 0;
        // Returns without changing failCount, so a missing network counts as neither a failure nor
        // a success.
        if (getSystemService(ConnectivityManager.class).getActiveNetwork() == null) return; // сети нет — сейчас не чиним
        VpnController.ALT.initialize(this);
        AppUtil.xrayCall("reload", "{}");
        // The tunnel counts as healthy only if the core reports "ok" and dataOK() returns true.
        // dataOK is skipped when health already failed, and an exception from it counts as false.
        // A null reply makes requireNonNull throw to the caller.
        boolean healthOk = new JSONObject(Objects.requireNonNull(Vffxray.call("health", "{}"))).optBoolean("ok");
        boolean dataOk = false;
        if (healthOk) {
            try { dataOk = Vffxray.dataOK(); } catch (Throwable ignored) {}
        }
        boolean tunnelOK = healthOk && dataOk;
        failCount = tunnelOK ? 0 : failCount + 1;
        if (tunnelOK) {
            reserveSwitches = 0;
            // на «Белом интернете» проверяем, не проходит ли снова обычная локация
            boolean white = VpnController.isWhiteInternet(VpnHelper.getNetworkName());
            if (!white) {
                pingStreak = 0;
                return;
            }
            // An empty name from findDefaultLocation ends the check here.
            String wifiName = VpnController.findDefaultLocation();
            if (wifiName.length() == 0) {
                return;
            }
            JSONObject o = new JSONObject(Vffxray.call("ping1", new JSONObject().put("name", wifiName).toString()));
            if (!o.optBoolean("ok")) {
                pingStreak = 0;
                return;
            }
            // Two successful pings in a row are needed: the first raises pingStreak to 1 and
            // returns, and the second triggers the switch. A failed ping resets the count.
            if (++pingStreak < 2) return;
            pingStreak = 0;
            String alt = VpnHelper.getNetworkName();
            // The switch back is abandoned if the location cannot be selected or its config
            // reports an error. The streak has already been reset either way.
            if (!VpnController.selectServer(wifiName) || VpnController.ALT.prepareConfig(this, false).has("error")) return;
            VpnHelper.appendLog("Обычная локация снова проходит — выключаем белый интернет: «" + wifiName + "»");
            VpnHelper.startVpn(this); logSwitch(alt, "normal");
            return;
        }
        // Needs three unhealthy checks in a row. The counter is reset as soon as the threshold is
        // reached, so the next escalation again needs three failures.
        if (failCount < 3) return;
        failCount = 0;
        String prev = VpnHelper.getNetworkName();
        // сервер отвечает, но данные не идут — не меняя локацию, включаем обход на том же сервере
        if (healthOk && !Dpi.forced) {
            Dpi.forced = true;
            if (VpnController.ALT.prepareConfig(this, false).has("error")) {
                Dpi.forced = false;
                return;
            }
            VpnHelper.appendLog("Сервер «" + VpnHelper.getNetworkName() + "» не пропускал данные — подключаемся к нему через обход блокировок");
            VpnHelper.startVpn(this);
            return;
        }
        Dpi.forced = false;
        // Collects the core's location names, or an empty list when the reply has no "list" array.
        // It then picks the first name whose lowercase form contains the white-internet marker.
        JSONArray arr = new JSONObject(Objects.requireNonNull(Vffxray.call("list", "{}"))).optJSONArray("list");
        Iterable names;
        if (arr != null) {
            IntRange indices = VpnHelper.createRange(0, arr.length());
            ArrayList list = new ArrayList<>(CollectionUtils.sizeOrDefault(indices));
            Iterator iterator = indices.iterator();
            while (true) {
                IntProgressionIterator index = (IntProgressionIterator) iterator;
                if (!index.hasMore) {
                    break;
                }
                list.add(arr.optString(index.nextInt()));
            }
            names = list;
        } else {
            names = java.util.Collections.EMPTY_LIST;
        }
        String white = null;
        for (Object item : names) {
            String n = (String) item;
            if (n.toLowerCase(Locale.ROOT).contains("белый интернет")) { white = n; break; }
        }
        boolean onWhite = VpnController.isWhiteInternet(VpnHelper.getNetworkName());
        // The core is asked for a "next" candidate only when not already on white internet. On
        // white internet o stays empty, so the check ends below without switching.
        JSONObject o = onWhite ? new JSONObject() : new JSONObject(Objects.requireNonNull(Vffxray.call("next", "{}")));
        // на мобильной сети обычные локации не проходят — уходим на «Белый интернет»
        if (white != null && !onWhite && VpnHelper.safeEquals(networkType, "cell")
                && (reserveSwitches >= 2 || !o.has("chosen"))) {
            // On cellular, the white location is chosen once two reserve switches have already
            // been made, or when the core offers no candidate. If selection or its config fails,
            // the check ends without trying a reserve.
            if (VpnController.selectServer(white) && !VpnController.ALT.prepareConfig(this, false).has("error")) {
                reserveSwitches = 0;
                pingStreak = 0;
                VpnHelper.appendLog("Обычные локации не проходят — похоже на белые списки оператора: включаем «" + white + "»");
                VpnHelper.startVpn(this); logSwitch(prev, "white");
            }
            return;
        }
        if (!o.has("chosen")) {
            return; // резервных кандидатов нет
        }
        // Otherwise the core's chosen candidate is used. The counter grows toward the cellular
        // threshold, and the switch is logged with reason "reserve".
        reserveSwitches++;
        if (VpnController.ALT.prepareConfig(this, false).has("error")) return;
        VpnHelper.startVpn(this); logSwitch(prev, "reserve");
    }

    /** Снимает паузу и переподключается. */
    public final void cancelPause() {
        // Acts only on the paused state. The state is set to off before the config is rebuilt, so
        // a config error leaves the service off rather than paused.
        if (!VpnHelper.getVpnState().equals("paused")) return;
        StateStore.updateState(new JsonTimeSetter(0L, (byte) 0));
        VpnHelper.setVpnState("off");
        if (VpnController.ALT.prepareConfig(this, false).has("error")) return;
        VpnHelper.startVpn(this);
    }

    // Полная остановка сервиса.
    public final void shutdown(String reason) {
        // reason becomes the new state string, so "off" or "error:…" is what other readers of the
        // state see afterwards. An error is logged with its prefix removed.
        Dpi.forced = false; Dpi.youtubeFailed = false; Dpi.discordFailed = false; Dpi.checking = false; // сбрасываем разбор сайтов между сессиями
        String info;
        if (reason.startsWith("error:")) {
            info = "Ошибка: " + StringOps.removePrefix(reason, "error:");
            VpnHelper.appendLog(info);
        } else if (VpnHelper.getVpnState().equals("on") || VpnHelper.getVpnState().equals("connecting") || VpnHelper.getVpnState().equals("sleep")) {
            info = "Отключено"; VpnHelper.appendLog(info);
        }
        // сведения о выходе и паузу сбрасываем, чтобы не достались следующей сессии
        StateStore.updateState(new JsonStringSetter("", (byte) 2));
        StateStore.updateState(new JsonStringSetter("", (byte) 1));
        StateStore.updateState(new JsonTimeSetter(0L, (byte) 0));
        // Stops the core first and then closes the tunnel descriptor, the same order as onDestroy.
        // The persisted was_on flag is cleared, so it is false after a normal stop.
        synchronized (this) {
            try { Vffxray.stop(); } catch (Throwable ignored) {}
            closeTunnel();
            VpnHelper.setVpnState(reason);
        }
        getSharedPreferences("vff_opts", MODE_MULTI_PROCESS).edit().putBoolean("was_on", false).apply();
        try { TileService.requestListeningState(this, new ComponentName(this, VffTile.class)); } catch (Throwable ignored) {}
        try { AppUtil.updateWidgets(this); } catch (Throwable ignored) {}
        // Removes the foreground notification before stopping the service.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** Периодически обновляет подписку и переподключается, если настройки текущей локации изменились. */
    public final void refreshSubscription() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Runs only while connected. sub_last holds the time of the last attempt as a decimal
        // string; it is parsed by hand below into a Long, with null for anything that is not a
        // valid long.
        if (!VpnHelper.getVpnState().equals("on")) return;
        long now = System.currentTimeMillis();
        String saved = VffSettings.getPref(this, "sub_last");
        int length = saved.length();
        // время последнего обновления; null, если строка не число
        Long last = null;
        // Digits are accumulated as a negative number so the full range down to Long.MIN_VALUE
        // fits. A lone sign, a non-digit character or an overflow leaves last as null. Example:
        // "1700" goes 0, -1, -17, -170, -1700, and with no minus sign last becomes 1700.
        parse: {
            if (length == 0) break parse;
            char first = saved.charAt(0);
            long limit = -9223372036854775807L;
            int start;
            boolean negative;
            if (first < '0') {
                if (length == 1) break parse;
                if (first == '+') {
                    negative = false;
                    start = 1;
                } else if (first == '-') {
                    limit = Long.MIN_VALUE;
                    negative = true;
                    start = 1;
                } else {
                    break parse;
                }
            } else {
                negative = false;
                start = 0;
            }
            long multiplyLimit = -256204778801521550L;
            long result = 0L;
            for (int i = start; i < length; i++) {
                int digit = Character.digit(saved.charAt(i), 10);
                if (digit < 0) break parse;
                // Before each multiplication by 10, result is compared against a bound; crossing
                // it means the next step would overflow, which ends the parse.
                if (result < multiplyLimit) {
                    if (multiplyLimit != -256204778801521550L) break parse;
                    multiplyLimit = limit / 10L;
                    if (result < multiplyLimit) break parse;
                }
                result *= 10L;
                if (result < limit + digit) break parse;
                result -= digit;
            }
            last = negative ? result : -result;
        }
        long L = last != null ? last : 0L;
        if (L == 0 || L > now) { // первый запуск или время ушло назад — просто штамп
            VffSettings.putPref(this, "sub_last", String.valueOf(now));
            return;
        }
        // период — 1/6/12/24 ч; иное значение считаем за 6 ч
        Integer ph = NumberParser.toIntOrNull(VffSettings.getPref(this, "sub_every"));
        // Example: sub_every "12" gives a 12-hour period, so a refresh waits until now − L reaches
        // 43,200,000 ms. "3" or a non-number gives 6 hours.
        int period = (ph != null && VpnHelper.setOf(new Integer[]{1, 6, 12, 24}).contains(ph)) ? ph : 6;
        if (now - L < period * 3_600_000L) return; // ещё рано
        if (getSystemService(ConnectivityManager.class).getActiveNetwork() == null) return;
        VffSettings.putPref(this, "sub_last", String.valueOf(now)); // попытка учтена в любом исходе
        VpnController.ALT.initialize(this);
        // The core's refresh reply reports either "error" or "changed". On error the old list
        // stays in use and only a log line is written.
        JSONObject o = new JSONObject(Objects.requireNonNull(Vffxray.call("refresh", "{}")));
        if (o.has("error")) VpnHelper.appendLog("Обновление подписки не удалось: " + o.optString("error") + " — работаем по прежнему списку");
        else {
            if (!o.optBoolean("changed")) VpnHelper.appendLog("Подписка обновлена: изменений для «" + VpnHelper.getNetworkName() + "» нет");
            else {
                String alt = VpnHelper.getNetworkName();
                // The state is checked again after the refresh call. After reconnect the name is
                // compared with alt, so logSwitch runs only when the refresh moved the connection
                // to another location.
                if (VpnHelper.getVpnState().equals("on") && !VpnController.ALT.prepareConfig(this, false).has("error")) {
                    VpnHelper.appendLog("Подписка обновлена: настройки «" + alt + "» изменились — переподключаемся");
                    VpnHelper.startVpn(this);
                    if (!VpnHelper.getNetworkName().equals(alt)) logSwitch(alt, "sub");
                }
            }
        }
    }

    /**
     * Starts the scheduler's jobs: one at once, then repeating ones every 20 s, every 60 min after
     * 5 min, every 5 min after 3 min, and every 3 s after 3 s. With a fixed delay, each interval
     * counts from the end of the previous run. It then registers the default-network callback and
     * the screen receiver.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        // A failed settings migration must not stop the service from being created.
        try { VffSettings.migrateNoIpv6(this); } catch (Throwable ignored) {}
        scheduler.execute(new ServiceTask(this, (byte) 0));
        scheduler.scheduleWithFixedDelay(new ServiceTask(this, (byte) 1), 20, 20, TimeUnit.SECONDS);
        scheduler.scheduleWithFixedDelay(new ServiceTask(this, (byte) 2), 5, 60, TimeUnit.MINUTES);
        scheduler.scheduleWithFixedDelay(new ServiceTask(this, (byte) 3), 3, 5, TimeUnit.MINUTES);
        scheduler.scheduleWithFixedDelay(new ServiceTask(this, (byte) 4), 3, 3, TimeUnit.SECONDS);
        // следим за сменой сети по умолчанию
        NetworkChangeCallback c = new NetworkChangeCallback(this);
        // The field is set only after registration succeeds, so onDestroy unregisters only what
        // was actually registered.
        try {
            getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(c);
            connectivity = c;
        } catch (Throwable ignored) {}
        // погасший экран и разблокировка
        ScreenStateReceiver sr = new ScreenStateReceiver(this);
        try {
            IntentFilter f = new IntentFilter();
            f.addAction(Intent.ACTION_SCREEN_OFF);
            f.addAction(Intent.ACTION_USER_PRESENT);
            registerReceiver(sr, f);
            screenReceiver = sr;
        } catch (Throwable ignored) {}
    }

    @Override
    public final void onDestroy() {
        // Unregisters first, so no callback or broadcast reaches the service while it tears down.
        // shutdownNow interrupts running tasks and drops queued ones; then the core stops and the
        // tunnel closes.
        NetworkChangeCallback callback = connectivity;
        if (callback != null) try {
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(callback);
        } catch (Throwable ignored) {}
        ScreenStateReceiver receiver = screenReceiver;
        if (receiver != null) try { unregisterReceiver(receiver); } catch (Throwable ignored) {}
        scheduler.shutdownNow();
        worker.shutdownNow();
        try { Vffxray.stop(); } catch (Throwable ignored) {}
        closeTunnel();
        super.onDestroy();
    }

    @Override
    public final void onRevoke() {
        // другое приложение захватило VPN (или согласие отозвали)
        VpnHelper.appendLog("Отключено системой (другой VPN или отозвано разрешение)");
        // shutdown("off") stops the core, closes the interface and stops the service, the same as
        // the STOP action.
        shutdown("off");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // проверяемые исключения пробрасываем как есть
        try {
            // Every branch compares the action with safeEquals, so a null intent, as after a
            // sticky restart, skips all of them and reaches the default connect path at the end.
            if (VpnHelper.safeEquals(intent != null ? intent.getAction() : null, "app.elretia.STOP")) { shutdown("off"); return START_NOT_STICKY; }
            if (VpnHelper.safeEquals(intent != null ? intent.getAction() : null, "app.elretia.SPEED")) {
                // A speed test is refused with an error record when not connected or on white
                // internet. The busy guard skips a new run while the last one is marked busy and
                // is under 60 s old; after that it is treated as stuck and replaced.
                if (!VpnHelper.getVpnState().equals("on")) { StateStore.updateState(new JsonOptionalSetter(new JSONObject().put("error", "Сначала подключите VPN").put("t", System.currentTimeMillis()), (byte) 0)); return START_STICKY; }
                if (StringOps.contains(VpnHelper.getNetworkName(), "белый интернет", true)) { StateStore.updateState(new JsonOptionalSetter(new JSONObject().put("error", "На «Белом интернете» проверка съела бы гигабайты тарифа — выберите другую локацию").put("t", System.currentTimeMillis()), (byte) 0)); return START_STICKY; }
                JSONObject speed = StateStore.readState().optJSONObject("speed");
                if (speed != null && speed.optBoolean("busy") && System.currentTimeMillis() - speed.optLong("t") < 60_000) return START_STICKY; // по кнопке не дёргаем повторно (завис → через 60 с разрешим)
                StateStore.updateState(new JsonOptionalSetter(new JSONObject().put("busy", true).put("t", System.currentTimeMillis()), (byte) 0));
                // The test runs on its own thread, not on the scheduler.
                new Thread(new SpeedTestTask((byte) 1)).start();
                return START_STICKY;
            }
            if (VpnHelper.safeEquals(intent != null ? intent.getAction() : null, "app.elretia.DIAG")) {
                // kind defaults to "leak", and host is cut to 300 characters. The same busy guard
                // as for the speed test applies, with a 45 s window.
                String what = intent.getStringExtra("kind"); if (what == null) what = "leak";
                String name = intent.getStringExtra("host"); name = StringOps.take(name != null ? name : "", 300);
                if (!VpnHelper.getVpnState().equals("on")) { StateStore.updateState(new JsonOptionalSetter(new JSONObject().put("kind", what).put("error", "Сначала подключите VPN").put("t", System.currentTimeMillis()), (byte) 1)); return START_STICKY; }
                // перепроверка не заедет сама на себя
                JSONObject diag = StateStore.readState().optJSONObject("diag");
                if (diag != null && diag.optBoolean("busy") && System.currentTimeMillis() - diag.optLong("t") < 45_000) return START_STICKY;
                StateStore.updateState(new JsonOptionalSetter(new JSONObject().put("kind", what).put("busy", true).put("t", System.currentTimeMillis()), (byte) 1));
                new Thread(new ActionRunnable(what, name, (byte) 2)).start();
                return START_STICKY;
            }
            if (VpnHelper.safeEquals(intent != null ? intent.getAction() : null, "app.elretia.PAUSE")) { // пауза на min минут (по умолчанию 15)
                int m = intent.getIntExtra("min", 15);
                // The pause itself runs on the scheduler thread, in order with the periodic jobs.
                scheduler.execute(new VpnServiceTask(this, m));
                return START_STICKY;
            }
            if (VpnHelper.safeEquals(intent != null ? intent.getAction() : null, "app.elretia.PORTAL")) {     // нажали «вход в Wi-Fi» на уведомлении
                // Cancels the portal notification posted under id 4 before the scheduler handles
                // the portal step.
                getSystemService(NotificationManager.class).cancel(4);
                scheduler.execute(new ServiceTask(this, (byte) 9)); return START_STICKY;
            }
            if (VpnHelper.safeEquals(intent != null ? intent.getAction() : null, "app.elretia.TOGGLE")) {     // переключатель: горит — гасим, иначе поднимаем
                // Any active state, including paused and sleep, counts as on and stops the
                // service. Returning START_NOT_STICKY keeps the system from restarting it.
                if (VpnHelper.getVpnState().equals("on") || VpnHelper.getVpnState().equals("connecting") || VpnHelper.getVpnState().equals("paused") || VpnHelper.getVpnState().equals("sleep")) { shutdown("off"); return START_NOT_STICKY; }
                Notification n = buildNotification(null, null); notifWasOn = isDetailedNotif();
                // The foreground notification is posted before any slow work, since a service
                // started in the foreground must call startForeground promptly. API 34 and above
                // go through ApiCompat.
                if (Build.VERSION.SDK_INT >= 34) ApiCompat.startForegroundCompat(this, n); else startForeground(NOTIF_ID, n);
                VpnHelper.setVpnState("connecting");
                try { TileService.requestListeningState(this, new ComponentName(this, VffTile.class)); } catch (Throwable ignored) {}
                try { AppUtil.updateWidgets(this); } catch (Throwable ignored) {}
                scheduler.execute(new ServiceTask(this, (byte) 10));
                return START_STICKY;
            }
            // Default path for START and for a null intent: go foreground, then read the active
            // profile from active.json. A missing or empty file stops the service with an error
            // state instead of connecting.
            Notification n = buildNotification(null, null); notifWasOn = isDetailedNotif();
            if (Build.VERSION.SDK_INT >= 34) ApiCompat.startForegroundCompat(this, n); else startForeground(NOTIF_ID, n);
            File activeFile = new File(getFilesDir(), "active.json"); if (!activeFile.exists()) activeFile = null;
            String config = activeFile != null ? FileUtils.readText(activeFile) : null;
            if (config == null || config.length() == 0) { shutdown("error:нет профиля — откройте приложение"); return START_NOT_STICKY; }
            VpnHelper.setVpnState("connecting");
            try { TileService.requestListeningState(this, new ComponentName(this, VffTile.class)); } catch (Throwable ignored) {}
            try { AppUtil.updateWidgets(this); } catch (Throwable ignored) {}
            // The profile text is handed to the worker thread; the state stays connecting until
            // that work changes it.
            worker.execute(new ServiceActionTask(this, config, (byte) 0));
            return START_STICKY;
        }
        catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * Throws the caught Throwable unchanged. The unchecked cast to T is erased at run time, so
     * checked exceptions leave onStartCommand without being wrapped. The RuntimeException return
     * type only lets callers write throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
