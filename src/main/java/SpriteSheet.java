/*
 * Loads sprite frames from a resource or a stream and draws them, either as platform Images or as
 * raw 16-bit ARGB 4444 pixel arrays through the Nokia DirectGraphics API. The format byte read by
 * load() picks the storage: colour indices expanded once (1), packed 4-bit (2) or 2-bit (3)
 * indices with a small per-sheet colour map, or encoded image bytes (4). Formats 2 and 3 decode a
 * frame into the static buffer on each drawFrame call, so every such sheet registers its largest
 * frame size through updateSlot and must unregister it once via release() or unpack().
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	/**
	 * Fixed 256-entry table of ARGB 4444 colours, indexed as r*32 + g*4 + b with 3-bit red, 3-bit
	 * green and 2-bit blue.
	 */
	private static final short[] palette = new short[256];
	/**
	 * Decode target shared by all format 2 and 3 sheets, sized to the largest currently registered
	 * frame.
	 */
	private static short[] buffer;
	/**
	 * Sizes registered by live sheets, with zero marking a free slot; its maximum decides the
	 * length of buffer.
	 */
	private static short[] slotRefs;
	
	private int format;
	private int frameCount;
	/**
	 * Largest width*height over all frames, plus factor - 1 once loading finishes.
	 */
	private short maxFramePixels;
	
	private Image[] images;
	private short[][] pixelCache;
	private byte[][] packedPixels;
	private short[] frameWidths;
	private short[] frameHeights;
	private short[] colorMap;
	/**
	 * When true, decoded frames are kept in pixelCache instead of being decoded into the shared
	 * buffer on each draw.
	 */
	private boolean cached;
	
	
	static
	{
		int index = 0;
		for (int r = 0; r < 8; ++r)
		{
			for (int g = 0; g < 8; ++g)
			{
				for (int b = 0; b < 4; ++b)
				{
					// Each channel is scaled to 4 bits, e.g. r = 3 gives 3*15/7 = 6 and r = 7, g =
					// 7, b = 3 gives 0xFFFF; index 192 (r = 6, g = 0, b = 0) is stored as 0, a
					// colour with alpha 0 that draws nothing.
					palette[index++] = r == 6 && g == 0 && b == 0 ? 0 : (short) (0xF000 | ((r * 15 / 7) << 8) | ((g * 15 / 7) << 4) | (b * 15 / 3));
				}
			}
		}
		
		slotRefs = new short[256];
	}
	
	/**
	 * Registers (positive size) or unregisters (negative size) a user of the shared
	 * decode buffer and keeps the buffer large enough for the biggest registered size.
	 */
	private static void updateSlot(int size)
	{
		if (size > 0)
		{
			// Takes the first free slot; the loop has no bound, so it relies on fewer than 256
			// slots being in use.
			for (short index = 0, req = (short) size; ; ++index)
			{
				if (slotRefs[index] == 0)
				{
					slotRefs[index] = req;
					if (buffer == null || buffer.length < req)
					{
						buffer = new short[req];
					}
					
					return;
				}
			}
		}
		else
		{
			short index, removed;
			
			// Clears the first slot holding exactly this size, so sheets with equal sizes share no
			// slot identity and any one of them can be cleared.
			for (index = 0, removed = (short) (-size); ; ++index)
			{
				if (slotRefs[index] == removed)
				{
					break;
				}
			}
			
			slotRefs[index] = 0;
			
			short maxSize = 0;
			for (index = 0; index < slotRefs.length; ++index)
			{
				if (slotRefs[index] > maxSize)
				{
					maxSize = slotRefs[index];
				}
			}
			
			// With no sheet registered the buffer is dropped; otherwise it is shrunk to the new
			// maximum so memory follows the largest live sheet.
			if (maxSize == 0)
			{
				buffer = null;
			}
			else if (maxSize < buffer.length)
			{
				buffer = null;
				buffer = new short[maxSize];
			}
		}
	}

	
	public SpriteSheet(String name) throws Exception
	{
		this(name, 0);
	}
	
	public SpriteSheet(String name, int param) throws Exception
	{
		this.images = null;
		this.pixelCache = null;
		this.packedPixels = null;
		this.frameWidths = null;
		this.frameHeights = null;
		this.colorMap = null;
		this.cached = false;
		
		// Names ending in .mbi are parsed with load(); any other name is read as a single-frame
		// "/name.png" image stored as format 0.
		if (name.endsWith(".mbi"))
		{
			DataInputStream is = GameUtil.openResource(name);
			load(is);
			is.close();
		}
		else
		{
			this.format = 0;
			this.images = new Image[1];
			this.images[0] = Image.createImage("/" + name + ".png");
			this.frameWidths = new short[1];
			this.frameWidths[0] = (short) this.images[0].getWidth();
			this.frameHeights = new short[1];
			this.frameHeights[0] = (short) this.images[0].getHeight();
		}
	}
	
	public SpriteSheet(DataInputStream is) throws Exception
	{
		this(is, 0);
	}
	
	public SpriteSheet(DataInputStream is, int param) throws Exception
	{
		this.images = null;
		this.pixelCache = null;
		this.packedPixels = null;
		this.frameWidths = null;
		this.frameHeights = null;
		this.colorMap = null;
		this.cached = false;
		
		load(is);
	}
	
	
	public final void release()
	{
		this.frameWidths = null;
		this.frameHeights = null;
		this.images = null;
		this.pixelCache = null;
		this.packedPixels = null;
		this.colorMap = null;

		// Only formats 2 and 3 registered a size, and unpack() switches the format to 1, so an
		// unpacked sheet does not unregister twice.
		if (this.format == 3 || this.format == 2)
		{
			updateSlot(-this.maxFramePixels);
		}
	}
	
	private void load(DataInputStream is) throws Exception
	{
		this.format = is.readByte();
		this.frameCount = is.readShort();
		this.frameWidths = new short[this.frameCount];
		this.frameHeights = new short[this.frameCount];
		
		switch (this.format)
		{
			case 1:
			{
				this.pixelCache = new short[this.frameCount][];
				for (int i = 0; i < this.frameCount; ++i)
				{
					this.frameWidths[i] = is.readShort();
					this.frameHeights[i] = is.readShort();
				}
				for (int i = 0; i < this.frameCount; ++i)
				{
					// Format 1 stores one byte per pixel, each an index into the static palette,
					// expanded here once at load time.
					byte[] tmp = new byte[this.frameWidths[i] * this.frameHeights[i]];
					this.pixelCache[i] = new short[tmp.length];
					for (int j = 0; j < tmp.length; ++j)
					{
						tmp[j] = is.readByte();
					}
					for (int j = tmp.length; --j >= 0;)
					{
						this.pixelCache[i][j] = palette[tmp[j] & 0xFF];
					}
				}
				return;
			}
			
			case 3:
			case 2:
			{
				// The colour map comes first: 4 palette indices for 2-bit pixels or 16 for 4-bit
				// pixels.
				byte[] tmp = new byte[format == 3 ? 4 : 16];
				is.read(tmp);
				setPalette(tmp);
				this.packedPixels = new byte[this.frameCount][];
				for (int i = 0; i < this.frameCount; ++i)
				{
					this.frameWidths[i] = is.readShort();
					this.frameHeights[i] = is.readShort();
				}
				int factor = this.format == 3 ? 4 : 2;
				for (int i = 0; i < this.frameCount; ++i)
				{
					// The frame area is kept in a short, so frames above 32767 pixels do not fit.
					short s = (short) (this.frameWidths[i] * this.frameHeights[i]);
					if (s > this.maxFramePixels)
					{
						this.maxFramePixels = s;
					}
					// Packed length is rounded up, e.g. a 5x3 frame in format 3 has 15 pixels,
					// giving 15/4 = 3 plus 1 = 4 bytes.
					this.packedPixels[i] = new byte[s / factor + (s % factor == 0 ? 0 : 1)];
					for (int j = 0; j < this.packedPixels[i].length; ++j)
					{
						this.packedPixels[i][j] = is.readByte();
					}
				}
				// The size is registered factor - 1 larger than the largest frame area, room for the
				// whole pixels of its last packed byte, and release() and unpack() unregister that
				// same increased value.
				updateSlot(this.maxFramePixels += factor - 1);
				break;
			}
			
			case 4:
			{
				this.images = new Image[this.frameCount];
				short[] tmp = new short[this.frameCount];
				for (int i = 0; i < this.frameCount; ++i)
				{
					tmp[i] = is.readShort();
				}
				for (int i = 0; i < this.frameCount; ++i)
				{
					// Each frame's byte length was read upfront in tmp; the bytes are handed to
					// Image.createImage to decode.
					byte[] tmp2 = new byte[tmp[i]];
					for (int j = 0; j < tmp2.length; ++j)
					{
						tmp2[j] = is.readByte();
					}
					this.images[i] = Image.createImage(tmp2, 0, tmp2.length);
					this.frameWidths[i] = (short) this.images[i].getWidth();
					this.frameHeights[i] = (short) this.images[i].getHeight();
				}
				break;
			}
		}
	}
	
	public final void setPalette(byte[] palette)
	{
		if (this.format == 3 || this.format == 2)
		{
			clearPixelCache();
			this.colorMap = new short[palette.length];
			for (int i = palette.length; --i >= 0;)
			{
				// Each byte picks an entry of the static palette; which indices exist depends on
				// how many bytes the caller passes.
				this.colorMap[i] = SpriteSheet.palette[palette[i] & 0xFF];
			}
		}
	}
	
	public final void setPaletteArgb(int[] palette)
	{
		if (this.format == 3 || this.format == 2)
		{
			clearPixelCache();
			this.colorMap = new short[palette.length];
			for (int i = palette.length; --i >= 0;)
			{
				// A negative int has the top alpha bit set, so alpha of 128 or more becomes opaque
				// and anything lower becomes the transparent colour 0.
				if (palette[i] < 0)
				{
					int r = palette[i] >> 16 & 0xFF;
					int g = palette[i] >> 8 & 0xFF;
					int b = palette[i] & 0xFF;
					// Channels drop to 4 bits, e.g. 0xFFFF8000 gives r = 15, g = 128*15/255 = 7, b
					// = 0, so 0xFF70.
					this.colorMap[i] = (short) (0xF000 | ((r * 15 / 255) << 8) | ((g * 15 / 255) << 4) | (b * 15 / 255));
				}
				else
				{
					this.colorMap[i] = 0;
				}
			}
		}
	}
	
	/**
	 * Decodes every packed frame into pixelCache for good and turns the sheet into format 1,
	 * releasing its share of the shared buffer and the packed data.
	 */
	public final void unpack() throws Exception
	{
		if (this.format == 3 || this.format == 2)
		{
			disableCache();
			updateSlot(-this.maxFramePixels);
			this.pixelCache = new short[this.frameCount][];
			for (int i = 0; i < this.frameCount; ++i)
			{
				byte[] packed = this.packedPixels[i];
				// The length is rounded up to whole bytes, so the tail beyond width*height holds
				// padding that drawing never reads.
				short[] unpacked = this.pixelCache[i] = new short[packed.length * (this.format == 3 ? 4 : 2)];
				if (this.format == 2)
				{
					// Walks the packed bytes from the end; the high nibble is the earlier pixel,
					// so byte 0x3A puts colorMap[3] before colorMap[10].
					for (int j = packed.length, count = packed.length * 2; --j >= 0;)
					{
						--count;
						unpacked[count] = this.colorMap[packed[j] & 0xF];
						--count;
						unpacked[count] = this.colorMap[packed[j] >> 4 & 0xF];
					}
				}
				else
				{
					// In 2-bit mode bits 7-6 give the first of four pixels and bits 1-0 the last.
					for (int j = packed.length, count = packed.length * 4; --j >= 0;)
					{
						--count;
						unpacked[count] = this.colorMap[packed[j] & 0x3];
						--count;
						unpacked[count] = this.colorMap[packed[j] >> 2 & 0x3];
						--count;
						unpacked[count] = this.colorMap[packed[j] >> 4 & 0x3];
						--count;
						unpacked[count] = this.colorMap[packed[j] >> 6 & 0x3];
					}
				}
				this.packedPixels[i] = null;
			}
			this.format = 1;
			this.packedPixels = null;
			this.colorMap = null;
		}
	}
	
	public final void disableCache()
	{
		if (this.cached)
		{
			clearPixelCache();
			this.cached = false;
			this.pixelCache = null;
		}
	}
	
	public final void clearPixelCache()
	{
		if (this.cached)
		{
			for (int i = 0; i < this.frameCount; ++i)
			{
				this.pixelCache[i] = null;
			}
		}
	}
	
	public final int getFrameCount()
	{
		return this.frameCount;
	}
	
	/**
	 * Get the width of the first frame.
	 *
	 * @return Width of frame 0.
	 */
	public final int getWidth()
	{
		return getFrameWidth(0);
	}

	/**
	 * Get the height of the first frame.
	 *
	 * @return Height of frame 0.
	 */
	public final int getHeight()
	{
		return getFrameHeight(0);
	}

	/**
	 * Draw the first frame.
	 */
	public final void draw(Graphics g, int x, int y, int anchor, int transform)
	{
		drawFrame(g, 0, x, y, anchor, transform);
	}
	
	public final int getFrameWidth(int i)
	{
		return this.frameWidths[i];
	}
	
	public final int getFrameHeight(int i)
	{
		return this.frameHeights[i];
	}
	
	/**
	 * Formats 0 and 4 draw an Image and leave the anchor and transform to the platform; the other
	 * formats resolve pixels and then apply the anchor by hand.
	 */
	public final void drawFrame(Graphics g, int i, int x, int y, int anchor, int transform)
	{
		short[] pixels;
		if (this.format == 2 || this.format == 3)
		{
			if (this.cached && this.pixelCache[i] != null)
			{
				pixels = this.pixelCache[i];
			}
			else
			{
				byte[] packed = this.packedPixels[i];
				// Without caching, the frame is decoded into the shared buffer, which is large
				// enough because this sheet registered its largest padded frame size.
				pixels = buffer;
				if (this.cached)
				{
					pixels = this.pixelCache[i] = new short[packed.length * (this.format == 3 ? 4 : 2)];
				}
				if (this.format == 2)
				{
					for (int j = packed.length, count = packed.length * 2; --j >= 0;)
					{
						--count;
						pixels[count] = this.colorMap[packed[j] & 0xF];
						--count;
						pixels[count] = this.colorMap[packed[j] >> 4 & 0xF];
					}
				}
				else
				{
					for (int j = packed.length, count = packed.length * 4; --j >= 0;)
					{
						--count;
						pixels[count] = this.colorMap[packed[j] & 0x3];
						--count;
						pixels[count] = this.colorMap[packed[j] >> 2 & 0x3];
						--count;
						pixels[count] = this.colorMap[packed[j] >> 4 & 0x3];
						--count;
						pixels[count] = this.colorMap[packed[j] >> 6 & 0x3];
					}
				}
			}
		}
		else if (this.format == 1)
		{
			pixels = this.pixelCache[i];
		}
		else
		{
			if (transform == 0)
			{
				g.drawImage(this.images[i], x, y, anchor);
			}
			else
			{
				DirectUtils.getDirectGraphics(g).drawImage(this.images[i], x, y, anchor, transform);
			}
			return;
		}
		// Anchor bits other than RIGHT, HCENTER, BOTTOM and VCENTER leave the top-left corner in
		// place.
		if (anchor != 0)
		{
			if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)
			{
				x -= this.frameWidths[i];
			}
			else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)
			{
				x -= this.frameWidths[i] / 2;
			}
			if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			{
				y -= this.frameHeights[i];
			}
			else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)
			{
				y -= this.frameHeights[i] / 2;
			}
		}
		final DirectGraphics d = DirectUtils.getDirectGraphics(g);
		// The scan length equals the frame width, so rows are read back to back from index 0 and
		// the padding past width*height is ignored; 4444 selects 16-bit ARGB pixels, and the
		// transform is passed on unchanged.
		d.drawPixels(pixels, true, 0, this.frameWidths[i], x, y, this.frameWidths[i], this.frameHeights[i], transform, 4444);
	}
}
