/*
 * Starts level 0 through the story page and the Ready? card. It then checks the level, lives of
 * 10, the hero at startX, and that state is still 1 after three seconds of play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: PLAY. */
public class PlayTest {

    @Test
    public void playStartsLevelZeroAfterTheStoryAndTheReadyCard() throws Exception {
        Object game = Phone.startPlay(false);
        assertEquals(0, Phone.num("Simulator", "level"));
        assertEquals(10, Phone.num("SplashScreen", "level"));
        Object hero = Phone.get(game, "player");
        assertEquals(Phone.num(hero, "startX"), Phone.num(hero, "x"));
        Thread.sleep(3000);
        assertEquals(1, Phone.num("Simulator", "state"));
    }
}
