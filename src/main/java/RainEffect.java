/*
 * Animates up to ten short, two-pixel-wide streaks in world coordinates, drawn relative to
 * Simulator.cameraX and cameraY. initParticles scatters them and sets running. Each drawParticles
 * call then bobs every streak vertically through a small random state machine, draws the visible
 * ones, drifts them by the given directions and steps, and clears running when none was drawn. The
 * per-particle arrays are parallel and indexed together up to count.
 */
import javax.microedition.lcdui.Graphics;

public final class RainEffect {
    private int[] xs;
    private int[] ys;
    private int[] x2s;
    private int[] y2s;
    /**
     * Vertical bob of each streak, subtracted from its drawn y; states 2, 1 and 0 raise it by
     * stepY, hold it, and lower it by stepY.
     */
    private int[] fallOffsets;
    private byte[] states;
    /**
     * counters counts consecutive calls in which a particle kept its state; reaching intensity
     * forces a new random state.
     */
    private byte[] counters;
    private byte[] prevStates;
    private boolean[] visible;

    private int count;
    private int mode;

    private int halfWidth;
    private int intensity;
    /**
     * threshold is the highest bob a particle reaches before it is sent back down.
     */
    private int threshold;
    public boolean running = false;

    /**
     * The arrays always hold 10 entries, matching the cap on count in initParticles.
     */
    public RainEffect(int capacity) {
        xs = new int[10];
        ys = new int[10];
        x2s = new int[10];
        y2s = new int[10];
        fallOffsets = new int[10];
        states = new byte[10];
        counters = new byte[10];
        prevStates = new byte[10];
        visible = new boolean[10];
    }

    /**
     * True when the point lies strictly inside the canvas grown by margin on each side; margin 20
     * accepts x from -19 to width + 19.
     */
    public final boolean isOnScreen(int x, int y, int margin) {
        if (x > -margin && x < GameCanvas.width + margin && y > -margin && y < GameCanvas.height + margin) {
            return true;
        }
        return false;
    }

    public final void initParticles(int centerX, int centerY, int spreadX, int spreadY, int intensity, int threshold, int count, int mode) {
        this.mode = mode;
        this.count = count;
        // count is clamped to 0..10 so it never exceeds the array length.
        if (this.count > 10) {
            this.count = 10;
        } else if (this.count < 0) {
            this.count = 0;
        }

        this.intensity = intensity;
        this.threshold = threshold;
        this.running = true;

        for(int index = 0; index < this.count; ++index) {
            // A negative spread scatters the particle over the whole visible area
            if (spreadX < 0) {
                xs[index] = GameUtil.randomInRange(Simulator.cameraX, Simulator.cameraX + GameCanvas.width);
            } else {
                // halfWidth serves as scratch for both spreads: spreadX 20 around centerX 100
                // draws from randomInRange(90, 111).
                halfWidth = spreadX / 2;
                xs[index] = GameUtil.randomInRange(centerX - halfWidth, centerX + halfWidth + 1);
            }

            if (spreadY < 0) {
                ys[index] = GameUtil.randomInRange(Simulator.cameraY, Simulator.cameraY + GameCanvas.height);
            } else {
                halfWidth = spreadY / 2;
                ys[index] = GameUtil.randomInRange(centerY - halfWidth, centerY + halfWidth + 1);
            }

            // The second endpoint lies a few pixels from the first, which gives each particle a
            // short slanted streak.
            x2s[index] = xs[index] + GameUtil.randomInRange(-3, 3);
            y2s[index] = ys[index] + GameUtil.randomInRange(0, 3);
            states[index] = (byte) GameUtil.randomInRange(0, 3);
            counters[index] = 0;
            prevStates[index] = states[index];
            // fallOffset starts at 0, below 2, so the first drawParticles call always picks state
            // 2 or 1.
            fallOffsets[index] = 0;
        }

    }

