/*
 * Robolectric tests that drive the VPN app through the ways the system and the user reach it
 * outside the page: broadcasts, a receiver, the tile, the widget, shortcut activities and the
 * screen-lock prompt. Each test starts from a Device reset, a loopback server written as the only
 * location in servers.json, and the core set up as if the signature check had passed. Device
 * delivers the service intents the app fires, and awaitState polls until the VPN reaches the
 * expected state.
 */
package app.elretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import app.elretia.core.vffxray.Vffxray;
import unnamed.VffSettings;
import unnamed.VpnHelper;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    /**
     * Loopback server whose port is the sole entry in servers.json; it is closed after each test.
     */
    ServerSocket nl;
    Context ctx;

    @Before
    public void start() throws Exception {
        // Resetting first keeps a service or cached state from an earlier test in the same sandbox
        // from leaking in.
        Device.reset();
        ctx = Device.context();
        nl = Device.server();
        Device.writeServers(Device.location("Нидерланды", "NL", nl.getLocalPort()));
        // Leaves the controller marked initialized with the core and geo assets ready, so starts
        // can proceed.
        Device.behindSignatureCheck();
    }

    @After
    public void stop() throws Exception {
        // Destroys this test's service before its server socket closes.
        Device.reset();
        nl.close();
    }

    /**
     * Writes one boolean setting through VffSettings.applySetting as a {key, value} object.
     */
    void set(String key, boolean value) throws Exception {
        VffSettings.applySetting(ctx, new JSONObject().put("key", key).put("value", value));
    }

    @Test
    public void bootStartsTheVpnOnlyWithTheBootSettingAndAfterItWasOn() throws Exception {
        // A null prepare result makes VpnService.prepare report consent as granted, so the service
        // can start without an activity.
        ShadowVpnService.setPrepareResult(null);
        set("boot", false);
        // Records the VPN as on before the reboot; with boot off, this alone must not start it.
        ctx.getSharedPreferences("vff_opts", Context.MODE_MULTI_PROCESS).edit().putBoolean("was_on", true).apply();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()));
        ShadowLooper.idleMainLooper();
        // Leaves time for any asynchronous work from the receiver to request a service before the
        // test checks that none was started.
        Thread.sleep(300);
        assertNull(Device.deliverServiceIntents());
        set("boot", true);
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()));
        // With boot on and was_on still set, the same broadcast now brings the VPN up.
        Device.awaitState("on");
    }

    @Test
    public void reminderNotifiesWhileTheSubscriptionIsActive() {
        // An until in the past means the subscription is over, so notification 3 is never posted.
        new RemindReceiver().onReceive(ctx, new Intent().putExtra("until", System.currentTimeMillis() - 1));
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        assertNull(shadowOf(nm).getNotification(3));
        // An end one day ahead with d set to 1 should yield the one-day reminder text.
        new RemindReceiver().onReceive(ctx, new Intent().putExtra("until", System.currentTimeMillis() + 86_400_000L).putExtra("d", 1));
        assertEquals("Подписка заканчивается завтра — продлите, чтобы VPN не отключился",
                String.valueOf(shadowOf(nm).getNotification(3).extras.getCharSequence("android.text")));
    }

    @Test
    public void screenOffPausesAndUnlockResumesWithLockoff() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        VpnHelper.startVpn(ctx);
        unnamed.VpnController.ALT.prepareConfig(ctx, true);
        Device.awaitState("on");
        // With lockoff still unset, screen off leaves the VPN on.
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals("on", VpnHelper.getVpnState());
        set("lockoff", true);
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        // With lockoff on, screen off moves the state to sleep and stops the core.
        assertEquals("sleep", VpnHelper.getVpnState());
        assertFalse(Vffxray.running());
        // Unlocking brings the state back to on and restarts the core.
        ctx.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Device.awaitState("on");
        assertTrue(Vffxray.running());
    }

    @Test
    public void tileOpensTheAppWithoutConsentAndTogglesWithIt() throws Exception {
        VffTile tile = Robolectric.buildService(VffTile.class).create().get();
        unnamed.VpnController.ALT.prepareConfig(ctx, true);
        // Before setPrepareResult(null), the sandbox reports consent as missing, so the click
        // opens MainActivity and starts no service.
        tile.onClick();
        assertNull(Device.deliverServiceIntents());
        assertEquals(MainActivity.class.getName(), shadowOf(tile.getApplication()).getNextStartedActivity().getComponent().getClassName());
        ShadowVpnService.setPrepareResult(null);
        tile.onClick();
        Device.awaitState("on");
        // onStartListening refreshes the tile from the current state, which is active here.
        tile.onStartListening();
        assertEquals(android.service.quicksettings.Tile.STATE_ACTIVE, tile.getQsTile().getState());
        // A third click, now with the VPN on, turns it off.
        tile.onClick();
        Device.awaitState("off");
    }

    @Test
    public void widgetShowsTheStateAndItsButtonToggles() throws Exception {
        AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
        int id = shadowOf(awm).createWidget(VffWidget.class, R.layout.widget);
        View view = shadowOf(awm).getViewFor(id);
        // Before any start, the state label shows its off text.
        assertEquals("Отключено", ((android.widget.TextView) view.findViewById(R.id.w_state)).getText().toString());
        ShadowVpnService.setPrepareResult(null);
        unnamed.VpnController.ALT.prepareConfig(ctx, true);
        ctx.sendBroadcast(new Intent("app.elretia.W_TOGGLE").setClass(ctx, VffWidget.class));
        Device.awaitState("on");
        // The widget redraws after the state change rather than with it, so its view is polled up
        // to 100 times at 20 ms, about 2 seconds, before the final checks.
        for (int i = 0; i < 100; i++) {
            view = shadowOf(awm).getViewFor(id);
            if (((android.widget.TextView) view.findViewById(R.id.w_state)).getText().toString().equals("Защищено")) break;
            Thread.sleep(20);
        }
        assertEquals("Защищено", ((android.widget.TextView) view.findViewById(R.id.w_state)).getText().toString());
        // The location label shows the name of the only location written in start.
        assertEquals("Нидерланды", ((android.widget.TextView) view.findViewById(R.id.w_loc)).getText().toString());
    }

    @Test
    public void shortcutsActOnlyWithAutomationWhileLocalShortcutsAlwaysDo() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        unnamed.VpnController.ALT.prepareConfig(ctx, true);
        // With automation off, CONNECT from ShortcutActivity starts nothing.
        Robolectric.buildActivity(ShortcutActivity.class, new Intent("app.elretia.CONNECT")).create();
        assertNull(Device.deliverServiceIntents());
        set("automation", true);
        Robolectric.buildActivity(ShortcutActivity.class, new Intent("app.elretia.CONNECT")).create();
        Device.awaitState("on");
        Robolectric.buildActivity(ShortcutActivity.class, new Intent("app.elretia.DISCONNECT")).create();
        Device.awaitState("off");
        // The local shortcut actions toggle the VPN as well; automation is still on at this point.
        Robolectric.buildActivity(ShortcutLocalActivity.class, new Intent("app.elretia.SC_ON")).create();
        Device.awaitState("on");
        Robolectric.buildActivity(ShortcutLocalActivity.class, new Intent("app.elretia.SC_OFF")).create();
        Device.awaitState("off");
    }

    /**
     * Drains the activities started for a result until it finds request code 7302, the credential
     * prompt; earlier entries are consumed and dropped, and none found fails the test.
     */
    static org.robolectric.shadows.ShadowActivity.IntentForResult credentialPrompt(Activity activity) {
        for (org.robolectric.shadows.ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (r.requestCode == 7302) return r;
        }
        throw new AssertionError("no credential prompt");
    }

    @Test
    public void screenLockHidesThePageUntilTheDeviceCredentialIsGiven() throws Exception {
        // The lock setting is only accepted on a secure device; with biometrics unavailable, the
        // test expects the device credential prompt.
        shadowOf(ctx.getSystemService(android.app.KeyguardManager.class)).setIsDeviceSecure(true);
        set("lock", true);
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(
                ctx.getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(false);
        Page page = new Page();
        // With lock on, the web view starts hidden.
        assertEquals(View.INVISIBLE, page.activity.web.getVisibility());
        // Gaining window focus is what raises the prompt.
        page.activity.onWindowFocusChanged(true);
        org.robolectric.shadows.ShadowActivity.IntentForResult prompt = credentialPrompt(page.activity);
        assertEquals(7302, prompt.requestCode);
        shadowOf(page.activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, page.activity.web.getVisibility());
        // A second activity asks again on its own, and a cancelled prompt keeps the page hidden
        // and finishes the activity.
        Page other = new Page();
        other.activity.onWindowFocusChanged(true);
        shadowOf(other.activity).receiveResult(credentialPrompt(other.activity).intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.INVISIBLE, other.activity.web.getVisibility());
        assertTrue(other.activity.isFinishing());
    }
}
