/*
 * Runs one enemy of eight types through a per-tick cycle. update() rolls aggressiveness, refreshes
 * the hit box and the enemy's relation to the player, advances the state machine, applies
 * horizontal motion and gravity, then turns to face the player. Behaviour states are integer
 * priority codes: seekHero chooses between walking, dodging, retreating, melee, shooting and
 * jumping, and updateState moves timed states on once their animation is finished. Horizontal
 * speed lives in waitTicks, eased toward pauseTicks by stepTicks, while vertical speed lives in
 * hitCount, where negative values rise. Sprite sheets are static and shared by all instances, so
 * activate() must run before update() or paint().
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

/**
 * Enemy behaviour is a state machine keyed on the inherited priority field; each state method only
 * switches when priority differs, so calling it every tick does not restart the animation.
 */
public final class Enemy extends Actor {

    /**
     * Selects the row in every frame table and the slot in sheets, so it must stay within 0 to 7;
     * activate sets it before reset reads it.
     */
    public int enemyType; 
    /**
     * Slot in Simulator's spawnStates, spawnXs and spawnYs where this enemy writes its state code
     * and tile position.
     */
    public int enemyIndex; 
    /**
     * Shared by every Enemy. loadSpritesheets fills a slot the first time a type is requested, and
     * release() empties all slots.
     */
    private static SpriteSheet sheets[];
    /**
     * Set to the player by reset; aim() falls back to a level shot by facing only when this is
     * null.
     */
    public HeroSprite target; 
    private int jumpDir; 
    /**
     * Every frame table is indexed by enemyType, and each row is the frame sequence handed to
     * setFrames; repeating an index keeps that frame on screen longer.
     */
    private static final byte IDLE_FRAMES[][] = { 
		 {0}, 
		 {0}, 
		 {0}, 
		 {0}, 
		 {0}, 
		 {0}, 
		 {0,0,0,0,0,0,5,5,5},
		 {0,0,0,0,0,0,5,5,5},
		 {0} 
		};    
    private static final byte WALK_FRAMES[][] = { 
		 {3,3,4,4}, 
		 {1,1,2,2}, 
		 {1,1,2,2}, 
		 {1,1,2,2}, 
		 {1,1,2,2}, 
		 {1,1,1,1,2,2,2,2,3,3,3,3,4,4,4,4},
		 {1,1,1,1,2,2,2,2,3,3,3,3,4,4,4,4},
		 {1,1,2,2,0,0}
		};
    private static final byte LAND_FRAMES[][] = { 
		 {1,1,1,1}, 
		 {3,3,3}, 
		 {1,1,1}, 
		 {1,1,1}, 
		 {1,1,1}, 		 
		 {4,4,4}, 
		 {4,4,4},
		 {9,10,10}
		};   
    private static final byte FALL_FRAMES[][] = {
		 {2}, 
		 {1}, 
		 {10}, 
		 {1}, 
		 {1}, 
		 {2}, 
		 {2},
		 {9}
		}; 
    private static final byte HURT_FRAMES[][] = { 
		 {15,15},
		 {8,8,8},
		 {7,7,7},
		 {7,7,7},
		 {9,9,9},
		 {9,9,9},
		 {9,9,9},
		 {8,8,8}
		}; 
    private static final byte HURT_FRAMES_HIGH[][] = { 
		 {16,16}
		}; 
    private static final byte HURT_FRAMES_LOW[][] = { 
		 {17,17}
		}; 
    private static final byte DYING_FRAMES[][] = { 
		 {17,17,16,16,15,15,18},
		 {8,8,8,9,9},
		 {7,7,7,8},	
		 {8,8,8,9,9},
		 {9,9,10,10},
		 {9,9,10,10},
		 {9,9,10,10},		 
		 {8,8,9,9,10,10}		 		 		 
		};
    private static final byte DEAD_FRAMES[][] = { 
                 {18}, 
		 {9},
		 {8}, 
		 {10}, 
		 {11},
		 {11},
		 {11},
		 {10}
		};		
    private static final byte RETREAT_FRAMES[][] = { 
                 {3,3,4,4}, 
		 {2,2,1,1}, 
		 {2,2,1,1}, 
		 {2,2,1,1}, 
		 {2,2,1,1}, 
		 {2,2,1,1}, 
		 {2,2,1,1},
		 {2,1,0}
		};	  	   	   
    private static final byte DODGE_FRAMES[][] = {
		 {14,14,14,14,14},
		 {3,3,3,3,3},
		 {3,3,3,3,3},
		 {7,7,7,7},
		 {8,8,8},
		 {8,8,8},
		 {8,8,8},		 
		 {7,7,7}		 
		}; 
    private static final byte THROW_FRAMES[][] = {
		 {5,11,7},
		 {4},
		 {5,11,11,7},
		 {3,3,8},
		 {9,9,9},
		 {6,6,5},
		 {6,6,5},
		 {3,7},
		}; 	
    // hurt animations per enemy type; the first entry is used while on the ground
    private static final byte HURT_SETS[][][] = { 
		 {HURT_FRAMES_HIGH[0],HURT_FRAMES[0],HURT_FRAMES_LOW[0]}, 
		 {HURT_FRAMES[1]},
		 {HURT_FRAMES[2]},
		 {HURT_FRAMES[3]},
		 {HURT_FRAMES[4]},
		 {HURT_FRAMES[6]},
		 {HURT_FRAMES[5]},
		 {HURT_FRAMES[7]}
		};       
    // attack animations per enemy type; the last one is a jumping attack
    private static final byte ATTACK_FRAMES[][][] = {
                 {
			{8,8,8,9,9,10,10,10}, 
			{11,11,12,12,13,13}, 
			{19,19,19,19,19}
		 },
                 {{3,3,4,4,5,5,6,6,7,7,7,7,7,7,7,7,7,7}},
		{
			{5,6,11}, 
			{4,5}
		},    
                 {
			{3,3,4,5}, 
			{6,105,106,5}, 
			{3,3,4,5,6,105,106,5}
		 },	
                 {
			{3,3,4,5}, 
			{106,105,6,5,0,8,7,5}
		 }, 	
                 {{6,6,7,7}},
                 {
			{6,6,7,7}, 
			{12,12}
		 }, 	 
                 {
			{3,3,4,4,2,2}, 
			{102,5,6,2}, 
		 }, 	 
		};
    /**
     * Only three rows exist, so jump() (which sets these frames) is limited to types 0 to 2; the
     * seeking code only calls it for types 0 and 2.
     */
    private static final byte JUMP_FRAMES[][] = { 
		 {1}, {0}, 
		 {9}
		}; 		
    /**
     * Rising part of a jump, chosen by rise() once the take-off frames finish; like JUMP_FRAMES it
     * has rows for types 0 to 2 only.
     */
    private static final byte RISE_FRAMES[][] = { 
		 {5,6,7}, 
		 {0},
		 {10}
		}; 	
    private static final byte PEAK_FRAMES[][] = { 
		 {2}, {0}, {10}
		}; 	
    private static final byte DESCEND_FRAMES[][] = { 
		 {2}, {0}, {10}
		};	
    /**
     * Used only by shoot(); updateState launches the arrow when frame equals 8 while this sequence
     * plays.
     */
    private static final byte SHOOT_FRAMES[]= {
			3,3,4,4,5,5,6,6,7,7,7,7,7,7,7,7,7,7 
		}; 		   			  	
		
