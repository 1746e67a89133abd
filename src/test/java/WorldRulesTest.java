/*
 * Checks the game's core rules by calling its private members through Phone, with play paused
 * behind a menu so nothing moves while values are read or set. pause starts play once for the
 * whole class, keeps the game, its map and its player in static fields, and opens the "Continue?"
 * menu with key 0. Each test then calls methods on those shared objects. Tests that borrow an
 * enemy or a gate take it out of play afterwards, and playOn closes the menu with key 5 at the
 * end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the play rests on, checked with the game held at its "Continue?" prompt. */
public class WorldRulesTest {
    /**
     * Shared by every test and set only in pause, so each test sees changes that earlier tests
     * left behind.
     */
    private static Object game;
    private static Object map;
    private static Object hero;

    @BeforeClass
    public static void pause() throws Exception {
        game = Phone.startPlay(false);
        map = Phone.get(game, "map");
        hero = Phone.get(game, "player");
        Phone.tap('0');
        Phone.awaitScreen("MenuScreen", 5);
    }

    /**
     * Key 5 closes the menu, and waiting for state 1 leaves the game running again after the last
     * test.
     */
    @AfterClass
    public static void playOn() throws Exception {
        Phone.tap('5');
        Phone.awaitState(1);
    }

    /**
     * Phone.call returns an Object, so numeric results are unboxed here; a method returning a
     * non-Number would throw ClassCastException.
     */
    private static int call(Object owner, String method, Object... args) throws Exception {
        return ((Number) Phone.call(owner, method, args)).intValue();
    }

    @Test
    public void tileCategoriesAndSurfaces() throws Exception {
        // the forest's ground, platform, deadly tile and empty cells
        assertEquals(0, call(map, "tileCategory", 3));
        assertEquals(6, call(map, "tileCategory", 1));
        assertEquals(9, call(map, "tileCategory", 10));
        assertTrue((Boolean) Phone.call(map, "isSolid", -1));
        assertFalse((Boolean) Phone.call(map, "isSolid", 3));
        // above the map is air, below it a floor
        assertEquals(-1, call(map, "tileCategory", call(map, "tileValue", 100, -5)));
        // Lookups outside the map do not fail: above it they give air (category -1) and below it a
        // floor (category 6).
        assertEquals(6, call(map, "tileCategory", call(map, "tileValue", 100, 300)));
        // the ground row (224 to 255) carries the feet at its middle
        assertEquals(240, call(map, "resolveMove", 100, 230));
        // tile 8 carries them 5 pixels under its top
        Phone.call(game, "setTile", 100, 230, (byte) 8);
        // With tile 8 the feet rest at 224 + 5 = 229 rather than the row's middle, 240; the next
        // line puts tile 3 back so later tests see plain ground.
        assertEquals(229, call(map, "resolveMove", 100, 230));
        Phone.call(game, "setTile", 100, 230, (byte) 3);
    }

    @Test
    public void collisionBoxesStandOnTheirBottomCentre() throws Exception {
        // Enemy 4 is placed at x 1000, and the hero is set 48 and then 49 pixels to its left to
        // find the edge where the boxes stop touching.
        Object enemy = ((Object[]) Phone.get(game, "chasers"))[4];
        Phone.call(enemy, "activate", 1000, 224, 0);
        Phone.set(hero, "x", 1000 - 48);
        Phone.set(hero, "y", 240);
        Phone.set(enemy, "y", 240);
        // 48-pixel frames touch at 48 apart
        assertTrue((Boolean) Phone.call(hero, "collidesWith", enemy, 0, 0));
        Phone.set(hero, "x", 1000 - 49);
        assertFalse((Boolean) Phone.call(hero, "collidesWith", enemy, 0, 0));
        Phone.set(hero, "x", 1000);
        // Vertically, a gap of 40 still touches (hero y 240, enemy 200) and a gap of 41 does not.
        Phone.set(enemy, "y", 200);
        assertTrue((Boolean) Phone.call(hero, "collidesWith", enemy, 0, 0));
        Phone.set(enemy, "y", 199);
        assertFalse((Boolean) Phone.call(hero, "collidesWith", enemy, 0, 0));
        // an arrow hits within the hero's first frame
        assertTrue((Boolean) Phone.call(hero, "containsPoint", 1024, 200, hero));
        assertFalse((Boolean) Phone.call(hero, "containsPoint", 1025, 200, hero));
        // Takes the enemy out of play again so it does not stay in the world that later tests and
        // play share.
        Phone.set(enemy, "ready", false);
        Phone.set(enemy, "inPlay", false);
    }

