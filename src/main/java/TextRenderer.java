/*
 * Draws text with bitmap fonts kept in up to five slots, where each slot's data lives at the same
 * index in parallel static arrays. loadFont fills the first free slot from a .fnt resource, and
 * selectFont makes a slot current for all later drawing and measuring. drawText splits text into
 * lines at ~ or ^, shifts it by the alignment flags, clips to a stored rectangle, and hands each
 * line to drawTextLine. The text being drawn and the clip are static fields shared between these
 * calls. wrapText inserts ^ breaks so measureWidth and drawText see lines that fit.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Simple bitmap text renderer with multiple fonts and colors.
 * The characters ~ and ^ mark line breaks.
 */
public final class TextRenderer 
{
	/**
	 * Indexed by getMessage and drawMessage; within an entry, ~ marks a line break.
	 */
	private static String[] messages = { "PLAY", "CONTINUE", "HELP", "CREDITS", "EFFECTS", "EXIT", "EFFECTS ON",
			"EFFECTS OFF", "GAME OVER", "Loading...", "-press any key-",
			"-HELP~~~Go through the levels~in search of the keys~to be able to set~your friends free~at the end of the level.~~You will find rice~and energy~that will help you~through your adventure.~~The Buddhas will~provide you~with an extra life.~~CONTROLS~~~4-6 Run~1-2-3 Jump~8 Descend~7-9 Avoid~SoftKeys-0 Pause",
			"-CREDITS~~~BRIGHTLEAF GAMES~~PROJECT MANAGER:~Alex Moreno~~PROGRAMMING:~Alex Moreno~Ben Torres~~GRAPHICS:~Dan Ruiz~Paul Ortega~~MUSIC:~Joel Marin~~PORTING:~Victor Lemos~~TESTING:~Nora Vidal~~TECH. DIR:~Elena Prado~~ENGINEERING:~Hugo Serrano~~MARKETING:~ Mateo Ibarra~~~SCRIPT:~Nora Vidal~~Brightleaf Games.~~www.studio.example.~~Information and support:~~info@studio.example",
			"-Score-", "YES>", "<NO", "Turn on effects?", "Continue?", "YOU WIN", "Ready?", "-LAND OF~HENAN-",
			"-TEMPLE OF ~WANG SINCHONG-", "-HOLY~TEMPLE OF TIAN TAN", "LEVEL ~COMPLETED",
			"CONGRATULATIONS,~GAME COMPLETED", "Some key ~is missing!",
			"THE LEGEND~TELLS...~~~THE EMPEROR OF~THE TANG~DINASTY~IS IN DANGER.~9 SHAOLIN MONKS~HAVE GONE~TO HIS AID~BUT THEY WERE~CAPTURED.~THEIR FREEDOM AND THE~EMPIRES SAFETY~DEPEND NOW~OF THE YOUNGEST~MONK.",
			"Save Game?" };
	/**
	 * Slot used by every draw, measure and wrap call; stays 0 until selectFont finds a loaded
	 * name.
	 */
	private static int currentFont = 0;
	/**
	 * A null name marks a free slot for loadFont and an unusable one for drawText.
	 */
	private static String[] fontNames = new String[5];
	private static SpriteSheet[] fontGlyphs = new SpriteSheet[5];
	private static char[][] fontChars = new char[5][];
	/**
	 * Per-slot tables indexed directly by character code, so only codes below 256 can be looked
	 * up.
	 */
	private static byte[][] charWidths = new byte[5][];
	private static short[][] charIndex = new short[5][];
	private static int[] charSpacing = new int[5];
	private static int[] lineSpacing = new int[5];
	/**
	 * Fill colour per slot; loadFont sets -1, which means no colour change and no background fill.
	 */
	private static int[] fontColors = new int[5];
	/**
	 * Stays false until the first setClipRect, so the first drawText clips to the full screen.
	 */
	private static boolean clipSet = false;
	private static int clipX1;
	private static int clipY1;
	private static int clipX2;
	private static int clipY2;
	/**
	 * Text and line height of the current drawText call, read by drawTextLine.
	 */
	private static int textLength;
	private static char[] textChars;
	private static int lineStep;

	/** Returns localized text by index. */
	public static final String getMessage(int index) { return messages[index]; }