    /**
     * Walking target speed: walk and reset put it in pauseTicks, and retreat uses it as target,
     * step and starting speed alike.
     */
    private int baseX; 
    /**
     * Per-tick change of horizontal speed while walking, copied into stepTicks.
     */
    private int baseAccel; 
    /**
     * Re-rolled on every update with a chance of about aggression percent; it gates mid-air swings
     * and the choice between attacking and backing off in seekHero.
     */
    public boolean aggressive;
    public boolean inPlay;
    private int attackIndex;
    /**
     * Threshold compared against random rolls from 0 to 100, both for aggressive and for the dodge
     * and retreat rolls.
     */
    private int aggression;
    /**
     * Horizontal gap (absDeltaX) inside which the enemy attacks instead of closing in; for type 1,
     * seekHero overwrites it with shootRange each time it runs.
     */
    private int attackRange;
    /**
     * Another chaser closer than this triggers the power comparison in seekHero.
     */
    public int sightDistance;     
    public int halfBarWidth;
    /**
     * Compared between chasers in seekHero: when another chaser is within sightDistance, the one
     * with more power retreats.
     */
    public int power; 
    public int shootRange; 
    public int strength;
    // aim angle of the next arrow, in degrees
    private int aimAngle;
    private int xJustify;
    // color palettes applied to the ninja sprite sheet
    private int palettes[][] = {
		 {0, -14399403, -12030550, -14417920, -14408619, -9605803, -9474193, -2105377, -4804352,
			-2443691, -7246592, -14408704, -4605511, -16777216, -16777216, -16777216},
		 {0, -3984589, -1883068, -14417920, -7328981, -9605803, -9474193, -2105377, -4804352, -2443691, -7246592,
			-14408704, -4605511, -16777216, -16777216, -16777216},
		 {0, -1973415, -131241, -14417920, -7763397, -9605803, -9474193, -2105377, -4804352, -2443691, -7246592,
			-14408704, -4605511, -16777216, -16777216, -16777216},
		 {0, -7086016, -4325513, -14417920, -11761093, -9605803, -9474193, -2105377, -4804352, -2443691, -7246592,
			-14408704, -4605511, -16777216, -16777216, -16777216},
		 {0, -1907998, -1, -6974059, -11761093, -9605803, -9474193, -2105377, -4804352, -2443691, -7246592,
			-14408704, -4605511, -16777216, -16777216, -16777216}
		};
    
