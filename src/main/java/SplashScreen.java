/*
 * Runs start-up on the calling thread: it shows each frame of the logo sheet in turn, then loads
 * or creates the save records and the font, then loops on the menu. Each time entry 0 is picked it
 * runs a game session in place, and any other entry ends the loop. Ticks are paced by a GameUtil
 * timer allocated in onEnter and freed in close(), and drawScreen draws either the logo or the
 * loading bar depending on mainState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends GameScreen {
	/**
	 * mainState holds this value during the logo stage and 0 afterward.
	 */
	private static int logoState = 100;
	private int logo_timer;
	private int current;
	private SpriteSheet logo;
	
	private int mainState;
        private Simulator game;
        public static MenuScreen display;
        public static int screenMode;
	public static int animTimer;
        public static int level;
        public static int startLevel = 10;
              
	 
        public final void onEnter() throws Exception {
            this.timer = GameUtil.allocTimer();
            this.active = true;
            mainState = logoState;
            
            logo_timer = 0;
            current = 0;
            
            logo = new SpriteSheet("logo.mbi");
            do {
                GameUtil.startTimer(timer);
                end();
		// Each logo frame stays for 150 ticks of 20 ms before the next one.
		if (logo_timer < 150) {
                    logo_timer = logo_timer +1;
		} else {
                    // With a 3-frame logo, current goes 0, 1, 2 and then the third check fails, so
                    // every frame, the last included, gets its full 150-tick stay.
                    if (current++ < logo.getFrameCount() - 1){
                        logo_timer = 0;            
                    } else {
                        mainState = 0;
                    }
		}
                GameUtil.sleepRemaining(timer, 20L);
            } while (mainState == logoState);
            // The logo is drawn only in the logo stage, so its frames are freed here.
            logo.release();

            loadSave();

            this.active = false;
            display = new MenuScreen();
            display.open(6);
            this.active = false;

            do {
		// dirty is cleared before each menu pass, so only a choice other than 0 ends the loop.
		dirty = false;			  
		GameUtil.startTimer(timer);
		int choice = display.open(0);
		this.active = true;

                switch (choice) {
                case 0:
                    try {
                        this.active = false;
                        game = new Simulator();
			game.init();						
			game.resetProgress();
			// The simulator reference is dropped and System.gc() requested once resetProgress
			// returns, so its memory can be reclaimed before the menu reopens.
			game = null;	
                        System.out.println("salgo del simulator");
			System.gc();
                    } catch (Exception exception) {
                        System.out.println("Error Game creando simulator " + exception);
                        exception.printStackTrace();
                    }
                    break;
                default:
                    dirty = true;
                    break;
                }
		this.active = true;	            
                GameUtil.sleepRemaining(timer, 100L);
            } while (!dirty);
            System.out.println("salgo");
            close();
	} 
	 
	 
        /**
         * animTimer advances once per loading step, three in all, with end() after each, and
         * drawScreen passes it to drawLevelBar while mainState is 0.
         */
        public final void loadResources() {
            try {
                SplashScreen.animTimer++;
                end();	
                TextRenderer.loadFont("fuente");  
                SplashScreen.animTimer++;
                end();	                
                TextRenderer.selectFont("fuente");
                SplashScreen.animTimer++;
                end();
            } catch (Exception e){
                System.out.println("Error load game " + e);
            }
        }
 
	public final void loadSave(){
            try {
	        SaveStore.open();	

                byte rec[];
                	
                // On first run, the store gets two records: slot 0 holds "0" and slot 1 holds
                // startLevel, and Simulator.level starts at 0.
                if(SaveStore.getRecordCount() == 0){    
                    SaveStore.addRecord("".getBytes());
                    rec = ((Integer.toString(0)).getBytes());
                    SaveStore.setRecord(0, rec);
                    
                    Simulator.level = 0;

                    SaveStore.addRecord("".getBytes());
                    rec = (Integer.toString(startLevel)).getBytes();
                    SaveStore.setRecord(1, rec);
                }
            }  catch(Exception e){ e.printStackTrace();
            }
            animTimer = 0; 	
            screenMode = 2;
            level = startLevel;		
            loadResources();	
	}
	 
	public final void close() {
	    GameUtil.freeTimer(timer);
	    TextRenderer.unloadFont("fuente");
	}
		  
	public final void drawScreen(Graphics g, boolean fullRedraw) {
	    if(mainState == logoState) {
	        g.setColor(255, 255, 255); 
	        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
	        logo.drawFrame(g, current, GameCanvas.centerX, GameCanvas.centerY, 3, 0);
                } 
                else if (mainState == 0) {
                    MenuScreen.drawLevelBar(g, animTimer, screenMode, false);		
		}	
	} 
        
	 
	public final void onPress(int actionCode, int keyIndex) {
	    // Reacts only during the logo stage: star, or any key index other than 0 to 3 and 8,
	    // raises dirty.
	    if(mainState != 0) {
		switch(actionCode){
		case Canvas.KEY_STAR:
		    dirty = true;
		default:
				
		}
		switch(keyIndex){
		case 0:
		    break;	
		case 1:
		    break;
		case 2:
		    break;
		case 3:
		    break;
		case 8:
		    break;
		default:
		    dirty = true;
		}
	     }
	} 
	 
 
	public final void onRelease(int actionCode, int keyIndex) {
		// During the logo stage only releasing star raises dirty.
		if(mainState != 0) {
			switch(actionCode){
			case Canvas.KEY_STAR:   
				dirty = true;
			default:
			
			}
		}
	}
}
