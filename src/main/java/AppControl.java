/*
 * Runs the MIDlet: first start sets up the game canvas, starts a thread running the splash
 * screen's init and exits when it returns or throws, then shows the canvas; startup failure exits.
 */
import javax.microedition.midlet.MIDlet;

public class AppControl extends MIDlet implements Runnable{
  private boolean threadPending = true;
  /**
   * Set in the constructor so GameCanvas.show can reach the Display.
   */
  public static AppControl instance;

  public AppControl(){
   instance = this;
  }

  public final void startApp(){
    try{
      if(threadPending){
        GameCanvas.initialize();
        new Thread(this).start();
      }
      GameCanvas.show();
    }
    catch(Exception e){
      notifyDestroyed();
    }
  }

  public final void pauseApp(){
  }

  public final void destroyApp(boolean unconditional){
    instance = null;
  }

  public final void run(){
    threadPending = false;
    try{
      new SplashScreen().init();
    }
    catch(Exception e){
      e.printStackTrace();
    }
    notifyDestroyed();
  }
}