    /**
     * The spriteTypes passed here must include every type later given to activate, because
     * activate reads sheets[enemyType] without loading anything.
     */
    public Enemy(Simulator game, short spriteTypes[]) {
	loadSpritesheets(spriteTypes);
        this.game = game;
	inPlay = false;
    }	  	
	

    /**
     * Each listed code loads its sheet only while that slot is empty, so creating many enemies
     * reads each file once; codes outside 0 to 7 match no case and are skipped. A failure is
     * printed and ends the loop, so that slot and any later ones stay unloaded.
     */
    private void loadSpritesheets(short spriteTypes[]){
	try {	
            if(sheets == null) {
                sheets = new SpriteSheet[8];
            }
            for (int i = 0; i < spriteTypes.length; i++) {
                switch(spriteTypes[i]) {
                    case 0:
                        if(sheets[0] == null) {
                            sheets[0] = new SpriteSheet("ninja.mbi");
                        }
                    break;
                    case 1:
                        if(sheets[1] == null) {
                            sheets[1] = new SpriteSheet("arquero.mbi");
                        }
                    break;
                    case 2:
                        if(sheets[2] == null) {
                            sheets[2] = new SpriteSheet("ninjaJefe.mbi");
                        }
                    break;
                    case 3:
                        if(sheets[3] == null) {
                            sheets[3] = new SpriteSheet("samurai.mbi");
                        }
                    break;
                    case 4:
                        if(sheets[4] == null) {
                            sheets[4] = new SpriteSheet("samuraiJefe.mbi");
                        }
                    break;
                    case 5:
                        if(sheets[5] == null) {
                            sheets[5] = new SpriteSheet("gordoJefe.mbi");
                        }                
                    break;
                    case 6:
                        if(sheets[6] == null) {
                            sheets[6] = new SpriteSheet("gordoBarba.mbi");
                        }
                    break;
                    case 7:
                        if(sheets[7] == null) {
                            sheets[7] = new SpriteSheet("emperador.mbi");
                        }                
                    break;			
                }
            }
        } catch (Exception e){
            System.out.println("error load enemy " + e);
        }		
    }

    /**
     * Per-type tuning. After the switch, baseX becomes the recovery target, baseAccel the
     * acceleration, and phase the starting hp, e.g. type 2 starts with hp 40 and
     * halfBarWidth 20.
     */
    public final void reset() {
        super.reset();
	switch(enemyType) {
	case 0:
		aggression = 15;
		baseX = 7;
		baseAccel = 1;
		// Overwritten by stepTicks = baseAccel after the switch.
		stepTicks = 1;
		phase = 3;
		sightDistance = 50;
		attackRange = 50;
		strength = 2;
	break;
	case 1:
		aggression = 5;
		baseX = 2;
		baseAccel = 1;
		phase = 3;
		sightDistance = 60;
		attackRange = 60;
		// The archer's attackRange is replaced by shootRange in seekHero, so it engages across the
		// whole screen width.
		shootRange = GameCanvas.width;
		strength = 1;
	break;
	case 2:
		aggression = 80;
		baseX = 10;
		baseAccel = 2;
		phase = 40;
		sightDistance = 50;
		attackRange = 50;
		strength = 4;
	break;
	case 3:
		aggression = 50;
		baseX = 2;
		baseAccel = 1;
		phase = 10;
		sightDistance = 60;
		attackRange = 70;
		// Scales with level, so a deeper level shortens this type's hurt recovery (20 -
		// strength).
		strength = 1 + Simulator.level;
	break;
	case 4:
		aggression = 90;
		baseX = 5;
		baseAccel = 2;
		phase = 40;
		sightDistance = 60;
		attackRange = 60;
		strength = 5;
	break;
	case 5:
		aggression = 80;
		baseX = 5;
		baseAccel = 5;
		phase = 20;
		sightDistance = 70;
		attackRange = 70;
		strength = 6;
	break;
	case 6:
		aggression = 50;
		baseX = 5;
		baseAccel = 5;
		phase = 15;
		sightDistance = 70;
		attackRange = 60;
		strength = 4;
	break;
	case 7:
		aggression = 90;
		baseX = 8;
		baseAccel = 3;
		phase = 40;
		sightDistance = 70;
		attackRange = 80;
		strength = 7;
	break;
	}	
	// Speed starts at the walking target with the type's acceleration, e.g. type 5 starts at 5 and
	// changes by 5 per tick.
	pauseTicks = baseX;
	stepTicks = baseAccel;
	target = game.player;
        xJustify = 1; 
        health = phase;
        halfBarWidth = phase / 2;
	try {					
		// Only the type 0 sheet is recolored, with one of the five palettes picked at random on
		// each reset.
		if(enemyType == 0) {
			int index = GameUtil.randomInRange(0, palettes.length-1);					
			frameSet.setPaletteArgb(palettes[index]);
			frameSet.unpack();
		}
	} catch(Exception e) {e.printStackTrace();
        }		
    }	
    
