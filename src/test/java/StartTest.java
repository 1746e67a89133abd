import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 1: logo, effects prompt, save store, loading, title screen. */
public class StartTest {

    @Test
    public void startReachesTheTitleMenuWithTheSaveStoreMade() throws Exception {
        Phone.start();
        // The effects prompt is the first MenuScreen to come up after the logo.
        Object prompt = Phone.awaitScreen("MenuScreen", 6);
        assertEquals("Turn on effects?", Phone.call("TextRenderer", "getMessage", Phone.num(prompt, "titleKey")));
        // the first run makes the two records: level 0 and the starting lives
        assertEquals(2, Phone.call("SaveStore", "getRecordCount"));
        assertEquals("0", Phone.record(0));
        assertEquals("10", Phone.record(1));

        // '6' moves the prompt's choice and '5' confirms it; with that choice sound and vibration
        // both stay off.
        Phone.tap('6');
        assertEquals(15, Phone.num(prompt, "selected"));
        Phone.tap('5');
        Object menu = Phone.awaitScreen("MenuScreen", 0);
        assertFalse((Boolean) Phone.get("GameUtil", "soundOn"));
        assertFalse((Boolean) Phone.get("GameUtil", "vibrateOn"));
        // locked until the first key: only the blinking prompt shows
        assertFalse((Boolean) Phone.get(menu, "inputReady"));
    }
}
