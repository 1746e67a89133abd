/*
 * Shows one short-lived visual effect per instance. Types 0 to 3 play a frame sequence from a
 * sprite sheet, and type 4 is a bolt drawn as lines that travels along an angle. activate or
 * activateOfType sets the position and then selectSprite picks the sheet and chooseFrames picks
 * the sequence; spawn sets up the bolt through launch instead. Each tick, update advances or ends
 * the effect, and draw renders it only while inPlay is set. The sheets are static, so all
 * instances share them, and release on any instance unloads them for every instance.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Auxiliary sprite effects (hit sparks, block effects, energy, splashes, lightning bolt). 
 */
public final class AuxSprites extends Sprite 
{
	/** Animation frame sequences per effect type. */
	private static final byte[][] frameTable = { {0,1,2,3}, {4,5,6,7} };
	/**
	 * Sequence for type 1 (A) and type 2 (B); types 2 and 3 are assigned in chooseFrames.
	 */
	private static final byte[] frameSeqA = { 0,1,2,3 };
	private static final byte[] frameSeqB = { 0,1,2,3 };
	/**
	 * Type 3 uses C or D depending on difficulty; each frame index appears twice, so each image
	 * lasts two animation steps.
	 */
	private static final byte[] frameSeqC = { 0,0,1,1,2,2 };
	private static final byte[] frameSeqD = { 0,0,1,1,2,2 };
	
	/**
	 * Read only by update, so a type 2 effect can copy the player's position.
	 */
	private Simulator game;
	/**
	 * The sheets are static and loaded only when null, so the first constructor loads them and
	 * later instances reuse them.
	 */
	private static SpriteSheet hitSprite = null;
	private static SpriteSheet blockSprite = null;
	private static SpriteSheet energySprite = null;
	public static SpriteSheet splashSprite = null;
	public int type;
	private int anchor;
	/**
	 * Gates draw. It is set when an effect starts and cleared when a one-shot animation finishes
	 * or the bolt leaves the view.
	 */
	public boolean inPlay;
	/**
	 * Position before the last bolt move; drawBolt draws a segment from here to the current
	 * position, so the segment length equals the step taken.
	 */
	private int prevX;
	private int prevY;
	/**
	 * Static, so every bolt moves at the value set by the most recent launch.
	 */
	private static int boltSpeed;
	/**
	 * When set, updateMotion adds a random -30..30 to the angle each tick and drawBolt uses the
	 * flickering style. launch clears it.
	 */
	public boolean jittering;
	private boolean beaming;
	public int angle;
	
	/** Creates the auxiliary sprites instance. */
	public AuxSprites(Simulator gam) { 
		this.game = gam;
		inPlay = false;
		try {
			if (hitSprite == null) hitSprite = new SpriteSheet("hit.mbi");
			if (blockSprite == null) blockSprite = new SpriteSheet("block.mbi");
			if (energySprite == null) energySprite = new SpriteSheet("energia.mbi");
			// Which splash sheet is used depends on difficulty at first load. It stays in use
			// until release nulls it, even if difficulty changes.
			if (Simulator.difficulty != 2) { if (splashSprite == null) splashSprite = new SpriteSheet("salpicaAgua.mbi"); } 
			else { if (splashSprite == null) splashSprite = new SpriteSheet("salpicaNube.mbi"); }
		} 
		catch (Exception e) { System.out.println("error constructor AuxSprites " + e); }
	}

	/** Starts the bolt effect at the given angle. */
	private void launch(int ang)
	{
		this.inPlay = true;
		this.beaming = true;
		this.jittering = false;
		this.angle = ang;
		// Starting prevX/prevY at the spawn point makes the first drawn segment zero length.
		this.prevX = this.x;
		this.prevY = this.y;
		AuxSprites.boltSpeed = 20;
	}
	
	/** Configures sprite and frames for the current effect type. */
	private void selectSprite()
	{
		this.inPlay = true;
		// The values match MIDP Graphics anchors: 3 is HCENTER|VCENTER, and 33 (set for energy and
		// splash) is HCENTER|BOTTOM.
		this.anchor = 3;
		switch (this.type) 
		{
			case 0: this.frameSet = AuxSprites.hitSprite; this.chooseFrames(); break;
			case 1: this.frameSet = AuxSprites.blockSprite; this.chooseFrames(); break;
			case 2: this.anchor = 33; this.frameSet = AuxSprites.energySprite; this.chooseFrames(); break;
			case 3: this.anchor = 33; this.frameSet = AuxSprites.splashSprite; this.chooseFrames(); break;
		}
	}
	
	/** Releases sprite sheets. */
	public final void release() 
	{
		super.release();
		if (AuxSprites.hitSprite != null) { AuxSprites.hitSprite.release(); AuxSprites.hitSprite = null; }
		if (AuxSprites.blockSprite != null) { AuxSprites.blockSprite.release(); AuxSprites.blockSprite = null; }
		if (AuxSprites.energySprite != null) { AuxSprites.energySprite.release(); AuxSprites.energySprite = null; }
		if (AuxSprites.splashSprite != null) { AuxSprites.splashSprite.release(); AuxSprites.splashSprite = null; }
	}
	