    /**
     * Because sheets is static, this empties it for every enemy, not just this one; a later
     * activate needs loadSpritesheets to have run again first.
     */
    public final void release() {
        super.release();
        for (int i = 0; i < sheets.length; i++) {
            if(sheets[i] != null) {
                sheets[i].release();
                sheets[i]= null;	
            }	
        }
        target = null;
    } 
    
    
    /**
     * The x and y arguments are stored in Sprite's x and y, which this class treats as its
     * map position.
     */
    public final void activate(int x, int y, int enemyType){
        try {
	// Order matters: enemyType and frameSet must be set before reset, which reads enemyType for
	// tuning and frameSet for the palette, and idle needs enemyType for its frames.
	this.x = x;
	this.y = y;
	ready = true;
	inPlay = true;
	this.enemyType = enemyType;
	// A type whose sheet was never loaded leaves frameSet null.
	frameSet = sheets[this.enemyType];
	// onGround is true when the tile is not solid (isSolid marks air); the flag means "grounded".
	if(game.map.isSolid(game.map.tileValue(this.x,this.y))) {
		onGround = false;
	} else {
		onGround = true;
	}
	reset();
	idle();
	// kind 2 faces right; 1 faces left, see faceTarget.
	kind = 2;
	} catch(Exception e) {
            System.out.println("Error activate enemy " + e);
        }
    }
    
    public final void idle(){
       if(priority != 2){
            priority = 2;
            resetFall();
            setFrames(IDLE_FRAMES[enemyType]);
        }
    }
    
    /**
     * Priority 18 leaves pauseTicks and stepTicks untouched, so speed keeps easing toward the last
     * target while the dodge frames play; updateState returns the enemy to idle once they finish.
     */
    public final void dodge(){
        if(priority != 18){
	    priority = 18;
	    setFrames(DODGE_FRAMES[enemyType]);	
	}
    }
    
    public final void walk(int value){
        // Walking is only allowed on the ground, not during an attack, and not while isAttacking()
        // is set.
        if(priority != 14 && onGround && priority != 3 && !isAttacking()){
            // waitTicks 0 makes each walk start from a standstill and speed up by baseAccel, e.g.
            // type 2 goes 0, 2, 4, 6, 8, 10. value becomes kind: 1 moves left, 2 moves right.
            priority = 3;
            pauseTicks = baseX;
            stepTicks = baseAccel;
            waitTicks = 0;
            kind = value;
            setFrames(WALK_FRAMES[enemyType]);
	}
    }

    public final void retreat(){
        if(priority != 14 && onGround && priority != 8 && !isAttacking()){
            // Priority 8 is among those whose speed simulateHorizontalMovement negates, so the
            // enemy backs away at a steady baseX from the first tick.
            priority = 8;
            pauseTicks = baseX;
            stepTicks = baseX;
            waitTicks = baseX;
            setFrames(RETREAT_FRAMES[enemyType]);
	}
    }

    public final void flee(){
        // Priority 21 backs away like retreat but eases toward speed 10 by 2 per tick, and it does
        // not require ground contact.
        if(priority != 21 && !isAttacking()){
            priority = 21;
            pauseTicks = 10;
            stepTicks = 2;
            setFrames(RETREAT_FRAMES[enemyType]);	
	}
    }

     public final void recoil(){
        // Priority 22 leaves a kind 1 pickup at the enemy's spawn point, then backs away toward
        // speed 5 by 2 per tick while the throw frames play.
        if(priority != 22 && !isAttacking()){
            game.spawnPickup(this.spawnX,this.spawnY,1);
            priority = 22;
            pauseTicks = 5;
            stepTicks = 2;
            setFrames(THROW_FRAMES[enemyType]);	
	}
    }
    
    private void openSword(){
        // Called mid-jump by updateHitState, so unlike meleeAttack it needs neither ground contact
        // nor an idle player, and it always takes the last, airborne attack row.
        if(!isAttacking()){
            priority = 14;
            setFrames(ATTACK_FRAMES[enemyType][ATTACK_FRAMES[enemyType].length-1]);	
	}
    }
  	  	
    public final void meleeAttack(){
        // Refused while the player is attacking, so a swing only starts when the player is not
        // swinging.
        if(priority != 14 && onGround && !isAttacking() && !game.player.isAttacking()){
	    priority = 14;
	    resetHit();
            // A random attack row is chosen, and the last row is the airborne variant: hit is set,
            // hitCount -8 lifts the enemy and its speed is 10 instead of 8. Type 5 has a single
            // row, so index 0 is also the last and every attack of that type takes off.
            attackIndex = GameUtil.randomInRange(0, ATTACK_FRAMES[enemyType].length-1);

	    if(attackIndex == ATTACK_FRAMES[enemyType].length-1) {
                hit = true;
                pauseTicks = 10; 
                hitCount = -8;
            } else {
                pauseTicks = 8; 
            }			
            // Start, target and step all equal the chosen speed, so the lunge moves at a constant
            // rate from its first tick.
            stepTicks = pauseTicks;
            waitTicks = pauseTicks;
            setFrames(ATTACK_FRAMES[enemyType][attackIndex]);
	}
    }

