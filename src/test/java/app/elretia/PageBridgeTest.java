package app.elretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {
    @Test
    public void stateIsAnsweredThroughTheListenerAndPushedAsAnEvent() throws Exception {
        Page page = new Page();
        JSONObject res = page.ask("state", "{}");
        assertEquals("off", res.getString("state"));
        assertTrue(page.await("\"ev\":\"state\"").contains("\"state\":\"off\""));
    }
}
