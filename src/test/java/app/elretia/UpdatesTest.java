/*
 * Tests the app's self-update path against a local FileServer that stands in for both the update
 * site and the web site. Setup points two system properties at the server's android/ and web/
 * folders. publish writes a version.json release record and the APK bytes there, and each test
 * then drives the updater through Page requests, AppUpdater, UpdReceiver, ServiceTask or
 * ActivityAction. The tests check the stage, error texts, started intents, installer sessions and
 * notifications. behindSignatureCheck puts a finished download in place, so a test can reach
 * install with bytes that could never pass the signature check.
 */
package app.elretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sites.FileServer;
import unnamed.ActivityAction;
import unnamed.AppUpdater;
import unnamed.InstallerCompat;
import unnamed.ServiceTask;
import unnamed.VpnHelper;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * A fresh temp folder for each test; the server serves it, so whatever a test writes under
     * android/ or web/ is what the app downloads.
     */
    File root;
    FileServer server;
    Context ctx;

    @Before
    public void start() throws Exception {
        Device.reset();
        ctx = Device.context();
        root = Files.createTempDirectory("sites").toFile();
        new File(root, "android").mkdirs();
        new File(root, "web").mkdirs();
        server = new FileServer(root);
        // File names from version.json are appended to this base, which is why it ends in a slash;
        // the browser test expects exactly server.url() + "android/elretia-2.apk".
        System.setProperty("elretia.update.site", server.url() + "android/");
        System.setProperty("elretia.web.site", server.url() + "web/");
    }

    @After
    public void stop() {
        server.close();
        // System properties are JVM-wide, so they are cleared here; otherwise a later test in the
        // same JVM would be pointed at a server that is already closed.
        System.clearProperty("elretia.update.site");
        System.clearProperty("elretia.web.site");
        Device.reset();
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // %02x keeps the leading zero of small bytes, so 0x0a becomes "0a" and the result is
        // always 64 lower-case hex digits.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Publishes a release on the update site: version.json and, when given, the APK's bytes. */
    byte[] publish(long code, String file, byte[] apk, String sha) throws Exception {
        // The entry is keyed by the first supported ABI so the updater finds one for this device.
        // A non-null sha replaces the real hash, so a test can publish bytes that fail the hash
        // check. The name is "1." plus the code, so code 2 gives "1.2".
        JSONObject info = new JSONObject().put("code", code).put("name", "1." + code).put("notes", "новое")
                .put("apk", new JSONObject().put(Build.SUPPORTED_ABIS[0], new JSONObject()
                        .put("file", file).put("sha256", sha == null ? sha256(apk) : sha).put("size", apk.length)));
        Files.writeString(new File(root, "android/version.json").toPath(), info.toString());
        // A name containing a slash, such as "../evil.apk", is only recorded in version.json and
        // never written, so rejecting it is tested without any file outside android/.
        if (!file.contains("/")) Files.write(new File(root, "android/" + file).toPath(), apk);
        return apk;
    }

    /** Leaves what download leaves once size, hash and verifyApkSignature have passed. */
    void behindSignatureCheck(long code, byte[] apk) throws Exception {
        // The bytes go to the path AppUpdater.fileFor gives for this code, and the code is stored
        // under "ok" in vff_upd; the next install then goes straight to installing.
        Files.write(AppUpdater.fileFor(ctx, new JSONObject().put("code", code)).toPath(), apk);
        ctx.getSharedPreferences("vff_upd", Context.MODE_MULTI_PROCESS).edit().putLong("ok", code).apply();
    }

    @Test
    public void checkSeesANewerVersionAndNothingWhenUpToDate() throws Exception {
        Page page = new Page();
        // Before any check no release is known, so avail is null.
        assertTrue(page.ask("upd", "{}").isNull("avail"));
        publish(2, "elretia-2.apk", new byte[]{1, 2, 3}, null);
        JSONObject res = page.ask("upd.check", "{}");
        assertEquals("1.2", res.getJSONObject("avail").getString("name"));
        // The reply's own code is 1, while avail describes the published release 2.
        assertEquals(1, res.getLong("code"));
        // Republishing with code 1, which is not above the reply's code 1, leaves no avail, and
        // the stage goes back to idle.
        publish(1, "elretia-1.apk", new byte[]{1}, null);
        assertTrue(page.ask("upd.check", "{}").isNull("avail"));
        assertEquals("idle", page.ask("upd", "{}").getString("stage"));
    }

    @Test
    public void checkErrorsGiveTheCodesMessages() throws Exception {
        // A truncated JSON body yields the generic prefix plus some detail, so only the prefix is
        // asserted.
        Files.writeString(new File(root, "android/version.json").toPath(), "{");
        assertTrue(AppUpdater.checkNow(ctx).getString("err").startsWith("Не удалось проверить обновления — "));
        publish(2, "../evil.apk", new byte[]{1}, null);
        assertEquals("Не удалось проверить обновления — неверный ответ сайта", AppUpdater.checkNow(ctx).getString("err"));
        // Once the server is closed, the connection failure has its own message and the stage
        // becomes "error".
        server.close();
        assertEquals("Не удалось проверить обновления — нет связи с сайтом", AppUpdater.checkNow(ctx).getString("err"));
        assertEquals("error", AppUpdater.checkNow(ctx).getString("stage"));
    }

    @Test
    public void installAsksPermissionThenDownloadsChecksAndInstalls() throws Exception {
        Page page = new Page();
        // No check has run yet, so install has no release and reports that there are no updates.
        page.ask("upd.install", "{}");
        assertTrue(page.await("\"ev\":\"upd\"").contains("Обновлений нет"));
        // The bytes are plain text, and the published hash is that of {9}, so the first real
        // download fails the hash check.
        byte[] apk = publish(2, "elretia-2.apk", "not an apk".getBytes(StandardCharsets.UTF_8), sha256(new byte[]{9}));
        page.ask("upd.check", "{}");
        page.received.clear();
        page.ask("upd.install", "{}");
        // Without permission to install packages, install stops and opens the unknown-app-sources
        // settings screen.
        assertTrue(page.await("\"ev\":\"upd\"").contains("Включите «Разрешить установку»"));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        // A status poll while the app's own download runs leaves that download alone.
        synchronized (AppUpdater.lock) {
            AppUpdater.status = "downloading";
            AppUpdater.progress = 40;
            assertEquals(40, page.ask("upd", "{}").getInt("progress"));
        }
        // No dm_id was stored, so the status poll made while status was "downloading" started
        // nothing of its own.
        assertEquals(-1, ctx.getSharedPreferences("vff_upd", Context.MODE_MULTI_PROCESS).getLong("dm_id", -1));
        page.received.clear();
        page.ask("upd.install", "{}");
        String failed = page.await("\"ev\":\"upd\"");
        assertTrue(failed, failed.contains("Не удалось скачать обновление — файл повреждён"));
        // The same bytes are republished with their true hash. They now pass the hash check and
        // are refused at the signature check instead.
        publish(2, "elretia-2.apk", apk, null);
        page.ask("upd.check", "{}");
        page.received.clear();
        page.ask("upd.install", "{}");
        String refused = page.await("\"ev\":\"upd\"");
        assertTrue(refused, refused.contains("Не удалось скачать обновление — файл подписан не ElreTia"));
        // With the signature check bypassed, install succeeds and opens exactly one installer
        // session.
        behindSignatureCheck(2, apk);
        page.received.clear();
        page.ask("upd.install", "{}");
        assertTrue(page.await("\"ev\":\"upd\"").contains("\"ok\":true"));
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());
        // Robolectric's installer keeps no user-action setting, so it is read from params as install sets them.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        InstallerCompat.disableUserAction(params);
        assertEquals(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED, params.requireUserAction);
    }

    @Test
    public void browserFallbackOpensTheFilesUrl() throws Exception {
        Page page = new Page();
        // Without a checked release, the browser fallback answers with an error instead of opening
        // anything.
        assertEquals("Обновлений нет", page.ask("upd.browser", "{}").getString("error"));
        publish(2, "elretia-2.apk", new byte[]{1, 2}, null);
        page.ask("upd.check", "{}");
        // The view intent is started through the main looper, so the looper is idled before the
        // started activity is read.
        assertTrue(page.ask("upd.browser", "{}").getBoolean("browser"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(server.url() + "android/elretia-2.apk", view.getDataString());
    }

    @Test
    public void periodicCheckNotifiesOnceTheUpdateIsDownloaded() throws Exception {
        byte[] apk = publish(2, "elretia-2.apk", new byte[]{4, 5, 6}, null);
        // The download is already in place, so the task only has to notice it and post
        // notification 2.
        behindSignatureCheck(2, apk);
        VffVpnService service = Robolectric.buildService(VffVpnService.class).create().get();
        // ServiceTask with code 2 is run directly on a service built by Robolectric, and the
        // expected text is then read from notification id 2.
        new ServiceTask(service, (byte) 2).run();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        assertEquals("Обновление скачано — нажмите, чтобы установить",
                String.valueOf(shadowOf(nm).getNotification(2).extras.getCharSequence("android.text")));
        service.onDestroy();
    }

    @Test
    public void installResultsAndPackageReplaceAreHandled() throws Exception {
        UpdReceiver receiver = new UpdReceiver();
        // STATUS_FAILURE has the value 1, and the expected text shows that value with the
        // installer's own message in parentheses.
        receiver.onReceive(ctx, new Intent("app.elretia.UPD_STATUS").putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "нет места"));
        assertEquals("error", AppUpdater.status);
        assertEquals("Обновление не установилось (1: нет места)", AppUpdater.errorMessage);
        receiver.onReceive(ctx, new Intent("app.elretia.UPD_STATUS").putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("idle", AppUpdater.status);
        byte[] apk = publish(2, "elretia-2.apk", new byte[]{7}, null);
        AppUpdater.checkNow(ctx);
        // A release is known after checkNow, so a pending-user-action result posts notification 2.
        receiver.onReceive(ctx, new Intent("app.elretia.UPD_STATUS").putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertTrue(shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(2) != null);
        behindSignatureCheck(2, apk);
        // After the app package is replaced, the upd folder is emptied, including the file
        // behindSignatureCheck left there.
        receiver.onReceive(ctx, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(0, new File(ctx.getFilesDir(), "upd").listFiles().length);
    }

    @Test
    public void newerPageBundleIsStagedAndThenServed() throws Exception {
        byte[] index = "<html>новая страница</html>".getBytes(StandardCharsets.UTF_8);
        // app.js is listed with the hash of the bundled asset, so index.html is the only file that
        // differs from what the app ships.
        byte[] js = ctx.getAssets().open("web/app.js").readAllBytes();
        Files.write(new File(root, "web/index.html").toPath(), index);
        // The listed hash for index.html is that of {0}, not of the served bytes, so updateWeb
        // returns false and no web-new folder is left behind.
        JSONObject files = new JSONObject().put("index.html", sha256(new byte[]{0})).put("app.js", sha256(js));
        Files.writeString(new File(root, "web/files.json").toPath(), new JSONObject().put("level", 4).put("ver", "2").put("files", files).toString());
        assertFalse(VpnHelper.updateWeb(ctx));
        assertFalse(new File(ctx.getFilesDir(), "web-new").exists());
        files.put("index.html", sha256(index));
        Files.writeString(new File(root, "web/files.json").toPath(), new JSONObject().put("level", 4).put("ver", "2").put("files", files).toString());
        ctx.getSharedPreferences("vff_web", Context.MODE_PRIVATE).edit().clear().apply();
        Page page = new Page();
        // ActivityAction code 0 on the activity stages the corrected bundle into web-new and marks
        // it with .ok.
        new ActivityAction(page.activity, (byte) 0).run();
        assertTrue(new File(ctx.getFilesDir(), "web-new/.ok").isFile());
        // A new Page is opened, and its activity then serves "/" from the staged bundle instead of
        // the assets.
        page = new Page();
        String served = new String(page.activity.resolveRequest("/", false).getData().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals("<html>новая страница</html>", served);
    }
}
