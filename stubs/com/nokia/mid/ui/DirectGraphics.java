/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui): the DirectGraphics members that SpriteSheet
 * calls, drawing ARGB4444 pixels and images with horizontal and vertical flips.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Nokia's interface declares many more members.
 */
public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
