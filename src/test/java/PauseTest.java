import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: "Continue?" in play; YES plays on, NO leaves to the menu. */
public class PauseTest {

    @Test
    public void pauseAsksToContinue() throws Exception {
        Phone.startPlay(false);
        // 0 pauses; page 5 is the Continue? prompt, and 5 answers YES.
        Phone.tap('0');
        Object prompt = Phone.awaitScreen("MenuScreen", 5);
        assertEquals("Continue?", Phone.call("TextRenderer", "getMessage", Phone.num(prompt, "titleKey")));
        Phone.tap('5');
        Phone.awaitState(1);

        // The left soft key opens the same prompt; 6 then 5 answers NO.
        Phone.tap(Phone.SOFT_LEFT);
        prompt = Phone.awaitScreen("MenuScreen", 5);
        // a soft key on the prompt leaves it waiting for the answer
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(5, Phone.num(prompt, "screenId"));
        Phone.tap('6');
        Phone.tap('5');
        Phone.awaitScreen("MenuScreen", 0);
    }
}
