import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws a fixed-size stack of screens bottom to top and sends key events
 * only to the topmost one.
 */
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
     * Holds at most ten screens; push does no bounds check, so an eleventh push throws
     * ArrayIndexOutOfBoundsException.
     */
    private static GameScreen[] stack;
    private static int stackSize;
    private static Image background;
    private static int backgroundState;

    // initalizer method
    public static final void initialize() throws Exception {
        GameCanvas.instance = new GameCanvas();
        width = GameCanvas.instance.getWidth();
        height = GameCanvas.instance.getHeight();
        centerX = width / 2;
        centerY = height / 2;
        stack = new GameScreen[10];
        stackSize = 0;

        background = null;
        dirty = true;

    }

    public static final void show() {
        Display.getDisplay(AppControl.instance).setCurrent(GameCanvas.instance);
    }

    public static final void push(GameScreen screen) {
        stack[stackSize++] = screen;
    }

    /**
     * No underflow check; popping an empty stack makes stackSize negative and later pushes then
     * index below zero.
     */
    public static final void pop() {
        stackSize--;
    }

    // refresh
    public static final void refresh() {
        instance.repaint();
    }
    /**
     * serviceRepaints blocks until the pending paint has finished, so the caller sees the frame
     * drawn before it goes on.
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
        // Forces every screen to redraw in full on the next paint, since the display content may
        // have been lost while hidden.
        dirty = true;
    }

    // paint method
    public final void paint(Graphics g) {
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
        // Only the top screen gets input, and only while it is active; lower screens never see
        // keys.
        if ((stackSize > 0) && (stack[stackSize - 1].isActive()))
            stack[stackSize - 1].onPress(toActionCode(keyCode), toKeyCode(keyCode));
    }

    public final void keyReleased(int keyCode) {
        if ((stackSize > 0) && (stack[stackSize - 1].isActive()))
            stack[stackSize - 1].onRelease(toActionCode(keyCode), toKeyCode(keyCode));
    }

    /**
     * Soft keys, digits, star and hash pass through unchanged; any other key becomes a direction
     * constant or -1, so fire and the game keys give -1.
     */
    private int toActionCode(int keyCode) {
        int actionCode;
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 42:
            case 35:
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
     * Maps the keypad to direction-style indices so digits and the navigation keys act alike, e.g.
     * '2' and UP both give 0, '8' and DOWN give 1, '5' and FIRE give 8.
     */
    private int toKeyCode(int keyCode) {
        int keyCode2;
        switch (keyCode) {
            case 48: // 0
                keyCode2 = keyCode;
                break;
            case 49: // 1
                keyCode2 = 4;
                break;
            case 50: // 2
                keyCode2 = 0;
                break;
            case 51: // 3
                keyCode2 = 5;
                break;
            case 52: // 4
                keyCode2 = 2;
                break;
            case 53: // 5
                keyCode2 = 8;
                break;
            case 54: // 6
                keyCode2 = 3;
                break;
            case 55: // 7
                keyCode2 = 6;
                break;
            case 56: // 8
                keyCode2 = 1;
                break;
            case 57: // 9
                keyCode2 = 7;
                break;
            case 35: // hash
            case 42: // star
                keyCode2 = keyCode;
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        keyCode2 = 0;
                        break;
                    case Canvas.DOWN:
                        keyCode2 = 1;
                        break;
                    case Canvas.LEFT:
                        keyCode2 = 2;
                        break;
                    case Canvas.RIGHT:
                        keyCode2 = 3;
                        break;
                    case Canvas.FIRE:
                    case Canvas.GAME_A:
                    case Canvas.GAME_B:
                    case Canvas.GAME_C:
                    case Canvas.GAME_D:
                        keyCode2 = 8;
                        break;
                    // Unmapped keys keep their raw code, which can clash with the small indices
                    // above for low key values.
                    default:
                        keyCode2 = keyCode;
                        break;
                }
                break;
           }

        return keyCode2;
    }
}
