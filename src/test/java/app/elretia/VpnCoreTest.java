/*
 * Tests the VPN core end to end inside Robolectric. Setup opens two local server sockets standing
 * for a Netherlands location and a Germany location, writes them as the server list and opens a
 * Page. Each test drives the app through page requests, service intents, ServiceTask runs and
 * Device helpers. It then checks VpnHelper's state and network name, the active config, whether
 * Vffxray is running, page events and notifications. Closing one socket makes that location
 * unreachable, which is how pings and health checks are made to fail.
 */
package app.elretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowVpnService;

import app.elretia.core.vffxray.Vffxray;
import unnamed.FileUtils;
import unnamed.JsonTimeSetter;
import unnamed.ServiceTask;
import unnamed.StateStore;
import unnamed.VffSettings;
import unnamed.VpnController;
import unnamed.VpnHelper;

@RunWith(RobolectricTestRunner.class)
public class VpnCoreTest {
    /**
     * Each socket's port is written into its location, so the port in the active config shows
     * which location is in use.
     */
    ServerSocket nl, de;
    Page page;

    @Before
    public void start() throws Exception {
        Device.reset();
        nl = Device.server();
        de = Device.server();
        Device.writeServers(Device.location("Нидерланды", "NL", nl.getLocalPort()), Device.location("Германия", "DE", de.getLocalPort()));
        page = new Page();
        Device.behindSignatureCheck();
    }

    @After
    public void stop() throws Exception {
        Device.reset();
        nl.close();
        de.close();
    }

    void connect() throws Exception {
        // A null prepare result makes VpnService report consent as already given, so connect goes
        // straight on without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        assertTrue(page.ask("connect", "{}").getBoolean("ok"));
        Device.awaitState("on");
    }

    String activeConfig() {
        // The first server's port in this file tells which socket, and so which location, the
        // tunnel was set up for.
        return FileUtils.readText(new File(Device.context().getFilesDir(), "active.json"));
    }

