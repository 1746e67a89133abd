import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator without a window, as the phone would, and reaches the
 * game's classes through the MIDlet's own class loader. Keys go in through GameCanvas.
 */
final class Phone {
    /**
     * These are negative codes for the left soft key and the arrows, passed as they are to
     * keyPressed; other keys go in as their characters.
     */
    static final int SOFT_LEFT = -6;
    static final int UP = -1;
    static final int DOWN = -2;

    /**
     * Set by start. Game classes must load through it, since the same name loaded by the test's
     * loader is a separate class with its own statics.
     */
    private static ClassLoader loader;

    interface Check {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet; returns once AppControl is the current MIDlet. */
    static void start() throws Exception {
        // Runs AppControl from target/classes with record stores kept in memory.
        Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "AppControl"});
        await("the MIDlet starts", new Check() {
            public boolean holds() {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                return midlet != null && midlet.getClass().getName().equals("AppControl");
            }
        }, 20000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Starts the MIDlet, answers the effects prompt and waits for the title menu. */
    static void startToMenu(boolean effects) throws Exception {
        start();
        // Page 6 is the effects prompt with the cursor on YES; 6 moves it to NO.
        awaitScreen("MenuScreen", 6);
        if (!effects) {
            tap('6');
        }
        tap('5');
        awaitScreen("MenuScreen", 0);
    }

    static Object startPlay(boolean effects) throws Exception {
        return startPlay(effects, 0);
    }

    /**
     * From the title menu: PLAY at the given level, the story skipped at level 0, play started by a
     * key release.
     */
    static Object startPlay(boolean effects, int level) throws Exception {
        startToMenu(effects);
        return play(level);
    }

    /** From the title menu, as startPlay. */
    static Object play(int level) throws Exception {
        set("Simulator", "level", level);
        tap('5');
        tap('5');
        // Level 0 first shows the story, page 7, which 5 skips.
        if (num("Simulator", "level") == 0) {
            awaitScreen("MenuScreen", 7);
            tap('5');
        }
        final Object game = awaitScreen("Simulator", -1);
        await("the Ready? card", new Check() {
            public boolean holds() throws Exception {
                // State 4 is the Ready? card; # starts play, which is state 1.
                return num("Simulator", "state") == 4;
            }
        }, 20000);
        tap('#');
        awaitState(1);
        return game;
    }

    static Object game() throws Exception {
        return awaitScreen("Simulator", -1);
    }

    static Object hero() throws Exception {
        return get(game(), "player");
    }

    /** The active enemy of that type, once one is spawned. */
    static Object awaitEnemy(final int type) throws Exception {
        final Object[] found = new Object[1];
        await("an enemy of type " + type, new Check() {
            public boolean holds() throws Exception {
                // The first enemy in play with that type wins; chasers is read anew on each poll.
                for (Object enemy : (Object[]) get(game(), "chasers")) {
                    if ((Boolean) get(enemy, "inPlay") && num(enemy, "enemyType") == type) {
                        found[0] = enemy;
                        return true;
                    }
                }
                return false;
            }
        }, 20000);
        return found[0];
    }

    /** Waits until an int field of an object (or class name) has the value. */
    static void awaitValue(final Object owner, final String name, final int value) throws Exception {
        await(name + " == " + value, new Check() {
            public boolean holds() throws Exception {
                return num(owner, name) == value;
            }
        }, 20000);
    }

    static void awaitState(final int state) throws Exception {
        await("game state " + state, new Check() {
            public boolean holds() throws Exception {
                return num("Simulator", "state") == state;
            }
        }, 20000);
    }

    /** On the title menu: unlocks it, scrolls the shorter way round to the entry and picks it. */
    static void pick(int entry) throws Exception {
        final Object menu = awaitScreen("MenuScreen", 0);
        if (!(Boolean) get(menu, "inputReady")) {
            tap('5');
        }
        while (num(menu, "cursor") != entry) {
            // Adding 6 keeps the difference positive before the modulo. From cursor 1 to entry 5,
            // steps = 4, so one 2 moves up to 0; then steps = 5 moves up to 5.
            int steps = (entry - num(menu, "cursor") + 6) % 6;
            final int next = (num(menu, "cursor") + (steps <= 3 ? 1 : 5)) % 6;
            tap(steps <= 3 ? '8' : '2');
            // Each step waits for the scroll to settle before the next key.
            await("the cursor on " + next, new Check() {
                public boolean holds() throws Exception {
                    return num(menu, "cursor") == next && num(menu, "scrollDir") == 0;
                }
            }, 5000);
        }
        tap('5');
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // getDeclaredField sees only the class's own fields, so the search climbs through the
        // superclasses.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of an object, or a static one when owner is a class name. */
    static Object get(Object owner, String name) throws Exception {
        if (owner instanceof String) {
            return field(type((String) owner), name).get(null);
        }
        return field(owner.getClass(), name).get(owner);
    }

    static int num(Object owner, String name) throws Exception {
        // Any Number field, byte to long, is narrowed by intValue; a Boolean field throws
        // ClassCastException.
        return ((Number) get(owner, name)).intValue();
    }

    /**
     * Field.set unboxes the value and only widens it, so an Integer cannot go into a short or byte
     * field.
     */
    static void set(Object owner, String name, Object value) throws Exception {
        if (owner instanceof String) {
            field(type((String) owner), name).set(null, value);
        } else {
            field(owner.getClass(), name).set(owner, value);
        }
    }

    /** Calls a method by name and argument count, on an object or a class name. */
    static Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Methods are matched by name and argument count only; invoke unboxes boxed
                // arguments.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner instanceof String ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void press(int key) throws Exception {
        // Keys go straight to the canvas instance on the calling thread, not through the display.
        call(get("GameCanvas", "instance"), "keyPressed", key);
    }

    static void release(int key) throws Exception {
        call(get("GameCanvas", "instance"), "keyReleased", key);
    }

    static void tap(int key) throws Exception {
        press(key);
        release(key);
        Thread.sleep(150);
    }

    /** The screen on top of the canvas stack. */
    static Object top() throws Exception {
        int size = num("GameCanvas", "stackSize");
        // The top screen is the last filled slot; the result is null when the stack is empty.
        return size > 0 ? ((Object[]) get("GameCanvas", "stack"))[size - 1] : null;
    }

    /** Waits until the top screen is an active one of that class (and, for MenuScreen, that page). */
    static Object awaitScreen(final String className, final int page) throws Exception {
        await(className + " " + page + " on top", new Check() {
            public boolean holds() throws Exception {
                Object t = top();
                return t != null && t.getClass().getName().equals(className)
                        && (Boolean) call(t, "isActive") && (page < 0 || num(t, "screenId") == page);
            }
        }, 20000);
        return top();
    }

    static void await(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The check runs at least once, then every 20 ms; past the deadline an AssertionError
        // fails the test, and exceptions from the check pass straight out.
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A save record as text, read through the game's SaveStore. */
    static String record(int index) throws Exception {
        // The bytes are decoded with the platform's default charset.
        return new String((byte[]) call("SaveStore", "getRecord", index));
    }
}