    public final void drawParticles(Graphics graphics, int horizontalDir, int verticalDir, int stepX, int stepY) {
        int red = 6;
        int green = 180;
        int blue = 5;
        int shadeRed = 91;
        int shadeGreen = 82;
        int shadeBlue = 5;
        int darken = GameUtil.randomInRange(0, 60);
        // Mode 1 and difficulty 1 use one fixed colour pair and difficulty 2 another; only the
        // default pair darkens its shade line, by randomInRange(0, 60) per call.
        if (mode == 1 || Simulator.difficulty == 1) {
            red = 242;
            green = 171;
            blue = 248;
            shadeRed = 255;
            shadeGreen = 220;
            shadeBlue = 220;
            darken = 0;
        } else if (Simulator.difficulty == 2) {
            red = 0;
            green = 255;
            blue = 255;
            shadeRed = 0;
            shadeGreen = 220;
            shadeBlue = 220;
            darken = 0;
        }

        int index;
        // Counts the streaks drawn this call; running ends only when none was.
        int drawn = 0;
        for(index = 0; index < count; ++index) {
            // A new state is picked when the run reaches intensity or the bob leaves [2,
            // threshold]: above threshold it holds or lowers, below 2 it holds or rises, and
            // otherwise it may take any of the three.
            if (counters[index] == intensity || fallOffsets[index] > threshold || fallOffsets[index] < 2) {
                if (fallOffsets[index] > threshold) {
                    if (GameUtil.randomInRange(0, 2) > 0) {
                        states[index] = 0;
                    } else {
                        states[index] = 1;
                    }
                } else if (fallOffsets[index] < 2) {
                    if (GameUtil.randomInRange(0, 2) > 0) {
                        states[index] = 2;
                    } else {
                        states[index] = 1;
                    }
                } else {
                    states[index] = (byte)GameUtil.randomInRange(0, 3);
                }

                counters[index] = 0;
            }

            // The run counter grows only while the state repeats; a re-pick above resets it to 0.
            if (states[index] == prevStates[index]) {
                ++counters[index];
            }

            if (states[index] == 2) {
                fallOffsets[index] += stepY;
            } else if (states[index] == 1) {
                fallOffsets[index] += 0;
            } else {
                fallOffsets[index] -= stepY;
            }

            prevStates[index] = states[index];
            // Mode 0 draws only particles within 20 pixels of the view. Mode 1 always draws, and
            // moves a particle more than 10 pixels off one side to 10 pixels beyond the other.
            if (mode == 0) {
                visible[index] = isOnScreen(xs[index] - Simulator.cameraX, ys[index] - Simulator.cameraY, 20);
            } else if (mode == 1) {
                // Particles leaving the view horizontally wrap around to the other side
                visible[index] = true;
                if (xs[index] < Simulator.cameraX - 10) {
                    xs[index] = Simulator.cameraX + GameCanvas.width + 10;
                    x2s[index] = xs[index] + GameUtil.randomInRange(-3, 3);
                } else if (xs[index] > Simulator.cameraX + GameCanvas.width + 10) {
                    xs[index] = Simulator.cameraX - 10;
                    x2s[index] = xs[index] + GameUtil.randomInRange(-3, 3);
                }
            }

            if (visible[index]) {
                ++drawn;
                graphics.setColor(red, green, blue);
                // Each streak is two lines, the second one pixel to the right in the shade colour.
                graphics.drawLine(xs[index] - Simulator.cameraX, ys[index] - Simulator.cameraY - fallOffsets[index], x2s[index] - Simulator.cameraX, y2s[index] - Simulator.cameraY - fallOffsets[index]);
                graphics.setColor(MenuScreen.clamp(shadeRed, -darken), MenuScreen.clamp(shadeGreen, -darken), MenuScreen.clamp(shadeBlue, -darken));
                graphics.drawLine(1 + xs[index] - Simulator.cameraX, ys[index] - Simulator.cameraY - fallOffsets[index], 1 + x2s[index] - Simulator.cameraX, y2s[index] - Simulator.cameraY - fallOffsets[index]);
            }

            // Drift happens after drawing: verticalDir 1 moves up and 2 down, horizontalDir 2
            // moves right and 1 left, and other values leave that axis still. The endpoint is then
            // re-randomised, so the streak jitters on every call.
            if (verticalDir == 1) {
                ys[index] -= stepY;
            } else if (verticalDir == 2) {
                ys[index] += stepY;
            }

            if (horizontalDir == 2) {
                xs[index] += stepX;
            } else if (horizontalDir == 1) {
                xs[index] -= stepX;
            }

            x2s[index] = xs[index] + GameUtil.randomInRange(-3, 3);
            y2s[index] = ys[index] + GameUtil.randomInRange(0, 3);
        }

        if (drawn == 0) {
            this.running = false;
        }
    }
}
