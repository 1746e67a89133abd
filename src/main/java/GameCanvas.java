/*
 * Provides one full-screen canvas whose static state the whole game shares: a stack of screens
 * painted bottom to top, with key presses and releases passed only to the top screen when it is
 * active. initialize must run before show, push, painting or key events, since it creates the
 * instance, the stack array and the size fields. Raw key codes become two values for a screen, an
 * action code and a key index. The dirty flag is raised at start and on hide, handed to each
 * active screen's drawScreen, and cleared after every paint.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {
    // static variables
    private static GameCanvas instance;
    public static int width;
    public static int height;
    public static int centerX;
    public static int centerY;
    // private variables
    private static boolean dirty;
    /**
     * Index 0 is the bottom screen; the array holds at most 10 entries.
     */
    private static GameScreen[] stack;
    private static int stackSize;
    private static Image background;
    /**
     * The background image is drawn only while this is 0, its default.
     */
    private static int backgroundState;

    // initalizer method
    public static final void initialize() throws Exception {
        GameCanvas.instance = new GameCanvas();
        width = GameCanvas.instance.getWidth();
        height = GameCanvas.instance.getHeight();
        // Integer halves, so a width of 176 gives 88 and 175 gives 87.
        centerX = width / 2;
        centerY = height / 2;
        stack = new GameScreen[10];
        stackSize = 0;

        background = null;
        dirty = true;

    }

    public static final void show() {
        // Needs AppControl.instance, so the MIDlet must already be constructed.
        Display.getDisplay(AppControl.instance).setCurrent(GameCanvas.instance);
    }

    public static final void push(GameScreen screen) {
        // Stores at the current count and then grows it: with 2 screens the new one lands at index
        // 2 and the count becomes 3.
        stack[stackSize++] = screen;
    }

    public static final void pop() {
        // Only the count drops; the slot keeps its old reference until the next push overwrites
        // it.
        stackSize--;
    }

    // refresh
    public static final void refresh() {
        instance.repaint();
    }
    /**
     * Unlike refresh, waits in serviceRepaints until the pending paint has run.
     */
    public static final void flush() {
        instance.repaint();
        instance.serviceRepaints();    // flush graphics processes
    }

    // show notify
    protected final void showNotify() {
    }

    // hide notify
    protected final void hideNotify() {
        dirty = true;
    }

    // paint method
    public final void paint(Graphics g) {
        // Screens draw in stack order, so later pushes overlay earlier ones; inactive screens are
        // skipped but stay on the stack.
        int i;
        // define clipping area for scenario
        g.setClip(0, 0, width, height);
        // draw bitmapped background
        if ((background != null) && (backgroundState == 0))
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        // display stack for rendering
        for (i = 0; i < stackSize; i++) {
            if (stack[i].isActive()) {
                stack[i].drawScreen(g, dirty);
            }
        }
        // render complete
        dirty = false;
    }

    public final void keyPressed(int keyCode) {
        // Only the top screen is asked; an active screen below an inactive top one gets no keys.
        if ((stackSize > 0) && (stack[stackSize - 1].isActive()))
            stack[stackSize - 1].onPress(toActionCode(keyCode), toKeyIndex(keyCode));
    }

    public final void keyReleased(int keyCode) {
        if ((stackSize > 0) && (stack[stackSize - 1].isActive()))
            stack[stackSize - 1].onRelease(toActionCode(keyCode), toKeyIndex(keyCode));
    }

    /**
     * Soft keys -5 to -7, digits, star and pound pass through unchanged, so KEY_NUM5 returns 53;
     * other keys go through getGameAction, with the four directions giving the Canvas direction
     * constants and all else giving -1.
     */
    private int toActionCode(int keyCode) {
        int actionCode;
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
            case Canvas.KEY_STAR:
            case Canvas.KEY_POUND:
                actionCode = keyCode;
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        actionCode = Canvas.UP;
                        break;
                    case Canvas.DOWN:
                        actionCode = Canvas.DOWN;
                        break;
                    case Canvas.LEFT:
                        actionCode = Canvas.LEFT;
                        break;
                    case Canvas.RIGHT:
                        actionCode = Canvas.RIGHT;
                        break;
                    // These fall through to the default, so fire and the game keys give -1 here
                    // while toKeyIndex gives them 8.
                    case Canvas.FIRE:
                    case Canvas.GAME_A:
                    case Canvas.GAME_B:
                    case Canvas.GAME_C:
                    case Canvas.GAME_D:

                    default:
                        actionCode = -1;
                        break;
                }
                break;
        }
        return actionCode;
    }

    /**
     * Digits share indexes with directions: 2 or up gives 0, 8 or down 1, 4 or left 2, 6 or right
     * 3, 5 or fire 8, and corners 1, 3, 7, 9 give 4 to 7.
     */
    private int toKeyIndex(int keyCode) {
        int keyIndex;
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                // Returns the raw code, 48, not a small index.
                keyIndex = keyCode;
                break;
            case Canvas.KEY_NUM1:
                keyIndex = 4;
                break;
            case Canvas.KEY_NUM2:
                keyIndex = 0;
                break;
            case Canvas.KEY_NUM3:
                keyIndex = 5;
                break;
            case Canvas.KEY_NUM4:
                keyIndex = 2;
                break;
            case Canvas.KEY_NUM5:
                keyIndex = 8;
                break;
            case Canvas.KEY_NUM6:
                keyIndex = 3;
                break;
            case Canvas.KEY_NUM7:
                keyIndex = 6;
                break;
            case Canvas.KEY_NUM8:
                keyIndex = 1;
                break;
            case Canvas.KEY_NUM9:
                keyIndex = 7;
                break;
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
                keyIndex = keyCode;
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        keyIndex = 0;
                        break;
                    case Canvas.DOWN:
                        keyIndex = 1;
                        break;
                    case Canvas.LEFT:
                        keyIndex = 2;
                        break;
                    case Canvas.RIGHT:
                        keyIndex = 3;
                        break;
                    case Canvas.FIRE:
                    case Canvas.GAME_A:
                    case Canvas.GAME_B:
                    case Canvas.GAME_C:
                    case Canvas.GAME_D:
                        keyIndex = 8;
                        break;
                    default:
                        // Unmatched keys keep their raw code, which lies outside 0 to 8.
                        keyIndex = keyCode;
                        break;
                }
                break;
           }

        return keyIndex;
    }
}
