/*
 * One game is shared by both tests. Each step drives GameCanvas key events and checks the hero's
 * fields, waiting for priority 2 between moves so that the next key starts from the value each
 * move returns to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: run, dash, jump, descend, dodge, guard and strike, camera. */
public class HeroControlsTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.startPlay(false);
    }

    @Test
    public void theKeysMoveTheHero() throws Exception {
        Object game = Phone.game();
        final Object hero = Phone.get(game, "player");
        int x = Phone.num(hero, "x");

        Phone.press('6');
        Thread.sleep(500);
        assertEquals(2, Phone.num(hero, "kind"));
        assertTrue(Phone.num(hero, "x") > x + 20);
        Phone.release('6');
        // a quick second tap on the same side dashes
        Phone.press('6');
        Phone.release('6');
        Phone.press('6');
        assertEquals(23, Phone.num(hero, "priority"));
        Phone.release('6');
        Phone.awaitValue(hero, "priority", 2);

        Phone.tap('2');
        Phone.await("the hero rises", new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num(hero, "y") < 200;
            }
        }, 3000);
        // A landing is detected by y returning to 240, the ground line in this level.
        Phone.awaitValue(hero, "y", 240);

        Phone.tap('7');
        assertEquals(1, Phone.num(hero, "kind"));
        Phone.awaitValue(hero, "priority", 2);

        // 5 guards while held and strikes when released
        Phone.press('5');
        Phone.awaitValue(hero, "priority", 18);
        Phone.release('5');
        assertEquals(14, Phone.num(hero, "priority"));

        Phone.tap('*');
        assertSame(Phone.get(hero, "opponent"), Phone.get(game, "cameraTarget"));
        Phone.tap('*');
        assertSame(hero, Phone.get(game, "cameraTarget"));
    }

    @Test
    public void eightDescendsOnlyThroughAPlatform() throws Exception {
        final Object hero = Phone.hero();
        // under the platform (columns 11 to 13, two rows over the ground)
        Phone.set(hero, "x", 400);
        Phone.awaitValue(hero, "priority", 2);
        // On plain ground, '8' only sets priority 1 and y stays at 240. From the platform top at y
        // 176, which is 64 pixels or two 32-pixel rows up, it sets priority 24 and the hero drops
        // back to 240.
        Phone.tap('8');
        assertEquals(1, Phone.num(hero, "priority"));
        assertEquals(240, Phone.num(hero, "y"));
        Phone.tap('2');
        Phone.awaitValue(hero, "y", 176);
        Phone.awaitValue(hero, "priority", 2);
        Phone.tap('8');
        assertEquals(24, Phone.num(hero, "priority"));
        Phone.awaitValue(hero, "y", 240);
    }
}
