/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui): hands out a DirectGraphics that draws on a
 * MIDP Graphics through drawRGB and drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            // format is ignored: every pixel is read as ARGB4444, whereas the Nokia API decodes
            // the pixels in the format given.
            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
                // MicroEmulator's drawRGB throws when the region leaves the screen, so only the
                // part inside the clip is converted and drawn.
                int x1 = Math.max(x, g.getClipX());
                int y1 = Math.max(y, g.getClipY());
                int x2 = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int y2 = Math.min(y + height, g.getClipY() + g.getClipHeight());
                if (x1 >= x2 || y1 >= y2) {
                    return;
                }
                int w = x2 - x1;
                int[] rgb = new int[w * (y2 - y1)];
                for (int row = y1; row < y2; row++) {
                    int srcRow = flipV ? height - 1 - (row - y) : row - y;
                    for (int col = x1; col < x2; col++) {
                        int srcCol = flipH ? width - 1 - (col - x) : col - x;
                        int p = pixels[offset + srcRow * scanlength + srcCol] & 0xFFFF;
                        int a = (p >> 12) & 0xF;
                        if (!transparency) {
                            a = 0xF;
                        }
                        rgb[(row - y1) * w + col - x1] = (a * 17) << 24 | ((p >> 8) & 0xF) * 17 << 16
                                | ((p >> 4) & 0xF) * 17 << 8 | (p & 0xF) * 17;
                    }
                }
                // Fully transparent pixels are left out rather than drawn with alpha 0, which
                // MicroEmulator's image graphics would paint opaque.
                for (int row = 0; row < y2 - y1; row++) {
                    for (int col = 0; col < w; ) {
                        int end = col;
                        while (end < w && (rgb[row * w + end] >>> 24) != 0) {
                            end++;
                        }
                        if (end > col) {
                            g.drawRGB(rgb, row * w + col, w, x1 + col, y1 + row, end - col, 1, true);
                        }
                        col = end + 1;
                    }
                }
            }

            // Only the flip bits are read; the Nokia ROTATE_90, ROTATE_180 and ROTATE_270 bits in
            // manipulation are ignored here.
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
                int transform = Sprite.TRANS_NONE;
                if (flipH && flipV) {
                    transform = Sprite.TRANS_ROT180;
                } else if (flipH) {
                    transform = Sprite.TRANS_MIRROR;
                } else if (flipV) {
                    transform = Sprite.TRANS_MIRROR_ROT180;
                }
                if (anchor == 0) {
                    anchor = Graphics.TOP | Graphics.LEFT;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
