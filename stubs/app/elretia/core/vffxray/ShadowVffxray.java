/*
 * Stand-in for the Go core (the native Vffxray library), which can't be had here. A Robolectric
 * shadow, registered in robolectric.properties, puts it behind Vffxray's native methods. It reads
 * its locations from servers.json in the data dir given to init, a plain file of the form
 *   {"locations":[{"name":"…","cc":"NL","servers":[{"host":"127.0.0.1","port":4431}]}]}
 * and measures each server by a TCP connect to its host and port. The tunnel itself is not run:
 * start, stop and running only keep its state.
 */
package app.elretia.core.vffxray;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Vffxray.class)
public class ShadowVffxray {
    static File dataDir;
    static JSONArray locations = new JSONArray();
    static String chosen = "";
    static String dns = "";
    static boolean running;

    @Resetter
    public static void reset() {
        dataDir = null;
        locations = new JSONArray();
        chosen = "";
        dns = "";
        running = false;
    }

    @Implementation
    protected static void _init() {
    }

    /**
     * The key and device arguments are ignored, and the result is always an empty string. When
     * servers.json is missing, load returns false unchecked and the list stays as it was, without
     * an error.
     */
    @Implementation
    protected static String init(String dir, byte[] key, String device) throws Exception {
        dataDir = new File(dir);
        chosen = "";
        load();
        return "";
    }

    /**
     * An empty body: the assets directory is not read.
     */
    @Implementation
    protected static void setAssets(String dir) {
    }

    @Implementation
    protected static void setDNS(String servers) {
        dns = servers;
    }

