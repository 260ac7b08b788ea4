/*
 * Robolectric tests of the page's message bridge into MainActivity, plus its asset request
 * resolver. Commands are posted through Page in the same way the web page posts them, and each
 * reply is matched to its command by id. Device.reset runs before and after each test, so no
 * service or cached state crosses tests.
 */
package app.elretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.VffSettings;
import unnamed.VpnHelper;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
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

    @Test
    public void stateIsAnsweredThroughTheListenerAndPushedAsAnEvent() throws Exception {
        // The ask reply carries the state, and the same value is also pushed on its own as a state
        // event.
        JSONObject res = page.ask("state", "{}");
        assertEquals("off", res.getString("state"));
        assertTrue(page.await("\"ev\":\"state\"").contains("\"state\":\"off\""));
    }

    @Test
    public void messagesTheCodeDropsGetNoReply() throws Exception {
        // Four messages the bridge must drop: text that isn't JSON, a foreign origin, a subframe,
        // and the portal's host over plain http.
        page.post("not json", Page.ORIGIN, true);
        page.post("{\"id\":7,\"op\":\"state\",\"arg\":{}}", "https://elsewhere.example", true);
        page.post("{\"id\":8,\"op\":\"state\",\"arg\":{}}", Page.ORIGIN, false);
        page.post("{\"id\":9,\"op\":\"state\",\"arg\":{}}", "http://app.vpnportal.example", true);
        // An unknown op still gets an error reply, which shows the bridge answers well-formed
        // messages from the right origin.
        assertEquals("неизвестная команда", page.ask("nope", "{}").getString("error"));
        // None of ids 7, 8 or 9 may appear in a reply; the comma after the digit keeps ids such as
        // 70 or 91 from matching.
        for (String s : page.received) assertFalse(s, s.matches(".*\"id\":[789],.*"));
    }

    @Test
    public void statusCommandsAnswerFromTheAppsOwnState() throws Exception {
        assertEquals("vpn", page.ask("check", "{}").getJSONArray("list").getJSONObject(0).getString("id"));
        assertTrue(page.ask("traffic", "{}").has("at"));
        // This unsigned build reports itself as not genuine.
        assertFalse(page.ask("security", "{}").getBoolean("genuine"));
        VpnHelper.appendLog("первая строка");
        assertTrue(page.ask("log", "{}").getString("text").endsWith("первая строка"));
        assertTrue(page.ask("log.clear", "{}").getBoolean("ok"));
        assertEquals("", page.ask("log", "{}").getString("text"));
        assertTrue(page.ask("sysvpn", "{}").getBoolean("ok"));
        // Waits for a reply, then idles the main looper so the settings activity that sysvpn posts
        // is actually started.
        page.await("\"id\":");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(page.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void remindSchedulesTheTwoNotificationsBeforeTheEnd() throws Exception {
        long end = System.currentTimeMillis() + 10 * 86_400_000L;
        // An end ten days away leaves room for both reminders, so two alarms are set.
        assertTrue(page.ask("remind", "{\"until\":" + end + "}").getBoolean("ok"));
        AlarmManager am = Device.context().getSystemService(AlarmManager.class);
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        // With remind off, the same command leaves no alarm scheduled.
        VffSettings.applySetting(Device.context(), new JSONObject().put("key", "remind").put("value", false));
        page.ask("remind", "{\"until\":" + end + "}");
        assertNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void pageIsServedFromTheAssetsAndPathsLeavingItAreRefused() throws Exception {
        WebResourceResponse index = page.activity.resolveRequest("/", false);
        assertEquals(200, index.getStatusCode());
        assertTrue(new String(index.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<script src=\"app.js\">"));
        assertTrue(index.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self';"));
        assertEquals("text/javascript", page.activity.resolveRequest("/app.js", false).getMimeType());
        // A path that climbs out of the asset root gets 404, just as a missing file does.
        assertEquals(404, page.activity.resolveRequest("/../AndroidManifest.xml", false).getStatusCode());
        assertEquals(404, page.activity.resolveRequest("/missing.css", false).getStatusCode());
    }
}
