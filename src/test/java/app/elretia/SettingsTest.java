/*
 * Robolectric tests of the settings commands a page sends to MainActivity through Page. They cover
 * defaults and validation, the per-app bypass list over launcher apps installed in the shadow
 * package manager, bar colours, exporting and importing a settings code, share credentials, and
 * backup and restore through documents chosen via activity results. ConfigCodec's rejection of
 * files that are not ElreTia copies is called directly. Each test runs on a fresh Page between two
 * Device.reset calls, so stored settings and service state do not carry over between tests.
 */
package app.elretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.ConfigCodec;
import unnamed.VffSettings;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Page page;

    @Before
    public void start() {
        Device.reset();
        page = new Page();
    }

    @After
    public void stop() {
        Device.reset();
    }

    /**
     * Installs a package with a fixed label and an activity named pkg plus ".Main" that answers
     * MAIN with category LAUNCHER, so it looks like a launcher app to the app list.
     */
    static void installLauncherApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(Device.context().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(Device.context().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Device.context().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void optsListsEverySettingWithItsDefault() throws Exception {
        // On a fresh install, reserve defaults on, autoconnect off, zoom to an empty string and
        // bypass to empty.
        JSONObject opts = page.ask("opts", "{}");
        assertTrue(opts.getBoolean("reserve"));
        assertFalse(opts.getBoolean("autoconnect"));
        assertEquals("", opts.getString("zoom"));
        assertEquals(0, opts.getJSONArray("bypass").length());
        assertFalse(opts.getBoolean("genuine"));
    }

    @Test
    public void optsSetValidatesAndAppliesEachSetting() throws Exception {
        // Zoom is sent as a string; once the main looper runs, 115 is applied as the WebView text
        // zoom.
        assertEquals("115", page.ask("opts.set", "{\"key\":\"zoom\",\"value\":\"115\"}").getString("zoom"));
        // This is the first ask, so id 1 is its reply; waiting for it ensures the zoom work is
        // queued before the looper is idled.
        page.await("\"id\":1,");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(115, page.activity.web.getSettings().getTextZoom());
        // 180 is refused with the same message as an unknown key.
        assertEquals("неизвестная настройка", page.ask("opts.set", "{\"key\":\"zoom\",\"value\":\"180\"}").getString("error"));
        assertEquals("неизвестная настройка", page.ask("opts.set", "{\"key\":\"nope\",\"value\":true}").getString("error"));
        // A single brace is not a usable rules value, so rt_rules is refused.
        assertEquals("неверные правила", page.ask("opts.set", "{\"key\":\"rt_rules\",\"value\":\"{\"}").getString("error"));
        // Lock is refused until the keyguard reports a secure device; once accepted, it sets
        // FLAG_SECURE on the window.
        assertTrue(page.ask("opts.set", "{\"key\":\"lock\",\"value\":true}").getString("error").startsWith("Сначала включите блокировку"));
        shadowOf(Device.context().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        assertTrue(page.ask("opts.set", "{\"key\":\"lock\",\"value\":true}").getBoolean("lock"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // The app's own package cannot be put on the bypass list.
        assertEquals("неверное приложение", page.ask("opts.set", "{\"key\":\"bypass\",\"pkg\":\"app.elretia\",\"value\":true}").getString("error"));
    }

    @Test
    public void appsListsLauncherAppsAndBypassManyMarksThem() throws Exception {
        installLauncherApp("ru.sberbankmobile", "СберБанк");
        installLauncherApp("com.example.notes", "Notes");
        installLauncherApp("org.mozilla.firefox", "Firefox");
        // Of the three packages asked for, only the installed third-party one is kept: the app
        // itself and the uninstalled "bad" are dropped.
        JSONObject res = page.ask("bypass.many", "{\"pkgs\":[\"ru.sberbankmobile\",\"app.elretia\",\"bad\"],\"value\":true}");
        assertEquals(new JSONArray("[\"ru.sberbankmobile\"]").toString(), res.getJSONArray("bypass").toString());
        JSONArray apps = page.ask("apps", "{}").getJSONArray("list");
        // The list is expected to put the bypassed app first, marked on, and the test checks the
        // second entry's name.
        assertEquals("ru.sberbankmobile", apps.getJSONObject(0).getString("pkg"));
        assertTrue(apps.getJSONObject(0).getBoolean("on"));
        assertEquals("Firefox", apps.getJSONObject(1).getString("name"));
        JSONArray groups = page.ask("presets", "{}").getJSONArray("list");
        // Only one preset group is reported, and it shows as on after the bypass above.
        assertEquals(1, groups.length());
        assertEquals("banks", groups.getJSONObject(0).getString("id"));
        assertTrue(groups.getJSONObject(0).getBoolean("on"));
        // An uninstalled package gets an error reply instead of an icon.
        assertEquals("нет", page.ask("icon", "{\"pkg\":\"com.missing\"}").getString("error"));
        // Once the notes app has a solid colour drawable, the icon comes back as a PNG data URI.
        shadowOf(Device.context().getPackageManager()).setApplicationIcon("com.example.notes", new android.graphics.drawable.ColorDrawable(0xFF2E7D32));
        JSONObject icon = page.ask("icon", "{\"pkg\":\"com.example.notes\"}");
        assertTrue(icon.toString(), icon.optString("src").startsWith("data:image/png;base64,"));
    }

    @Test
    public void barsAndMarkAreAcknowledged() throws Exception {
        // Light bars are acknowledged, and after the looper runs the window background becomes the
        // expected fixed colour.
        assertTrue(page.ask("bars", "{\"light\":true}").getBoolean("ok"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFFF2F1EC, ((android.graphics.drawable.ColorDrawable) page.activity.getWindow().getDecorView().getBackground()).getColor());
        assertTrue(page.ask("mark", "{\"w\":\"ok\"}").getBoolean("ok"));
    }

    @Test
    public void exportedCodeImportsBackAndAWrongCodeIsRefused() throws Exception {
        page.ask("opts.set", "{\"key\":\"autoconnect\",\"value\":true}");
        page.ask("opts.set", "{\"key\":\"dns\",\"value\":\"quad9\"}");
        JSONObject code = page.ask("opts.export", "{}");
        // The exported code carries a VFF1: prefix.
        assertTrue(code.getString("code").startsWith("VFF1:"));
        // Reverts both settings so the import has something to restore.
        page.ask("opts.set", "{\"key\":\"autoconnect\",\"value\":false}");
        page.ask("opts.set", "{\"key\":\"dns\",\"value\":\"\"}");
        JSONObject imported = page.ask("opts.import", new JSONObject().put("code", code.getString("code")).toString());
        // Import reports the same count n as export, and both changed settings come back.
        assertEquals(code.getInt("n"), imported.getInt("n"));
        assertTrue(VffSettings.getBoolSetting(page.activity, "autoconnect"));
        assertEquals("quad9", VffSettings.getPref(page.activity, "dns"));
        // The same body behind a VFF2: prefix is refused.
        assertEquals("Код не распознан — скопируйте его целиком",
                page.ask("opts.import", "{\"code\":\"VFF2:" + code.getString("code").substring(5) + "\"}").getString("error"));
    }

    @Test
    public void shareCredentialsAreKeptUntilANewPairIsAskedFor() throws Exception {
        JSONObject info = page.ask("share.info", "{}");
        // The share proxy uses port 10808, a user of "vff" plus four digits and a 12-character
        // password.
        assertEquals(10808, info.getInt("port"));
        assertTrue(info.getString("user").matches("vff\\d{4}"));
        assertEquals(12, info.getString("pass").length());
        // A repeated share.info keeps the same password, while share.new issues a different one.
        assertEquals(info.getString("pass"), page.ask("share.info", "{}").getString("pass"));
        assertFalse(info.getString("pass").equals(page.ask("share.new", "{}").getString("pass")));
    }

    @Test
    public void backupIsSavedToAndLoadedFromTheChosenDocument() throws Exception {
        page.ask("opts.set", "{\"key\":\"travel\",\"value\":false}");
        File file = new File(Device.context().getCacheDir(), "backup.json");
        page.ask("backup.save", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult save = shadowOf(page.activity).getNextStartedActivityForResult();
        // Save asks for a document with request code 7303; returning the file's URI writes the
        // backup and sends a backup event with op save.
        assertEquals(7303, save.requestCode);
        shadowOf(page.activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(page.await("\"ev\":\"backup\"").contains("\"op\":\"save\""));
        // The written file holds the travel value as it was at save time, which is false.
        assertFalse(new JSONObject(Files.readString(file.toPath())).getJSONObject("opts").getBoolean("travel"));
        page.ask("opts.set", "{\"key\":\"travel\",\"value\":true}");
        page.ask("backup.load", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult load = shadowOf(page.activity).getNextStartedActivityForResult();
        // Load uses request code 7304; reading the saved file brings travel back to false.
        assertEquals(7304, load.requestCode);
        shadowOf(page.activity).receiveResult(load.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(page.await("\"op\":\"load\"").endsWith("\"op\":\"load\"}"));
        assertFalse(VffSettings.getBoolSetting(page.activity, "travel"));
        page.ask("backup.load", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled pick makes the app send a reply containing cancel: true.
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        page.await("\"cancel\":true");
    }

    @Test
    public void importRefusesWhatIsNotAnElretiaCopy() throws Exception {
        // A string of 65,537 spaces is refused as too large.
        assertEquals("Файл слишком большой — это не копия ElreTia", ConfigCodec.importOptions(page.activity, " ".repeat(65537)));
        // A JSON array is not accepted, and neither is an object whose v is 2.
        assertEquals("Это не файл копии ElreTia", ConfigCodec.importOptions(page.activity, "[1,2]"));
        assertEquals("Это не файл копии ElreTia", ConfigCodec.importOptions(page.activity, "{\"app\":\"elretia\",\"v\":2,\"opts\":{}}"));
        // Version 1 without opts is refused with its own message.
        assertEquals("В файле нет настроек", ConfigCodec.importOptions(page.activity, "{\"app\":\"elretia\",\"v\":1}"));
        // A null result means the import went through, yet lock stays false: the device isn't
        // marked secure here, the same condition under which opts.set refuses lock.
        assertNull(ConfigCodec.importOptions(page.activity, "{\"app\":\"elretia\",\"v\":1,\"opts\":{\"lock\":true,\"boot\":false}}"));
        assertFalse(VffSettings.getBoolSetting(page.activity, "lock"));
        assertFalse(VffSettings.getBoolSetting(page.activity, "boot"));
    }
}