    @Test
    public void connectAsksConsentThenStartsTheServiceWithTheChosenLocationsConfig() throws Exception {
        // Consent has not been given yet, so connect still answers ok while the state waits at
        // "connecting" behind the consent screen.
        JSONObject res = page.ask("connect", "{}");
        assertTrue(res.toString(), res.getBoolean("ok"));
        assertEquals("connecting", VpnHelper.getVpnState());
        ShadowActivity.IntentForResult consent = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(7301, consent.requestCode);
        // RESULT_OK delivered to the activity lets the connect finish, using the first listed
        // location.
        shadowOf(page.activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Device.awaitState("on");
        assertEquals("Нидерланды", VpnHelper.getNetworkName());
        assertEquals(nl.getLocalPort(), new JSONObject(activeConfig()).getJSONArray("servers").getJSONObject(0).getInt("port"));
        assertTrue(Vffxray.running());
        assertTrue(page.await("\"state\":\"on\"").contains("\"name\":\"Нидерланды\""));
        // The state poller turns "on" into "off" once no VPN network has been seen for 6 s.
        page.activity.vpnMissingSince = System.currentTimeMillis() - 7000;
        // One simulated second lets the poller run. The state stays "on" because the VPN network
        // the builder shadow published is still listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("on", VpnHelper.getVpnState());
        assertChecks("\"dns\",\"ok\":true", "\"v4\",\"ok\":true", "\"v6\",\"ok\":true");
        page.ask("disconnect", "{}");
        Device.deliverServiceIntents();
        // After reconnecting with the tailscale option on, the dns and v4 checks fail while v6
        // still passes.
        page.ask("opts.set", "{\"key\":\"tailscale\",\"value\":true}");
        connect();
        assertChecks("\"dns\",\"ok\":false", "\"v4\",\"ok\":false", "\"v6\",\"ok\":true");
    }

    void assertChecks(String... rows) throws Exception {
        String list = page.ask("check", "{}").getJSONArray("list").toString();
        // Rows are matched as text within the list, so their order is not checked, but each row
        // must begin its object with its id.
        for (String row : rows) assertTrue(list, list.contains("{\"id\":" + row));
    }

    @Test
    public void refusedConsentEndsInTheCodesError() throws Exception {
        page.ask("connect", "{}");
        ShadowActivity.IntentForResult consent = shadowOf(page.activity).getNextStartedActivityForResult();
        // A cancelled consent result gives the error state, and the page receives an event with
        // state "off" carrying the same message.
        shadowOf(page.activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals("error:Нужно разрешить VPN", VpnHelper.getVpnState());
        assertTrue(page.await("Нужно разрешить VPN").contains("\"state\":\"off\""));
    }

    @Test
    public void disconnectStopsTheCoreAndTheService() throws Exception {
        connect();
        assertTrue(page.ask("disconnect", "{}").getBoolean("ok"));
        Device.deliverServiceIntents();
        assertEquals("off", VpnHelper.getVpnState());
        assertFalse(Vffxray.running());
        // The shadow records that the service stopped itself after the disconnect intent.
        assertTrue(shadowOf(Device.service.get()).isStoppedBySelf());
        // A stop that comes while a slow connect is still on the worker leaves no core or tunnel.
        connect();
        VffVpnService service = Device.service.get();
        CountDownLatch slow = new CountDownLatch(1);
        // The latch blocks the service's single worker, so the start and then the stop queue up
        // behind it.
        service.worker.execute(() -> { try { slow.await(); } catch (InterruptedException ignored) {} });
        VpnHelper.startVpn(Device.context());
        Device.deliverServiceIntents();
        page.ask("disconnect", "{}");
        Device.deliverServiceIntents();
        slow.countDown();
        // Submitting an empty task and waiting on it lasts until everything queued before it has
        // run, so the state checks see the end of the race.
        service.worker.submit(() -> {}).get();
        assertEquals("off", VpnHelper.getVpnState());
        assertFalse(Vffxray.running());
        assertNull(service.tunnelFd);
    }

    @Test
    public void aStorageKeyWhoseKeystoreEntryIsGoneIsMadeAnew() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // With the key entry deleted, loadStorageKey must make a new key; getting the same bytes
        // on a second call shows the new key was stored.
        keyStore.deleteEntry("vff_storage_v1");
        byte[] key = VpnController.loadStorageKey(Device.context());
        assertArrayEquals(key, VpnController.loadStorageKey(Device.context()));
    }

    @Test
    public void pauseStopsTheTunnelUntilItsDeadlineAndResumesAfterIt() throws Exception {
        assertEquals("Сначала подключите VPN", page.ask("pause", "{}").getString("error"));
        connect();
        long before = System.currentTimeMillis();
        // The request asks for 500 minutes, but the deadline lands 240 minutes ahead: between
        // before + 14,400,000 ms and the clock after the call plus 14,400,000 ms.
        assertTrue(page.ask("pause", "{\"min\":500}").getBoolean("ok"));
        Device.awaitState("paused");
        assertFalse(Vffxray.running());
        long until = StateStore.getPauseUntil();
        assertTrue(until >= before + 240 * 60_000L && until <= System.currentTimeMillis() + 240 * 60_000L);
        // The state is rewritten with the current time, so ServiceTask code 5 finds the pause due,
        // resumes the tunnel and resets pauseUntil to 0.
        StateStore.updateState(new JsonTimeSetter(System.currentTimeMillis(), (byte) 0));
        new ServiceTask(Device.service.get(), (byte) 5).run();
        Device.awaitState("on");
        assertEquals(0, StateStore.getPauseUntil());
    }

    @Test
    public void locationsAreListedChosenForgottenPingedAndTheBestPicked() throws Exception {
        // Germany's socket is closed before the list is read. It stays listed, but its ping gives
        // -1.
        de.close();
        JSONObject list = page.ask("list", "{}");
        assertEquals(2, list.getJSONArray("list").length());
        // With nothing chosen yet, the first location is reported as chosen.
        assertEquals("Нидерланды", list.getString("chosen"));
        assertEquals("Германия", page.ask("locations", "{}").getJSONArray("list").getJSONObject(1).getString("name"));
        assertEquals("Нет такой локации", page.ask("choose", "{\"name\":\"Марс\"}").getString("error"));
        assertEquals("Германия", page.ask("choose", "{\"name\":\"Германия\"}").getString("chosen"));
        JSONObject ping = page.ask("ping", "{}");
        assertTrue(ping.getJSONArray("list").getJSONObject(0).getLong("ms") >= 0);
        assertEquals(-1, ping.getJSONArray("list").getJSONObject(1).getLong("ms"));
        // best picks the reachable Netherlands even though Germany was chosen.
        assertEquals("Нидерланды", page.ask("best", "{}").getString("chosen"));
        assertTrue(page.ask("forget", "{}").getBoolean("ok"));
        // forget leaves chosen as an empty string, not a missing key.
        assertEquals("", page.ask("list", "{}").getString("chosen"));
    }

    @Test
    public void speedTestRunsOnlyWhileConnectedAndIsReadBack() throws Exception {
        // A speed test started while disconnected runs nothing, so speed.get answers with the
        // not-connected error.
        page.ask("speed.start", "{}");
        Device.deliverServiceIntents();
        assertEquals("Сначала подключите VPN", page.ask("speed.get", "{}").getString("error"));
        connect();
        page.ask("speed.start", "{}");
        Device.deliverServiceIntents();
        JSONObject speed = page.ask("speed.get", "{}");
        // The loop polls at most 300 times, 20 ms apart, about 6 s in all, until the test is no
        // longer busy and an upload figure exists.
        for (int i = 0; i < 300 && (speed.optBoolean("busy") || !speed.has("up")); i++) {
            Thread.sleep(20);
            speed = page.ask("speed.get", "{}");
        }
        // Below 1 Tbit/s: the 1 MiB upload is timed on the real clock.
        assertTrue(speed.toString(), speed.getDouble("up") > 0 && speed.getDouble("up") < 1_000_000);
        assertEquals("Нидерланды", speed.getString("loc"));
    }

    @Test
    public void siteCheckAndLeakTestAreStoredForThePage() throws Exception {
        connect();
        // The site check targets Germany's port over the connected tunnel; the loop waits, again
        // for about 6 s at most, for the vpn part of the result.
        page.ask("diag.start", "{\"kind\":\"site\",\"host\":\"127.0.0.1:" + de.getLocalPort() + "\"}");
        Device.deliverServiceIntents();
        JSONObject diag = page.ask("diag.get", "{}");
        for (int i = 0; i < 300 && !diag.has("vpn"); i++) {
            Thread.sleep(20);
            diag = page.ask("diag.get", "{}");
        }
        assertEquals("site", diag.getString("kind"));
        assertTrue(diag.getJSONObject("vpn").getBoolean("ok"));
        // A diagnostic started with kind "dns" is stored with kind "leak", which is what the loop
        // waits for.
        page.ask("diag.start", "{\"kind\":\"dns\"}");
        Device.deliverServiceIntents();
        for (int i = 0; i < 300 && !diag.getString("kind").equals("leak"); i++) {
            Thread.sleep(20);
            diag = page.ask("diag.get", "{}");
        }
        assertTrue(diag.getBoolean("ok"));
    }

    @Test
    public void serviceActionsToggleStopPortalAndRevoke() throws Exception {
        Intent start = new Intent(Device.context(), VffVpnService.class);
        Device.context().startService(new Intent(start).setAction("app.elretia.START"));
        Device.deliverServiceIntents();
        // START with no profile yet sets an error state instead of connecting.
        assertEquals("error:нет профиля — откройте приложение", VpnHelper.getVpnState());
        connect();
        Device.context().startService(new Intent(start).setAction("app.elretia.TOGGLE"));
        Device.awaitState("off");
        Device.context().startService(new Intent(start).setAction("app.elretia.TOGGLE"));
        Device.awaitState("on");
        // PORTAL pauses the tunnel and stops the core, and a later START brings it back to "on".
        Device.context().startService(new Intent(start).setAction("app.elretia.PORTAL"));
        Device.awaitState("paused");
        assertFalse(Vffxray.running());
        Device.context().startService(new Intent(start).setAction("app.elretia.START"));
        Device.awaitState("on");
        // onRevoke is called directly and sets "off" at once, with no intent to deliver.
        Device.service.get().onRevoke();
        assertEquals("off", VpnHelper.getVpnState());
        // STOP while already off leaves the state "off".
        Device.context().startService(new Intent(start).setAction("app.elretia.STOP"));
        Device.deliverServiceIntents();
        assertEquals("off", VpnHelper.getVpnState());
    }

    @Test
    public void healthCheckSwitchesToAReserveAfterThreeFailures() throws Exception {
        connect();
        nl.close();
        ServiceTask health = new ServiceTask(Device.service.get(), (byte) 1);
        // Two failed health runs keep Netherlands; only the third one switches.
        health.run();
        health.run();
        assertEquals("Нидерланды", VpnHelper.getNetworkName());
        health.run();
        Device.awaitState("on");
        assertEquals("Германия", VpnHelper.getNetworkName());
        JSONObject switched = StateStore.readState().getJSONObject("switched");
        assertEquals("reserve", switched.getString("why"));
        // The switch is recorded in the state as "switched" with why "reserve", and the page gets
        // a switched event naming Germany.
        assertTrue(page.await("\"ev\":\"switched\"").contains("\"to\":\"Германия\""));
    }

    @Test
    public void subscriptionRefreshReconnectsWhenTheLocationChanged() throws Exception {
        connect();
        // The last refresh time is set 7 hours back (25,200,000 ms), so the refresh ServiceTask
        // code 3 treats it as due.
        VffSettings.putPref(Device.context(), "sub_last", String.valueOf(System.currentTimeMillis() - 7 * 3_600_000L));
        // The same location name now points at Germany's port, so only the port in the active
        // config shows that the refresh reconnected.
        Device.writeServers(Device.location("Нидерланды", "NL", de.getLocalPort()));
        new ServiceTask(Device.service.get(), (byte) 3).run();
        Device.deliverServiceIntents();
        Device.awaitState("on");
        assertEquals(de.getLocalPort(), new JSONObject(activeConfig()).getJSONArray("servers").getJSONObject(0).getInt("port"));
    }

    @Test
    public void trafficNotificationShowsTheSpeedWhileConnected() throws Exception {
        connect();
        ServiceTask traffic = new ServiceTask(Device.service.get(), (byte) 4);
        ShadowTrafficStats.setTotalRxBytes(1_000_000);
        ShadowTrafficStats.setTotalTxBytes(0);
        traffic.run();
        // Between the two runs, rx grows by 3,145,728 bytes (3 MiB) and tx by 30,720 bytes (30
        // KiB). The expected text matches these deltas spread over three seconds in 1024-based
        // units, with a comma as the decimal mark.
        ShadowTrafficStats.setTotalRxBytes(4_145_728);
        ShadowTrafficStats.setTotalTxBytes(30_720);
        traffic.run();
        NotificationManager nm = Device.context().getSystemService(NotificationManager.class);
        assertEquals("↓ 1,0 МБ/с   ↑ 10 КБ/с", String.valueOf(shadowOf(nm).getNotification(1).extras.getCharSequence("android.text")));
    }
}