    @Implementation
    protected static synchronized String call(String op, String arg) throws Exception {
        JSONObject a = new JSONObject(arg == null || arg.isEmpty() ? "{}" : arg);
        switch (op) {
            case "list": {
                JSONArray names = new JSONArray();
                for (int i = 0; i < locations.length(); i++) names.put(locations.getJSONObject(i).getString("name"));
                return new JSONObject().put("list", names).put("chosen", chosen).toString();
            }
            case "locations": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < locations.length(); i++) {
                    JSONObject l = locations.getJSONObject(i);
                    list.put(new JSONObject().put("name", l.getString("name")).put("cc", l.optString("cc"))
                            .put("servers", l.getJSONArray("servers").length()));
                }
                return new JSONObject().put("list", list).put("chosen", chosen).toString();
            }
            case "choose": {
                String name = a.optString("name");
                if (find(name) == null) return new JSONObject().put("error", "Нет такой локации").toString();
                chosen = name;
                return new JSONObject().put("chosen", chosen).toString();
            }
            case "forget":
                chosen = "";
                return new JSONObject().put("ok", true).toString();
            case "ping": {
                JSONArray list = new JSONArray();
                for (int i = 0; i < locations.length(); i++) {
                    JSONObject l = locations.getJSONObject(i);
                    list.put(new JSONObject().put("name", l.getString("name")).put("ms", ping(l)));
                }
                return new JSONObject().put("list", list).toString();
            }
            case "ping1": {
                JSONObject l = find(a.optString("name"));
                long ms = l == null ? -1 : ping(l);
                return new JSONObject().put("ok", ms >= 0).put("ms", ms).toString();
            }
            case "best": {
                String best = null;
                long bestMs = Long.MAX_VALUE;
                for (int i = 0; i < locations.length(); i++) {
                    long ms = ping(locations.getJSONObject(i));
                    if (ms >= 0 && ms < bestMs) { bestMs = ms; best = locations.getJSONObject(i).getString("name"); }
                }
                if (best == null) return new JSONObject().put("error", "Ни одна локация не отвечает").toString();
                chosen = best;
                return new JSONObject().put("chosen", chosen).put("ms", bestMs).toString();
            }
            case "next": {
                int from = 0;
                for (int i = 0; i < locations.length(); i++) if (locations.getJSONObject(i).getString("name").equals(chosen)) from = i + 1;
                for (int k = 0; k < locations.length(); k++) {
                    JSONObject l = locations.getJSONObject((from + k) % locations.length());
                    if (!l.getString("name").equals(chosen) && ping(l) >= 0) {
                        chosen = l.getString("name");
                        return new JSONObject().put("chosen", chosen).toString();
                    }
                }
                return new JSONObject().toString();
            }
            case "reload":
                load();
                return new JSONObject().put("ok", true).toString();
            case "refresh": {
                JSONObject before = find(chosen);
                if (!load()) return new JSONObject().put("error", "нет списка серверов").toString();
                JSONObject after = find(chosen);
                boolean changed = before == null ? after != null : after == null || !before.toString().equals(after.toString());
                return new JSONObject().put("changed", changed).toString();
            }
            case "config": {
                JSONObject l = find(chosen);
                if (l == null) return new JSONObject().put("error", "Сначала выберите локацию").toString();
                JSONArray servers = l.getJSONArray("servers");
                JSONArray alive = new JSONArray();
                JSONArray dead = new JSONArray();
                for (int i = 0; i < servers.length(); i++) {
                    JSONObject s = servers.getJSONObject(i);
                    if (connectMs(s) >= 0) alive.put(s);
                    else dead.put(s.getString("host") + ":" + s.getInt("port"));
                }
                if (alive.length() == 0) return new JSONObject().put("error", "Локация «" + chosen + "» не отвечает").toString();
                JSONObject cfg = new JSONObject(a.toString()).put("location", chosen).put("servers", alive);
                return new JSONObject().put("cfg", cfg.toString()).put("name", chosen).put("dead", dead).toString();
            }
            case "health": {
                JSONObject l = find(chosen);
                return new JSONObject().put("ok", running && l != null && ping(l) >= 0).toString();
            }
            default:
                return new JSONObject().put("error", "неизвестная операция " + op).toString();
        }
    }

    /**
     * The config, file descriptor and directory are ignored here. Only the running flag is set, so
     * health, dataOK, exitInfo, speedTest, leakTest and siteCheck see a running tunnel although no
     * packets are carried.
     */
    @Implementation
    protected static synchronized void start(String cfg, long fd, String dir) {
        running = true;
    }

    @Implementation
    protected static synchronized void stop() {
        running = false;
    }

    @Implementation
    protected static boolean running() {
        return running;
    }

    @Implementation
    protected static synchronized boolean dataOK() throws Exception {
        JSONObject l = find(chosen);
        return running && l != null && ping(l) >= 0;
    }

    @Implementation
    protected static synchronized String exitInfo() throws Exception {
        JSONObject l = find(chosen);
        if (!running || l == null) return "";
        return new JSONObject().put("ip", l.getJSONArray("servers").getJSONObject(0).getString("host"))
                .put("cc", l.optString("cc")).toString();
    }

    /** Pings the chosen location's first server, then sends and reads up to 1 MiB through it. */
    @Implementation
    protected static String speedTest() throws Exception {
        JSONObject l;
        synchronized (ShadowVffxray.class) { l = running ? find(chosen) : null; }
        if (l == null) return new JSONObject().put("error", "VPN не подключён").toString();
        JSONObject s = l.getJSONArray("servers").getJSONObject(0);
        long t0 = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(s.getString("host"), s.getInt("port")), 2000);
            long ping = (System.nanoTime() - t0) / 1_000_000;
            socket.setSoTimeout(2000);
            byte[] buf = new byte[64 * 1024];
            OutputStream out = socket.getOutputStream();
            long t1 = System.nanoTime();
            for (int i = 0; i < 16; i++) out.write(buf);
            out.flush();
            double up = mbits(buf.length * 16L, System.nanoTime() - t1);
            socket.shutdownOutput();
            InputStream in = socket.getInputStream();
            long got = 0;
            long t2 = System.nanoTime();
            try {
                for (int n; got < (1 << 20) && (n = in.read(buf)) >= 0; ) got += n;
            } catch (java.net.SocketTimeoutException ignored) {
            }
            return new JSONObject().put("down", mbits(got, System.nanoTime() - t2)).put("up", up).put("ping", ping).toString();
        } catch (java.io.IOException e) {
            return new JSONObject().put("error", "Сервер не отвечает").toString();
        }
    }

    /** Reports whether DNS goes through the tunnel: only while it runs, with the servers it was given. */
    @Implementation
    protected static String leakTest() throws Exception {
        // No DNS query is made here. ok only mirrors the running flag, and dns echoes what setDNS
        // last stored.
        JSONArray servers = new JSONArray();
        for (String d : dns.split(",")) if (!d.isEmpty()) servers.put(d);
        return new JSONObject().put("ok", running).put("dns", servers).toString();
    }

    /** A TCP connect to host (port 443 unless "host:port"); through the VPN only while it runs. */
    @Implementation
    protected static String siteCheck(String host) throws Exception {
        int colon = host.lastIndexOf(':');
        JSONObject target = new JSONObject().put("host", colon < 0 ? host : host.substring(0, colon))
                .put("port", colon < 0 ? 443 : Integer.parseInt(host.substring(colon + 1)));
        boolean ok = connectMs(target) >= 0;
        // Both results come from the same direct connect, so "vpn" differs from "direct" only by
        // the running flag.
        return new JSONObject().put("host", host).put("vpn", new JSONObject().put("ok", running && ok))
                .put("direct", new JSONObject().put("ok", ok)).toString();
    }

    static boolean load() throws Exception {
        File f = dataDir == null ? null : new File(dataDir, "servers.json");
        if (f == null || !f.isFile()) return false;
        locations = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getJSONArray("locations");
        if (find(chosen) == null) chosen = locations.length() > 0 ? locations.getJSONObject(0).getString("name") : "";
        return true;
    }

    static JSONObject find(String name) throws Exception {
        for (int i = 0; i < locations.length(); i++) {
            if (locations.getJSONObject(i).getString("name").equals(name)) return locations.getJSONObject(i);
        }
        return null;
    }

    /** The quickest server of the location in ms, or -1 when none answers. */
    static long ping(JSONObject location) throws Exception {
        long best = -1;
        JSONArray servers = location.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            long ms = connectMs(servers.getJSONObject(i));
            if (ms >= 0 && (best < 0 || ms < best)) best = ms;
        }
        return best;
    }

    static long connectMs(JSONObject server) {
        long t0 = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server.getString("host"), server.getInt("port")), 1500);
            return (System.nanoTime() - t0) / 1_000_000;
        } catch (Exception e) {
            return -1;
        }
    }

    static double mbits(long bytes, long nanos) {
        return Math.round(bytes * 8.0 / Math.max(1, nanos) * 1000.0 * 10) / 10.0;
    }
}
