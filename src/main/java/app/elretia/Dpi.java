/*
 * Runs the native byedpi proxy on loopback port 10850 and probes, through that same port, whether
 * a TLS handshake to YouTube or Discord succeeds. The static volatile flags are shared between
 * threads: loaded keeps the library from loading twice, checking blocks repeat probes, and a
 * failed flag turns the matching needs…Bypass check off. The probe only makes sense after
 * startBypass has brought the proxy up.
 */
package app.elretia;

import android.content.Context;

import unnamed.VffSettings;
import unnamed.VpnHelper;

/**
 * Встроенный обход DPI: библиотека byedpi поднимает локальный SOCKS5-прокси
 * на 127.0.0.1:10850. Однократная проверка отключает обход для YouTube или
 * Discord, если TLS-соединение через прокси не устанавливается.
 */
public abstract class Dpi {
    /**
     * forced starts the proxy even when both the dpi_yt and dpi_dc settings are off; checking is
     * never cleared here, so only the first checkBypass call probes.
     */
    public static volatile boolean forced, checking, loaded;
    public static volatile boolean youtubeFailed, discordFailed;


    /**
     * Receives command-line style arguments; its int result is not used.
     */
    private static native int start(String[] args);

    /** Загружает byedpi и запускает прокси, если обход включён. */
    public static void startBypass(VffVpnService vpn) {
        if (!forced && !VffSettings.getBoolSetting(vpn, "dpi_yt") && !VffSettings.getBoolSetting(vpn, "dpi_dc"))
            return;
        try {
            if (!loaded) {
                System.loadLibrary("byedpi");
                loaded = true;
            }
            // Port 10850 here must match the proxy address isReachable connects through.
            start(new String[]{
                    "-i", "127.0.0.1", "-p", "10850", "-d", "1",
                    "-r", "1+s", "-A", "t,r,s", "-d", "1", "-s", "1+s", "-a", "1"});
        } catch (Throwable t) {
            // Catching Throwable also covers UnsatisfiedLinkError from loadLibrary; a null message
            // falls back to the class's simple name.
            String m = t.getMessage();
            VpnHelper.appendLog("Обход блокировок не запустился: " + (m != null ? m : t.getClass().getSimpleName()));
        }
    }

    /** Однократная проверка: помечает домены, для которых обход не сработал. */
    public static boolean checkBypass(Context context) {
        // Later calls return false without probing, because checking stays true.
        if (checking) return false;
        checking = true;
        boolean applied = false;

        // The probe runs only when the setting is on and the host has not already failed, so a
        // host is marked at most once.
        if (needsYoutubeBypass(context) && !isReachable("www.youtube.com")) {
            youtubeFailed = true;
            VpnHelper.appendLog("Обход для YouTube в этой сети не сработал — YouTube идёт через VPN");
            applied = true;
        }
        if (needsDiscordBypass(context) && !isReachable("discord.com")) {
            discordFailed = true;
            VpnHelper.appendLog("Обход для Discord в этой сети не сработал — Discord идёт через VPN");
            applied = true;
        }
        // True when at least one host was newly marked as failed.
        return applied;
    }

    public static boolean needsYoutubeBypass(Context context) {
        return VffSettings.getBoolSetting(context, "dpi_yt") && !youtubeFailed;
    }

    public static boolean needsDiscordBypass(Context context) {
        return VffSettings.getBoolSetting(context, "dpi_dc") && !discordFailed;
    }

    /** TLS-хендшейк с хостом через локальный SOCKS-прокси обхода. */
    public static boolean isReachable(String host) {
        java.net.Socket sock = null;
        try {
            // The name is resolved here, outside the proxy; an unknown host throws and counts as
            // unreachable.
            java.net.InetAddress addr = java.net.InetAddress.getByName(host);
            sock = new java.net.Socket(new java.net.Proxy(
                    java.net.Proxy.Type.SOCKS, new java.net.InetSocketAddress("127.0.0.1", 10850)));
            // Both the read timeout and the connect timeout are 6 seconds, so one probe is bounded
            // by the connect, read and handshake waits.
            sock.setSoTimeout(6000);
            sock.connect(new java.net.InetSocketAddress(addr, 443), 6000);
            javax.net.ssl.SSLSocketFactory f =
                    (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
            // The TLS layer wraps the already proxied socket; host is passed as the peer name for
            // SNI, and autoClose true makes closing ssl close sock too.
            javax.net.ssl.SSLSocket ssl = (javax.net.ssl.SSLSocket) f.createSocket(sock, host, 443, true);
            ssl.setSoTimeout(6000);
            ssl.startHandshake();
            ssl.close();
            return true;
        } catch (Throwable ignored) {
            // A failed connect or handshake closes the proxied socket too.
            if (sock != null) try { sock.close(); } catch (Throwable ignored2) {}
            return false;
        }
    }
}
