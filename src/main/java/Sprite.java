import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

/**
 * Positioned at its bottom-centre point; frames index a shared SpriteSheet, and frame values of
 * 100 or more mean a flipped frame.
 */
public class Sprite {

    public int x;
    public int y;
    protected int priority;

    public SpriteSheet frameSet;
    public int transform;
    public boolean active;
    public int frame;
    public byte[] frames;
    public boolean finished;

    public Sprite() {

        try { // protect constructor
            // set defaults
            frames = null;
            frame = 0;
        } catch (Exception e) {
            System.out.println("constructor sprite " + e);
        }
    }

    public void release() {
        // unbind frame data
        if (frames != null) {
            frames = null;
        }
        // tidy up
        if (frameSet != null) {
            frameSet.release();
            frameSet = null;
        }
    }

    /**
     * Boxes are built from the bottom-centre reference point, e.g. x=50 with frame width 20 spans
     * 40 to 60; edges that touch count as a hit.
     */
    public final boolean collidesWith(Sprite trigger, int horiz_pad, int vert_pad) {

        int thisOffsetHoriz = 0;
        int thisOffsetVert = 0;
        int thatOffsetHoriz = 0;
        int thatOffsetVert = 0;
        // local
        int thisW = frameSet.getFrameWidth(currentFrame());
        int thisH = frameSet.getFrameHeight(currentFrame()) + vert_pad;
        int thatW = trigger.frameSet.getFrameWidth(trigger.currentFrame());
        int thatH = trigger.frameSet.getFrameHeight(trigger.currentFrame());
        int thisX1, thisX2;
        int thisY1, thisY2;
        int thatX1, thatX2;
        int thatY1, thatY2;

        // evaluate coordinates related to sprite sheet


        // sprites are bounds aligned, reference point at bottom center
        thisW = thisW / 2;
        thatW = thatW / 2;
        thisX1 = x - thisW - thisOffsetHoriz;
        thisX2 = x + thisW - thisOffsetHoriz;

        // calculate sprite bounds local instance
        thisY2 = y - thisOffsetVert;
        thisY1 = thisY2 - thisH;

        // calculate sprite bounds trigger instance
        thatY2 = (trigger.y) - thatOffsetVert;
        thatY1 = (thatY2 - thatH);  
        thatX1 = trigger.x - thatW - thatOffsetHoriz;
        thatX2 = trigger.x + thatW - thatOffsetHoriz;

        // check for bounds intersection
        if ((thisX1 <= thatX2) && (thisX2 >= thatX1) && (thisY1 <= thatY2) && (thisY2 >= thatY1)) {
            // test for separating axis
            if (((thisX1 >= thatX1) && (thisX1 <= thatX2)) || ((thisX2 >= thatX1) && (thisX2 <= thatX2)) || ((thisX1 <= thatX1) && (thisX2 >= thatX2))) {
                if (((thisY1 >= thatY1) && (thisY1 <= thatY2)) || ((thisY2 >= thatY1) && (thisY2 <= thatY2)) || ((thisY1 <= thatY1) && (thisY2 >= thatY2))) {
                    // bounds overlap and separation condition met
                    return (true);
                } else {
                    return (false);
                }
            } else {
                return (false);
            }
        } else {
            return (false);
        }
     }

    /**
     * Tests the point against the box of the sprite passed in, using the sheet's overall size
     * rather than the current frame; this sprite's own position is not used.
     */
    public final boolean containsPoint(int checkX, int checkY, Sprite appearing) {
        int thatOffsetHoriz = 0;
        int thatOffsetVert = 0;
        
        int thisW = appearing.frameSet.getWidth();
        int thisH = appearing.frameSet.getHeight();
        int thisX1, thisX2;
        int thisY1, thisY2;
        thisW = thisW / 2;
        thisX1 = appearing.x - thisW - thatOffsetHoriz;
        thisX2 = appearing.x + thisW - thatOffsetHoriz;

        // calculate sprite bounds local instance
        thisY2 = appearing.y - thatOffsetVert;
        thisY1 = (thisY2 - thisH);

        if ((checkX <= thisX2) && (checkX >= thisX1) && (checkY <= thisY2) && (checkY >= thisY1)) {
            if ((checkX >= thisX1) && (checkX <= thisX2) && (checkY >= thisY1) && (checkY <= thisY2)) {
                return (true);
            } else {
                return (false);
            }
        } else {
            return (false);
        }
    }

    /**__________________________________________________________________________________
     * AMINATION ___________________________________________________________________________**/
    public final void nextFrame() {
         frame++;
        if (frame > frames.length - 1) { // end of sequence

            finished = true; // flag completion

            frame = 0; // back to start of seqence
        } else {
            finished = false;
        }
    }

    // set the current series of frames for use in animation
    public final void setFrames(byte[] f) {
        frames = f; // select the frames to animate
        frame = 0;
        finished = false;
    }

    // uses the current series of frames for animation, 0 if byte array is null
    public final int currentFrame() {
        if (frames == null) {
            return 0;
        }
        if (frames[frame] < 100) {
            return (frames[frame]);
        } else {
            // values from 100 up mark a horizontally flipped frame, which the draws below mirror
            return (frames[frame] - 100);
        }
    }

   public final void drawScrolled(Graphics g, int srcX, int srcY) {
        frameSet.drawFrame(g, currentFrame(), srcX - Simulator.cameraX, srcY - Simulator.cameraY, Graphics.HCENTER | Graphics.BOTTOM, frames != null && frames[frame] >= 100 ? DirectGraphics.FLIP_HORIZONTAL : transform);
    }

    /**
     * With map set the position is moved from world to screen space by the simulator camera
     * offset; otherwise x and y are screen coordinates.
     */
    public final void draw(Graphics g, int anchor, boolean map) {
       int srcX = x;
       int srcY = y;
      
      if (map) {
          srcX = x - Simulator.cameraX;
          srcY = y - Simulator.cameraY;
      } 
      frameSet.drawFrame(g, currentFrame(), srcX, srcY, anchor, frames != null && frames[frame] >= 100 ? DirectGraphics.FLIP_HORIZONTAL : transform);
    }

}
