/*
 * The tests share one title menu, started with effects on, and reach each page through Phone.pick.
 * Cursor moves are animated, so awaitCursor also waits for scrollDir to return to 0 before the
 * next key is sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 to 5: the title menu, EFFECTS, HELP and CREDITS. */
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMenu(true);
    }

    private static void awaitCursor(final Object menu, final int cursor) throws Exception {
        Phone.await("the cursor on " + cursor, new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num(menu, "cursor") == cursor && Phone.num(menu, "scrollDir") == 0;
            }
        }, 5000);
    }

    @Test
    public void theFirstKeyUnlocksAndTheListScrollsInALoop() throws Exception {
        Object menu = Phone.awaitScreen("MenuScreen", 0);
        // Clearing inputReady locks the menu again. The first DOWN then only unlocks it, and the
        // cursor stays on 0.
        Phone.set(menu, "inputReady", false);
        Phone.tap(Phone.DOWN);
        assertTrue((Boolean) Phone.get(menu, "inputReady"));
        assertEquals(0, Phone.num(menu, "cursor"));
        Phone.tap(Phone.DOWN);
        awaitCursor(menu, 1);
        Phone.tap(Phone.UP);
        awaitCursor(menu, 0);
        // With six entries the list wraps: '2' from entry 0 goes to 5, and '8' from 5 goes back to
        // 0, which matches the modulo 6 in Phone.pick.
        Phone.tap('2');
        awaitCursor(menu, 5);
        Phone.tap('8');
        awaitCursor(menu, 0);
    }

    @Test
    public void effectsOnAndOff() throws Exception {
        Phone.pick(4);
        Object menu = Phone.top();
        // EFFECTS places the cursor on 6, past the six title entries. '8' moves it to 7, and '5'
        // there turns sound and vibration off, clears GameUtil.player and returns the cursor to 0.
        // Picking again and answering on 6 turns both back on.
        assertEquals(6, Phone.num(menu, "cursor"));
        Phone.tap('8');
        awaitCursor(menu, 7);
        Phone.tap('5');
        assertEquals(0, Phone.num(menu, "cursor"));
        assertFalse((Boolean) Phone.get("GameUtil", "soundOn"));
        assertFalse((Boolean) Phone.get("GameUtil", "vibrateOn"));
        assertNull(Phone.get("GameUtil", "player"));

        Phone.pick(4);
        Phone.tap('5');
        assertTrue((Boolean) Phone.get("GameUtil", "soundOn"));
        assertTrue((Boolean) Phone.get("GameUtil", "vibrateOn"));
        assertEquals(6, Phone.num(menu, "visibleItems"));
    }

    @Test
    public void helpScrollsByKeysAndASoftKeyReturns() throws Exception {
        Phone.pick(2);
        final Object menu = Phone.awaitScreen("MenuScreen", 2);
        // On the help page, '2' raises textScroll and '8' brings it back down to 0.
        Phone.tap('2');
        Phone.await("the help scrolled", new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num(menu, "textScroll") > 20;
            }
        }, 5000);
        Phone.tap('8');
        Phone.awaitValue(menu, "textScroll", 0);
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(0, Phone.num(menu, "screenId"));
    }

    @Test
    public void creditsScrollBackToTheMenuByThemselves() throws Exception {
        Phone.pick(3);
        Object menu = Phone.awaitScreen("MenuScreen", 1);
        assertNotNull(menu);
        // The credits need no key: the test only waits, for up to a minute, for the top page to
        // become 0, then checks that textScroll has reached scrollLimit.
        Phone.await("the credits end", new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num(Phone.top(), "screenId") == 0;
            }
        }, 60000);
        assertTrue(Phone.num(menu, "textScroll") >= Phone.num(menu, "scrollLimit"));
    }
}