	public final void activate(int X, int Y) { 
		try { 
			this.x = X; this.y = Y;
			this.selectSprite();
		} 
		catch (Exception e) { System.out.println("Error activate " + e); }
	}

	public final void activateOfType(int X, int Y, int type) 
	{
		this.type = type;
		this.activate(X, Y);
	}
	
	public final void spawn(int X, int Y, int type, int ang) 
	{
		this.type = type;
		this.x = X; this.y = Y;
		this.launch(ang);
	}
	
	public final void chooseFrames() 
	{
		this.priority = 0;
		switch (this.type) 
		{
			case 0:
			{
				// Picks one of the two frameTable rows at random (index 0 or 1).
				int frameIndex = (GameUtil.randomInRange(0, AuxSprites.frameTable.length-1));
				byte numbers[] = AuxSprites.frameTable[frameIndex];
				this.setFrames(numbers);
				break;
			}
			case 1: this.setFrames(AuxSprites.frameSeqA); break;
			case 2: this.setFrames(AuxSprites.frameSeqB); break;
			case 3: if (Simulator.difficulty != 2) { this.setFrames(AuxSprites.frameSeqC); } 
			else { this.setFrames(AuxSprites.frameSeqD); } break;
		}
	}

	/** Updates the bolt movement for the current tick. */
	private void updateMotion() 
	{
		int dx;
		int dy;
		this.prevX = this.x;
		this.prevY = this.y;
		// Previous position is saved before any change so drawBolt can join the old and new
		// points.
		if (this.jittering) { this.angle += GameUtil.randomInRange(-30, 30); }
		if (this.beaming) {
			// The shift by 16 drops the fractional part of the fixed-point product, giving whole
			// pixels per tick.
			dx = AuxSprites.boltSpeed * MathUtil.cos(this.angle);
			dx >>= 16;
			this.x += dx;
			dy = AuxSprites.boltSpeed * MathUtil.sin(this.angle);
			dy >>= 16;
			// Subtracted because screen y grows downward, so a positive sine moves the bolt up the
			// screen.
			this.y -= dy;
		}
		// Once the bolt is more than 20 pixels outside the camera view on any side, it stops being
		// drawn.
		if (this.x - Simulator.cameraX < -20 || 
		(this.x - Simulator.cameraX) > 20 + GameCanvas.width || 
		this.y - Simulator.cameraY < -20 || 
		(this.y - Simulator.cameraY) > 20 + GameCanvas.height) 
		this.inPlay = false;
	}
	
	public final void update() 
	{
		// Forces an untransformed draw and marks the sprite active on every tick.
		this.transform = 0;
		this.active = true;
		switch (this.type) 
		{
			case 0: case 1: if (this.finished) this.inPlay = false; break;
			// The energy effect copies the player's position each tick and never ends on its own.
			case 2: this.x = this.game.player.x; this.y = this.game.player.y; break;
			case 3: {
				if (this.finished) { this.inPlay = false; }
				// On difficulty 2 the splash also rises 5 pixels per tick while it animates.
				if (Simulator.difficulty == 2) { this.y -= 5; }
				break;
			}
			case 4: this.updateMotion(); break;
		}
	}
	
	private void drawBolt(Graphics g) 
	{
		if (this.beaming) 
		{
			if (!this.jittering) 
			{
				g.setColor(255, 0, 0); 
				// Bright line between the points plus darker lines one pixel above and below,
				// drawn as a three-pixel-wide beam.
				g.drawLine(this.x - Simulator.cameraX, this.y - Simulator.cameraY, this.prevX - Simulator.cameraX, this.prevY - Simulator.cameraY);
				g.setColor(174, 0, 0); 
				g.drawLine(this.x - Simulator.cameraX, this.y - Simulator.cameraY - 1, this.prevX - Simulator.cameraX, this.prevY - Simulator.cameraY - 1);
				g.drawLine(this.x - Simulator.cameraX, this.y - Simulator.cameraY + 1, this.prevX - Simulator.cameraX, this.prevY - Simulator.cameraY + 1);
				return;
			}
			// Flicker style: rand shifts red over 150..250 and green over 68..118 each frame, and
			// both lines get a random head offset of up to 10 pixels and tails 5 pixels apart.
			int rand = GameUtil.randomInRange(-50, 50);
			{ 
				g.setColor(200 + rand, 93 + (rand / 2), 93);
				g.drawLine(this.x - Simulator.cameraX - GameUtil.randomInRange(-10, 10), this.y - Simulator.cameraY, this.prevX - Simulator.cameraX + 5, this.prevY - Simulator.cameraY); 
				g.drawLine(this.x - Simulator.cameraX - GameUtil.randomInRange(-10, 10), this.y - Simulator.cameraY, this.prevX - Simulator.cameraX - 5, this.prevY - Simulator.cameraY);
			}
		}
   	}
	
	public final void draw(Graphics g) 
	{
		if (this.inPlay) 
		{
			if (this.type != 4) 
			{
				this.draw(g, this.anchor, true);
				// Advancing after drawing makes the animation step once per draw call.
				this.nextFrame();
			} 
			else this.drawBolt(g);
		}
    }
}