	/** Loads a bitmap font sheet and metadata. */
	public static final void loadFont(String path) throws Exception 
	{
		// At most five fonts can be loaded. With all slots taken, fontSlot stays -1 and the first
		// array store with it throws.
		int fontSlot = -1;
		for (int temp = 0; temp < 5; temp++) 
			if (fontNames[temp] == null) { fontSlot = temp; break; }
		DataInputStream fontStream = GameUtil.openResource(path + ".fnt");
		// Header order: glyph count (short), character spacing and line spacing (bytes), then one
		// char per glyph, then the sprite sheet data.
		fontChars[fontSlot] = new char[fontStream.readShort()];
		charSpacing[fontSlot] = fontStream.readByte();
		lineSpacing[fontSlot] = fontStream.readByte();
		for (int temp = 0; temp < fontChars[fontSlot].length; temp++) 
			fontChars[fontSlot][temp] = fontStream.readChar();
		fontGlyphs[fontSlot] = new SpriteSheet(fontStream);
		fontStream.close();
		charWidths[fontSlot] = new byte[256];
		charIndex[fontSlot] = new short[256];
		// -1 marks a character with no glyph; its width stays 0, so it advances only by the
		// spacing.
		for (int temp = 0; temp < 256; temp++) charIndex[fontSlot][temp] = -1;
		int temp = fontChars[fontSlot].length;
		// Walking backward means that if a character is listed twice, the lower glyph index is
		// written last and wins.
		while (--temp >= 0) 
		{
			charWidths[fontSlot][fontChars[fontSlot][temp]] = (byte) fontGlyphs[fontSlot].getFrameWidth(temp);
			charIndex[fontSlot][fontChars[fontSlot][temp]] = (short) temp;
		}
		fontColors[fontSlot] = -1;
		fontNames[fontSlot] = path;
	}

	/** Unloads a font if present. */
	public static final void unloadFont(String path) 
	{
		for (int temp = 0; temp < 5; temp++) 
			if (fontNames[temp] != null && fontNames[temp].equals(path)) 
			{
				// The spacing entries are kept, and currentFont may still point here; drawText
				// then returns early because the name is null.
				fontGlyphs[temp].release(); fontGlyphs[temp] = null;
				fontChars[temp] = null; charWidths[temp] = null;
				charIndex[temp] = null; fontNames[temp] = null; return;
			}
	}

	/** Selects the active font by name. */
	public static final void selectFont(String path) 
	{
		for (int temp = 0; temp < 5; temp++) 
		{
			// An unknown name leaves the current font unchanged.
			if (fontNames[temp] != null && fontNames[temp].equals(path)) { currentFont = temp;  return; }
		}
	}

	/** Overrides the clip rectangle for text rendering. */
	public static final void setClipRect(int x, int y, int width, int height) 
	{
		// Stored as corners; clipX2 and clipY2 are exclusive edges.
		clipX1 = x; clipY1 = y; clipX2 = x + width; clipY2 = y + height; 
		clipSet = true;
	}

	/** Resets the clip rectangle to full screen. */
	public static final void resetClip() { setClipRect(0, 0, GameCanvas.width, GameCanvas.height);  }

	/** Draw message by index with flags. */
	public static final void drawMessage(Graphics g, int x, int y, int flags, int msgIndex) 
	{
		drawText(g, x, y, flags, getMessage(msgIndex));
	}

	/** Draw text with flags; handles alignment, clipping and line breaks on ~/^. */
	public static final void drawText(Graphics g, int x, int y, int flags, String text) 
	{
		// Empty or null text, or a current slot with no font, draws nothing.
		if (text == null || text.length() == 0 || fontNames[currentFont] == null) return;
		if (!clipSet) resetClip();
		textChars = text.toCharArray();
		textLength = textChars.length;
		lineStep = getLineHeight();
		int lineY = y;
		int lineGap = lineSpacing[currentFont];
		int start;
		// Flag 2 centres the block vertically on y, and flag 32 puts its bottom at y. The line
		// count matches measureHeight: "AB~CD" counts the ~ and the last character, giving 2
		// lines. With lineStep 10 and gap 2, centring moves lineY up by 2*12/2 = 12.
		if ((flags & 2) == 2 || (flags & 32) == 32) 
		{
			int lines = 0;
			for (int i = 0; i < textLength; i++) { if (textChars[i] == '~' || textChars[i] == '^') { lines++; } else if (i == textLength - 1) lines++;  }
			if ((flags & 2) == 2) { lineY -= lines * (lineStep + lineGap) / 2; } else lineY -= lines * (lineStep + lineGap);
		}
		if (fontColors[currentFont] >= 0) g.setColor(fontColors[currentFont]);
		g.setClip(clipX1, clipY1, clipX2 - clipX1, clipY2 - clipY1);
		start = 0;
		boolean lastLine = false;
		// Line widths are summed only when horizontal centring (1) or right alignment (8) needs
		// them.
		int measure = (flags & 1) != 1 && (flags & 8) != 8 ? 0 : 1;
		int spacing = charSpacing[currentFont];
		while (lineY <= clipY2) 
		{
			int length = 0;
			int lineWidth = 0;
			do 
			{
				char c = textChars[start + length];
				// lastLine is set on reaching the final character, even if that character is a
				// separator, so the outer loop ends after this line.
				if (start + length == textLength - 1) lastLine = true;
				if (c == '~' || c == '^') break;
				if (measure != 0) lineWidth += charWidths[currentFont][c] + spacing;
				length++;
			} while (!lastLine);
			// Lines entirely above the clip are skipped but still move lineY down. The while
			// condition stops once lineY passes the bottom edge.
			if (length > 0 && lineY + lineStep >= clipY1) 
			{
				int lineX = x;
				// Drops the trailing spacing. For glyph widths 5 and 6 with spacing 1, lineWidth
				// is 13, the ink is 12, and centring starts 6 pixels left of x.
				int inkWidth = lineWidth - spacing;
				if ((flags & 1) == 1) lineX -= inkWidth / 2; else if ((flags & 8) == 8) lineX -= inkWidth;
				drawTextLine(g, lineX, lineY, start, length);
			}
			// Adding 1 skips the separator that ended the line.
			start += length + 1;
			lineY += lineStep + lineGap;
			if (lastLine) break;
		}
		// The clip is restored to the full screen so later drawing is not limited by the text
		// clip.
		g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
	}

