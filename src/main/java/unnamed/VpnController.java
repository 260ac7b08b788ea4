/*
 * Sets up the native engine once per process and builds its connection config. initialize checks
 * the APK signing certificates, passes DNS servers, derives a storage key protected by an Android
 * keystore AES key, and hands the engine the files directory, that key and a device JSON, then the
 * geo assets. prepareConfig calls initialize, reloads the engine, optionally applies a saved or
 * Wi-Fi location, assembles a settings JSON, asks the engine for a config and writes it to
 * active.json. The engine calls "list", "choose", "best" and "config" exchange JSON strings, and
 * the WebViewProvider methods are stubs.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.WebView;

import app.elretia.Dpi;
import app.elretia.core.vffxray.Vffxray;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VpnController implements WebViewProvider {

    /**
     * Read only by toString: 1 gives the fixed text "kotlin.Unit", and any other value gives the
     * default Object form.
     */
    public final byte kind;

    public static final String[] EMPTY_STRINGS = {};
    /**
     * Static, so once any instance finishes initialize, every instance skips it. It is set only at
     * the very end, so a throw partway through leaves it false and the next call starts over.
     */
    public static volatile boolean initialized;
    /**
     * The two shared instances differ only in what toString prints.
     */
    public static final VpnController UNIT = new VpnController((byte) 1);
    public static final VpnController ALT = new VpnController((byte) 2);

    public VpnController(byte b) {
        this.kind = b;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 1:
                return "kotlin.Unit";
            default:
                return super.toString();
        }
    }

    @Override
    public String[] getFeatureNames() {
        // Reports no supported features. The three boundary getters below throw unconditionally.
        return EMPTY_STRINGS;
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        throw new UnsupportedOperationException("This should never happen, if this method was called it means we're trying to reach into WebView APK code on an incompatible device. This most likely means the current method is being called too early, or is being called on start-up rather than lazily");
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        throw new UnsupportedOperationException("This should never happen, if this method was called it means we're trying to reach into WebView APK code on an incompatible device. This most likely means the current method is being called too early, or is being called on start-up rather than lazily");
    }

    @Override
    public ProxyControllerBoundaryInterface getProxyController() {
        throw new UnsupportedOperationException("This should never happen, if this method was called it means we're trying to reach into WebView APK code on an incompatible device. This most likely means the current method is being called too early, or is being called on start-up rather than lazily");
    }

    /**
     * Order matters: the signature check comes first, so nothing is set up for a mismatching
     * package. The storage key must exist before the engine's init. Geo assets are extracted and
     * registered afterwards, and failures there are swallowed and don't block initialization.
     */
    public synchronized void initialize(Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Throws NullPointerException for a null context before anything else runs.
        context.getClass();
        if (initialized) {
            return;
        }
        if (!verifySignature(context)) {
            throw new IllegalStateException("Приложение изменено — скачайте SampleVpn с samplevpn.example");
        }
        applyDnsServers(context);
        String path = context.getFilesDir().getPath();
        byte[] key = loadStorageKey(context);
        // The getClass call makes a null result from init throw NullPointerException, leaving
        // initialized false.
        Vffxray.init(path, key, buildDeviceInfo(context)).getClass();
        try {
            AppUtil.extractGeoAssets(context);
            Vffxray.setAssets(new File(context.getFilesDir(), "geo").getPath());
        } catch (Throwable ignored) {
        }
        initialized = true;
    }

    /**
     * Returns a 32-byte random key kept in files/storage.key, encrypted with AES-GCM under the
     * keystore key "vff_storage_v1". The file holds the IV followed by the ciphertext and its
     * 16-byte tag, Base64 without line breaks. For example, a 12-byte IV plus 32+16 bytes gives 60
     * bytes, or 80 Base64 characters. A tampered or truncated file makes doFinal throw, and that
     * propagates out of initialize.
     */
    public static byte[] loadStorageKey(Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with a null parameter, before entries can be read.
        keyStore.load(null);
        Object maybeSecretKey = keyStore.getKey("vff_storage_v1", null);
        SecretKey secretKey = maybeSecretKey instanceof SecretKey ? (SecretKey) maybeSecretKey : null;
        // A missing keystore entry gets a fresh key. A storage.key left from before was wrapped by
        // the lost key and can't be read any more, so it is replaced by a new one below.
        if (secretKey == null) {
            new File(context.getFilesDir(), "storage.key").delete();
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder("vff_storage_v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build();
            generator.init(spec);
            secretKey = generator.generateKey();
        }
        File keyFile = new File(context.getFilesDir(), "storage.key");
        if (keyFile.exists()) {
            // Decoded with NO_WRAP, which matches how the file is written below.
            byte[] wrapped = Base64.decode(FileUtils.readText(keyFile), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses a 128-bit tag, and the IV is taken from the first 12 bytes of the blob.
            // Decryption therefore assumes the writer's IV was 12 bytes long.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, wrapped, 0, 12));
            byte[] decrypted = cipher.doFinal(wrapped, 12, wrapped.length - 12);
            return decrypted;
        }
        // Reached when there is no stored file, either on first run or after the keystore key was
        // regenerated above.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates one. It is read back with getIV and stored in
        // front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(random);
        // Sizes one buffer for both parts with the IV at the front, then appends the ciphertext
        // after it.
        byte[] combined = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
        String encoded = Base64.encodeToString(combined, Base64.NO_WRAP);
        FileUtils.writeText(keyFile, encoded);
        return random;
    }

    /**
     * Hands the active network's DNS addresses to the engine as one comma-separated string.
     * Addresses without a host string are skipped, so the list can end up empty. With no network
     * or no link properties, an empty list is used instead. Every error is swallowed.
     */
    public static void applyDnsServers(Context context) {
        context.getClass();
        try {
            ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
            Network activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetwork() : null;
            Iterable servers;
            if (activeNetwork != null) {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);
                Iterable<InetAddress> dnsServers = linkProperties != null ? linkProperties.getDnsServers() : null;
                if (dnsServers != null) {
                    List<String> addresses = new ArrayList<>();
                    servers = addresses;
                    for (InetAddress address : dnsServers) {
                        String hostAddress = address.getHostAddress();
                        if (hostAddress != null) {
                            addresses.add(hostAddress);
                        }
                    }
                } else {
                    servers = null;
                }
                if (servers == null) {
                    servers = java.util.Collections.EMPTY_LIST;
                }
            } else {
                servers = java.util.Collections.EMPTY_LIST;
            }
            Vffxray.setDNS(CollectionUtils.joinToString(servers, ",", null, 62));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds the device JSON for the engine. hwid and did carry the same value, hashed from
     * "elretia:" plus the Android ID. A missing Android ID becomes "none", so all such devices
     * share one hwid.
     */
    public static String buildDeviceInfo(Context context) throws NoSuchAlgorithmException, JSONException {
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        if (androidId == null) {
            androidId = "none";
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] input = ("elretia:" + androidId).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        byte[] hash = digest.digest(input);
        // The id is built from the first 16 bytes of the hash
        List prefix;
        // SHA-256 always yields 32 bytes, so this branch is the one taken and keeps 16 bytes. The
        // other branches handle shorter arrays.
        if (16 < hash.length) {
            ArrayList taken = new ArrayList<>(16);
            prefix = taken;
            int count = 0;
            for (byte b : hash) {
                taken.add(Byte.valueOf(b));
                if (++count == 16) {
                    break;
                }
            }
        } else if (hash.length == 0) {
            prefix = java.util.Collections.EMPTY_LIST;
        } else if (hash.length == 1) {
            prefix = VpnHelper.singleList(hash[0]);
        } else {
            ArrayList all = new ArrayList<>(hash.length);
            prefix = all;
            for (byte b : hash) {
                all.add(Byte.valueOf(b));
            }
        }
        String hwid = CollectionUtils.joinToString(prefix, "", new Transform((byte) 2), 30);

        String manufacturer = Build.MANUFACTURER;
        // Only the first character is upper-cased. For example, "acme" with model "X1" becomes
        // "Acme X1" after the join and trim.
        if (manufacturer.length() > 0) {
            char firstChar = manufacturer.charAt(0);
            String upperCase = String.valueOf(firstChar).toUpperCase(Locale.ROOT);
            manufacturer = upperCase + manufacturer.substring(1);
        }
        String model = Build.MODEL;
        String trimmed = StringOps.trim(manufacturer + " " + model).toString();
        // Clears every entry in the "vff_dev" preferences file on each call.
        context.getSharedPreferences("vff_dev", Context.MODE_PRIVATE).edit().clear().apply();

        return new JSONObject()
                .put("hwid", hwid)
                .put("did", hwid)
                .put("dweak", false)
                .put("model", StringOps.take(trimmed, 40))
                .put("ver", Build.VERSION.RELEASE)
                .toString();
    }

    /**
     * Returns true only when there is at least one signer and every certificate's SHA-256 digest,
     * as lowercase hex, equals the one embedded constant. Any exception gives false. On API 28 and
     * later it uses the current signers when there are several, and otherwise the signing history,
     * which can also hold older certificates after a key rotation. Every one of those must match.
     */
    public static boolean verifySignature(Context context) {
        context.getClass();
        try {
            PackageManager manager = context.getPackageManager();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = info.signingInfo;
                if (signingInfo == null) {
                    return false;
                }
                signatures = signingInfo.hasMultipleSigners() ? signingInfo.getApkContentsSigners() : signingInfo.getSigningCertificateHistory();
            } else {
                signatures = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null || signatures.length == 0) {
                return false;
            }
            for (Signature signature : signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                digest.getClass();
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    // Each byte becomes two lowercase hex digits, and negative bytes print
                    // unsigned. For example, (byte) -1 gives "ff" and (byte) 10 gives "0a".
                    hex.append(String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1)));
                }
                if (!hex.toString().equals("207370b48773e7b72b09b0627220b8dc345248b7e6479a0e3f8d41bef5142820")) {
                    return false;
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Acts only on "wifi", and only when the engine's current choice mentions the phrase checked
     * by isWhiteInternet. It then tries to switch to the location found by findDefaultLocation, or
     * falls back to the name the "best" call reports. Returns that name and logs it, or returns ""
     * when no switch applies or no name comes back.
     */
    public static String pickWifiServer(Context context, String network) throws JSONException {
        context.getClass();
        if (!network.equals("wifi")) {
            return "";
        }
        String rawList = Vffxray.call("list", "{}");
        rawList.getClass();
        String chosen = new JSONObject(rawList).optString("chosen");
        if (!isWhiteInternet(chosen)) {
            return "";
        }
        // findDefaultLocation returns "" when no match exists. selectServer("") then returns false
        // without calling the engine, so "best" is asked.
        String selected = findDefaultLocation();
        if (!selectServer(selected)) {
            String rawBest = Vffxray.call("best", "{}");
            rawBest.getClass();
            selected = new JSONObject(rawBest).optString("chosen");
        }
        if (selected.length() == 0) {
            return "";
        }
        VpnHelper.appendLog("Wi-Fi: белый интернет здесь не нужен — подключаемся к «" + selected + "»");
        return selected;
    }

    /**
     * The input is lowercased first, so matching ignores case. For example, "Белый Интернет 2"
     * matches.
     */
    public static boolean isWhiteInternet(String server) {
        String lower = server.toLowerCase(Locale.ROOT);
        return StringOps.contains(lower, "белый интернет", false);
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        if (connectivityManager != null) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (capabilities != null) {
                    // Ethernet is also reported as "wifi". Any other transport, or no network,
                    // gives "".
                    if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cell" : "";
                    }
                    return "wifi";
                }
            }
        }
        return "";
    }

    /**
     * With the "bynet" setting on and a known network, it reads the location saved under
     * "loc_wifi" or "loc_cell" and asks the engine to choose it. Returns "" when the setting is
     * off, nothing is saved, the name is already chosen (no choose call is made then), or the
     * reply lacks "chosen". Otherwise it returns the name.
     */
    public static String selectSavedLocation(Context context, String network) throws JSONException {
        context.getClass();
        String bynet;
        if (VffSettings.getBoolSetting(context, "bynet") && !network.equals("")) {
            bynet = VffSettings.getPref(context, "loc_".concat(network));
        } else {
            bynet = "";
        }
        String name = bynet;
        if (name.length() == 0) {
            return "";
        }
        String rawList = Vffxray.call("list", "{}");
        rawList.getClass();
        if (name.equals(new JSONObject(rawList).optString("chosen"))) {
            return "";
        }
        String request = new JSONObject().put("name", name).toString();
        String rawResult = Vffxray.call("choose", request);
        rawResult.getClass();
        return new JSONObject(rawResult).has("chosen") ? name : "";
    }

    /**
     * Runs initialize and an engine reload. With reloadServers, it applies the saved per-network
     * location and then the Wi-Fi override, so the override can replace the saved pick. It sends
     * the built request to "config" and returns the reply unchanged if it has "error". Otherwise
     * it writes "cfg" to files/active.json, stores the chosen name and returns an object holding
     * the network name. Every throwable is rethrown unchecked.
     */
    public JSONObject prepareConfig(Context context, boolean reloadServers) {
        try {
            context.getClass();
            initialize(context);
            AppUtil.xrayCall("reload", "{}");
            if (reloadServers) {
                String network = getNetworkType(context);
                selectSavedLocation(context, network);
                pickWifiServer(context, network);
            }
            JSONObject request = new JSONObject()
                    .put("noipv6", VffSettings.getBoolSetting(context, "noipv6"));
            JSONObject share = null;
            if (VffSettings.getBoolSetting(context, "share")) {
                Pair credentials = VffSettings.getShareCredentials(context);
                share = new JSONObject()
                        .put("user", (String) credentials.first)
                        .put("pass", (String) credentials.second)
                        .put("port", 10808);
            }
            // A disabled share option is sent as an explicit JSON null rather than being left out.
            request.put("share", share != null ? share : JSONObject.NULL)
                    .put("mtu", VffSettings.getMtu(context));
            int proxyPort;
            // While the VPN is "on" or "connecting", the saved port is used without probing.
            if (!VpnHelper.getVpnState().equals("on") && !VpnHelper.getVpnState().equals("connecting")) {
                proxyPort = VffSettings.getProxyPort(context);
                // Move to a random port while the saved one cannot be bound
                int attempts = 0;
                // Tries up to 10 binds on 127.0.0.1. Each failure saves a new random port in 20000
                // to 59999 and retries. After the tenth failure, the last random port is used
                // without being probed.
                while (attempts < 10) {
                    try {
                        InetAddress loopback = InetAddress.getByName("127.0.0.1");
                        new ServerSocket(proxyPort, 1, loopback).close();
                        break;
                    } catch (Throwable ignored) {
                        proxyPort = new SecureRandom().nextInt(40000) + 20000;
                        VffSettings.putPref(context, "app_proxy_port", String.valueOf(proxyPort));
                        attempts++;
                    }
                }
            } else {
                proxyPort = VffSettings.getProxyPort(context);
            }
            request.put("appproxy", proxyPort);
            VffSettings.getProxyCredentials(context);
            // The proxy user name is fixed as "vff", and only the second credential element is
            // sent as the password.
            request.put("appproxy_user", "vff")
                    .put("appproxy_pass", VffSettings.getProxyCredentials(context).second);
            JSONObject dpi = null;
            // The dpi block is sent when the bypass is forced or needed for either service, and is
            // JSON null otherwise.
            if (Dpi.forced || Dpi.needsYoutubeBypass(context) || Dpi.needsDiscordBypass(context)) {
                dpi = new JSONObject().put("yt", Dpi.needsYoutubeBypass(context)).put("dc", Dpi.needsDiscordBypass(context)).put("via", Dpi.forced).put("port", 10850);
            }
            request.put("dpi", dpi != null ? dpi : JSONObject.NULL);
            JSONObject route = new JSONObject();
            // Each flag comes from the setting "rt_" plus the key. For example, "rt_ads" becomes
            // route.ads.
            for (String key : (List<String>) Arrays.asList(new String[]{"ru", "white", "twitch", "spotify", "lan", "torrent",
                    "games", "ads", "adult", "quic"})) {
                route.put(key, VffSettings.getBoolSetting(context, "rt_" + key));
            }
            try {
                // Unparsable rules leave "rules" out of the route entirely.
                String rulesJson = context.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).getString("rt_rules", "[]");
                route.put("rules", new JSONArray(rulesJson != null ? rulesJson : "[]"));
            } catch (Throwable ignored) {
            }
            String requestJson = request.put("route", route).put("dns", VffSettings.getPref(context, "dns")).toString();
            String rawConfig = Vffxray.call("config", requestJson);
            // A null engine reply throws NullPointerException here, and the catch below rethrows
            // it.
            JSONObject configResult = new JSONObject(Objects.requireNonNull(rawConfig));
            if (configResult.has("error")) {
                return configResult;
            }
            JSONArray deadArray = configResult.optJSONArray("dead");
            if (deadArray != null && deadArray.length() > 0) {
                // Joins the dead entries' values in index order from 0 to length-1 with ", ".
                VpnHelper.appendLog("В этой сети не отвечают входы: " + CollectionUtils.joinToString(VpnHelper.createRange(0, deadArray.length()), ", ", new JsonArrayMapper(deadArray), 30) + " — подключаемся через остальные");
            }
            String cfgJson = configResult.getString("cfg");
            File activeFile = new File(context.getFilesDir(), "active.json");
            FileUtils.writeText(activeFile, cfgJson);
            String chosenName = configResult.optString("name");
            // Passes the engine's chosen name to the shared state store, or "" when the reply has
            // no name.
            StateStore.updateState(new JsonStringSetter(chosenName, (byte) 3));
            return new JSONObject().put("name", VpnHelper.getNetworkName());
        } catch (Throwable t) {
            // rethrowUnchecked always throws; the throw keyword only lets the catch block end
            // without a return value.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Scans the engine's "list" array for the first entry whose trimmed, lowercased text is "умная
     * локация" and returns that entry untrimmed. Returns "" when the array is missing or nothing
     * matches.
     */
    public static String findDefaultLocation() throws JSONException {
        JSONArray list = new JSONObject(Objects.requireNonNull(Vffxray.call("list", "{}"))).optJSONArray("list");
        Iterable names;
        if (list != null) {
            IntRange indices = VpnHelper.createRange(0, list.length());
            ArrayList collected = new ArrayList<>(CollectionUtils.sizeOrDefault(indices));
            Iterator iterator = indices.iterator();
            while (true) {
                // Walks indices 0 to length-1, stopping when the range iterator's hasMore flag is
                // false.
                IntProgressionIterator indexIterator = (IntProgressionIterator) iterator;
                if (!indexIterator.hasMore) {
                    break;
                }
                collected.add(list.optString(indexIterator.nextInt()));
            }
            names = collected;
        } else {
            names = java.util.Collections.EMPTY_LIST;
        }
        for (Object name : names) {
            String normalized = StringOps.trim((String) name).toString().toLowerCase(Locale.ROOT);
            if (normalized.equals("умная локация")) {
                return name == null ? "" : (String) name;
            }
        }
        return "";
    }

    /**
     * An empty name returns false without calling the engine. Otherwise it returns true only when
     * the "choose" reply has a "chosen" key.
     */
    public static boolean selectServer(String name) throws JSONException {
        if (name.length() <= 0) {
            return false;
        }
        String request = new JSONObject().put("name", name).toString();
        String callResult = Vffxray.call("choose", request);
        callResult.getClass();
        return new JSONObject(callResult).has("chosen");
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is.
        throw (T) thrown;
    }
}
