/*
 * Stores the app's user settings in the multi-process "vff_opts" preferences and returns them as
 * JSON objects to a caller that exchanges JSON messages. Reads go through getPref, getBoolSetting
 * and getBypassSet, which supply defaults. Writes go through applySetting, applyBypassPackages and
 * importCode, which check each value first. The first two answer with the full buildConfig
 * snapshot, so the caller sees the stored state after the change. The bypass set of package names
 * is shared by the per-app list, the group view, export and import, and the credential and port
 * getters create random values on first use and persist them.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class serves only as a holder of settings helpers.
 */
public abstract class VffSettings {
    /**
     * buildConfig reports each of these flags, and exportCode exports those that are explicitly
     * stored. applySetting stores any of them with putBoolean and no further check. A flag with no
     * stored value takes its default from getBoolSetting.
     */
    public static final Set boolKeys = VpnHelper.setOf(new String[]{
            "autoconnect", "noipv6", "reserve", "lock", "bynet",
            "upd_auto", "autoloc", "remind",
            "travel", "upd_beta", "boot", "share", "lockoff", "automation",
            "dpi_yt", "dpi_dc",
            "rt_ru", "rt_white", "rt_twitch", "rt_spotify", "rt_lan", "rt_torrent", "rt_games", "rt_ads", "rt_adult", "rt_quic", "tailscale",
    });
    /**
     * buildConfig reports each of these keys, with "" when unset. In applySetting most of them
     * must match a fixed list of allowed values; loc_wifi and loc_cell instead reach the generic
     * branch that stores them through StringOps.take with a limit of 200.
     */
    public static final Set stringKeys = VpnHelper.setOf(new String[]{
            "loc_wifi",
            "loc_cell",
            "upd_every",
            "sub_every",
            "notif",
            "mtu",
            "zoom",
            "dns",
    });
    /**
     * exportCode leaves these keys out of a code and importCode ignores them, so they stay on the
     * device where they were set; all three are also bool keys.
     */
    public static final Set exportExcludedKeys = VpnHelper.setOf(new String[]{"share", "upd_beta", "automation"});