	/** Draws a line of text. */
	private static final void drawTextLine(Graphics g, int x, int y, int start, int len) 
	{
		SpriteSheet sheet = fontGlyphs[currentFont];
		int spacing = charSpacing[currentFont];
		int colorFlag = fontColors[currentFont];
		int height = getLineHeight();
		for (int temp = start; temp < start + len; temp++) 
		{
			char c = textChars[temp];
			byte width = charWidths[currentFont][c];
			// Glyphs starting left of the clip are skipped but still advance x; the first glyph
			// that would cross the right edge ends the line.
			if (x < clipX1) 
			{
			} 
			else {
				if (x + width > clipX2) break;

				short glyph;
				if ((glyph = charIndex[currentFont][c]) >= 0) 
				{
					if (colorFlag >= 0) g.fillRect(x, y, width, height);
					sheet.drawFrame(g, glyph, x, y, 0, 0);
				}
			}
			x += width + spacing;
		}
	}

	/** Measures the pixel width of a line of text. */
	public static final int measureWidth(String text) 
	{
		int width = 0;
		int len = text.length();

		// Separators are not treated specially here, so measure a single line. An empty string
		// returns minus the spacing.
		while (--len >= 0) { width += charWidth(text.charAt(len)) + charSpacing[currentFont]; }
		return width - charSpacing[currentFont];
	}

	/** Measures the pixel height of a (possibly multi-line) text. */
	public static final int measureHeight(String text) 
	{
		int lines = 0;
		int len = text.length();
		for (int i = 0; i < len; i++) 
		{
			char c;
			if ((c = text.charAt(i)) == '~' || c == '^') lines++; 
			else if (i == len - 1) lines++;
		}
		// An empty string counts no lines and returns 0.
		return lines * (getLineHeight() + lineSpacing[currentFont]);
	}

	/** Returns the advance width of a character. */
	public static final int charWidth(char c) { return charWidths[currentFont][c]; }

	/** Returns the height of the active font line. */
	public static final int getLineHeight() { return fontGlyphs[currentFont].getFrameHeight(0); }

	/** Inserts line breaks (^) at spaces to wrap text to maxWidth. */
	public static final String wrapText(String input, int maxWidth) 
	{
		char[] chars = input.toCharArray();
		int lastSpace = -1;
		int width = 0;
		int spacing = charSpacing[currentFont];
		for (int i = 0; i < chars.length; i++) 
		{
			char c;
			if ((c = chars[i]) == '~' || c == '^') { width = 0; lastSpace = -1; }
			 else if (c == ' ') lastSpace = i;

			// When a line would pass maxWidth, the last space becomes ^ and i jumps back to it, so
			// measuring restarts after the break. With 5 pixels per character and maxWidth 20,
			// "ABC DEF" overflows at D (25) and becomes "ABC^DEF". With no space since the last
			// break, the line is left too wide.
			if ((width += charWidths[currentFont][c] + spacing) > maxWidth && lastSpace != -1) 
			{
				chars[lastSpace] = '^'; i = lastSpace;
				lastSpace = -1; width = 0;
			}
		}
        return new String(chars);
	}

}
