/*
 * The four tests share one game, and two of them cost a life, then call restart to get back into
 * play. Lives are read from SplashScreen's level field, which restart waits to see drop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: blows and hard landings cost health; at 0, or on a deadly tile, a life is lost. */
public class HarmTest {

    @BeforeClass
    public static void play() throws Exception {
        Phone.startPlay(false);
    }

    /** Waits for the restart at the checkpoint and plays on. */
    private static void restart(Object hero, int lives) throws Exception {
        // The order matters: first the lives drop, then the Ready? card (state 4) shows with the
        // hero back at startX and health 50. Only after that does '#' resume play at state 1, as
        // Phone.play does.
        Phone.awaitValue("SplashScreen", "level", lives);
        Phone.awaitState(4);
        Phone.awaitValue(hero, "x", Phone.num(hero, "startX"));
        Phone.awaitValue(hero, "health", 50);
        Phone.tap('#');
        Phone.awaitState(1);
    }

    @Test
    public void blowsCostHealthAndAtZeroALifeIsLost() throws Exception {
        final Object hero = Phone.hero();
        int lives = Phone.num("SplashScreen", "level");
        Phone.set(hero, "x", 850);
        Phone.await("a ninja's blow", new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num(hero, "health") < 50;
            }
        }, 15000);
        // The struck hero is expected at priority 10. Setting health to 1 makes the next blow
        // reach 0, which is what costs the life.
        assertEquals(10, Phone.num(hero, "priority"));
        Phone.set(hero, "health", 1);
        restart(hero, lives - 1);
    }

    @Test
    public void aGuardFacingTheBlowBlocksIt() throws Exception {
        final Object hero = Phone.hero();
        Phone.set(hero, "x", 850);
        final Object ninja = Phone.awaitEnemy(0);
        Phone.await("the ninja targeted", new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.get(hero, "opponent") == ninja;
            }
        }, 5000);
        // the guard turns the hero to face the ninja, which then strikes at close range
        Phone.press('5');
        Phone.awaitValue(hero, "priority", 18);
        assertEquals(2, Phone.num(hero, "kind"));
        int health = Phone.num(hero, "health");
        // Placing the ninja 41 pixels right of the hero and calling meleeAttack directly produces
        // the blow at a known distance, without waiting on the ninja's own timing.
        Phone.set(ninja, "x", Phone.num(hero, "x") + 41);
        Phone.call(ninja, "meleeAttack");
        // the ninja recoils, and the guarding hero loses 2 health
        Phone.awaitValue(ninja, "priority", 22);
        assertEquals(18, Phone.num(hero, "priority"));
        assertEquals(health - 2, Phone.num(hero, "health"));
        Phone.release('5');
    }

    @Test
    public void aDeadlyTileCostsALife() throws Exception {
        Object hero = Phone.hero();
        int lives = Phone.num("SplashScreen", "level");
        // 18 * 32 + 16 is the middle of column 18, which this test takes as a deadly tile; no key
        // is pressed.
        Phone.set(hero, "x", 18 * 32 + 16);
        restart(hero, lives - 1);
    }

    @Test
    public void aHardLandingCostsHealth() throws Exception {
        final Object hero = Phone.hero();
        Phone.set(hero, "x", 200);
        // The hero falls 224 pixels from y 16 to the ground at y 240. The expected 45 is 5 below
        // the 50 that a restart gives.
        Phone.set(hero, "y", 16);
        Phone.awaitValue(hero, "y", 240);
        assertEquals(45, Phone.num(hero, "health"));
        assertTrue((Boolean) Phone.get(hero, "onGround"));
    }
}