    /**
     * Groups reported by getAppGroups, in this order. Each Profile carries an id, a display title,
     * package names that join the group when installed, and a label regex that adds other apps by
     * name. The "games" entry has neither, and its members are picked by app category instead.
     */
    public static final List appGroups = ListUtils.listOf(new Profile[]{
            new Profile(
                    "messengers",
                    "Мессенджеры (РФ)",
                    VpnHelper.setOf(new String[]{
                            "ru.oneme.app",
                            "com.vk.im",
                            "ru.ok.messages",
                            "com.icq.mobile.client"}),
                    new DomainPattern("мессенджер макс|^макс$|tamtam|тамтам|сферум|sferum")
            ),
            new Profile(
                    "banks",
                    "Банки и платежи",
                    VpnHelper.setOf(new String[]{
                            "ru.sberbankmobile",
                            "com.idamob.tinkoff.android",
                            "ru.tinkoff.investing",
                            "ru.vtb24.mobilebanking.android",
                            "ru.alfabank.mobile.android",
                            "ru.gazprombank.android.mobilebank.app",
                            "ru.rosbank.android",
                            "ru.mkb.mobile",
                            "com.openbank",
                            "ru.sovcomcard.halva.v1",
                            "ru.uralsib.mb",
                            "ru.bspb",
                            "ru.rshb.dbo",
                            "ru.yoo.money",
                            "ru.ozon.fintech.finance",
                            "ru.raiffeisennews", "ru.psbank.mobile",
                            "ru.akbars.mobile",
                            "com.yandex.bank",
                            "ru.nspk.mirpay",
                            "ru.nspk.sbpay",
                            "ru.mts.money",
                            "ru.homecredit.evo",
                            "ru.pochta.bank",
                            "ru.simplebankirt.mobile",
                            "ru.rencredit.mobile"}),
                    new DomainPattern("банк|bank|сбер|втб|альфа|газпромбанк|райффайзен|совкомбанк|халва|ю ?money|yoomoney|псб|промсвязь|почта банк|мтс банк|ак барс|хоум|home credit|озон банк|яндекс банк|ренессанс|отп|open|mir pay|mirpay|сбп|спб ?банк|кошел|газпром|тинькоф|t-?bank|т-?банк")
            ),
            new Profile(
                    "gov",
                    "Госуслуги и здоровье",
                    VpnHelper.setOf(new String[]{
                            "ru.rostel",
                            "ru.gosuslugi.goskey",
                            "com.octopod.russianpost.client.android",
                            "ru.emias.schedule",
                            "ru.gosuslugi.pgu",
                            "ru.mos.polis",
                            "ru.mingkh.gji",
                            "ru.gnivc.lk.fl",
                            "ru.fns.billchecker",
                            "ru.sfr.mobile"}),
                    new DomainPattern("госуслуг|госключ|налог|фнс|мос\\.ру|моя москва|мос ру|сфр|соцфонд|дом\\.рф|почта россии|ржд|емиас|здоров|поликлиник|мед ?карт|сбер ?здоров|docdoc|мвд|суд|гибдд|штраф")
            ),
            new Profile(
                    "shops",
                    "Маркетплейсы и доставка",
                    VpnHelper.setOf(new String[]{
                            "com.wildberries.ru",
                            "ru.ozon.app.android",
                            "ru.beru.android",
                            "com.avito.android",
                            "ru.lamoda",
                            "ru.vkusvill",
                            "com.yandex.lavka",
                            "ru.foodfox.client",
                            "ru.dodopizza.app",
                            "ru.yandex.taxi",
                            "ru.megamarket.main",
                            "com.aliexpress.aer",
                            "ru.sportmaster.app",
                            "ru.citilink.order",
                            "ru.mvideo.mvideo",
                            "ru.detmir.dmbonus"}),
                    new DomainPattern("wildberries|ozon|озон|маркет|авито|avito|lamoda|ламода|самокат|вкусвилл|пятёрочка|перекрёсток|магнит|лента|яндекс еда|додо|купер|мегамаркет|aliexpress|золотое яблоко|спортмастер|м\\.видео|эльдорадо|ситилинк|яндекс go|такси|детский мир|читай ?город|деливери|delivery")
            ),
            new Profile(
                    "transport",
                    "Транспорт и путешествия",
                    VpnHelper.setOf(new String[]{
                            "ru.rzd.pass.app",
                            "aero.aeroflot",
                            "ru.pobeda",
                            "com.s7.citics",
                            "ru.aviasales.app",
                            "ru.mw.mobile",
                            "ru.mosmetro.metrotickets",
                            "ru.yandex.yandexnavi",
                            "ru.yandex.yandexmaps"}),
                    new DomainPattern("ржд|rzd|аэрофлот|aeroflot|победа|pobeda|s7|аэроэкспресс|aviasales|авиасейл|туту|tutu|метро|тройка|мосгортранс|яндекс карты|яндекс навигатор|2гис|2gis|купибилет")
            ),
            new Profile(
                    "ru",
                    "Соцсети, связь и видео",
                    VpnHelper.setOf(new String[]{
                            "com.vkontakte.android",
                            "ru.ok.android",
                            "ru.mail.mailapp",
                            "ru.yandex.music",
                            "ru.kinopoisk",
                            "com.vk.vkvideo",
                            "ru.rutube.app",
                            "ru.megafon.mlk",
                            "ru.beeline.services",
                            "ru.tele2.mytele2",
                            "ru.mts.mymts",
                            "com.vk.music",
                            "ru.ivi.client",
                            "ru.okko.tv",
                            "com.rostelecom.zabava",
                            "ru.start.androidmobile",
                            "ru.mts.mtstv",
                            "com.yandex.zen",
                            "ru.yota.android",
                            "ru.dublgis.dgismobile"}),
                    new DomainPattern("вконтакте|^vk\\b|одноклассники|rutube|кинопоиск|mail\\.ru|мтс|мегафон|билайн|tele2|т2|yota|йота|ростелеком|wink|okko|окко|иви|ivi|кион|kion|premier|премьер|start|старт|more\\.tv|дзен|zen|2гис|2gis|vk видео|vk музык|rambler|рамблер")
            ),
            new Profile("games", "Игры", java.util.Collections.EMPTY_SET, null)
    });
    /**
     * Apps whose label matches this regex are kept out of every group in getAppGroups, whatever
     * their package name.
     */
    public static final DomainPattern browserFilter = new DomainPattern("браузер|browser|chrome|firefox|opera|edge|brave|samsung internet");

