/**
 * Abstract base class for on-screen actors (player, enemies, bosses).
 * Stores shared state and helpers; subclasses define behavior.
 */
abstract class Actor extends Sprite 
{
	public int kind;
	protected Simulator game;
	protected byte[] frameData;
	protected byte[] animData;
	protected int width;
	protected int height;
	protected boolean hit;
	public int timer;
	public int hitCount;
	public int waitTicks;
	protected int pauseTicks;
	protected int speed;
	public boolean onGround;
	protected int stepTicks;
	public int streak;
	protected int stunTicks;
	protected int initialFrame;
	protected int defaultAnim;
	protected int lastFrame;
	public int mode;
	protected int prevMode;
	public int jumpCount;
	public boolean ready;
	public int scoreValue;
	public int bonus;
	public int phase;
	public int facing;
	public int bottomY;
	public int spawnX;
	public int spawnY;
	/**
	 * These defaults come from tile dimensions, and reset() copies them into each actor.
	 */
	public static final int INIT_FRAME = TileMapRenderer.tileWidth;
	public static final int INIT_ANIM = TileMapRenderer.tileHeight;
	public int collisionSide;
	protected int scratchA;
	protected int deltaX;
	protected int absDeltaX;
	protected int scratchB;
	public boolean stopped;
	public int timeout;
	public int health;
	
	public void reset() 
	{
		ready = true; hit = false; stopped = false; streak = 0;
		// frameSet must be assigned before reset(), since size is read from its first frame.
		stunTicks = 0; waitTicks = 0; jumpCount = 0; width = frameSet.getFrameWidth(0);
		height = frameSet.getFrameHeight(0);
		mode = 0; initialFrame = INIT_FRAME; defaultAnim = INIT_ANIM; active = false;
	}
	
	/** Releases sprite resources. */
	public void release() { super.release(); }

	/** Tests whether the actor is within the current camera bounds. */
	public final boolean isVisible() 
	{
		int offset = 40;
		// The horizontal margin is the current frame width, or 40 when no sheet is set, so wide
		// actors are not culled early.
		if (this.frameSet != null) offset = this.frameSet.getFrameWidth(this.currentFrame());
		
		// Vertically the top must be below cameraY and bottomY above the screen bottom, with no
		// margin.
		if (x > Simulator.cameraX - offset && 
			x < Simulator.cameraX + GameCanvas.width + offset && 
			y > Simulator.cameraY && 
			bottomY < Simulator.cameraY + GameCanvas.height) 
		return true;
		return false;
	}
	
	/** Clears hit and stun counters. */
	public final void resetHit() 
	{
		streak = 0; stunTicks = 0; hitCount = 0; hit = false;
	}
	
	/** Clears the wait, timer, step and pause counters. */
	public final void resetFall() 
	{
		waitTicks = 0; timer = 0; stepTicks = 0; pauseTicks = 0;
	}

	/** Returns the opposite direction for directions 1-4. */
	public final int mirrorDir(int dir) 
	{
		if (dir == 1) return 2;
		else if (dir == 2) return 1;
		else if (dir == 3) return 4;
		else if (dir == 4) return 3;
		return dir;
	}

	/** Computes the angle (0-360) between two points. */
	public final int angleTo(int x1, int y1, int x2, int y2) 
	{
		int dist;
		// Deltas are shifted to 16.16 fixed point before squaring, so the square uses long
		// arithmetic.
		long dx = x2 - x1 << 16;
		long dy = y2 - y1 << 16;
		// Clamping to 1 avoids division by zero when both points coincide.
		if ((dist = MathUtil.sqrt(dx * dx + dy * dy)) < 1) dist = 1;
		int angle = MathUtil.acos(((dx << 16) / dist)) >> 16;
		// Screen y grows downward, so a target below is mirrored to 360 minus the angle.
		if (dy > 0L) angle = 360 - angle;
		return angle;
	}

	/** True if the actor is in an attacking state. */
	public final boolean isAttacking() 
	{
		if (this.priority != 12 && this.priority != 17 && this.priority != 11 && this.priority != 27) return false;
		return true;
	}

	/** Caches x-delta and absolute x-delta relative to another actor. */
	protected final void computeDeltaX(Actor other) 
	{
		this.deltaX = this.x - other.x;
		this.absDeltaX = Math.abs(this.deltaX);
	}

	/** Determines collision side relative to another actor. */
	protected final void computeCollisionSide(Actor other) 
	{
		// 5 means same height, 3 means this actor is lower on screen, and 4 means it is higher.
		this.collisionSide = 5;
		if (this.y > other.y) { this.collisionSide = 3; } 
		else if (this.y < other.y) this.collisionSide = 4;
	}
	
	/** Increment hit streak and ensure a minimum stun time. */
	protected final void addHit() 
	{
		this.streak++;
		// A hit raises stun to at least 3 ticks without shortening a longer stun.
		if (this.stunTicks < 3) this.stunTicks = 3;
	}
}
