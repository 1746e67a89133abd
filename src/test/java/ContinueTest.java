/*
 * Plays level 0 to its gate with seven lives and saves. It then leaves through the pause prompt
 * and checks that menu entry 1 resumes the saved level with those lives.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: CONTINUE starts at the saved level with the saved lives. */
public class ContinueTest {

    @Test
    public void continueResumesTheSavedGame() throws Exception {
        Object game = Phone.startPlay(false);
        Phone.set("SplashScreen", "level", 7);
        Phone.set(game, "collectedCount", 2);
        Phone.set(Phone.get(game, "player"), "x", 56 * 32);
        // On page 8, "Save Game?", the key '5' answers yes. Later, '0' opens the pause prompt,
        // where '6' then '5' answers no.
        Phone.awaitScreen("MenuScreen", 8);
        Phone.tap('5');
        Phone.awaitState(4);
        Phone.tap('#');
        Phone.awaitState(1);
        Phone.tap('0');
        Phone.awaitScreen("MenuScreen", 5);
        Phone.tap('6');
        Phone.tap('5');

        Phone.pick(1);
        Phone.awaitState(4);
        assertEquals(1, Phone.num("Simulator", "level"));
        assertEquals(7, Phone.num("SplashScreen", "level"));
    }
}
