import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: past the boss of a world's last level, "Save Game?", the next world. */
public class LevelEndTest {

    @Test
    public void theBossEndsTheLevelAndYesSavesIt() throws Exception {
        // Level 3, the fourth, is a world's last; at x 1360 its boss, type 2, spawns.
        Object hero = Phone.get(Phone.startPlay(false, 3), "player");
        Phone.set(hero, "x", 1360);
        final Object boss = Phone.awaitEnemy(2);
        Phone.set(boss, "health", 1);
        // the hero's blow, as Simulator deals it, until one lands outside the boss's hurt state
        Phone.await("the boss falls", new Phone.Check() {
            public boolean holds() throws Exception {
                Phone.call(boss, "damage", 19);
                return Phone.top().getClass().getName().equals("MenuScreen");
            }
        }, 15000);
        Phone.awaitScreen("MenuScreen", 8);
        Phone.tap('5');
        Phone.awaitState(4);
        // Record 0 holds the next level and record 1 the lives, still the starting 10.
        assertEquals("4", Phone.record(0));
        assertEquals("10", Phone.record(1));
        // the fifth level opens the second world
        assertEquals(4, Phone.num("Simulator", "level"));
        assertEquals(1, Phone.num("Simulator", "difficulty"));
    }
}
