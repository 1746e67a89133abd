/*
 * Runs the title menu and a set of extra screens (scrolling text pages and yes/no prompts) as a
 * frame loop chosen by screenId. open sets the screen id and calls init. onEnter loads the shared
 * images, sets up the screen through setScreen, then repeats update and begin until dirty is set,
 * after which it frees the timer and images. update advances the menu slide or text scroll,
 * drawScreen paints the current screen, and onPress changes screenId, cursor, selected and dirty,
 * so open returns whatever cursor holds at that point. The static draw helpers are public, and
 * RainEffect uses clamp.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameScreen {
    /**
     * Message id of the highlighted answer on the yes/no screens; setScreen starts it at 14 and
     * keys 2 and 3 flip it between 14 and 15.
     */
    private int selected;
    /**
     * Message id of the question drawn above the answer on screens 5, 6 and 8.
     */
    private int titleKey;
    /**
     * Animation direction shared by the menu and the text pages: 0 is idle. On the menu 1 slides
     * to the next item and 2 to the previous one; on text pages 2 scrolls forward and 1 back
     * toward the top.
     */
    private int scrollDir;
    private int screenId;
    /**
     * Counts loop passes for the prompt blink and wraps to 0 once past 50000.
     */
    private int frameCount;
    private boolean blinkOn = true;
    /**
     * Static, so every instance shares the loaded images; releaseResources nulls them so the next
     * loadResources loads them again.
     */
    private static SpriteSheet bgImage;
    private static SpriteSheet selectorImage;
    /**
     * menuBase and visibleItems give the window of message ids the menu cycles through: 0..5 for
     * the main menu, 6..7 for the sound submenu.
     */
    private int menuBase;
    private int visibleItems;
    /**
     * Message id of the menu item under the selector; on yes/no screens onPress overwrites it with
     * the answer, and open returns it.
     */
    private int cursor;
    private int selectedIndex;
    private int menuOffset;
    /**
     * Pixel offset added to every row while a slide runs; it moves by scrollStep per update until
     * it is a whole multiple of itemHeight.
     */
    private int itemScroll;
    private int scrollStep;
    private int itemHeight = 16;
    /**
     * Horizontal bob of the selector arrows, kept between 0 and 5 by arrowDir (3 counts down, 4
     * counts up).
     */
    private int arrowOffset;
    private int arrowDir;
    /**
     * False until the first key press; while false the menu shows only the blinking prompt, and
     * that press only arms input.
     */
    private boolean inputReady;
    /**
     * textScroll runs from 0 up to scrollLimit, the measured height of the page's wrapped text.
     */
    private int scrollLimit;
    private int textScroll;

    /**
     * Any exception from init is printed and swallowed, so the caller still gets cursor: for
     * example 0 after the main menu starts or continues a game, or 14/15 after a yes/no prompt.
     */
    public final int open(int screen) {
        try {
            this.screenId = screen;
            this.init();
        } catch (Exception e) {
            System.out.println("Error start auxScreen " + e);
        }

        return this.cursor;
    }

    /**
     * Resources load before setScreen, and dirty is cleared afterwards so an exit flag left from a
     * previous run does not end this loop at once. Each pass runs update before begin, then
     * sleepRemaining with 100 on the timer allocated here.
     */
    public final void onEnter() throws Exception {
        this.timer = GameUtil.allocTimer();
        this.loadResources();
        this.setScreen(this.screenId);
        this.dirty = false;
        this.active = true;

        do {
            ++this.frameCount;
            if (this.frameCount > 50000) {
                this.frameCount = 0;
            }

            GameUtil.startTimer(this.timer);
            this.update();
            this.begin();
            GameUtil.sleepRemaining(this.timer, 100L);
        } while (!this.dirty);

        this.active = false;
        this.releaseResources();
    }

    /**
     * Screens 5 and 8 draw only patterns and text, so they skip image loading, and drawScreen
     * skips the images for them too. A failed load is only printed and leaves the field null.
     */
    public final void loadResources() {
        try {
            if (this.screenId == 5 || this.screenId == 8) {
                return;
            }

            if (bgImage == null) {
                bgImage = new SpriteSheet("portada");
            }

            if (selectorImage == null) {
                selectorImage = new SpriteSheet("selector.mbi");
            }
        } catch (Exception e) {
            System.out.println("Error load game " + e);
        }

    }

    /**
     * Returns to the main menu state: cursor on item 0 of the six-item window, no slide running,
     * step 2 so a 16-pixel slide takes 8 updates, and input disarmed so the blinking prompt shows
     * again.
     */
    private void reset() {
        this.cursor = 0;
        this.menuBase = 0;
        this.visibleItems = 6;
        this.selectedIndex = 0;
        this.itemScroll = 0;
        this.scrollStep = 2;
        this.inputReady = false;
        this.scrollDir = 0;
    }

    private void playTitleMusic() {
        GameUtil.cacheResource("temploSky.mid");
        GameUtil.playMusic("temploSky.mid", true);
        this.reset();
    }

    /**
     * Sets up the state for each screen. Pages 1 and 7 scroll by themselves with step 3, page 2
     * waits for the scroll keys, and screens 5, 6 and 8 arm input at once so the first press
     * already answers. Screens 3, 4 and unknown ids change nothing but screenId.
     */
    public final void setScreen(int screen) {
        this.screenId = screen;
        switch(this.screenId) {
            case 0:
                this.playTitleMusic();
                return;
            case 1:
                // The limit is the height of message 12 wrapped to the screen width less 40
                // pixels, so scrolling stops once the text has moved up by its own height.
                this.scrollLimit = TextRenderer.measureHeight(TextRenderer.wrapText(TextRenderer.getMessage(12), GameCanvas.width - 40) + 20);
                this.textScroll = 0;
                this.scrollDir = 2;
                this.scrollStep = 3;
                return;
            case 2:
                this.scrollLimit = TextRenderer.measureHeight(TextRenderer.wrapText(TextRenderer.getMessage(11), GameCanvas.width - 40) + 20);
                this.textScroll = 0;
                return;
            case 4:
            default:
                return;
            case 5:
                this.selected = 14;
                this.titleKey = 17;
                this.inputReady = true;
                return;
            case 6:
                this.selected = 14;
                this.titleKey = 16;
                this.inputReady = true;
                break;
            case 7:
                this.scrollLimit = TextRenderer.measureHeight(TextRenderer.wrapText(TextRenderer.getMessage(26), GameCanvas.width - 40) + 20);
                this.textScroll = 0;
                this.scrollDir = 2;
                this.scrollStep = 3;
                return;
            case 8:
                this.selected = 14;
                this.titleKey = 27;
                this.inputReady = true;
                return;
        }

    }

    public final void releaseResources() {
        GameUtil.freeTimer(this.timer);
        if (bgImage != null) {
            bgImage.release();
            bgImage = null;
        }

        if (selectorImage != null) {
            selectorImage.release();
            selectorImage = null;
        }

    }

    /**
     * Moves textScroll by scrollStep each update. For example, with limit 300 and step 3,
     * textScroll reaches 303 after 101 updates, is clamped to 300, and scrolling stops.
     */
    private void updateScroll() {
        if (this.scrollDir == 2) {
            this.textScroll += this.scrollStep;
            if (this.textScroll > this.scrollLimit) {
                this.textScroll = this.scrollLimit;
                this.scrollDir = 0;
                // At the end, page 1 returns straight to the main menu and page 7 ends the loop;
                // page 2 just stops and stays.
                if (this.screenId == 1) {
                    this.screenId = 0;
                    this.reset();
                    return;
                }

                if (this.screenId == 7) {
                    this.dirty = true;
                    return;
                }
            }
        } else if (this.scrollDir == 1) {
            // Backward scrolling stops at the top, with textScroll clamped to 0.
            this.textScroll -= this.scrollStep;
            if (this.textScroll < 0) {
                this.textScroll = 0;
                this.scrollDir = 0;
                return;
            }
        }

    }

    /**
     * The cursor changes only when a slide completes. With step 2 and itemHeight 16, itemScroll
     * goes -2, -4 ... -16 over 8 updates; then cursor advances and itemScroll returns to 0, so the
     * rows snap back where the next item now sits. The cursor wraps within [menuBase, menuBase +
     * visibleItems), for example 5 to 0 on the main menu and 7 to 6 in the submenu.
     */
    private void updateMenuCursor() {
        if (this.scrollDir == 1) {
            this.itemScroll -= this.scrollStep;
            if (this.itemScroll % this.itemHeight == 0) {
                ++this.cursor;
                if (this.cursor >= this.menuBase + this.visibleItems) {
                    this.cursor = this.menuBase;
                }

                this.scrollDir = 0;
                this.itemScroll = 0;
            }
        } else if (this.scrollDir == 2) {
            // A slide to the previous item mirrors this with a positive offset and wraps 0 to 5.
            this.itemScroll += this.scrollStep;
            if (this.itemScroll % this.itemHeight == 0) {
                --this.cursor;
                if (this.cursor < this.menuBase) {
                    this.cursor = this.menuBase + this.visibleItems - 1;
                }

                this.scrollDir = 0;
                this.itemScroll = 0;
            }
        }

    }

    /**
     * Only the menu and the text pages animate; the prompts change only through onPress.
     */
    public final void update() {
        switch(this.screenId) {
            case 0:
                this.updateMenuCursor();
                return;
            case 1:
            case 2:
            case 7:
                this.updateScroll();
                return;
            default:
        }
    }

    /**
     * Keeps a colour channel within 0..255 after adding delta: clamp(250, 10) = 255, clamp(20,
     * -30) = 0, clamp(100, 20) = 120.
     */
    public static final int clamp(int value, int delta) {
        int result;
        if (value + delta > 255) {
            result = 255;
        } else if (value + delta < 0) {
            result = 0;
        } else {
            result = value + delta;
        }

        return result;
    }

    /**
     * Fills a box with the pattern chosen by pattern: 0 draws horizontal lines every spacing
     * pixels, 1 a grid, 2 diagonals and 3 a solid fill; other values draw only the optional
     * border. The border sits one pixel outside the box in borderColor. The stroke style is left
     * at 0 afterwards. spacing must be positive, or patterns 0 to 2 never finish.
     */
    public static final void drawPatternBox(Graphics graphics, int x, int y, int width, int height, int spacing, int pattern, int lineColor, int borderColor, int strokeStyle, boolean border) {
        graphics.setColor(borderColor);
        graphics.setStrokeStyle(strokeStyle);
        if (border) {
            graphics.drawRect(x - 1, y - 1, width + 2, height + 2);
        }

        graphics.setColor(lineColor);
        if (pattern == 0) {
            for (int offset = 0; offset < height; offset += spacing) {
                graphics.drawLine(x, y + offset, x + width, y + offset);
            }
        } else if (pattern == 1) {
            for (int offset = 0; offset < height; offset += spacing) {
                graphics.drawLine(x, y + offset, x + width, y + offset);
            }

            for (int offset = 0; offset < width; offset += spacing) {
                graphics.drawLine(x + offset, y, x + offset, y + height);
            }
        } else if (pattern == 2) {
            // Each diagonal runs from the left edge at y + offset to the top edge at x + offset.
            // Offsets up to width + height reach the far corner, and the clip cuts off what lies
            // outside the box.
            graphics.setClip(x, y, width, height);

            for (int offset = 0; offset < width + height; offset += spacing) {
                graphics.drawLine(x, y + offset, x + offset, y);
            }

            // The clip is reset to the whole canvas, not to the caller's previous clip.
            graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        } else if (pattern == 3) {
            graphics.fillRect(x, y, width, height);
        }

        graphics.setStrokeStyle(0);
    }

    /**
     * Paints bands of height height / steps. Each band's colour is the base colour plus band times
     * the per-channel step, clamped to 0..255, after the vertical range is limited to the canvas.
     * The loop draws steps + 2 bands, and steps must not be 0. For example, height 100, steps 10,
     * redStep 20 and red 100 give 10-pixel bands with red 100, 120 ..., reaching 255 from the
     * ninth band on.
     */
    public static final void drawGradientBands(Graphics graphics, int x, int y, int width, int height, int steps, int redStep, int greenStep, int blueStep, int red, int green, int blue) {
        if (y < 0) {
            y = 0;
        }

        if (height < 0) {
            height = 0;
        }

        if (y + height > GameCanvas.height) {
            height = GameCanvas.height - y;
        }

        int redDelta = 0;
        int greenDelta = 0;
        int blueDelta = 0;
        int bandY = 0;
        int bandHeight = height / steps;

        for(int band = 0; band <= steps + 1; ++band) {
            graphics.setColor(clamp(red, redDelta), clamp(green, greenDelta), clamp(blue, blueDelta));
            graphics.fillRect(x, y + bandY, width, bandHeight);
            bandY += bandHeight;
            redDelta += redStep;
            greenDelta += greenStep;
            blueDelta += blueStep;
        }

    }

    /**
     * Like drawGradientBands, but the per-band step comes from the start and end colours. Start 0,
     * end 200 and steps 4 give step 50, so the bands are 0, 50, 100, 150, 200, then 250 for the
     * sixth. Integer division truncates, so a step can fall short of the end colour.
     */
    public static final void drawGradientRange(Graphics graphics, int x, int y, int width, int height, int steps, int startRed, int startGreen, int startBlue, int endRed, int endGreen, int endBlue) {
        if (y < 0) {
            y = 0;
        }

        if (height < 0) {
            height = 0;
        }

        if (y + height > GameCanvas.height) {
            height = GameCanvas.height - y;
        }

        int redDelta = 0;
        int greenDelta = 0;
        int blueDelta = 0;
        int redStep = (endRed - startRed) / steps;
        int greenStep = (endGreen - startGreen) / steps;
        int blueStep = (endBlue - startBlue) / steps;
        int bandY = 0;
        int bandHeight = height / steps;

        for(int band = 0; band <= steps + 1; ++band) {
            graphics.setColor(clamp(startRed, redDelta), clamp(startGreen, greenDelta), clamp(startBlue, blueDelta));
            graphics.fillRect(x, y + bandY, width, bandHeight);
            bandY += bandHeight;
            redDelta += redStep;
            greenDelta += greenStep;
            blueDelta += blueStep;
        }

    }

    /**
     * Covers the screen with 15-pixel bands of a base colour, each channel jittered per band by up
     * to its noise value. For height 208, bandCount is 208 / 15 / 2 = 6, so 7 pairs are drawn:
     * tops at 0, 15 ... 90 and bottoms ending at 208, 193 ... 118. Each band also gets a random
     * extra height, so neighbours overlap.
     */
    public static final void drawNoiseBackground(Graphics graphics, int red, int green, int blue, int redNoise, int greenNoise, int blueNoise) {
        int screenHeight = GameCanvas.height;
        int bandStep = 0;
        int bandCount = screenHeight / 15 / 2;

        // Bands are drawn in pairs, from the top and from the bottom towards the middle
        for(int band = 0; band <= bandCount; ++band) {
            graphics.setColor(clamp(red, GameUtil.randomInRange(-redNoise, redNoise)), clamp(green, GameUtil.randomInRange(-greenNoise, greenNoise)), clamp(blue, GameUtil.randomInRange(-blueNoise, blueNoise)));
            int bandY = bandStep * band;
            // bandStep is 0 only on the first pass, where band is 0 anyway, so bandY is 15 * band
            // throughout.
            bandStep = 15;
            graphics.fillRect(0, bandY, GameCanvas.width, 15 + GameUtil.randomInRange(0, 10));
            graphics.fillRect(0, screenHeight - bandY - 15, GameCanvas.width, 15 + GameUtil.randomInRange(0, 10));
        }

    }

    /**
     * Clears the screen and draws a bar of total 7-pixel segments under message 9, with the first
     * filled segments in the highlight colour. With showStage it also shows the difficulty's title
     * and stage number, and the bar moves 25 pixels lower.
     */
    public static final void drawLevelBar(Graphics graphics, int filled, int total, boolean showStage) {
        int stageGap = 25;
        // Centres the bar by half the segment count: total 10 gives centerX - 35. Odd totals
        // truncate, so 9 gives centerX - 28 and the bar ends at centerX + 35.
        int barX = GameCanvas.centerX - total / 2 * 7;
        if (!showStage) {
            stageGap = 0;
        }

        graphics.setColor(1179648);
        graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        int titleMessage;
        int stageNumber;
        // Levels are numbered across difficulties in blocks of four, so difficulty 1 at level 5
        // shows stage 2 / 4.
        if (Simulator.difficulty == 0) {
            titleMessage = 20;
            stageNumber = 1 + Simulator.level;
        } else if (Simulator.difficulty == 1) {
            titleMessage = 21;
            stageNumber = 1 + Simulator.level - 4;
        } else {
            titleMessage = 22;
            stageNumber = 1 + Simulator.level - 8;
        }

        if (showStage) {
            TextRenderer.drawMessage(graphics, GameCanvas.centerX, GameCanvas.centerY - stageGap / 2, 3, titleMessage);
            TextRenderer.drawText(graphics, GameCanvas.centerX, GameCanvas.centerY + stageGap / 2 + 8, 3, stageNumber + " / " + 4);
        }

        TextRenderer.drawMessage(graphics, GameCanvas.centerX, GameCanvas.centerY + stageGap + 22, 33, 9);

        for(int segment = 0; segment < total; ++segment) {
            graphics.setColor(9307656);
            graphics.fillRect(barX + segment * 7, GameCanvas.centerY + stageGap + 27, 7, 3);
            // Every segment gets the base colour first, and those below filled are painted over.
            if (segment < filled) {
                graphics.setColor(15892224);
                graphics.fillRect(barX + segment * 7, GameCanvas.centerY + stageGap + 27, 7, 3);
            }
        }

    }

    /**
     * Draws the item window around cursor, with the cursor item in the middle row and arrows on
     * both sides; before input is armed it only blinks message 10 near the bottom.
     */
    private void drawMenu(Graphics graphics) {
        if (this.inputReady) {
            this.itemHeight = 16;
            // For six items halfItems is 2 (odd counts keep the exact half, even counts one less),
            // so top is centerY - 32, menuOffset is cursor - 2 and middleRow is 2; row 2, drawn at
            // centerY, always holds the cursor item. For the two-item submenu halfItems is 0, top
            // is centerY and middleRow is 0.
            int halfItems = this.visibleItems / 2;
            if (this.visibleItems % 2 == 0) {
                --halfItems;
            }

            int top = GameCanvas.centerY - halfItems * this.itemHeight;
            this.menuOffset = this.cursor - halfItems;
            int itemEnd = this.menuBase + this.visibleItems;
            int middleRow = (this.visibleItems - 1) / 2;
            // The box width is that of message 7 and is used for every item.
            int boxWidth = TextRenderer.measureWidth(TextRenderer.getMessage(7));
            int halfWidth = boxWidth / 2;
            int boxX = GameCanvas.centerX - halfWidth;
            // With more than two items the clip starts one row down, so row 0 stays hidden except
            // for the part a downward slide brings into view.
            if (this.visibleItems > 2) {
                TextRenderer.setClipRect(boxX, top + this.itemHeight, boxWidth, (this.visibleItems - 1) * this.itemHeight);
            } else {
                TextRenderer.setClipRect(boxX, top, boxWidth, this.visibleItems * this.itemHeight);
            }

            graphics.setColor(9307656);
            graphics.drawRect(GameCanvas.centerX - halfWidth - 1, top + this.itemHeight - 1, boxWidth + 2, (this.visibleItems - 1) * this.itemHeight + 2);
            graphics.setClip(GameCanvas.centerX - halfWidth, top + this.itemHeight, boxWidth, (this.visibleItems - 1) * this.itemHeight);
            // This first overlay lies under the text; for six items it spans (2 - 1) * 16 * 2 = 32
            // pixels from top + 16.
            drawPatternBox(graphics, boxX, top + this.itemHeight, boxWidth, (middleRow - 1) * this.itemHeight * 2, 2, 2, 1179648, 10258688, 0, false);
            int rowY = 0;

            for(int row = 0; row < this.visibleItems; ++row) {
                // Menu entries wrap around within [menuBase, itemEnd)
                int item = this.menuOffset + row;
                // With cursor 0 on the main menu, menuOffset is -2, so the rows show items 4, 5,
                // 0, 1, 2, 3; with cursor 5 they show 3, 4, 5, 0, 1, 2.
                if (item < this.menuBase) {
                    int distance = this.menuBase - item;
                    if (distance < 0) {
                        distance = -distance;
                    }

                    item = itemEnd - distance;
                }

                if (item >= itemEnd) {
                    item = this.menuBase + (item - itemEnd);
                }

                // The item index is also the message id that is drawn, and itemScroll shifts every
                // row while a slide runs.
                TextRenderer.drawMessage(graphics, GameCanvas.centerX, top + rowY + this.itemScroll, 17, item);
                rowY += this.itemHeight;
            }

            // Drawn after the text, these overlays cover the rows above and below the middle one
            // (for six items, top + 16 to top + 32 and top + 48 to top + 96), so the selected row
            // stays unshaded.
            drawPatternBox(graphics, boxX, top + this.itemHeight, boxWidth, (middleRow - 1) * this.itemHeight, 2, 2, 1179648, 10258688, 0, false);
            drawPatternBox(graphics, boxX, top + (middleRow + 1) * this.itemHeight, boxWidth, (middleRow + 1) * this.itemHeight, 2, 2, 1179648, 10258688, 0, false);
            // Both the text clip and the graphics clip are reset before the arrows are drawn
            // outside the box.
            TextRenderer.resetClip();
            graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            // The arrows are spaced from the item the slide is heading to, wrapped like the
            // cursor, so they already fit the incoming item's width.
            int targetItem = this.cursor;
            if (this.scrollDir == 1) {
                ++targetItem;
            } else if (this.scrollDir == 2) {
                --targetItem;
            }

            if (targetItem >= itemEnd) {
                targetItem = this.menuBase;
            }

            if (targetItem < this.menuBase) {
                targetItem = this.menuBase + this.visibleItems - 1;
            }

            int arrowDistance = TextRenderer.measureWidth(TextRenderer.getMessage(targetItem)) / 2;
            arrowDistance += 10;
            // arrowOffset bounces between 0 and 5, one pixel per draw, turning down at 5 and up at
            // 0.
            if (this.arrowOffset >= 5) {
                this.arrowDir = 3;
            } else if (this.arrowOffset <= 0) {
                this.arrowDir = 4;
            }

            if (this.arrowDir == 3) {
                --this.arrowOffset;
            } else {
                ++this.arrowOffset;
            }

            // The same image is drawn on both sides, mirrored on the right, 10 pixels below the
            // top of the middle row.
            selectorImage.draw(graphics, GameCanvas.centerX - arrowDistance - this.arrowOffset, top + middleRow * this.itemHeight + 10, 10, 0);
            selectorImage.draw(graphics, GameCanvas.centerX + arrowDistance + this.arrowOffset, top + middleRow * this.itemHeight + 10, 6, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            // blinkOn flips whenever a draw falls on a frameCount that is a multiple of 10.
            if (this.frameCount % 10 == 0) {
                this.blinkOn = !this.blinkOn;
            }

            if (this.blinkOn) {
                TextRenderer.drawMessage(graphics, GameCanvas.centerX, GameCanvas.height - 2, 33, 10);
            }
        }

    }

    /**
     * Every screen except the prompts 5 and 8 first clears to the background colour and draws the
     * title image; screens 3 and 4 add nothing else. Text pages start their wrapped message at
     * centerY / 3 minus textScroll, so the text climbs as textScroll grows.
     */
    public final void drawScreen(Graphics graphics, boolean fullRedraw) {
        if (this.screenId != 5 && this.screenId != 8) {
            graphics.setColor(1179648);
            graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            bgImage.draw(graphics, GameCanvas.centerX, GameCanvas.centerY, 3, 0);
        }

        switch(this.screenId) {
            case 0:
                this.drawMenu(graphics);
                return;
            case 1:
                drawPatternBox(graphics, 0, 0, GameCanvas.width, GameCanvas.height, 2, 0, 1179648, 10258688, 0, false);
                TextRenderer.drawText(graphics, GameCanvas.centerX, GameCanvas.centerY / 3 - this.textScroll, 17, TextRenderer.wrapText(TextRenderer.getMessage(12), GameCanvas.width - 40));
                return;
            case 2:
                drawPatternBox(graphics, 0, 0, GameCanvas.width, GameCanvas.height, 2, 2, 1179648, 10258688, 0, false);
                TextRenderer.drawText(graphics, GameCanvas.centerX, GameCanvas.centerY / 3 - this.textScroll, 17, TextRenderer.wrapText(TextRenderer.getMessage(11), GameCanvas.width - 40));
                return;
            case 3:
            case 4:
            default:
                return;
            case 5:
                drawPatternBox(graphics, 0, 0, GameCanvas.width, GameCanvas.height, 2, 2, 1179648, 10258688, 0, false);
                // Prompts draw the question message and, 30 pixels below it, the highlighted
                // answer, 14 or 15.
                TextRenderer.drawMessage(graphics, GameCanvas.centerX, GameCanvas.centerY, 33, this.titleKey);
                TextRenderer.drawMessage(graphics, GameCanvas.centerX, GameCanvas.centerY + 30, 33, this.selected);
                return;
            case 6:
                drawPatternBox(graphics, 0, 0, GameCanvas.width, GameCanvas.height, 2, 0, 1179648, 10258688, 0, false);
                TextRenderer.drawMessage(graphics, GameCanvas.centerX, GameCanvas.centerY, 33, this.titleKey);
                TextRenderer.drawMessage(graphics, GameCanvas.centerX, GameCanvas.centerY + 30, 33, this.selected);
                break;
            case 7:
                drawPatternBox(graphics, 0, 0, GameCanvas.width, GameCanvas.height, 2, 0, 70490, 10258688, 0, false);
                TextRenderer.drawText(graphics, GameCanvas.centerX, GameCanvas.centerY / 3 - this.textScroll, 17, TextRenderer.wrapText(TextRenderer.getMessage(26), GameCanvas.width - 40));
                return;
            case 8:
                drawPatternBox(graphics, 0, 0, GameCanvas.width, GameCanvas.height, 2, 0, 0, 0, 0, false);
                // Screen 8 adds message 23 thirty pixels above the question.
                TextRenderer.drawMessage(graphics, GameCanvas.centerX, GameCanvas.centerY - 30, 3, 23);
                TextRenderer.drawMessage(graphics, GameCanvas.centerX, GameCanvas.centerY, 33, this.titleKey);
                TextRenderer.drawMessage(graphics, GameCanvas.centerX, GameCanvas.centerY + 30, 33, this.selected);
        }

    }

    /**
     * Only keyIndex drives behaviour; actionCode is not read. The first press after a reset only
     * arms input.
     */
    public final void onPress(int actionCode, int keyIndex) {
        if (!this.inputReady) {
            this.inputReady = true;
        } else {
            switch(keyIndex) {
                case -7:
                    // The yes/no prompts 5 and 8 load no menu images, so a soft key leaves them as
                    // they are.
                    if (this.screenId == 5 || this.screenId == 8) {
                        return;
                    }
                    this.screenId = 0;
                    this.reset();
                    return;
                case -6:
                    if (this.screenId == 5 || this.screenId == 8) {
                        return;
                    }
                    this.screenId = 0;
                    this.reset();
                    return;
                // Keys 0 and 1 set direction 2 and 1. On the menu this happens only when no slide
                // is running, so a press mid-slide is ignored; elsewhere the direction is set, but
                // only the text pages use it.
                case 0:
                    if (this.screenId != 0 || this.scrollDir == 0) {
                        this.scrollDir = 2;
                        return;
                    }
                    break;
                case 1:
                    if (this.screenId != 0 || this.scrollDir == 0) {
                        this.scrollDir = 1;
                        return;
                    }
                    break;
                // Keys 2 and 3 both toggle the answer; on screens that do not draw selected, they
                // change only that field.
                case 2:
                    if (this.selected == 14) {
                        this.selected = 15;
                        return;
                    } else {
                        this.selected = 14;
                        return;
                    }
                case 3:
                    if (this.selected == 14) {
                        this.selected = 15;
                        return;
                    } else {
                        this.selected = 14;
                        return;
                    }
                // Key 8 confirms.
                case 8:
                    if (!this.inputReady) {
                        return;
                    }

                    this.selectedIndex = this.cursor;
                    // When not on the idle menu: text pages 1 and 2 and screen 4 return to the
                    // menu; screen 6 applies the answer to sound and vibration (14 turns both on)
                    // and exits with it; prompts 5 and 8 exit with the answer; page 7 exits. The
                    // menu mid-slide and screen 3 ignore the key.
                    if (this.screenId != 0 || this.scrollDir != 0) {
                        if (this.screenId != 2 && this.screenId != 1 && this.screenId != 4) {
                            if (this.screenId == 6) {
                                if (this.selected == 14) {
                                    GameUtil.setSoundOn(true);
                                    GameUtil.setVibrateOn(true);
                                } else {
                                    GameUtil.setSoundOn(false);
                                    GameUtil.setVibrateOn(false);
                                }

                                this.cursor = this.selected;
                                this.dirty = true;
                                return;
                            }

                            if (this.screenId != 5 && this.screenId != 8) {
                                if (this.screenId == 7) {
                                    this.dirty = true;
                                    return;
                                }
                                break;
                            }

                            this.cursor = this.selected;
                            this.dirty = true;
                            return;
                        }

                        this.screenId = 0;
                        this.reset();
                        return;
                    }

                    // On the idle menu the action depends on the item under the cursor.
                    switch(this.selectedIndex) {
                        case 0:
                            this.cursor = 0;
                            SplashScreen.level = SplashScreen.startLevel;
                            this.dirty = true;
                            break;
                        case 1:
                            try {
                                // Continue reads two saved records as decimal strings. If an
                                // exception is thrown, the trace is printed and the screen still
                                // exits, keeping any value set before the failure, so
                                // Simulator.level may change while SplashScreen.level does not.
                                Simulator.level = Integer.parseInt(new String(SaveStore.getRecord(0)));
                                SplashScreen.level = Integer.parseInt(new String(SaveStore.getRecord(1)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            this.cursor = 0;
                            this.dirty = true;
                            break;
                        case 2:
                            this.setScreen(2);
                            break;
                        case 3:
                            this.setScreen(1);
                            break;
                        case 4:
                            // Item 4 switches the window to submenu items 6 and 7 with the cursor
                            // on 6; items 6 and 7 set sound and vibration and restore the six-item
                            // main menu.
                            this.cursor = 6;
                            this.menuBase = 6;
                            this.visibleItems = 2;
                            break;
                        case 5:
                            // Item 5 exits with cursor still 5, which open then returns.
                            this.dirty = true;
                            break;
                        case 6:
                            GameUtil.setSoundOn(true);
                            GameUtil.setVibrateOn(true);
                            this.cursor = 0;
                            this.menuBase = 0;
                            this.visibleItems = 6;
                            break;
                        case 7:
                            GameUtil.stopMusic();
                            GameUtil.setSoundOn(false);
                            GameUtil.setVibrateOn(false);
                            this.cursor = 0;
                            this.menuBase = 0;
                            this.visibleItems = 6;
                    }

                    return;
                // Star and any other unhandled key end the loop, leaving cursor unchanged.
                case Canvas.KEY_STAR:
                    this.dirty = true;
                    return;
                default:
                    this.dirty = true;
                    return;
            }
        }

    }

    /**
     * Releases are ignored; all handling happens on press.
     */
    public final void onRelease(int actionCode, int keyIndex) {
    }
}
