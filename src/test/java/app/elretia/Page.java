package app.elretia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** MainActivity as the host starts it, and the page's side of its VFFApp listener. */
public final class Page {
    public static final String ORIGIN = "https://app.vpnportal.example";
    public final MainActivity activity;
    /** Every reply and event that the app sent to the page, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public final Consumer<String> replies = received::add;
    private int nextId;

    public Page() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public boolean post(String text, String origin, boolean mainFrame) {
        return SupportLibReflectionUtil.postMessage(activity.web, "VFFApp", text, origin, mainFrame, replies);
    }

    /** Posts a command as the page does and waits for its reply. */
    public JSONObject ask(String op, String arg) throws Exception {
        int id = ++nextId;
        post(new JSONObject().put("id", id).put("op", op).put("arg", new JSONObject(arg)).toString(), ORIGIN, true);
        return new JSONObject(await("\"id\":" + id + ",")).getJSONObject("res");
    }

    /** Waits, running the main looper, until the app sends a message containing the given text. */
    public String await(String part) throws Exception {
        for (int i = 0; i < 1000; i++) {
            for (String s : received) if (s.contains(part)) return s;
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        throw new AssertionError("no message with " + part + " in " + received);
    }
}
