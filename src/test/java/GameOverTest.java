import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: with no lives left, "GAME OVER", then the menu. */
public class GameOverTest {

    @Test
    public void theLastLifeLostEndsTheGame() throws Exception {
        Object game = Phone.startPlay(false);
        // With one life left, the deadly tile at column 18 ends the game.
        Phone.set("SplashScreen", "level", 1);
        Phone.set(Phone.get(game, "player"), "x", 18 * 32 + 16);
        Phone.awaitState(2);
        assertEquals(0, Phone.num("SplashScreen", "level"));
        Phone.awaitScreen("MenuScreen", 0);
    }
}
