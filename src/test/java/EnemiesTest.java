/*
 * Both tests share one game that is started once. Each test sets the hero's x directly to reach an
 * enemy's spawn, then polls fields through Phone until the behaviour shows, and fails on timeout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: enemies spawn, walk up, strike, take blows, die and stay dead; the archer shoots. */
public class EnemiesTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.startPlay(false);
    }

    @Test
    public void aNinjaWalksUpAndDiesForGood() throws Exception {
        final Object hero = Phone.hero();
        Phone.set(hero, "x", 850);
        // awaitEnemy returns the first in-play chaser of type 0. Its x at that moment is the
        // reference for the 20-pixel walk-up check.
        final Object ninja = Phone.awaitEnemy(0);
        final int spawnX = Phone.num(ninja, "x");
        Phone.await("the ninja walks up", new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num(ninja, "x") < spawnX - 20;
            }
        }, 5000);
        assertSame(ninja, Phone.get(hero, "opponent"));
        int health = Phone.num(ninja, "health");
        // Every poll taps '5', so the hero keeps striking until the ninja's priority reaches 12,
        // the value this test takes as the fall. The health read just before proves the blows
        // landed.
        Phone.await("the ninja falls to the hero's blows", new Phone.Check() {
            public boolean holds() throws Exception {
                Phone.tap('5');
                return Phone.num(ninja, "priority") == 12;
            }
        }, 15000);
        assertTrue(Phone.num(ninja, "health") < health);

        // out of range the dead ninja's record is spent, and it does not come back
        int record = Phone.num(ninja, "enemyIndex");
        Phone.set(hero, "x", 200);
        Phone.await("the dead ninja leaves", new Phone.Check() {
            public boolean holds() throws Exception {
                return !(Boolean) Phone.get(ninja, "ready");
            }
        }, 5000);
        // Returning to 850 after the ninja has been released gives its spawn a second to fire
        // again. The record's spawnStates entry staying 1 and inPlay staying false show that it
        // did not.
        Phone.set(hero, "x", 850);
        Thread.sleep(1000);
        assertEquals(1, ((short[]) Phone.get("Simulator", "spawnStates"))[record]);
        assertFalse((Boolean) Phone.get(ninja, "inPlay"));
    }

    @Test
    public void theArcherShootsArrows() throws Exception {
        Phone.set(Phone.hero(), "x", 1100);
        // facing right, the camera leads toward the archer
        Phone.tap('6');
        Phone.awaitEnemy(1);
        Phone.await("an arrow in flight", new Phone.Check() {
            public boolean holds() throws Exception {
                // Any in-play entry of the game's projectiles array passes, whichever slot the
                // arrow took.
                for (Object arrow : (Object[]) Phone.get(Phone.game(), "projectiles")) {
                    if ((Boolean) Phone.get(arrow, "inPlay")) {
                        return true;
                    }
                }
                return false;
            }
        }, 15000);
    }
}