    /**
     * Priority 15 plays the idle frames; updateState reaches it from priority 17.
     */
    private void startStand(){
        if(priority != 15){
	    priority = 15;
	    setFrames(IDLE_FRAMES[enemyType]);
        }		
    }

    public final void startAttack(){
        // Called from land after a short drop: a hurt enemy (priority 10) moves on to the descend
        // frames, and any other resumes walking in its current direction.
        if(priority == 10) {
            descend();
            return;
        }
        walk(kind);
    } 
    
    public final void damage(int damage){
        // Ignored while the enemy is already hurt or attacking, so hits do not stack. Damage is
        // divided by five with integer division, e.g. 12 takes 2 hp and anything under 5 takes
        // none.
        if(priority != 10 && !isAttacking()){
            health -= (damage / 5);
            game.spawnPickup(game.player.spawnX,game.player.spawnY,0);
            // Tougher types with larger strength get shorter knockback, e.g. type 7 gets 13.
            waitTicks = 20 - strength;
            // Knockback then drops by 3 a tick toward 0 and, under priority 10, moves backward,
            // e.g. strength 2 gives 18, 15, 12 and so on down to 0.
            stepTicks = 3;
            pauseTicks = 0;

            if(health > 0) {
               priority = 10;
               // Off the ground, the first entry of the type's hurt set is always used.
               if(!onGround){
                   setFrames(HURT_SETS[enemyType][0]);
               } else {
                   // In the air only mode 0 changes frames; otherwise the previous animation
                   // keeps playing while priority becomes 10.
                   if(mode == 0) {
                        setFrames(HURT_SETS[enemyType][GameUtil.randomInRange(0, HURT_SETS[enemyType].length-1)]);
                   } 
               }							
            } else {
               die();
            }                   
	}      			
    }
         
    /**
     * The enemy slides back starting at speed 10, one less each tick down to 0, while the dying
     * frames play; updateState then switches to standFloor.
     */
    public final void die(){
        if(!isAttacking()){
            priority = 11;
            pauseTicks = 0;
            stepTicks = 1;
            waitTicks = 10;
            setFrames(DYING_FRAMES[enemyType]);
        }
    } 
    
    private void standFloor(){
        // Priority 12 freezes horizontal movement, and once its frames finish for types 2, 4 and 7
        // it makes updateState advance the level.
        if(priority != 12){
	    priority = 12;
	    resetFall();
	    setFrames(DEAD_FRAMES[enemyType]);
	}
    } 

    /**
     * Runs once; stopped blocks repeats and also hides the enemy in paint.
     */
    private void burn(){
        if(!stopped) {
            stopped = true;	
            priority = 11;	
            resetFall();	
            resetHit();				
            game.spawnPickup(game.map.centerX(x),game.map.centerX(y) + 10,3);
            ready = false;
            inPlay = false;
            Simulator.spawnStates[enemyIndex] = 1; 
        }	
    }  
    
    public final void jump(int state,int index){
	// State 3 keeps the current facing and moves at speed 1; any other state becomes the facing
	// and moves at 5. The !hit guard blocks a second jump while airborne. Index 23, 24 or 25 sets
	// launch strength 10, 15 or 20, which types 0 and 2 replace with 20 and 30; rise() applies it
	// after the take-off frames.
	if(state != 3){
            this.kind = state;	
        }
        if(!hit) { 
            this.jumpDir = state;			
            if(jumpDir == 3) {
                waitTicks = 1;
            } else {
                waitTicks = 5;
            }
            streak = 0;
            hit = true;
            priority = 13;							
            setFrames(JUMP_FRAMES[enemyType]);
            switch(index) {
                case 23:
                    scratchA =  10;		
                    break;
                case 24:
                    scratchA =  15;
                    break;
                case 25:
                    scratchA =  20;
                    break;
            }
            if(enemyType == 0) {
                scratchA =  20;	
            } else if(enemyType == 2) {
                scratchA =  (20 + 10);
            }
        }
    }		

    public final void rise(){
        if(priority != 121) {
            // scratchA becomes an upward pull that gravity then reduces.
            hitCount = -scratchA;
            priority = 121;
            setFrames(RISE_FRAMES[enemyType]);
        }	
    }		

    /**
     * Priority 120 holds until hitCount turns positive, which means gravity has overcome the
     * launch; updateHitState then calls descend.
     */
    public final void peak(){
        if(priority != 120) {
            priority = 120;
            setFrames(PEAK_FRAMES[enemyType]);
        }	
    }	
    
