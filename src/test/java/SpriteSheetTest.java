/*
 * Builds one-frame sheets in memory, loads them through SpriteSheet's DataInputStream constructor
 * from the MIDlet's class loader, draws them on white and compares the pixels read back. The
 * palettes given are four rrrgggbb bytes for format 3, sixteen for format 2 and none for format 1.
 * White in a result marks a transparent pixel.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Sprite sheet formats: palette layout, packed pixels, ARGB palettes and flips. */
public class SpriteSheetTest {
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;
    private static final int WHITE = 0xFFFFFFFF;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** A one-frame sheet: format, palette bytes, then the frame's size and pixel bytes. */
    private static Object sheet(int format, int[] palette, int width, int height, int... pixels) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(format);
        out.writeShort(1);
        for (int entry : palette) {
            out.writeByte(entry);
        }
        out.writeShort(width);
        out.writeShort(height);
        for (int pixel : pixels) {
            out.writeByte(pixel);
        }
        return Phone.type("SpriteSheet").getConstructor(DataInputStream.class)
                .newInstance(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    /**
     * Draws frame 0, or a sprite's current frame, on a white image of the frame's size and reads
     * it back. It draws in the display's thread, as paint does, since packed frames decode into one
     * shared buffer.
     */
    private static int[] draw(final Object sheet, final int width, final int height, final int flip)
            throws Exception {
        final int[] rgb = new int[width * height];
        final Exception[] failure = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the drawing on the display thread, and the latch blocks the test until
        // it finishes. Any exception is carried back through failure and rethrown here, since it
        // would otherwise be lost on that thread.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    Image image = Image.createImage(width, height);
                    Graphics g = image.getGraphics();
                    g.setColor(WHITE);
                    g.fillRect(0, 0, width, height);
                    if (sheet.getClass().getName().equals("Sprite")) {
                        Phone.call(sheet, "draw", g, 0, false);
                    } else {
                        Phone.call(sheet, "drawFrame", g, 0, 0, 0, 0, flip);
                    }
                    image.getRGB(rgb, 0, width, 0, 0, width, height);
                } catch (Exception e) {
                    failure[0] = e;
                }
                done.countDown();
            }
        });
        done.await();
        if (failure[0] != null) {
            throw failure[0];
        }
        return rgb;
    }

    // palette indexes are rrrgggbb, and 0xC0 is the transparent one
    private static final int[] PALETTE = {0xC0, 0xE0, 0x1C, 0x03};

    @Test
    public void twoBitPixelsReadLeftToRightFromTheTopBits() throws Exception {
        // 0x6C is 01 10 11 00, so the pixels take indexes 1, 2, 3 and 0: 0xE0 red, 0x1C green,
        // 0x03 blue, and the transparent 0xC0, which leaves white. Flip 0x2000 reverses the row.
        Object sheet = sheet(3, PALETTE, 4, 1, 0x6C);
        assertArrayEquals(new int[] {RED, GREEN, BLUE, WHITE}, draw(sheet, 4, 1, 0));
        assertArrayEquals(new int[] {WHITE, BLUE, GREEN, RED}, draw(sheet, 4, 1, 0x2000));
    }

    @Test
    public void aTwoBitFrameEndingInsideAByteDecodesWithoutTheCache() throws Exception {
        // 101 x 49 pixels, more than any sheet the game holds, end on the first pixel of a byte
        int[] pixels = new int[(101 * 49 + 3) / 4];
        Arrays.fill(pixels, 0x6C);
        int[] drawn = draw(sheet(3, PALETTE, 101, 49, pixels), 101, 49, 0);
        assertEquals(RED, drawn[drawn.length - 1]);
    }

    @Test
    public void aFlippedFrameMirrorsOnlyItself() throws Exception {
        Object sprite = Phone.type("Sprite").newInstance();
        Phone.set(sprite, "frameSet", sheet(3, PALETTE, 4, 1, 0x6C));
        // The sprite steps through this list over the one sheet. The first entry draws mirrored
        // and, after nextFrame, the second draws plain, so the mirror is not left on the sheet.
        Phone.call(sprite, "setFrames", (Object) new byte[] {100, 0});
        assertArrayEquals(new int[] {WHITE, BLUE, GREEN, RED}, draw(sprite, 4, 1, 0));
        Phone.call(sprite, "nextFrame");
        assertArrayEquals(new int[] {RED, GREEN, BLUE, WHITE}, draw(sprite, 4, 1, 0));
    }

    @Test
    public void fourBitPixelsFlipVertically() throws Exception {
        int[] palette = new int[16];
        System.arraycopy(PALETTE, 0, palette, 0, 4);
        // At 4 bits per pixel, 0x12 gives row 0 the indexes 1 and 2 (red, green), and 0x30 gives
        // row 1 the indexes 3 and 0 (blue, transparent). Flip 0x4000 swaps the rows.
        Object sheet = sheet(2, palette, 2, 2, 0x12, 0x30);
        assertArrayEquals(new int[] {RED, GREEN, BLUE, WHITE}, draw(sheet, 2, 2, 0));
        assertArrayEquals(new int[] {BLUE, WHITE, RED, GREEN}, draw(sheet, 2, 2, 0x4000));
    }

    @Test
    public void byteFramesIndexTheSharedPalette() throws Exception {
        // With no palette bytes, the pixel bytes index the shared palette read as rrrgggbb: 0xFF
        // is white, 0xC0 is transparent so the white shows, and 0x00 is black.
        Object sheet = sheet(1, new int[0], 3, 1, 0xFF, 0xC0, 0x00);
        assertArrayEquals(new int[] {WHITE, WHITE, 0xFF000000}, draw(sheet, 3, 1, 0));
    }

    @Test
    public void anArgbPaletteKeepsOnlyOpaqueEntriesAndSurvivesUnpacking() throws Exception {
        Object sheet = sheet(3, PALETTE, 4, 1, 0x6C);
        // Entry 2 has alpha 0, so white shows through. Entry 0 draws opaque black, and entry 1
        // reads back as 0xFF007700. Unpacking must keep this palette, so the second draw expects
        // the same pixels.
        Phone.call(sheet, "setPaletteArgb", (Object) new int[] {0xFF000000, 0xFF008000, 0x00FFFFFF, 0xFFFFFFFF});
        int[] expected = {0xFF007700, WHITE, WHITE, 0xFF000000};
        assertArrayEquals(expected, draw(sheet, 4, 1, 0));
        Phone.call(sheet, "unpack");
        assertArrayEquals(expected, draw(sheet, 4, 1, 0));
    }
}
