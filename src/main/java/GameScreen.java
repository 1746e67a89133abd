import javax.microedition.lcdui.Graphics;

/**
 * Base for screens driven by GameCanvas; subclasses supply entry, drawing and key handling.
 */
public abstract class GameScreen
{
  protected boolean active;

  protected boolean dirty;

  protected int timer;


  public final void init() throws Exception
  {
    active = false;
    dirty = false;

    // onEnter runs with this screen pushed on the canvas stack and popped afterwards, even when it
    // throws, so it sees itself as current.
    GameCanvas.push(this);
    try {
      onEnter();
    } finally {
      GameCanvas.pop();
    }
  }


  public final boolean isActive()
  {
    return active;
  }


  protected final void begin()
  {
    GameCanvas.refresh();
  }


  protected final void end()
  {
    GameCanvas.flush();
  }


  protected abstract void onEnter() throws Exception;

  protected abstract void drawScreen(Graphics g, boolean fullRedraw);

  protected abstract void onPress(int actionCode, int keyIndex);

  protected abstract void onRelease(int actionCode, int keyIndex);
}