    /**
     * Priority 122 ends in fall() once its frames finish; startAttack also sends a hurt landing
     * here.
     */
    public final void descend(){
        if(priority != 122) {
            priority = 122;
            setFrames(DESCEND_FRAMES[enemyType]);
        }
    }
    
    public final void land(){	
	// A landing with hitCount above 10 plays the landing frames, and a gentler one goes straight
	// to startAttack. While attacking and not hurt, priority stays as it is, but the fall and hit
	// state are still cleared and the enemy counts as grounded.
	if(priority != 5) {					
            resetFall();
            if(!isAttacking() || priority == 10) {
                priority = 5;
                if(hitCount > 10) {
                    setFrames(LAND_FRAMES[enemyType]);
                } else {
                    startAttack();
                }
            }
            resetHit();
            onGround = true;
        }
    }

    public final void fall(){
        // Frames change only once hitCount exceeds 5, so a short step down keeps the current
        // animation while priority becomes 4.
        if(!isAttacking()){
            priority = 4;
            if(hitCount > 5) {
                setFrames(FALL_FRAMES[enemyType]);
            }
        }			
    }		
	
    private void shoot()	{
        // aim() runs when the shot starts, so the arrow spawned at frame 8 heads for where the
        // target was at that moment.
        if(priority != 26 && !isAttacking()){
            priority = 26;
            aim();	
            setFrames(SHOOT_FRAMES);
	}
    } 

    /**
     * Under 10 pixels returns 23 and any other distance returns 25; jump maps these values to
     * launch strengths.
     */
    private int attackForDistance(int distance){
	int value = 0;
        if(distance < 10){
            value = 23;
        } else if(distance < 30){
            value = 25;
        } else {
            value = 25;
        }  
        return value;
    }    

    /**
     * Runs only while hit is set and chains the airborne states: take-off 13, rise 121, peak 120,
     * descend 122, then fall, with an aerial swing (14) going to peak for types 0 and 2. The early
     * returns allow one step per tick. Close, aggressive ninja types swing first.
     */
    private void updateHitState(){
        if(absDeltaX < 15 && aggressive) {
            if(enemyType == 0 || enemyType == 2) {
                openSword();
            }
        } 
        if(priority == 13){
            if(finished) {
                rise();
                return;
            }			 			
        }
        if(priority == 121) {				
            if(finished) {
                peak();
                return;
            }
        }	
        if(priority == 120) {
            if(hitCount > 0) {
                descend();
                return;
            }
        } else if(priority == 122 && finished) {
            fall();
            return;
        } else if(priority == 14) {
            if(finished) {
                if(enemyType == 0 || enemyType == 2) {
                    peak();	
                }
            }						
        }	
    }
    
    private void updateState(){
        // Writes code 3 on every tick; burn writes 1 instead.
        Simulator.spawnStates[enemyIndex] = 3; 
        if(hit){
            updateHitState();
        }
              
        // Walking re-decides on every tick, while timed states wait for finished before idling and
        // asking seekHero again.
        if(priority == 3) {                   
            seekHero();
        } else {
            if(priority == 5 || priority == 10 || priority == 14  || priority == 15 || priority == 18 || priority == 2 || priority == 8 || priority == 21  || priority == 22) {
                if(finished) {			
                    idle();
                    seekHero();
                }
            } else if(priority == 17) {
                if(finished) {
                    startStand();
                }
            } else if(priority == 11) {				
                if(finished) {
                    standFloor();
                }								
            } else if(priority == 26) {								
                // Shooting spawns the arrow from the current spawn point at aimAngle when frame
                // equals 8.
                if(frame == 8) {
                    game.spawnProjectile(spawnX,spawnY,aimAngle);
                }
		if(finished) {
                    idle();
                    seekHero();
		}
            } else if(priority == 12) {
                if(finished) {
                    if(enemyType == 2 || enemyType == 7 || enemyType == 4) {
                        game.advanceLevel();
                    }					
		}					
            }
        }
    }	
    
