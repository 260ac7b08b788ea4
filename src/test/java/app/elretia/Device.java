package app.elretia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.elretia.core.vffxray.Vffxray;
import keystore.StandInKeyStoreProvider;
import unnamed.AppUtil;
import unnamed.StateStore;
import unnamed.VpnController;
import unnamed.VpnHelper;

/** The system's part under Robolectric: servers on this machine, the core's setup, started services. */
public final class Device {
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A server on 127.0.0.1 that takes connections, reads what comes and closes. */
    public static ServerSocket server() throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                    in.transferTo(java.io.OutputStream.nullOutputStream());
                } catch (Exception ignored) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    public static JSONObject location(String name, String cc, int... ports) throws Exception {
        JSONArray servers = new JSONArray();
        for (int p : ports) servers.put(new JSONObject().put("host", "127.0.0.1").put("port", p));
        return new JSONObject().put("name", name).put("cc", cc).put("servers", servers);
    }

    public static void writeServers(JSONObject... locations) throws Exception {
        JSONObject data = new JSONObject().put("locations", new JSONArray(java.util.Arrays.asList(locations)));
        Files.write(new File(context().getFilesDir(), "servers.json").toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Does what VpnController.initialize does after its signature check, which an unsigned
     * package never passes, and leaves the state it leaves.
     */
    public static void behindSignatureCheck() throws Exception {
        Context ctx = context();
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new StandInKeyStoreProvider());
        VpnController.applyDnsServers(ctx);
        byte[] key = VpnController.loadStorageKey(ctx);
        Vffxray.init(ctx.getFilesDir().getPath(), key, VpnController.buildDeviceInfo(ctx));
        AppUtil.extractGeoAssets(ctx);
        Vffxray.setAssets(new File(ctx.getFilesDir(), "geo").getPath());
        VpnController.initialized = true;
    }

    static ServiceController<VffVpnService> service;

    /** Clears what outlives a test in this sandbox: the running service and the cached state. */
    public static void reset() {
        if (service != null) service.destroy();
        service = null;
        StateStore.lastModified = -1;
        VpnController.initialized = false;
        VpnHelper.cachedReady = null;
        unnamed.AppUpdater.status = "idle";
        unnamed.AppUpdater.errorMessage = "";
    }

    /** Delivers the service intents that the app started, as the system would; returns the service. */
    public static VffVpnService deliverServiceIntents() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() == null || !i.getComponent().getClassName().equals(VffVpnService.class.getName())) continue;
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) service = Robolectric.buildService(VffVpnService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
        return service == null ? null : service.get();
    }

    /** Runs the main looper and delivers service intents until the VPN state is the one given. */
    public static void awaitState(String state) throws Exception {
        for (int i = 0; i < 1000; i++) {
            deliverServiceIntents();
            if (VpnHelper.getVpnState().equals(state)) return;
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        throw new AssertionError("state " + VpnHelper.getVpnState() + ", not " + state + "; " + StateStore.readState());
    }
}
