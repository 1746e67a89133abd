import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: "Continue?" in play; YES plays on, NO leaves to the menu. */
public class PauseTest {

    @Test
    public void pauseAsksToContinue() throws Exception {
        Phone.startPlay(false);
        Phone.tap('0');
        Object prompt = Phone.awaitScreen("MenuScreen", 5);
        assertEquals("Continue?", Phone.call("TextRenderer", "getMessage", Phone.num(prompt, "titleKey")));
        Phone.tap('5');
        Phone.awaitState(1);

        Phone.tap(Phone.SOFT_LEFT);
        Phone.awaitScreen("MenuScreen", 5);
        Phone.tap('6');
        Phone.tap('5');
        Phone.awaitScreen("MenuScreen", 0);
    }
}
