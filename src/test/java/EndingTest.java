import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: after the twelfth level, "CONGRATULATIONS, GAME COMPLETED", then the menu. */
public class EndingTest {

    @Test
    public void theLastGateEndsTheGame() throws Exception {
        // Level 11 is the twelfth and last; two hearts and column 56 reach its gate.
        Object game = Phone.startPlay(false, 11);
        Phone.set(game, "collectedCount", 2);
        Phone.set(Phone.get(game, "player"), "x", 56 * 32);
        Phone.awaitState(6);
        Phone.awaitScreen("MenuScreen", 0);
        assertEquals(0, Phone.num("Simulator", "level"));
    }
}