    @Test
    public void aFallingGateDropsAtMostATileAFrame() throws Exception {
        Object gate = null;
        // The gate is the last trigger that is not in play, so the test leaves active triggers
        // alone.
        for (Object trigger : (Object[]) Phone.get(game, "triggers")) {
            if (!(Boolean) Phone.get(trigger, "inPlay")) {
                gate = trigger;
            }
        }
        // from rest high over the forest's floor
        Phone.call(gate, "setType", 20 * 32, -400, 2);
        Phone.call(gate, "playFall");
        Phone.set(gate, "delay", 0);
        // The loop steps one frame at a time until y reaches 150 and checks each drop, so a single
        // step of more than 33 pixels fails the test.
        for (int y = Phone.num(gate, "y"); y < 150; y = Phone.num(gate, "y")) {
            Phone.call(gate, "updateFrame");
            // a tile's height, and the gate's one-pixel bob
            assertTrue(Phone.num(gate, "y") - y <= 32 + 1);
        }
        Phone.set(gate, "inPlay", false);
    }

    @Test
    public void rainRunsWhileAnyStreakIsInView() throws Exception {
        Object rain = Phone.type("RainEffect").getConstructor(int.class).newInstance(0);
        Phone.call(rain, "initParticles", Phone.num("Simulator", "cameraX") + 50,
                Phone.num("Simulator", "cameraY") + 50, 0, 0, 5, 20, 2, 0);
        Graphics g = Image.createImage(10, 10).getGraphics();
        int[] xs = (int[]) Phone.get(rain, "xs");
        // Streaks are pushed 10000 pixels off screen one at a time, and running must stay true
        // until the second one has left.
        xs[1] += 10000;
        Phone.call(rain, "drawParticles", g, 0, 0, 0, 0);
        assertTrue((Boolean) Phone.get(rain, "running"));
        xs[0] += 10000;
        Phone.call(rain, "drawParticles", g, 0, 0, 0, 0);
        assertFalse((Boolean) Phone.get(rain, "running"));
    }

    @Test
    public void theArcherAimsByScreenAngles() throws Exception {
        // Screen y grows downward, so (10, -10) is up and to the right: 45 degrees, counted
        // anticlockwise from +x.
        assertEquals(0, call(hero, "angleTo", 0, 0, 10, 0));
        assertEquals(45, call(hero, "angleTo", 0, 0, 10, -10));
        assertEquals(90, call(hero, "angleTo", 0, 0, 0, -10));
        assertEquals(180, call(hero, "angleTo", 0, 0, -10, 0));
        assertEquals(270, call(hero, "angleTo", 0, 0, 0, 10));
    }

    @Test
    public void enemiesTakeAFifthOfABlowAndNoneWhileHurt() throws Exception {
        Object enemy = ((Object[]) Phone.get(game, "chasers"))[3];
        Phone.call(enemy, "activate", 1200, 224, 1);
        Phone.set(enemy, "health", 10);
        // 19 / 5 truncates to 3, so health drops from 10 to 7, and priority becomes 10.
        Phone.call(enemy, "damage", 19);
        assertEquals(7, Phone.num(enemy, "health"));
        assertEquals(10, Phone.num(enemy, "priority"));
        // A second blow while priority is 10 changes nothing; only after idle does the next blow
        // (35) set priority 11.
        Phone.call(enemy, "damage", 19);
        assertEquals(7, Phone.num(enemy, "health"));
        Phone.call(enemy, "idle");
        Phone.call(enemy, "damage", 35);
        assertEquals(11, Phone.num(enemy, "priority"));
        Phone.set(enemy, "ready", false);
        Phone.set(enemy, "inPlay", false);
    }
}
