/*
 * Runs small sprites such as effects and pickups from one static sheet shared by every instance.
 * setType stores the kind, places the sprite and sets its flip; activate goes through
 * applyAnimation, which marks it in play, lifts it by a tile-based amount and picks its frames.
 * Each tick, updateFrame bobs it one pixel up or down, and kind 2 also runs a walk, land and fall
 * cycle in which it drifts left, rises and falls by a shrinking velocity, lands again, and leaves
 * play once it has scrolled off the left of the screen. Only playWalk, called from outside, starts
 * that cycle, since applyOffset leaves priority at 0.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class ItemSprite extends Sprite
{
  private Simulator game;

  private static SpriteSheet itemSheet = null;

  public int kind;

  /**
   * Set by applyAnimation and cleared when a falling item leaves the screen; the hero's flash also
   * clears it on its companion.
   */
  public boolean inPlay;

  public int triggerIndex;

  /**
   * Upward speed given at each landing.
   */
  private int maxDelay = 20;

  private int delay;

  /**
   * Amount taken off delay each tick of the fall, so with 20 the item rises by 20, 18, 16 and so
   * on, then falls faster.
   */
  private int speed = 2;

  private int direction;

  private static final byte framesIdle[] = { 0 };

  private static final byte framesWalk[] = { 1, 2, 2, 3, 3, 1 };

  private static final byte framesPunch[] = { 5 };

  private static final byte framesPunchAlt[] = { 5 };

  private static final byte framesLand[] = { 6, 6, 6 };

  private static final byte framesFallDown[] = { 7 };

  private static final byte framesHurt[] = { 4 };

  private static final byte framesSpin[] = { 8 };

  private static final byte framesFlip[] = { 10 };

  private static final byte framesFlipAlt[] = { 10 };

  private static final byte framesBurst[] = { 9 };

  private static final byte framesBurstAlt[] = { 9 };

  private static final byte framesSpark[] = { 11 };

  private static final byte framesSparkAlt[] = { 11 };

  private static final byte framesFinal[] = { 12 };

  private static final byte framesFinalAlt[] = { 12 };


  public ItemSprite(Simulator u)
  {
    delay = maxDelay;
    game = u;
    inPlay = false;

    try {
      if (itemSheet == null) {
        itemSheet = new SpriteSheet("items.mbi");
      }

    } catch (Exception e) {
      System.out.println("error constructo auxSprites " + e);
    }
  }


  private void applyAnimation()
  {
    inPlay = true;
    frameSet = itemSheet;

    // Sets priority to 0 and lifts the sprite by tileWidth - 10 for kind 0 and by half a tile for
    // every other kind.
    applyOffset();
    direction = 0;

    switch (kind) {
      case 0:
        direction = 0;
        setFrames(framesIdle);
        break;

      case 1:
        direction = 0;
        setFrames(framesWalk);
        break;

      case 2:
        setFrames(framesPunch);
        break;

      case 3:
        setFrames(framesSpin);
        break;

      case 4:
        setFrames(framesHurt);
        break;

      case 5:
        setFrames(framesFlip);
        break;

      case 6:
        setFrames(framesFlipAlt);
        break;

      case 7:
        setFrames(framesBurst);
        break;

      case 8:
        setFrames(framesBurstAlt);
        break;

      case 9:
        setFrames(framesSparkAlt);
        break;

      case 10:
        setFrames(framesSpark);
        break;

      case 11:
        setFrames(framesFinalAlt);
        break;

      case 12:
        setFrames(framesFinal);
        break;
    }
  }


  private void applyOffset()
  {
    priority = 0;

    switch (kind) {
      case 0:
        y -= game.tileWidth - 10;
        break;

      case 1:
        y -= game.tileWidth / 2;
        break;

      case 2:
        y -= game.tileWidth / 2;
        break;

      default:
        y -= game.tileWidth / 2;
        break;
    }
  }


  public final void release()
  {
    super.release();

    if (itemSheet != null) {
      itemSheet.release();
      itemSheet = null;
    }
  }


  public final void activate(int x1, int y1)
  {
    try {
      x = x1;
      y = y1;

      applyAnimation();

    } catch (Exception e) {
      System.out.println("Error activate " + e);
    }
  }


  /**
   * activate runs first, so transform is reset after the frames are chosen: kind 6 flips
   * vertically, and kinds 7, 9 and 11 flip horizontally.
   */
  public final void setType(int x1, int y1, int t)
  {
    kind = t;
    activate(x1, y1);
    transform = 0;

    // drawing flip flags
    if (kind == 6) {
      transform = DirectGraphics.FLIP_VERTICAL;
    }

    if (kind == 7 || kind == 9 || kind == 11) {
      transform = DirectGraphics.FLIP_HORIZONTAL;
    }
  }


  public final void playWalk()
  {
    if (priority != 1) {
      priority = 1;
      setFrames(framesPunchAlt);
    }
  }


  public final void playLand()
  {
    if (priority != 2) {
      priority = 2;
      delay = maxDelay;
      setFrames(framesLand);
    }
  }


  public final void playFall()
  {
    if (priority != 3) {
      priority = 3;
      setFrames(framesFallDown);
    }
  }


  private void updatePhysics()
  {
    if (priority == 1 && finished) {
      playLand();

    } else if (priority == 2 && finished) {
      playFall();
    }

    // While falling, the item moves 4 pixels left per tick and y drops by delay each tick.
    if (priority == 3) {
      x -= 4;

      // Limits fall speed: if tileHeight is 16, a delay of -18 becomes -15.
      if (delay < 0 - game.tileHeight) {
        delay = (0 - (game.tileHeight - 1));
      }

      y -= delay;
      delay -= speed;

      // Landing needs both a downward velocity and a tile that is not solid; it calls
      // advanceLevel, snaps to the surface and starts playLand again, so the item keeps going.
      if (!game.map.isSolid(game.map.tileValue(x, y)) && delay < 0) {
        game.advanceLevel();
        y = game.map.resolveMove(x, y);
        playLand();
      }

      // More than 10 pixels past the left edge of the screen, the item leaves play, calling
      // advanceLevel only when Simulator.state is 1.
      if (x - Simulator.cameraX < -10) {
        if (Simulator.state == 1) {
          game.advanceLevel();
        }

        inPlay = false;
      }
    }
  }


  /**
   * Moves one pixel per call and flips direction on even frame counts, so the sprite wobbles
   * around where it was placed.
   */
  private void updateSimple()
  {
    if (direction == 0) {
      y++;
    } else {
      y--;
    }

    if (game.frameCount % 2 == 0) {
      if (direction == 0) {
        direction = 1;
      } else {
        direction = 0;
      }
    }
  }


  public final void updateFrame()
  {
    switch (kind) {
      case 0:
        updateSimple();
        break;

      case 1:
        updateSimple();
        break;

      // Same bob as updateSimple, followed by the walk, land and fall logic.
      case 2:
        if (direction == 0) {
          y++;
        } else {
          y--;
        }

        if (game.frameCount % 2 == 0) {
          if (direction == 0) {
            direction = 1;
          } else {
            direction = 0;
          }
        }

        updatePhysics();
        break;

      default:
        updateSimple();
        break;
    }
  }


  public final void paint(Graphics g)
  {
    drawScrolled(g, x, y);
    nextFrame();
  }
}
