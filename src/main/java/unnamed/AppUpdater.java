/*
 * Keeps the app updated from one update site. checkNow fetches a small JSON description, picks the
 * APK for the phone's ABI and stores the result in shared preferences. download or
 * ensureDownloaded then fetch that APK and accept it only when its size, SHA-256, package name,
 * version code and signing certificates match. When the manifest declares the install permission,
 * the app downloads into private storage itself and installs through a PackageInstaller session.
 * Otherwise the system download manager fetches the file and the user installs it from Downloads
 * or a view link. Progress and errors live in the static volatile fields that status() turns into
 * JSON for the interface; checkNow and download serialize on lock, while the download-manager path
 * advances through repeated calls to ensureDownloaded.
 */
package unnamed;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import app.elretia.MainActivity;
import app.elretia.R;
import app.elretia.UpdReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdater {

    /**
     * Base for every request; it ends with a slash because version.json, beta.json and APK file
     * names are appended to it directly.
     */
    private static final String UPDATE_SITE = "https://updates.example/android/";

    /** The update site; the setting (system property) elretia.update.site points it elsewhere. */
    public static String updateSite() {
        return System.getProperty("elretia.update.site", UPDATE_SITE);
    }
    /**
     * Accepts only a bare name of 1 to 80 letters, digits, dots, underscores or dashes ending in
     * .apk, so appending it to the site base stays one path segment. For example app-1.2.apk
     * passes, while a/b.apk or ../x.apk fail on the slash.
     */
    private static final Pattern FILE_SAFE = Pattern.compile("^[A-Za-z0-9._-]{1,80}\\.apk$");

    /** Состояние обновления: idle / checking / downloading / installing / error. */
    public static volatile String status = "idle";
    /**
     * Text shown with the error stage; each operation clears it when it starts and sets it to a
     * prefix plus describe(t) on failure.
     */
    public static volatile String errorMessage = "";
    /**
     * Percent from 0 to 100: download computes it from bytes read, ensureDownloaded clamps the
     * system download's share to 0..99, and verifyDownloaded sets 100 once checks pass.
     */
    public static volatile int progress;
    /** Прислать уведомление, когда системная загрузка завершится. */
    public static volatile boolean notifyWhenReady;

    /**
     * Serializes checkNow and download so a site check never rewrites the record while a private
     * download uses it; the download-manager methods do not take it.
     */
    public static final Object lock = new Object();

    /**
     * Falls back to 6 hours unless upd_every parses to exactly 1, 6, 12 or 24; for example "3" or
     * an unparsable value gives 6.
     */
    public static int intervalHours(Context c) {
        Integer v = NumberParser.toIntOrNull(VffSettings.getPref(c, "upd_every"));
        return v != null && VpnHelper.setOf(new Integer[]{1, 6, 12, 24}).contains(v) ? v : 6;
    }

    /** Последнее известное обновление, которое новее установленного. */
    public static JSONObject available(Context c) {
        // The avail key holds the metadata JSON written by checkNow. It is compared with the
        // installed code on every call, so once the update is installed this returns null even
        // though the stored JSON remains.
        String raw = c.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).getString("avail", null);
        if (raw == null) return null;
        JSONObject o;
        try { o = new JSONObject(raw); } catch (Throwable e) { return null; }
        // A missing code reads as 0, which is not newer than a positive installed code.
        return o.optLong("code") > installedCode(c) ? o : null;
    }

    /**
     * Long version code on Android 9+, otherwise the int versionCode; a lookup failure is rethrown
     * unchecked through sneakyThrow.
     */
    public static long installedCode(Context c) {
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.getLongVersionCode();
            return info.versionCode;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Заявлено ли в манифесте разрешение REQUEST_INSTALL_PACKAGES. */
    public static boolean hasInstallPermission(Context c) {
        try {
            // Checks only the manifest declaration, not whether the user granted it. That split
            // chooses between the self-install path and the download-manager path throughout the
            // class.
            String[] perms = c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (perms == null) return false;
            for (String perm : perms) if ("android.permission.REQUEST_INSTALL_PACKAGES".equals(perm)) return true;
        } catch (Throwable ignored) {}
        // Reached when the permission is absent or the package lookup threw, so errors count as
        // not declared.
        return false;
    }

    /** Может ли приложение само ставить обновления: разрешение заявлено и дано пользователем. */
    public static boolean canManageUpdates(Context c) {
        // Before Android 8 the declaration suffices; from 8 on the user must also allow installs
        // from this app, and performUpdate opens that setting when this is false.
        return hasInstallPermission(c)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || c.getPackageManager().canRequestPackageInstalls());
    }

    public static boolean isDownloaded(Context c, JSONObject o) {
        // Ready only when v<code>.apk exists, its length equals the advertised size, and the ok
        // key records that this code passed the hash and signature checks; a null record is never
        // ready.
        if (o == null) return false;
        File f = fileFor(c, o);
        return f.exists() && f.length() == o.optLong("size")
                && c.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).getLong("ok", -1) == o.optLong("code");
    }

    /**
     * Фон: проверить сайт, если прошёл интервал, и скачать обновление (сам или системной загрузкой).
     * Уведомление — только когда файл реально скачан, не на "началась загрузка".
     */
    public static void backgroundCheck(Context c, boolean notify) {
        try {
            // Only a successful checkNow writes last, so after a failed check the site is asked
            // again on the next run. For example, with a 6-hour interval and last 7 hours ago, the
            // check runs.
            long last = c.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).getLong("last", 0);
            if (System.currentTimeMillis() - last >= intervalHours(c) * 3600_000L) checkNow(c);
            // Downloads only with upd_auto on and an update pending, taking the same path as
            // performUpdate. It notifies only when that path reports a verified file, so a freshly
            // enqueued system download (false) stays silent until a later run finds it complete.
            // Every throwable is swallowed here.
            if (VffSettings.getBoolSetting(c, "upd_auto") && available(c) != null
                    && (hasInstallPermission(c) ? download(c) : ensureDownloaded(c)) && notify) {
                showReadyNotification(c);
            }
        } catch (Throwable ignored) {}
    }

    /** Проверить сайт на новую версию и вернуть состояние. */
    public static JSONObject checkNow(Context c) throws PackageManager.NameNotFoundException, JSONException {
        // The lock covers the whole check and the closing status() call, so download never reads a
        // half-updated record.
        synchronized (lock) {
            status = "checking";
            errorMessage = "";
            try {
                // version.json is the stable channel; fetchText caps it at 64 KiB and rejects
                // redirects and non-200 answers.
                JSONObject info = new JSONObject(fetchText(updateSite() + "version.json"));
                if (VffSettings.getBoolSetting(c, "upd_beta")) {
                    try {
                        // The beta description replaces the stable one only when its code is
                        // higher; any failure fetching or parsing it keeps the stable one.
                        JSONObject beta = new JSONObject(fetchText(updateSite() + "beta.json"));
                        if (beta.getLong("code") > info.getLong("code")) info = beta;
                    } catch (Throwable ignored) {}
                }
                // под архитектуру телефона
                JSONObject apks = info.getJSONObject("apk");
                String abi = null;
                // SUPPORTED_ABIS lists the device's ABIs in order of preference, so the first one
                // the site offers wins. A phone listing arm64-v8a then armeabi-v7a gets arm64-v8a
                // when both exist.
                for (String cand : Build.SUPPORTED_ABIS) {
                    if (apks.has(cand)) { abi = cand; break; }
                }
                if (abi == null) throw new Exception("нет версии для этого телефона");
                JSONObject apk = apks.getJSONObject(abi);

                String file = apk.getString("file");
                // The name is validated before it is stored, because download and ensureDownloaded
                // later append it to the site URL.
                if (!FILE_SAFE.matcher(file).matches()) throw new Exception("неверный ответ сайта");
                // Copies only the fields used later, cuts name and notes to 20 and 500 characters,
                // and lowercases the hash to match the lowercase hex computed while downloading.
                JSONObject meta = new JSONObject()
                        .put("code", info.getLong("code"))
                        .put("name", StringOps.take(info.getString("name"), 20))
                        .put("notes", StringOps.take(info.optString("notes"), 500))
                        .put("file", file)
                        .put("sha256", apk.getString("sha256").toLowerCase(Locale.ROOT))
                        .put("size", apk.getLong("size"));
                long size = meta.optLong("size");
                // Size must be 1 byte to 80 MiB (83,886,080 bytes) and the hash exactly 64
                // characters, the hex length of SHA-256. The lower bound also keeps download's
                // progress division away from zero.
                if (size < 1 || size > 80 * 1_048_576L || meta.optString("sha256").length() != 64)
                    throw new Exception("неверный ответ сайта");
                // Written only after every check passes; when the site's code is not newer, avail
                // is set to null so nothing stale is offered.
                c.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).edit()
                        .putLong("last", System.currentTimeMillis())
                        .putString("avail", meta.optLong("code") > installedCode(c) ? meta.toString() : null)
                        .apply();
                status = "idle";
            } catch (Throwable t) {
                // Any failure, including network and JSON errors, becomes the error stage; the
                // declared exceptions can only come from status(c) below.
                status = "error";
                errorMessage = "Не удалось проверить обновления — " + describe(t);
            }
            return status(c);
        }
    }

    /** Скачать и проверить обновление в приватное хранилище: размер, sha256 и подпись должны сойтись. */
    public static boolean download(Context c) {
        synchronized (lock) {
            // Holding lock here keeps a concurrent checkNow from replacing avail mid-download.
            JSONObject avail = available(c);
            if (avail == null) return false;
            // A file already verified for this code is reused without any network access.
            if (isDownloaded(c, avail)) return true;

            status = "downloading";
            errorMessage = "";
            progress = 0;
            File target = fileFor(c, avail);
            File dir = new File(c.getFilesDir(), "upd");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // Deletes every other file in upd, such as older versions' APKs, so only the target
            // remains; the target itself is overwritten below.
            File[] old = dir.listFiles();
            if (old != null) for (File f : old) if (!f.equals(target)) //noinspection ResultOfMethodCallIgnored
                f.delete();

            try {
                // A direct connection with redirects off, so the bytes come only from the
                // configured site; any answer other than 200 aborts.
                HttpURLConnection th = (HttpURLConnection) new URL(updateSite() + avail.getString("file"))
                        .openConnection(Proxy.NO_PROXY);
                th.setConnectTimeout(15000);
                th.setReadTimeout(30000);
                th.setInstanceFollowRedirects(false);
                if (th.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new Exception("сайт ответил " + th.getResponseCode());

                long expect = avail.getLong("size");
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                try (InputStream in = th.getInputStream();
                     FileOutputStream out = new FileOutputStream(target)) {
                    byte[] buf = new byte[65536];
                    long total = 0;
                    int n;
                    // Each chunk is counted, hashed and written. Reading past the advertised size
                    // aborts at once, and progress is the percent of expected bytes, e.g.
                    // 5,242,880 of 20,971,520 gives 25.
                    while ((n = in.read(buf)) >= 0) {
                        total += n;
                        if (total > expect) throw new Exception("файл больше ожидаемого");
                        sha.update(buf, 0, n);
                        out.write(buf, 0, n);
                        progress = (int) (total * 100 / expect);
                    }
                    // A body cut short fails here instead of being hashed as if complete.
                    if (total != expect) throw new Exception("файл скачался не целиком");
                }
                StringBuilder hex = new StringBuilder();
                // Hex-encodes the digest as 64 lowercase characters for comparison with the stored
                // hash.
                for (byte value : sha.digest()) hex.append(String.format("%02x", value));
                if (!hex.toString().equals(avail.getString("sha256")))
                    throw new Exception("файл повреждён");
                // The hash shows only that the file matches the site's record. This also requires
                // the same package, the advertised version code and, on Android 9+, the installed
                // app's signers.
                if (!verifyApkSignature(c, target, avail.getLong("code")))
                    throw new Exception("файл подписан не ElreTia");
                // The ok key marks this code as verified; isDownloaded pairs it with the file's
                // length.
                c.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).edit()
                        .putLong("ok", avail.getLong("code")).apply();
                status = "idle";
                return true;
            } catch (Throwable t) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
                // The partial or rejected file was deleted just above, so isDownloaded cannot
                // accept it and a retry starts from scratch.
                status = "error";
                errorMessage = "Не удалось скачать обновление — " + describe(t);
                return false;
            }
        }
    }

    public static String fetchText(String url) throws Exception {
        // A GET with 10 s connect and 15 s read timeouts, no proxy, no redirects and no cache.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        if (c.getResponseCode() != 200)
            throw new Exception("сайт ответил " + c.getResponseCode());
        try (InputStream s = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads at most 65,537 bytes, one past the limit, so an oversize body is detected
            // without buffering all of it: exactly 65,536 bytes pass, and 65,537 or more fail.
            while (out.size() < 65537) {
                int n = s.read(buf, 0, Math.min(buf.length, 65537 - out.size()));
                if (n < 0) break;
                out.write(buf, 0, n);
            }
            if (out.size() > 65536) throw new Exception("неверный ответ сайта");
            return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Скачать обновление (если нужно) и предложить установку; ответ — JSON для интерфейса. */
    public static JSONObject performUpdate(Context c) {
        try {
            // Every answer is a JSON object holding either error text or ok plus flags that tell
            // the interface what happened.
            if (available(c) == null) return new JSONObject().put("error", "Обновлений нет");
            if (hasInstallPermission(c)) {
                // The permission is declared but not granted: a best-effort attempt opens this
                // app's unknown-sources settings page, and the user is asked to retry.
                if (!canManageUpdates(c)) {
                    try {
                        c.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + c.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Throwable ignored) {}
                    return new JSONObject().put("error",
                            "Включите «Разрешить установку» для ElreTia и нажмите «Установить» ещё раз");
                }
                // Downloads only if needed; on failure, download's errorMessage is passed through.
                if (!isDownloaded(c, available(c)) && !download(c))
                    return new JSONObject().put("error", errorMessage);
                // The stage stays installing after a successful commit; the session's outcome
                // arrives later in the receiver.
                status = "installing";
                errorMessage = "";
                try {
                    install(c, fileFor(c, available(c)));
                    return new JSONObject().put("ok", true);
                } catch (Throwable t) {
                    status = "error";
                    errorMessage = "Не удалось установить — " + describe(t);
                    return new JSONObject().put("error", errorMessage);
                }
            }
            // Download-manager path: false means either an error (stage error) or a download just
            // enqueued or still running, which is reported as downloading.
            if (!ensureDownloaded(c)) {
                if (status.equals("error")) return new JSONObject().put("error", errorMessage);
                return new JSONObject().put("ok", true).put("downloading", true);
            }
            try {
                // With a verified file, opens the system Downloads list so the user can install
                // it. If nothing handles that, it falls back to a view link to the APK, preferably
                // in the installing store, and still reports ok.
                c.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return new JSONObject().put("ok", true).put("downloads", true);
            } catch (Throwable t) {
                Pair browser = browserIntent(c);
                if (browser != null) {
                    try { c.startActivity((Intent) browser.first); } catch (Throwable ignored) {}
                }
                return new JSONObject().put("ok", true).put("browser", true);
            }
        } catch (Throwable t) {
            // A JSONException from put is rethrown unchecked, so the method declares nothing.
            throw sneakyThrow(t);
        }
    }

    /** Установка через PackageInstaller; итог сессии приходит в UpdReceiver. */
    public static void install(Context c, File f) throws IOException, IllegalAccessException,
            InvocationTargetException {
        try {
            // Creates a full-install session for this package with the file's size and applies
            // version-gated session options from the helper classes. It then streams the APK in as
            // base.apk and commits.
            PackageInstaller installer = c.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(c.getPackageName());
            params.setSize(f.length());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ServiceUtils.applyInstallReason(params);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                InstallerCompat.disableUserAction(params);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                InstallerCompat33.configureSession(params);

            int sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (OutputStream out = session.openWrite("base.apk", 0, f.length());
                     FileInputStream in = new FileInputStream(f)) {
                    AppUtil.copy(in, out);
                    // fsync makes the written bytes durable before commit hands the session to the
                    // installer.
                    session.fsync(out);
                }
                // Android 12+ requires an explicit mutability flag; mutable lets the installer add
                // its result extras to the status broadcast.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                // Request code 7 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                // installs.
                PendingIntent status = PendingIntent.getBroadcast(c, 7,
                        new Intent(c, UpdReceiver.class).setAction("app.elretia.UPD_STATUS"), flags);
                session.commit(status.getIntentSender());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static String describe(Throwable t) {
        // Unknown host, refused connection and timeout all map to one no-connection message. Any
        // other throwable yields its message cut to 120 characters, or its simple class name when
        // the message is null.
        if (!(t instanceof UnknownHostException) && !(t instanceof ConnectException)
                && !(t instanceof SocketTimeoutException)) {
            String message = t.getMessage();
            return StringOps.take(message == null ? t.getClass().getSimpleName() : message, 120);
        }
        return "нет связи с сайтом";
    }

    /** Одно уведомление на каждую версию: обновление скачано, нажатие открывает установку. */
    public static void showReadyNotification(Context c) {
        JSONObject avail = available(c);
        // The told key remembers the code already announced, so repeated background runs or status
        // polls notify once per version. It is saved before posting, so a failure while posting is
        // not retried for that code.
        if (avail == null || c.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).getLong("told", -1)
                == avail.optLong("code")) return;
        c.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).edit()
                .putLong("told", avail.optLong("code")).apply();
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        int sdk = Build.VERSION.SDK_INT;
        // Android 8+ needs the channel to exist before posting; creating it again on each call is
        // harmless.
        if (sdk >= Build.VERSION_CODES.O) {
            ServiceUtils.prepare();
            nm.createNotificationChannel(new NotificationChannel("upd", "Обновления",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // A tap reopens MainActivity with the upd_install extra; CLEAR_TOP clears any activities
        // above an existing instance.
        Intent intent = new Intent(c, MainActivity.class).putExtra("upd_install", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Immutable with request code 8; the fixed notification id 2 means a newer announcement
        // replaces an older one.
        PendingIntent open = PendingIntent.getActivity(c, 8, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(2, (sdk >= Build.VERSION_CODES.O ? new Notification.Builder(c, "upd") : new Notification.Builder(c))
                .setSmallIcon(R.drawable.ic_vpn)
                .setContentTitle("ElreTia " + avail.optString("name"))
                .setContentText("Обновление скачано — нажмите, чтобы установить")
                .setAutoCancel(true)
                .setContentIntent(open)
                .build());
    }

    /** Ссылка на файл обновления — в магазине, откуда поставлено приложение, если он её откроет. */
    public static Pair browserIntent(Context c) {
        JSONObject avail = available(c);
        String installer = null;
        // Returns null when no update is pending; otherwise a Pair of a view intent for the APK
        // URL and the tag browser.
        String url = avail != null ? updateSite() + avail.optString("file") : null;
        if (url == null) return null;
        try {
            // Android 11+ prefers the package that initiated the install over the one that
            // performed it, and older versions use the single installer name. Lookup errors leave
            // installer null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo source = c.getPackageManager().getInstallSourceInfo(c.getPackageName());
                String initiating = source.getInitiatingPackageName();
                installer = initiating == null ? source.getInstallingPackageName() : initiating;
            } else {
                installer = c.getPackageManager().getInstallerPackageName(c.getPackageName());
            }
        } catch (Throwable ignored) {}
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The intent is aimed at the installer only when that is another app able to open this
        // URL; otherwise the system picks the handler.
        if (installer != null && !installer.equals(c.getPackageName())
                && new Intent(intent).setPackage(installer).resolveActivity(c.getPackageManager()) != null) {
            return new Pair(new Intent(intent).setPackage(installer), "browser");
        }
        return new Pair(intent, "browser");
    }

    /** Скачать через системную загрузку — она продолжит сама. Без автоматической установки. */
    public static boolean ensureDownloaded(Context c) {
        JSONObject a = available(c);
        if (a == null) return false;
        // Already verified for this code, and the download manager still reports the entry as
        // successful: done without rechecking the file.
        if (c.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).getLong("ok", -1) == a.optLong("code")
                && isDownloadOk(c)) return true;

        long id = c.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).getLong("dm_id", -1);
        // An earlier request is reused only if it was enqueued for the same code; otherwise a new
        // one is enqueued below.
        if (id >= 0
                && c.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).getLong("dm_code", -1) == a.optLong("code")) {
            DownloadManager dm = c.getSystemService(DownloadManager.class);
            try (Cursor q = dm.query(new DownloadManager.Query().setFilterById(id))) {
                if (q != null && q.moveToFirst()) {
                    int st = q.getInt(q.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    long got = q.getLong(q.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    // A finished download is copied and verified on the spot, and the check's
                    // result is returned.
                    if (st == DownloadManager.STATUS_SUCCESSFUL) return verifyDownloaded(c, a, id);
                    // Failed: drops the entry and its id, then falls through to enqueue a fresh
                    // request.
                    if (st == DownloadManager.STATUS_FAILED) {
                        c.getSystemService(DownloadManager.class).remove(id);
                        c.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).edit().putLong("dm_id", -1).apply();
                    } else {
                        status = "downloading";
                        // Pending, running or paused: progress is clamped to 0..99 so 100 appears
                        // only after verification, e.g. 3,145,728 of 12,582,912 bytes gives 25. A
                        // size of 0 is treated as 1 so the division cannot fail.
                        progress = VpnHelper.coerceIn((int) (got * 100 / Math.max(1, a.optLong("size"))), 0, 99);
                        return false;
                    }
                }
            }
        }

        // Reached with no reusable request, including when the stored id no longer has a row.
        status = "downloading";
        errorMessage = "";
        progress = 0;
        try {
            DownloadManager.Request req = new DownloadManager.Request(
                    Uri.parse(updateSite() + a.getString("file")))
                    .setTitle("ElreTia " + a.optString("name"))
                    .setDescription("Обновление ElreTia")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // On Android 10+ the file goes to the public Downloads folder under a name built from
            // the version; earlier versions keep the download manager's default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        "ElreTia-" + a.optString("name") + ".apk");
            DownloadManager dm = c.getSystemService(DownloadManager.class);
            // The returned id and the code it belongs to are stored together, so later calls can
            // keep tracking that request.
            c.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).edit()
                    .putLong("dm_id", dm.enqueue(req))
                    .putLong("dm_code", a.optLong("code"))
                    .apply();
        } catch (Throwable t) {
            status = "error";
            errorMessage = "Не удалось скачать обновление — " + describe(t);
        }
        // Always false after enqueueing; a later call detects completion.
        return false;
    }

    public static boolean isDownloadOk(Context c) {
        // True only when the stored request exists and reports success. It does not check which
        // code the request was for, so callers pair it with the ok key.
        long id = c.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).getLong("dm_id", -1);
        if (id < 0) return false;
        try (Cursor q = c.getSystemService(DownloadManager.class)
                .query(new DownloadManager.Query().setFilterById(id))) {
            return q != null && q.moveToFirst()
                    && q.getInt(q.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Скопировать скачанное системной загрузкой и проверить размер, хэш и подпись. */
    public static boolean verifyDownloaded(Context c, JSONObject a, long id) {
        // A scratch copy in the private upd folder, deleted on every path once the checks finish,
        // so the verified file stays only in the download manager's location.
        File f = new File(new File(c.getFilesDir(), "upd"), "check.apk");
        //noinspection ResultOfMethodCallIgnored
        f.getParentFile().mkdirs();
        // Copies through the descriptor the download manager hands out; if the copy fails, the
        // request is removed so the next ensureDownloaded enqueues a fresh one.
        try (ParcelFileDescriptor pfd = c.getSystemService(DownloadManager.class).openDownloadedFile(id);
             FileInputStream raw = new FileInputStream(pfd.getFileDescriptor());
             FileOutputStream out = new FileOutputStream(f)) {
            AppUtil.copy(raw, out);
        } catch (Throwable t) {
            try {
                c.getSystemService(DownloadManager.class).remove(id);
                c.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).edit().putLong("dm_id", -1).apply();
                status = "error";
                errorMessage = "Не удалось скачать обновление — " + describe(t);
            } finally {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
            return false;
        }
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            try (FileInputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) >= 0) sha.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte value : sha.digest()) hex.append(String.format("%02x", value));
            // Both size and hash must equal the record written by checkNow.
            if (f.length() != a.optLong("size")
                    || !hex.toString().equals(a.optString("sha256")))
                throw new Exception("файл повреждён");
            if (!verifyApkSignature(c, f, a.optLong("code")))
                throw new Exception("файл подписан не ElreTia");
            // The ok key is set only here on this path; ensureDownloaded and status treat it,
            // together with a successful download entry, as ready.
            c.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).edit()
                    .putLong("ok", a.optLong("code")).apply();
            status = "idle";
            progress = 100;
            return true;
        } catch (Throwable t) {
            // Rejected content: the download is removed and its id forgotten, so the file is
            // fetched again instead of reused.
            c.getSystemService(DownloadManager.class).remove(id);
            c.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).edit().putLong("dm_id", -1).apply();
            status = "error";
            errorMessage = "Не удалось скачать обновление — " + describe(t);
            return false;
        } finally {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }

    public static File fileFor(Context c, JSONObject o) {
        // A private path named after the version code, e.g. code 42 gives upd/v42.apk; download
        // deletes every other file in this folder.
        File dir = new File(c.getFilesDir(), "upd");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return new File(dir, "v" + o.optLong("code") + ".apk");
    }

    /** Пакет, код версии и (с Android 9) подписи APK должны совпасть с установленным приложением. */
    public static boolean verifyApkSignature(Context c, File f, long expectedCode)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        PackageManager pm = c.getPackageManager();
        @SuppressWarnings("deprecation")
        int siggFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        // Reads the archive with signing data requested; an unparsable file gives null and fails.
        PackageInfo info = pm.getPackageArchiveInfo(f.getPath(), siggFlag);
        if (info == null) return false;
        long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        // The package name must equal this app's and the version code must equal the advertised
        // one.
        if (!VpnHelper.safeEquals(info.packageName, c.getPackageName()) || code != expectedCode) return false;

        // On Android 9+ the set of certificate hashes must be non-empty and equal to the installed
        // package's set; before Android 9 only name and code are compared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Set newSigners = getSigningHashes(info);
            if (newSigners.isEmpty()) return false;
            PackageInfo installed = pm.getPackageInfo(c.getPackageName(), siggFlag);
            if (!newSigners.equals(getSigningHashes(installed))) return false;
        }
        return true;
    }

    /** SHA-256 сертификатов подписи; до Android 9 — пустой набор. */
    public static Set getSigningHashes(PackageInfo info) throws IOException, NoSuchAlgorithmException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signing = info.signingInfo;
            if (signing != null) {
                // With several signers the current APK signers are used; with one, the certificate
                // history is used, which after a key rotation also holds earlier certificates, so
                // both sides must show the same history.
                Signature[] signatures = signing.hasMultipleSigners()
                        ? signing.getApkContentsSigners()
                        : signing.getSigningCertificateHistory();
                // A null array becomes empty, which verifyApkSignature rejects.
                if (signatures == null) signatures = new Signature[0];

                ArrayList<String> hashes = new ArrayList<>(signatures.length);
                for (Signature signature : signatures) {
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                    StringBuilder text = new StringBuilder();
                    for (byte value : digest) text.append(String.format("%02x", value));
                    hashes.add(text.toString());
                }
                // Compared as a set, so certificate order does not matter.
                return CollectionUtils.toSet(hashes);
            }
        }
        // Also returned when signingInfo is null, which verifyApkSignature treats as a failure.
        return java.util.Collections.EMPTY_SET;
    }

    public static void setPendingFlag(MainActivity activity, boolean pending) {
        // Stores the pending boolean in the update preferences file.
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).edit()
                .putBoolean("pending", pending).apply();
    }

    /**
     * Builds the JSON the interface polls. It holds the installed version and update settings, the
     * current stage, error text and progress, and whether installs are allowed. It also holds the
     * pending update's name, notes and size (or null), and whether that update is ready.
     */
    public static JSONObject status(Context c) throws PackageManager.NameNotFoundException, JSONException {
        // While a system download runs, each status poll also advances it, which drives
        // verification and the ready notification. The app's own download, taken when the install
        // permission is declared, runs under the lock and is left alone.
        if (status.equals("downloading") && !hasInstallPermission(c)) try {
            if (ensureDownloaded(c) && notifyWhenReady) showReadyNotification(c);
        } catch (Throwable ignored) {}
        JSONObject avail = available(c);
        // ready follows the same split as performUpdate: the private file check when the install
        // permission is declared, otherwise the ok key for this code plus a successful download
        // entry.
        return new JSONObject()
                .put("version", c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName)
                .put("code", installedCode(c))
                .put("auto", VffSettings.getBoolSetting(c, "upd_auto"))
                .put("beta", VffSettings.getBoolSetting(c, "upd_beta"))
                .put("every", intervalHours(c))
                .put("last", c.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).getLong("last", 0))
                .put("stage", status)
                .put("err", errorMessage)
                .put("progress", progress)
                .put("allowed", canManageUpdates(c))
                .put("avail", avail == null ? JSONObject.NULL : new JSONObject()
                        .put("name", avail.optString("name"))
                        .put("notes", avail.optString("notes"))
                        .put("size", avail.optLong("size")))
                .put("ready", hasInstallPermission(c) ? isDownloaded(c, avail)
                        : avail != null && c.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS).getLong("ok", -1)
                            == avail.optLong("code") && isDownloadOk(c));
    }

    /**
     * A single preferences file holds all update state: last, avail, ok, told, dm_id, dm_code and
     * pending. Every access opens it in multi-process mode.
     */
    private static final String PREFS_NAME = "vff_upd";

    /** Пробросить любое исключение без объявления в сигнатуре. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable leaves unchanged; the declared return
        // type lets callers write throw sneakyThrow(t) to end a branch.
        throw (T) thrown;
    }

}
