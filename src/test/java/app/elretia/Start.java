package app.elretia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts the app, launches MainActivity, and each line of standard input is
 * posted through its VFFApp listener as the page would post it. Every reply and event is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        Page page = new Page();
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception ignored) {
            }
        });
        reader.start();
        int printed = 0;
        long lastActivity = System.currentTimeMillis();
        // After the end of input, it runs on until nothing has come back for two seconds.
        while (reader.isAlive() || !lines.isEmpty() || System.currentTimeMillis() - lastActivity < 2000) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line != null && !line.isBlank()) page.post(line, Page.ORIGIN, true);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            if (line != null || printed < page.received.size()) lastActivity = System.currentTimeMillis();
            while (printed < page.received.size()) System.out.println(page.received.get(printed++));
            System.out.flush();
        }
    }
}