    /**
     * Builds the snapshot that the setters return. It holds every bool key with its default
     * applied, every string key ("" when unset), the bypass packages as an array and the stored
     * rt_rules text.
     */
    public static JSONObject buildConfig(Context ctx) throws JSONException {
        JSONObject c = new JSONObject();
        for (Object part : boolKeys) {
            c.put((String) part, getBoolSetting(ctx, (String) part));
        }
        for (Object part2 : stringKeys) {
            c.put((String) part2, getPref(ctx, (String) part2));
        }
        // Sorting gives a stable order no matter how the stored set iterates.
        c.put("bypass", new JSONArray(CollectionUtils.sortedList(getBypassSet(ctx))));
        String r = ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).getString("rt_rules", "[]");
        if (r == null) {
            r = "[]";
        }
        // rt_rules is put as the raw stored string and is not parsed, so the receiver gets a JSON
        // array encoded inside a string; "[]" is used when nothing is stored.
        c.put("rt_rules", r);
        return c;
    }

    /**
     * Returns the fixed user "vff" and a password made on first call. 18 random bytes encode to 24
     * URL-safe Base64 characters with no padding, so a generated password passes the length check
     * of 20 on later calls. An unset value (length 0) or a shorter stored one is replaced and
     * saved.
     */
    public static Pair getProxyCredentials(Context ctx) {
        String p = getPref(ctx, "app_proxy_pass");
        if (p.length() < 20) {
            byte[] b = new byte[18];
            new SecureRandom().nextBytes(b);
            p = Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            putPref(ctx, "app_proxy_pass", p);
        }
        return new Pair("vff", p);
    }

    /**
     * Returns the stored port when it parses and lies in 20000..60000. Otherwise a new port is
     * drawn and saved, so once chosen it stays the same across calls.
     */
    public static int getProxyPort(Context ctx) {
        Integer parsePort = NumberParser.toIntOrNull(getPref(ctx, "app_proxy_port"));
        if (parsePort != null) {
            int n = parsePort.intValue();
            // Example: a stored "8080" fails the lower bound and "60001" fails the upper one, so
            // both are discarded and a new port is drawn.
            if (20000 > n || n >= 60001) {
                parsePort = null;
            }
            if (parsePort != null) {
                return parsePort.intValue();
            }
        }
        // No valid stored port: pick a random one and remember it
        int port = new SecureRandom().nextInt(40000) + 20000;
        // nextInt(40000) yields 0..39999, so new ports fall in 20000..59999, inside the accepted
        // range, and are kept on the next call.
        putPref(ctx, "app_proxy_port", String.valueOf(port));
        return port;
    }

    /**
     * Lists launchable apps for per-app bypass, each with its package, label and whether it is in
     * the bypass set.
     */
    public static JSONObject getLauncherAppList(Context ctx) throws JSONException {
        PackageManager pm = ctx.getPackageManager();
        Intent intent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
        Set bypass = getBypassSet(ctx);
        // Activities with MAIN and LAUNCHER are the home-screen entries; an app with several such
        // activities appears several times in this result.
        Iterable<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
        List mapped = new ArrayList(CollectionUtils.sizeOrDefault(resolveInfoList));
        for (Object obj : resolveInfoList) {
            mapped.add(((ResolveInfo) obj).activityInfo.applicationInfo);
        }
        HashSet pkgs = new HashSet();
        List list = new ArrayList();
        for ( Object item : mapped) {
            // HashSet.add returns false for a package already seen, so only the first
            // ApplicationInfo of each package is kept.
            if (pkgs.add(((ApplicationInfo) item).packageName)) {
                list.add(item);
            }
        }
        List listNoSelf = new ArrayList();
        for ( Object item2 : list) {
            // The app itself is left out so it can never be put on its own bypass list.
            if (!VpnHelper.safeEquals(((ApplicationInfo) item2).packageName, ctx.getPackageName())) {
                listNoSelf.add(item2);
            }
        }
        List list2 = new ArrayList(CollectionUtils.sizeOrDefault(listNoSelf));
        for ( Object item : listNoSelf) {
            ApplicationInfo ai = (ApplicationInfo) item;
            // The bypass flag is read from the set loaded at the start, so the list reflects the
            // stored state at the time of the call.
            list2.add(new AppEntry(ai.packageName, pm.getApplicationLabel(ai).toString(), Boolean.valueOf(bypass.contains(ai.packageName))));
        }

        // Entries are ordered by a comparator chained from two Transform selectors.
        Transformer[] selectors = {new Transform((byte) 0), new Transform((byte) 1)};
        ChainedComparator comparator = new ChainedComparator(selectors);
        Iterable sortedByString;
        // A list with zero or one entry needs no sort and is copied as it is.
        if (list2.size() <= 1) {
            sortedByString = CollectionUtils.toList(list2);
        } else {
            Object[] entries = list2.toArray(new Object[0]);
            if (entries.length > 1) {
                Arrays.sort(entries, comparator);
            }
            sortedByString = Arrays.asList(entries);
        }
        JSONArray arr = new JSONArray();
        for ( Object it : sortedByString) {
             AppEntry a = (AppEntry) it;
            arr.put(new JSONObject().put("pkg", a.packageName).put("name", a.label).put("on", a.enabled.booleanValue()));
        }
        return new JSONObject().put("list", arr);
    }

    /**
     * Reads the bypass package set and returns an empty set when none is stored. The set from
     * getStringSet must not be modified, which is why the callers that change it first copy it
     * into a LinkedHashSet and write that back.
     */
    public static Set getBypassSet(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS);
        Set empty = java.util.Collections.EMPTY_SET;
        Set<String> stringSet = prefs.getStringSet("bypass", empty);
        return stringSet == null ? empty : stringSet;
    }

    /**
     * Returns the shared proxy's user and password. It creates both when either is too short: a
     * user under 4 or a password under 8 characters, which includes unset values. The two are
     * replaced together even if only one was short, then saved in one apply.
     */
    public static Pair getShareCredentials(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS);
        String u = sp.getString("share_user", "");
        if (u == null) {
            u = "";
        }
        String p = sp.getString("share_pass", "");
        if (p == null) {
            p = "";
        }
        if (u.length() < 4 || p.length() < 8) {
            Random r = new SecureRandom();
            // nextInt(9000)+1000 gives 1000..9999, so the user is "vff" followed by four digits,
            // for example "vff4821".
            u = "vff" + (r.nextInt(9000) + 1000);
            String alphabet = "abcdefghjkmnpqrstuvwxyz23456789";
            // 12 random characters from the alphabet
            IntRange range = new IntRange(1, 12, 1);
            List chars = new ArrayList(CollectionUtils.sizeOrDefault(range));
            Iterator it = range.iterator();
            while (true) {
                IntProgressionIterator rangeIt = (IntProgressionIterator) it;
                if (!rangeIt.hasMore) {
                    break;
                }
                rangeIt.nextInt();
                // The alphabet has 23 letters (no i, l or o) and the digits 2 to 9, 31 characters
                // in all, so nextInt(31) can draw each of them.
                chars.add(Character.valueOf(alphabet.charAt(r.nextInt(31))));
            }
            // The characters are joined with no separator into the 12-character password.
            p = CollectionUtils.joinToString(chars, "", null, 62);
            sp.edit().putString("share_user", u).putString("share_pass", p).apply();
        }
        return new Pair(u, p);
    }

    /**
     * Builds a settings code to move settings to another device. Bool keys go in only when
     * explicitly stored, so unset flags keep their defaults on the importing side. String keys go
     * in only when non-empty, and the bypass set always does. "n" is the number of keys in the
     * JSON; two stored flags and one non-empty string, plus bypass, give 4.
     */
    public static JSONObject exportCode(Context ctx) throws JSONException {
        JSONObject o = new JSONObject();
        for (Object part : boolKeys) {
            String k = (String) part;
            // Excluded keys never enter the code, even when they are stored.
            if (!exportExcludedKeys.contains(k) && ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).contains(k)) {
                o.put(k, getBoolSetting(ctx, k));
            }
        }
        for (Object part2 : stringKeys) {
            String v = getPref(ctx, (String) part2);
            if (v.length() > 0) {
                o.put((String) part2, v);
            }
        }
        o.put("bypass", new JSONArray(CollectionUtils.sortedList(getBypassSet(ctx))));
        String cod = o.toString();
        byte[] bytes = cod.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Settings code: "VFF1:" followed by URL-safe Base64 of the JSON
        return new JSONObject().put("code", "VFF1:" + Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP)).put("n", o.length());
    }

    /**
     * Draws the installed app's icon into a 64×64 ARGB bitmap and returns it as a PNG data URI.
     * setBounds scales any kind of drawable, including non-bitmap ones, into the same square. A
     * package that is not installed yields an error object instead of an exception.
     */
    public static JSONObject getAppIcon(Context ctx, String pkg) throws JSONException {
        try {
            Drawable d = ctx.getPackageManager().getApplicationIcon(pkg);
            Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, 64, 64);
            d.draw(new Canvas(bmp));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The quality of 100 has no effect for PNG, which is lossless.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            return new JSONObject().put("src", "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        } catch (PackageManager.NameNotFoundException e) {
            return new JSONObject().put("error", "нет");
        }
    }

    /**
     * Applies a code made by exportCode. The text is trimmed and has "VFF1:" removed before
     * URL-safe Base64 decoding. Any failure in decoding or JSON parsing returns an error object
     * and changes nothing. Each known key is written through the same checks as a manual change,
     * and "n" counts the keys written.
     */
    public static JSONObject importCode(Context ctx, String code) throws JSONException {
        JSONObject payload;
        try {
            String trimmed = StringOps.trim(code).toString();
            String encoded = StringOps.removePrefix(trimmed, "VFF1:");
            byte[] bytes = Base64.decode(encoded, Base64.URL_SAFE);
            String json = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
            payload = new JSONObject(json);
        } catch (Throwable th) {
            return new JSONObject().put("error", "Код не распознан — скопируйте его целиком");
        }
        int n = 0;
        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            // Excluded keys in a code are skipped and not counted, so a code cannot change share,
            // upd_beta or automation.
            if (!exportExcludedKeys.contains(k)) {
                if (boolKeys.contains(k)) {
                    // A value that optBoolean cannot read as true is stored as false. applySetting
                    // accepts every bool key, so these are always counted.
                    JSONObject setting = new JSONObject().put("key", k).put("value", payload.optBoolean(k));
                    applySetting(ctx, setting);
                } else if (stringKeys.contains(k)) {
                    JSONObject setting = new JSONObject().put("key", k).put("value", payload.optString(k));
                    // A string value outside its allowed list is skipped and not counted; the
                    // other keys in the code still apply.
                    if (applySetting(ctx, setting).has("error")) {
                        continue;
                    }
                } else if (VpnHelper.safeEquals(k, "bypass")) {
                    // A bypass entry that is not an array is ignored and not counted.
                    JSONArray arr = payload.optJSONArray(k);
                    if (arr == null) {
                        continue;
                    }
                    PackageManager pm = ctx.getPackageManager();
                    IntRange range = VpnHelper.createRange(0, arr.length());
                    List collection = new ArrayList(CollectionUtils.sizeOrDefault(range));
                    Iterator it = range.iterator();
                    while (true) {
                        IntProgressionIterator rangeIt = (IntProgressionIterator) it;
                        if (!rangeIt.hasMore) {
                            break;
                        }
                        collection.add(arr.optString(rangeIt.nextInt()));
                    }

                    // Keep only packages that are installed on this device
                    List iterable = new ArrayList();
                    for ( Object element : collection) {
                        String pkg = (String) element;
                        // Empty names and this app's own package are dropped. getApplicationInfo
                        // throws for a package that is not installed here, and the catch drops
                        // that one too.
                        if (pkg.length() > 0 && !pkg.equals(ctx.getPackageName())) {
                            try {
                                pm.getApplicationInfo(pkg, 0);
                                iterable.add(element);
                            } catch (Throwable th2) {
                            }
                        }

                    }

                    // The imported list replaces the whole bypass set rather than merging with it,
                    // so an array with no installed packages clears the set.
                    Set s = CollectionUtils.toSet((ArrayList) iterable);
                    ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).edit().putStringSet("bypass", s).apply();
                } else {
                    // Unknown keys are skipped and not counted.
                    continue;
                }
                n++;
            }
        }
        return new JSONObject().put("ok", true).put("n", n);
    }

    /**
     * A one-time migration. On its first call it turns noipv6 on and sets the marker flag in the
     * same edit. Later calls see the marker and leave the user's later choice alone.
     */
    public static void migrateNoIpv6(ContextWrapper ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS);
        if (!sp.getBoolean("mig_noipv6_0312", false)) {
            sp.edit().putBoolean("noipv6", true).putBoolean("mig_noipv6_0312", true).apply();
        }
    }

    /**
     * Returns the MTU when the stored text parses to a number in 1280..9000, and 1500 otherwise,
     * including when nothing is stored. Of the values applySetting allows, "1500", "4064" and
     * "9000" fall in this range.
     */
    public static int getMtu(Context ctx) {
        Integer parseMtu = NumberParser.toIntOrNull(getPref(ctx, "mtu"));
        if (parseMtu != null) {
            int n = parseMtu.intValue();
            // Example: "576" is below 1280 and "9001" is above 9000, so both give 1500.
            if (1280 > n || n >= 9001) {
                parseMtu = null;
            }
            if (parseMtu != null) {
                return parseMtu;
            }
        }
        return 1500;
    }

    /**
     * Returns the stored flag or, when none is stored, the default. The default is true for the
     * eight keys listed here and false for every other key: an unset "rt_lan" reads true, an unset
     * "autoconnect" false.
     */
    public static boolean getBoolSetting(Context ctx, String key) {
        return ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).getBoolean(key, VpnHelper.setOf(new String[]{"reserve", "upd_auto", "remind", "travel", "boot", "rt_lan", "rt_quic", "noipv6"}).contains(key));
    }

    /**
     * Builds the app-group view. Launcher apps are gathered, kept once per package and stripped of
     * this app, the same way as in getLauncherAppList. Then, for each Profile in appGroups, the
     * matching apps are collected. Groups with no installed members are left out, and one app can
     * appear in several groups.
     */
    public static JSONObject getAppGroups(Context ctx) throws JSONException {
        PackageManager pm = ctx.getPackageManager();
        Intent intent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
        Iterable<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);
        List mapped = new ArrayList(CollectionUtils.sizeOrDefault(resolveInfoList));
        for (Object obj : resolveInfoList) {
            mapped.add(((ResolveInfo) obj).activityInfo.applicationInfo);
        }
        HashSet pkgs = new HashSet();
        List list = new ArrayList();
        for ( Object item : mapped) {
            if (pkgs.add(((ApplicationInfo) item).packageName)) {
                list.add(item);
            }
        }
        List listNoSelf = new ArrayList();
        for ( Object item2 : list) {
            if (!VpnHelper.safeEquals(((ApplicationInfo) item2).packageName, ctx.getPackageName())) {
                listNoSelf.add(item2);
            }
        }

        Set bypassSet = getBypassSet(ctx);
        JSONArray out = new JSONArray();
        for ( Object item : appGroups) {
             Profile g = (Profile) item;
            List members = new ArrayList();
            for ( Object it : listNoSelf) {
                 ApplicationInfo a = (ApplicationInfo) it;
                 String label = pm.getApplicationLabel(a).toString();
                // Browsers are kept out of every group, whether found by label regex or by
                // "browser" in the package name.
                if (!browserFilter.pattern.matcher(label).find()) {
                     String str = a.packageName;
                    if (StringOps.contains(str, "browser", false)) {
                        continue;
                    }
                    if (g.name.equals("games")) {
                        // category 0 is ApplicationInfo.CATEGORY_GAME
                        if (Build.VERSION.SDK_INT < 26 || a.category != 0) {
                            continue;
                        }
                    } else if (!g.tags.contains(a.packageName)) {
                         DomainPattern regexFilter = g.policy;
                        if (regexFilter == null || !regexFilter.pattern.matcher(label).find()) {
                            continue;
                        }
                    }
                    members.add(it);
                }
            }
            List pkgList = new ArrayList(CollectionUtils.sizeOrDefault(members));
            for ( Object m : members) {
                pkgList.add(((ApplicationInfo) m).packageName);
            }

            // Sorted package names give stable output, and a group is reported only when it has at
            // least one member.
            List sorted = CollectionUtils.sortedList(pkgList);
            if (!sorted.isEmpty()) {
                // The group is "on" when every one of its packages is bypassed
                boolean on = true;
                for (Object pkg : sorted) {
                    if (!bypassSet.contains((String) pkg)) {
                        on = false;
                        break;
                    }
                }
                JSONObject put = new JSONObject()
                        .put("id", g.name)
                        .put("title", g.host)
                        .put("pkgs", new JSONArray(sorted))
                        .put("on", on);
                out.put(put);
            }
        }
        return new JSONObject().put("list", out);
    }

    /**
     * Stores a string with apply. apply updates the in-memory preferences at once and writes to
     * disk in the background, so a getPref that follows sees the new value.
     */
    public static void putPref(Context ctx, String key, String value) {
        ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).edit().putString(key, value).apply();
    }

    /**
     * Checks and stores one setting from a message with "key", "value" and, for bypass, "pkg". The
     * branch order matters. Bool keys come first, then the string keys with fixed allowed values,
     * then rt_rules, then the generic string branch, and last a single bypass toggle. Success
     * returns the buildConfig snapshot; a rejected value returns an error object and writes
     * nothing.
     */
    public static JSONObject applySetting(Context ctx, JSONObject msg) throws JSONException {
        String k = msg.optString("key");
        if (boolKeys.contains(k)) {
            // Any bool key is accepted, and optBoolean turns a missing value into false.
            ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).edit().putBoolean(k, msg.optBoolean("value")).apply();
        } else if (VpnHelper.safeEquals(k, "notif")) {
            String v = msg.optString("value");
            if (!VpnHelper.setOf(new String[]{"full", "min"}).contains(v)) {
                return new JSONObject().put("error", "неизвестная настройка");
            }
            ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).edit().putString(k, v).apply();
        } else if (VpnHelper.safeEquals(k, "zoom")) {
            String v = msg.optString("value");
            if (!VpnHelper.setOf(new String[]{"100", "115", "130", "150"}).contains(v)) {
                return new JSONObject().put("error", "неизвестная настройка");
            }
            ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).edit().putString(k, v).apply();
        } else if (VpnHelper.safeEquals(k, "dns")) {
            String v = msg.optString("value");
            // The empty string is in the allowed list, so the dns choice can be set back to empty.
            if (!VpnHelper.setOf(new String[]{"", "cloudflare", "google", "quad9", "adguard"}).contains(v)) {
                return new JSONObject().put("error", "неизвестная настройка");
            }
            ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).edit().putString(k, v).apply();
        } else if (VpnHelper.safeEquals(k, "mtu")) {
            String v = msg.optString("value");
            if (!VpnHelper.setOf(new String[]{"auto", "1500", "4064", "9000"}).contains(v)) {
                return new JSONObject().put("error", "неизвестная настройка");
            }
            ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).edit().putString(k, v).apply();
        } else if (VpnHelper.safeEquals(k, "sub_every")) {
            String v = msg.optString("value");
            // Both interval keys accept only these four values and keep them as text.
            if (!VpnHelper.setOf(new String[]{"1", "6", "12", "24"}).contains(v)) {
                return new JSONObject().put("error", "неизвестная настройка");
            }
            ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).edit().putString(k, v).apply();
        } else if (VpnHelper.safeEquals(k, "upd_every")) {
            String v = msg.optString("value");
            if (!VpnHelper.setOf(new String[]{"1", "6", "12", "24"}).contains(v)) {
                return new JSONObject().put("error", "неизвестная настройка");
            }
            ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).edit().putString(k, v).apply();
        } else if (VpnHelper.safeEquals(k, "rt_rules")) {
            String rules = msg.optString("value");
            // Rules must be a JSON array of at most 100 entries and 12000 characters
            boolean ok = true;
            try {
                // Example: a valid array of 150 entries fails the count limit. A 20-entry array
                // written in 13000 characters fails the length limit. Text that is not a JSON
                // array throws and fails as well.
                if (new JSONArray(rules).length() > 100 || rules.length() > 12000) {
                    ok = false;
                }
            } catch (Throwable th) {
                ok = false;
            }
            if (!ok) {
                return new JSONObject().put("error", "неверные правила");
            }
            ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).edit().putString(k, rules).apply();
            return buildConfig(ctx);
        } else if (stringKeys.contains(k)) {
            SharedPreferences.Editor edit = ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).edit();
            edit.putString(k, StringOps.take(msg.optString("value"), 200)).apply();
        } else if (VpnHelper.safeEquals(k, "bypass")) {
            String pk = msg.optString("pkg");
            // Empty names and this app's own package are rejected, matching the filter used when
            // listing apps.
            if (pk.length() == 0 || pk.equals(ctx.getPackageName())) {
                return new JSONObject().put("error", "неверное приложение");
            }
            // The set is copied before the change. A value of true adds the package and false
            // removes it; adding one already present, or removing one that is absent, leaves the
            // set as it was.
            Set bSet = new LinkedHashSet(getBypassSet(ctx));
            if (msg.optBoolean("value")) {
                bSet.add(pk);
            } else {
                bSet.remove(pk);
            }
            ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).edit().putStringSet("bypass", bSet).apply();
        } else {
            return new JSONObject().put("error", "неизвестная настройка");
        }
        return buildConfig(ctx);
    }

    /**
     * Adds or removes many packages at once: "value" true adds every accepted name in "pkgs", and
     * false removes them. A missing "pkgs" array returns an error and writes nothing.
     */
    public static JSONObject applyBypassPackages(Context ctx, JSONObject msg) throws JSONException {
        JSONArray pkgs = msg.optJSONArray("pkgs");
        if (pkgs == null) {
            return new JSONObject().put("error", "неверный запрос");
        }
        Set bSet = new LinkedHashSet(getBypassSet(ctx));
        // Only the first 300 entries are read, and any after that are ignored.
        int n = Math.min(pkgs.length(), 300);
        for (int i = 0; i < n; i++) {
            String pk = pkgs.optString(i);
            if (pk.length() != 0 && !pk.equals(ctx.getPackageName())) {
                // A name passes when it starts with a letter, uses only letters, digits and
                // underscores, and has at least one dot. "com.example.app" passes, while "app" (no
                // dot) and "1x.y" fail and are skipped without error.
                Pattern compile = Pattern.compile("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+$");
                if (compile.matcher(pk).matches()) {
                    if (msg.optBoolean("value")) {
                        bSet.add(pk);
                    } else {
                        bSet.remove(pk);
                    }
                }
            }
        }
        // The set is written even when no entry was accepted.
        ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).edit().putStringSet("bypass", bSet).apply();
        return buildConfig(ctx);
    }

    /**
     * Reports the share flag, the first Wi-Fi IPv4 address found, the fixed port 10808 and the
     * credentials from getShareCredentials, which may create and save them first.
     */
    public static JSONObject getShareInfo(Context ctx) throws JSONException {
        Pair creds = getShareCredentials(ctx);
        String user = (String) creds.first;
        String pass = (String) creds.second;
        String ip = "";

        try {
            // Any exception while looking up networks, including a null service, is caught and
            // leaves ip as "".
            ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);

            Network nets[] = cm.getAllNetworks();

            // First IPv4 address of a Wi-Fi network
            String found = null;
            for (Network n : nets) {
                 NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                     LinkProperties lp = cm.getLinkProperties(n);
                    if (lp != null) {
                         List<LinkAddress> ll = lp.getLinkAddresses();
                        if (ll != null) {
                             LinkAddress ip4 = null;

                            for ( LinkAddress  a : ll ) {
                                if (a.getAddress() instanceof Inet4Address) {
                                    ip4 = a;
                                    break;
                                }
                            }

                            if (ip4 != null) {
                                InetAddress addr = ip4.getAddress();
                                if (addr != null) {
                                    found = addr.getHostAddress();
                                }
                            }
                        }
                    }
                }
                // The loop stops at the first Wi-Fi network that gave an address and passes over
                // networks without one.
                if (found != null) {
                    break;
                }
            }
            if (found != null) {
                ip = found;
            }
        } catch (Throwable th) {
        }
        // "on" defaults to false, since share is not in getBoolSetting's list of keys that default
        // to true.
        return new JSONObject().put("on", getBoolSetting(ctx, "share")).put("ip", ip).put("port", 10808).put("user", user).put("pass", pass);
    }

    /**
     * Reads a string setting and returns "" when it is unset, so callers can test its length
     * without a null check.
     */
    public static String getPref(Context ctx, String key) {
        String string = ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).getString(key, "");
        return string == null ? "" : string;
    }
}
