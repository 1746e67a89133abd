import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 10: the healing run, rice, Buddha, hearts and the gate. */
public class PickupsTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.startPlay(false);
    }

    @Test
    public void runningRightCollectsThePickups() throws Exception {
        final Object game = Phone.game();
        final Object hero = Phone.get(game, "player");
        int lives = Phone.num("SplashScreen", "level");
        // x 20 starts the hero left of column 3.
        Phone.set(hero, "x", 20);
        Phone.press('6');
        // trigger 0 at column 3 sets the hero on it for the healing run
        Phone.awaitValue(hero, "priority", 25);
        // Column 3's centre is 3 * 32 + 16 = 112.
        assertEquals(3 * 32 + 16, Phone.num(hero, "x"));
        // the run holds the hero until the key is let go
        Phone.release('6');
        Phone.awaitValue(hero, "priority", 2);
        Phone.press('6');
        // rice fills the energy bar, which starts the flash mode with its companion
        Phone.await("the flash mode", new Phone.Check() {
            public boolean holds() throws Exception {
                return (Boolean) Phone.get(hero, "flashing");
            }
        }, 10000);
        assertTrue((Boolean) Phone.get(Phone.get(game, "companion"), "inPlay"));
        // A life is gained on the way.
        Phone.awaitValue("SplashScreen", "level", lives + 1);
        // the heart at column 9 is the new checkpoint
        Phone.awaitValue(game, "collectedCount", 1);
        Phone.release('6');
        // 9 * 32 + 16 = 304, the centre of the heart's column.
        assertEquals(9 * 32 + 16, Phone.num(hero, "startX"));
    }

    @Test
    public void theGateOpensOnlyWithEveryHeart() throws Exception {
        final Object game = Phone.game();
        // One heart short, reaching the gate at column 56 (x 1792) only shows the hint.
        Phone.set(game, "collectedCount", 1);
        Phone.set(Phone.get(game, "player"), "x", 56 * 32);
        Phone.await("Some key is missing!", new Phone.Check() {
            public boolean holds() throws Exception {
                return (Boolean) Phone.get(game, "showHint");
            }
        }, 10000);
        Phone.set(game, "collectedCount", 2);
        // the gate opens and the level ends: "Save Game?", answered NO
        Phone.awaitScreen("MenuScreen", 8);
        Phone.tap('6');
        Phone.tap('5');
        Phone.awaitState(4);
        // After NO, play moves on to level 1 while record 0 reads 0.
        assertEquals(1, Phone.num("Simulator", "level"));
        assertEquals("0", Phone.record(0));
        // # resumes play for the later tests in this game.
        Phone.tap('#');
        Phone.awaitState(1);
    }
}