    /**
     * Moves waitTicks toward pauseTicks by at most stepTicks per tick, e.g. 3 toward 10 by
     * 4 gives 7, then 10.
     */
    private void simulateHorizontalMovement(int tileChanged){
        // Dead enemies (priority 12) skip horizontal movement but still go through gravity below.
        if(priority != 12) {						
            // While hit is set speed is not eased, so the speed set at take-off by jump or
            // meleeAttack holds until landing.
            if(!hit) {      
                if(waitTicks < pauseTicks) {
                    if(waitTicks + stepTicks > pauseTicks) {
                        waitTicks = pauseTicks;
                    } else {
                        waitTicks += stepTicks;
                    }				
                } else if(waitTicks > pauseTicks) {			
                    if(waitTicks - stepTicks < pauseTicks) {
                        waitTicks = pauseTicks;
                    } else {
                        waitTicks -= stepTicks;	
                    }				
                }
            }
            if(waitTicks < speed) waitTicks = speed;
            if(waitTicks > initialFrame) waitTicks = initialFrame;

            // Hurt, retreating, dying, fleeing and recoiling enemies move backward: the sign flips
            // before the step and flips back afterward, so easing always works on a positive
            // value.
            if(priority == 10 || priority == 8 || priority == 11 || priority == 21 || priority == 22			
			) {
                waitTicks = -waitTicks;				
            }
            if(kind == 1) {
                timer = -waitTicks;	 					
            } else if(kind == 2) {
                timer = waitTicks;	
            }
            int targetPos = (x + timer) - game.player.x;
            int dir = 41;
            if(targetPos < 0) dir = -41;

            // keep a fixed distance from the hero while standing next to him
            int destX;
            // Near the player on collisionSide 5 with nobody attacking, the enemy is placed 41
            // pixels from him on the side its step would land, e.g. player at 100 and a step from
            // 120 to 90 gives targetPos -10 and destX 59.
            if(Math.abs(targetPos) < 40 && ((collisionSide == 5) && 
                (!hit &&  !game.player.isAttacking() && !isAttacking()))){
                destX = game.player.x + dir;
            } else {
                destX = x + timer; 
            }	

            // Types other than 0 and 2 turn around rather than walk onto a tile for which isSolid
            // is true, the same test that starts a fall.
            if(game.map.isSolid (game.map.tileValue(destX, y)) && priority == 3) {
                if(enemyType != 0 && enemyType != 2) {
                    kind = mirrorDir(kind);							
                }					
            }
            // Moves that would come within 10 pixels of either map edge are dropped.
            if(destX > 10 && destX < (TileMapRenderer.mapPixelWidth - 10)) {
                x = destX;
            }
            if(priority == 10 || priority == 8 || priority == 11 || priority == 21  || priority == 22) {
                waitTicks = -waitTicks;				
            }		
        } 

        int tile = game.map.tileValue(x, y); 
        // When isSolid is false and hit is not set, vertical speed resets to 0.
        if(game.map.isSolid(tile) || hit){
            onGround = false;
            addHit();	
            // Gravity accumulates until capped at defaultAnim; positive values move down.
            hitCount += stunTicks;	
            if(hitCount >= defaultAnim) {
                hitCount = defaultAnim;
            }
	} else {
            hitCount = 0;
        }
		
        y += hitCount; 
        int elevated = game.map.tileValue(x, y);
        // Checks are made only while not rising: isSolid under the new position starts a fall, and
        // any other tile grounds the enemy if it was moving down or in priority 4.
        if(hitCount >= 0){
            if(game.map.isSolid (elevated)) {
                if(!hit) {
                    fall();
                }
            } else if(game.map.tileCategory (elevated) == 9) {
                if(hitCount == 0) {
                    if(enemyType != 0 && enemyType != 2) {
                        burn();	
                    } else {
                        if(!isAttacking()) {
                            jump(kind,24);
                        }	
                    }						
                } else {
                    burn();	
                }	
            } else if(hitCount > 0 || priority == 4){         
                onGround = true;
                land();
            }
        }

	// resolveMove adjusts y only when the enemy is neither airborne by jump nor rising.
	if(!hit && hitCount >= 0){
            y = game.map.resolveMove(x, y);
	}        
    }
    
    private void aim(){
	if(target != null) { 
            // Aims from the enemy's spawn point at a spot 5 pixels below the target's bottomY.
            aimAngle = angleTo(spawnX, spawnY, target.spawnX, target.bottomY+5);
	} else {
            if(kind == 2) { 
                aimAngle = 0;
            } else if(kind == 1) { 
                aimAngle = 180;
            }
        }
    }

    private void faceTarget(){
        // On the ground the enemy turns toward the player if it is type 1, if collisionSide is 5,
        // or if isWithin(player.x, x, 100) fails; otherwise it keeps its heading.
        if(onGround) {
            if(enemyType == 1 || collisionSide == 5 || !Simulator.isWithin(game.player.x,x, 100)){
                if(game.player.x < x) {
                    kind = 1;
                } else {
                    kind = 2;
                }
            }
        }
        if(kind == 1) {
            // mirrored drawing when facing left
            transform = DirectGraphics.FLIP_HORIZONTAL;
        } else {
            transform = 0;
        }
    }
    
    private void updateBounds(){
        computeHitBox();
        computeDeltaX(game.player);
        computeCollisionSide(game.player);
        scratchB = game.map.tileCategory(game.map.tileValue(spawnX, bottomY));
    }
    
    private void computeHitBox(){
        // The box comes from the current frame, and the spawn point sits half a width ahead of x
        // in the facing direction, e.g. x 100, y 200 and a 30 by 40 frame facing left give spawnX
        // 85, spawnY 180 and bottomY 160.
        this.width = this.frameSet.getFrameWidth(this.currentFrame());
        this.height = this.frameSet.getFrameHeight(this.currentFrame());
        this.bottomY = this.height;
        this.spawnX = this.width / 2;
        if(kind == 1) {
            this.spawnX = -this.spawnX;
        }
        this.spawnX = this.x + this.spawnX;
        this.spawnY = this.y - (this.bottomY / 2);
        this.bottomY = this.y - this.bottomY;
    }  
    
    private void updateTile() {
        int tile = game.map.tileValue(x, y);
        // Under difficulty 0 tile 14 becomes 15 on even frames, and under difficulty 1 tile 20
        // becomes 21 every tenth frame, both at the enemy's own position.
        if (Simulator.difficulty == 0) {
            if((game.frameCount % 2  == 0) && tile == 14) {
                game.setTile(x, y, (byte)15);
            }
        } else if(Simulator.difficulty == 1) {
            if((game.frameCount % 10  == 0) && tile == 20) {
                game.setTile(x, y, (byte)21);
            }
        }        
    } 
    
    public final void update() {
        // Order matters: bounds before updateState, because seekHero reads absDeltaX and
        // collisionSide; take-off (priority 13) skips movement so the jump frames play in place.
        aggressive = GameUtil.randomInRange(0,100) < aggression;
        // This tile is read before moving, so the saved tile position is skipped for any tick that
        // began on a category 9 tile.
        int tileChanged = game.map.tileValue(x, y);
        updateBounds();
	updateState();
        if(priority != 13) {
            simulateHorizontalMovement(tileChanged);
        }
        updateTile();
        if(game.map.tileCategory(tileChanged) != 9){
            Simulator.spawnXs[enemyIndex] = (short)(x/game.tileWidth);
            Simulator.spawnYs[enemyIndex] = (short)(y/game.tileHeight);
        }
	// Facing only updates while neither side attacks, so a swing is not turned mid-animation.
	if(!isAttacking() && !game.player.isAttacking()) {
            faceTarget();
	}	
    }	            

    private void seekHero(){
        // Only a grounded, idle-handed, unburned enemy decides; in the air it falls instead. The
        // player's current opponent never retreats for rank.
        if(!isAttacking() && !stopped && onGround){ 
            for (int i = 0; i < game.chasers.length; ++i) {
                if(game.chasers[i] != this && 
                    this != game.player.opponent &&    
                    !game.chasers[i].isAttacking()) {
                        if(Simulator.distance(x, y, 
                            game.chasers[i].x, game.chasers[i].y) < sightDistance){
                            if(power > game.chasers[i].power) {
                                retreat();
                            }
                        }
                }
            }
	    if(enemyType == 1) {
                attackRange = shootRange;
            }
            // With aggression 50, a non-aggressive roll against a busy player leads to a dodge
            // about half the time, and to a retreat or idle about a quarter of the time each.
            if(priority != 8 && priority != 21) {
	        // collisionSide 5 is the state in which the melee and shooting choices are made.
	        if(collisionSide == 5) { 
                    if(absDeltaX > attackRange) {
                        if(enemyType != 1) {
                            walk(kind);	
                        } else {
                            idle();
                        }	
                    } else {
                        if(!aggressive && game.player.priority != 2 && game.player.priority != 25) {
                            if(GameUtil.randomInRange(0,100) < aggression) {
                                dodge();
                            } else if(GameUtil.randomInRange(0,100) < aggression) {
                                retreat();
                            } else {
                                idle();
                            }	
                        } else {
                            if(enemyType != 1) {					
                                meleeAttack();	
                            } else {
                                shoot();
                            }	
                        }	
                    }  		
                } else {
                    // Types 0 and 2 jump at the player on collisionSide 3, straight up when within
                    // half the player's width; type 1 only shoots when in range and the player is
                    // grounded.
                    if(enemyType == 0 || enemyType == 2) {
                        int attackType = attackForDistance(Simulator.distance(x , y, 
                                game.player.x, game.player.y));
                        if(collisionSide == 3){   
                            if(Simulator.isWithin(game.player.x, x,
                                game.player.frameSet.getWidth() / 2)) {		
                                jump(3,attackType);
                            } else {
                                jump(kind,attackType);
                            }				
                        } else {
                            walk(kind);		
                        }
                    } else {
                        if(enemyType != 1) {
                            walk(kind);	
                        } else {
                            if(absDeltaX < attackRange && (game.player.onGround)) {		
                                shoot();
                            }	
                        }				
                    }
                }
            }				
        } else if(!onGround) {
            fall();
        }
    }
    
    public final void paint(Graphics g){
        // nextFrame runs even when the enemy is hidden or burned, so finished checks in
        // updateState keep advancing.
        if(isVisible() && !stopped) {
            drawScrolled(g, this.x, this.y);
        }
        nextFrame();
    }	      	    
}
