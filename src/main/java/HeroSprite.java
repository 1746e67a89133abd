/*
 * Runs the player fighter as a per-tick state machine keyed on the integer priority, where each
 * state picks a frame sequence and the public play methods switch states only after checking which
 * states they may interrupt. update is the per-tick entry: it samples the tile under the hero,
 * runs the countdown started by fall or die, refreshes bounds and the side relative to the
 * opponent, applies one state transition, runs the flash effect, then calls move unless the
 * guard-break or kick state owns the motion. move eases horizontal speed toward a target, keeps a
 * gap from the opponent, and applies gravity and landing against map tiles. paint draws the
 * current frame, shifting it by per-frame offset tables in those two states, then advances the
 * frame. The sprite sheet is static and shared by every instance, so release clears it for all of
 * them.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class HeroSprite extends Actor
{
  /**
   * Loaded by the first instance built while it is null; release nulls it, so the next
   * construction loads it again.
   */
  private static SpriteSheet heroSheet = null;

  public Enemy opponent;

  private int nextAction;

  private static final byte framesStand[] = {
      0, 0, 0, 0, 0, 1, 1, 1, 1, 1
  };

  private static final byte framesHit[] = {
      2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7
  };

  private static final byte framesBlock[] = {
      10, 10, 11, 11
  };

  private static final byte framesFall[] = {
      10
  };

  private static final byte framesStart[] = {
      8
  };

  private static final byte framesRest[] = {
      11
  };

  private static final byte framesCombo1[] = {
      25, 25, 26
  };

  private static final byte framesCombo2[] = {
      27, 26, 25, 26
  };

  private static final byte framesCombo3[] = {
      26, 25, 27, 26, 25
  };

  private static final byte framesDefeat[] = {
      25, 25, 26, 26, 26, 29, 29, 29, 30
  };

  private static final byte framesFallen[] = {
      28
  };

  private static final byte framesStun[] = {
      11, 11
  };

  private static final byte framesJump[] = {
      53
  };

  private static final byte framesBlockHold[] = {
      11, 11, 11, 11
  };

  private static final byte framesTaunt[] = {
      26, 26, 26
  };

  private static final byte framesThrow[] = {
      52, 52
  };

  private static final byte framesWin[] = {
      21, 23, 24
  };

  private static final byte framesApproach[] = {
      52, 52, 6
  };

  private static final byte framesAttackRun[] = {
      50, 51, 50, 51, 50, 51, 50, 51, 50, 51, 50, 51
  };

  private static final byte framesSlide[] = {
      12, 14, 13
  };

  private static final byte framesKick[] = {
      11, 13, 14, 12
  };

  private static final byte framesLeap[] = {
      9, 9, 9
  };

  private static final byte framesRise[] = {
      9
  };

  private static final byte framesPeak[] = {
      47, 48, 49
  };

  private static final byte framesDescend[] = {
      10
  };

  /**
   * Per-frame x shifts that paint adds in the guard-break state (priority 6), mirrored by facing
   * and indexed by the current frame position.
   */
  private static final byte offsetsX[] = {
      -24, -15, -1, 4, 6, 7, 10, 10
  };

  /**
   * Per-frame y shifts that paint adds in the guard-break state.
   */
  private static final byte offsetsY[] = {
      41, 14, 10, 1, 0, 0, 0, 0
  };

  private static final byte offsetsKickX[] = {
      0, 0, 0, 0
  };

  /**
   * Kick y shifts, one per framesKick frame; the last value, 40, is also how far the hero is moved
   * down once the kick ends.
   */
  private static final byte offsetsKickY[] = {
      10, 25, 30, 40
  };

  /**
   * Knockback sequences; hitBy picks one at random on a grounded hit.
   */
  private static final byte comboChains[][] = {
      framesCombo1, framesCombo2, framesCombo3
  };

  /**
   * Normal attack sequences; approach picks an index from 0 to maxAttackIndex, capped at the last
   * row.
   */
  private static final byte attackChains[][] = {
      { 43, 44, 45, 46 },
      { 36, 37, 38, 39 },
      { 29, 41, 45, 46 },
      { 42, 45, 46 },
      { 15, 16, 17, 18, 19, 20 },
      { 21, 22, 11 },
      { 23, 24 },
      { 29, 30, 31, 32, 33, 34, 35 }
  };

  /**
   * Longer sequences that approach uses instead of attackChains while flashing.
   */
  private static final byte specialChains[][] = {
      { 36, 37, 38, 39, 40, 41, 42, 43, 45, 44, 45, 46 },
      { 29, 30, 31, 32, 33, 34, 31, 32, 33, 34, 31, 32, 33, 34, 35 }
  };

  private int attackIndex;

  private int maxAttackIndex;

  public int counter;

  /**
   * Value counter must reach to start the flash effect; counter is not increased in this class.
   */
  public int effectInterval = 50;

  public boolean flashing;

  public int flashTicks;

  /**
   * Static, so every hero shares it; reset sets it to 80, and because the test is flashTicks >
   * flashDuration, a flash lasts 81 ticks.
   */
  public static int flashDuration;

  public boolean pending;

  public int startX;

  public int startY;

  private int tileType;

  private int tileKind;

  /**
   * Counts down from waitDuration while countdownActive is set; with waitDuration 15 it drops
   * below zero on the 16th update.
   */
  private int waitTimer;

  private int waitDuration;

  private boolean countdownActive;

  public int walkSpeed = 20;

  private int ledgeLift;

  /**
   * How far a finished descend (priority 24) moves the hero down: the last offsetsKickY, where
   * paint last drew him.
   */
  private final int kickDrop = offsetsKickY[offsetsKickY.length - 1];


  /**
   * The sheet is loaded before game is stored, so loadSprite must not use game.
   */
  public HeroSprite(Simulator game)
  {
    loadSprite();

    this.game = game;
  }


  /**
   * A failed load is only printed; frameSet then keeps whatever reset or the superclass left.
   */
  private void loadSprite()
  {
    try {
      if (heroSheet == null) {
        heroSheet = new SpriteSheet("shaolin.mbi");
      }
      frameSet = heroSheet;

    } catch (Exception e) {
      System.out.println("error load user " + e);
    }
  }


  public final void reset()
  {
    super.reset();

    stepTicks = 1;
    prevMode = 10;
    // phase doubles as maximum health: health starts at 50, and the regain in the attack-run state
    // stops at phase.
    phase = 50;

    health = phase;
    flashing = false;
    pending = false;

    maxAttackIndex = 15;
    counter = 0;
    flashTicks = 0;
    flashDuration = 80;

    waitDuration = 15;
    waitTimer = waitDuration;
    countdownActive = false;
  }


  public final void release()
  {
    super.release();

    if (heroSheet != null) {
      heroSheet.release();
      heroSheet = null;
    }

    opponent = null;
  }


  public final void activate(int x1, int y1)
  {
    try {
      x = x1;
      y = y1;

      startX = x;
      startY = y;

      // Throughout this class, isSolid returning true is treated as no support under the hero, so
      // a start on such a tile begins in the air.
      if (game.map.isSolid(game.map.tileValue(x, y))) {
        onGround = false;
      } else {
        onGround = true;
      }

      reset();

      playIdle();
      kind = 2;

    } catch (Exception e) {
      System.out.println("Error activate User " + e);
    }
  }


  public final void playIdle()
  {
    if (!isAttacking()) {
      priority = 2;
      resetFall();
      setFrames(framesStand);
    }
  }


  /**
   * Starts the state whose unfinished ticks restore health in updateState, 4 per tick up to phase,
   * for example 44, 48, then 50.
   */
  public final void playAttackRun()
  {
    if (priority != 25 && !isAttacking() && onGround && !hit) {
      priority = 25;
      resetFall();
      resetHit();
      onGround = true;
      setFrames(framesAttackRun);
    }
  }


  public final void playTaunt()
  {
    if (priority != 22 && !isAttacking()) {
      game.spawnPickup(spawnX, spawnY, 1);
      priority = 22;
      pauseTicks = 5;
      stepTicks = 2;
      setFrames(framesTaunt);
    }
  }


  private void guard()
  {
    if (priority != 19 && !isAttacking()) {
      if (priority == 25) {
        return;
      }

      priority = 19;
      resetFall();
      setFrames(framesBlockHold);
    }
  }


  /**
   * During a leap (hit set) only the queued action and speed settings change; on the ground it
   * starts the stagger state 3, unless airborne or in the knockback, taunt or stagger state.
   */
  public final void playHit(int action)
  {
    if (!isAttacking() && priority != 25) {
      if (hit) {
        nextAction = action;
        pauseTicks = 10;
        stepTicks = 2;
        waitTicks = 5;
        return;
      }

      if (!onGround || priority == 10 || priority == 22 || priority == 3) {
        return;
      }

      priority = 3;
      pauseTicks = 10;
      stepTicks = 2;
      kind = action;
      setFrames(framesHit);
    }
  }


  public final void playThrow(int action)
  {
    // jumpCount below 100 with the opponent not attacking gives the approach frames (priority 14);
    // otherwise the throw state 23 with a larger starting speed of 40.
    if (priority != 14 && onGround && priority != 10 && !isAttacking() && priority != 22 && priority != 25)
    {
      kind = action;

      if (jumpCount < 100 && !opponent.isAttacking()) {
        priority = 14;
        setFrames(framesApproach);
        pauseTicks = 0;
        stepTicks = 10;
        waitTicks = 30;

      } else {
        priority = 23;
        setFrames(framesThrow);
        pauseTicks = 0;
        stepTicks = 10;
        waitTicks = 40;
      }
    }
  }


  public final void approach()
  {
    if (priority != 14 && onGround && priority != 19 && !isAttacking() && priority != 22 &&
        priority != 23 && priority != 24 && priority != 6)
    {
      priority = 14;
      resetHit();
      pauseTicks = 7;
      stepTicks = 2;

      // Faces the hero away from the opponent's facing when both are in the side 5 relation.
      if (jumpCount < 100 && opponent.collisionSide == 5) {
        kind = mirrorDir(opponent.kind);
      }

      if (!flashing) {
        int max;

        if ((max = maxAttackIndex) >= attackChains.length) {
          max = attackChains.length - 1;
        }

        // maxAttackIndex is 15 after reset, so the cap of 7 applies and any of the eight rows can
        // be chosen.
        attackIndex = GameUtil.randomInRange(0, max);
        setFrames(attackChains[attackIndex]);

      } else {
        attackIndex = GameUtil.randomInRange(0, specialChains.length - 1);
        setFrames(specialChains[attackIndex]);
        // Sets attackIndex back to 0 once the special sequence is chosen.
        attackIndex = 0;
      }

      // Time allowed for the attack grows with the width of its first frame; a 40 pixel wide frame
      // gives 40 / 5 + 10 = 18.
      timeout = heroSheet.getFrameWidth(frames[frame]) / 5 + 10;
    }
  }


  public final void win()
  {
    priority = 14;
    setFrames(framesWin);
  }


  public final void jump()
  {
    if (priority != 18 && priority != 14 && priority != 19 && !isAttacking() && priority != 6 && priority != 24) {
    
      priority = 18;

      if (opponent.collisionSide == 5) {
        kind = mirrorDir(opponent.kind);
      }

      resetFall();
      setFrames(framesJump);
    }
  }


  private void stun()
  {
    if (priority != 15) {
      priority = 15;
      setFrames(framesStun);
    }
  }


  public final void playStart()
  {
    // Only the stagger state 3 can move on to the start state 7, which updateState ends once timer
    // is 0.
    if (!hit && priority == 3 && priority != 25) {
      priority = 7;
      setFrames(framesStart);
      pauseTicks = 0;
      stepTicks = 3;
    }
  }


  public final void playKick()
  {
    if (!hit && priority != 24 && !isAttacking()) {
      // Tile categories 4, 5 and 6 start the kick state 24, whose offset tables move the drawn
      // hero down; other tiles only rest.
      if (tileKind == 6 || tileKind == 4 || tileKind == 5) {
        priority = 24;
        resetHit();
        frameData = offsetsKickX;
        animData = offsetsKickY;
        setFrames(framesKick);
        return;
      }

      rest();
    }
  }


  public final void rest()
  {
    if (!hit && priority != 1 && priority != 14 && priority != 10 && !isAttacking()) {
      resetFall();
      priority = 1;
      setFrames(framesRest);
    }
  }


  /**
   * pendingMove of -1 means no queued move, so the hero idles; any other value is passed on as the
   * direction to playHit.
   */
  public final void resume()
  {
    if (game.pendingMove == -1) {
      playIdle();
    } else {
      playHit(game.pendingMove);
    }
  }


  /**
   * Ignored during knockback (10), guard break (6) and attacks; otherwise it takes damage, faces
   * away from the blow's direction, and either knocks back or defeats.
   */
  public final void hitBy(int damage, int dir, Enemy enemy, boolean blocked)
  {
    if (priority != 10 && priority != 6 && !isAttacking()) {
      GameUtil.vibrate(200);
      kind = mirrorDir(dir);
      health -= damage;

      if (!blocked) {
        game.spawnPickup(enemy.spawnX, enemy.spawnY, 0);
        // The knockback starting speed grows with the enemy's own speed and the damage: enemy
        // waitTicks 10 and damage 5 give 16, while a blocked hit of 5 gives 6; move clamps this
        // and reverses it in state 10 so the hero is pushed backward.
        waitTicks = enemy.waitTicks + damage + 1;

      } else {
        game.spawnPickup(spawnX, spawnY, 0);
        waitTicks = damage + 1;
      }

      stepTicks = 1;
      pauseTicks = 0;

      if (health > 0) {
        priority = 10;

        if (onGround) {
          setFrames(comboChains[GameUtil.randomInRange(0, comboChains.length - 1)]);
        }

      } else {
        defeat();
      }
    }
  }


  public final void defeat()
  {
    if (!isAttacking()) {
      flashing = false;
      priority = 11;
      setFrames(framesDefeat);
    }
  }


  /**
   * Entered after the defeat frames end; it lowers SplashScreen.level and starts the countdown
   * that decides what follows.
   */
  private void fall()
  {
    if (priority != 12) {
      priority = 12;
      resetFall();
      setFrames(framesFallen);
      SplashScreen.level--;
      countdownActive = true;
    }
  }


  public final void playAction(int action, long time)
  {
    if (isAttacking()) {
      return;
    }

    // Action 3 keeps the current facing and sets a target speed of 0, so the hero leaps straight
    // up; any other action turns the hero and targets speed 10.
    if (action != 3) {
      kind = action;
    }

    nextAction = action;
    resetFall();

    if (nextAction == 3) {
      waitTicks = 0;
    } else {
      waitTicks = 10;
    }

    pauseTicks = waitTicks;

    // A leap starts only from the rest, idle, stagger or approach states; hitCount becomes -20,
    // which move adds to y, so the hero moves up until hitCount reaches zero or more.
    if (!hit && (priority == 14 || priority == 3 || priority == 2 || priority == 1)) {
      if (!isAttacking()) {
        streak = 0;

        hit = true;
        priority = 13;
        setFrames(framesLeap);
        scratchA = 20;
        hitCount = -scratchA;
      }
    }

    scratchA = 0;
  }


  /**
   * handleState runs the airborne chain leap (13), rise (121), peak (120), descend (122) and
   * crouch (4), each step waiting for the previous frames to finish except peak.
   */
  public final void playRise()
  {
    if (priority != 121) {
      priority = 121;
      setFrames(framesRise);
    }
  }


  public final void playPeak()
  {
    if (priority != 120) {
      priority = 120;
      setFrames(framesPeak);
    }
  }


  public final void playDescend()
  {
    if (priority != 122) {
      priority = 122;
      setFrames(framesDescend);
    }
  }


  /**
   * Called on landing, with hitCount as the fall speed: above 25 it costs hitCount / 6 health (30
   * gives 5), above 10 it plays the slide, otherwise the hero resumes.
   */
  public final void playSlide()
  {
    if (priority == 5 || priority == 25) {
      return;
    }

    tileType = game.map.tileValue(x, y);
    tileKind = game.map.tileCategory(tileType);

    // Landing dust only at difficulty 0, on tile categories 4 to 6, and not on tile values 8, 18,
    // 19 or 20.
    if (Simulator.difficulty == 0 &&
        (tileKind == 5 || tileKind == 6 || tileKind == 4) &&
        tileType != 8 && tileType != 18 && tileType != 19 && tileType != 20)
    {
      game.emitParticles(x, y + 10, 50, 5, 5, 20, hitCount, game.particles, 0);
    }

    onGround = true;

    if (!isAttacking()) {
      priority = 5;

      if (hitCount > 25) {
        health -= hitCount / 6;

        if (health > 0) {
          setFrames(comboChains[0]);
        } else {
          defeat();
        }

        resetFall();

      } else if (hitCount > 10) {
        resetFall();
        setFrames(framesSlide);

      } else {
        resetFall();
        resume();
      }
    }

    // Clears the airborne state after every landing, attacking or not.
    resetHit();
  }


  public final void playCrouch()
  {
    if (priority != 25) {
      priority = 4;

      if (hitCount > 5) {
        setFrames(framesFall);
      }
    }
  }


  /**
   * Only in the air: horizontal speed is zeroed, and because update skips move in state 6 the hero
   * hangs while the offset tables drive the drawing; updateState sets onGround when it ends.
   */
  public final void playGuardBreak()
  {
    if (!onGround && !isAttacking()) {
      waitTicks = 0;
      timer = 0;
      stepTicks = 0;
      priority = 6;
      resetHit();
      setFrames(framesSlide);
      frameData = offsetsX;
      animData = offsetsY;
    }
  }


  private void checkLedge()
  {
    // Continues only for tile category 4 at the front top while facing left, or category 5 while
    // facing right, airborne and not already in guard break.
    if ((scratchB != 4 || kind != 1) && (scratchB != 5 || kind != 2 || onGround || priority == 6)) {
      return;
    }

    x = spawnX;

    if (kind == 2) {
      x -= game.map.tileColumn(spawnX);
      x += 5;

    } else {
      x += lastFrame - game.map.tileColumn(spawnX) - 5;
    }

    y -= ledgeLift;
    // Places the hero at the resolved height for the front top corner before the guard break
    // starts.
    y = game.map.resolveMove(spawnX, bottomY);
    playGuardBreak();
  }


  private void checkPending()
  {
    if (pending) {
      jump();
    }
  }


  /**
   * Reached when the hero lands on a tile of category 9.
   */
  private void die()
  {
    // stopped keeps death from running twice and stops paint drawing the hero.
    if (!stopped) {
      countdownActive = true;
      stopped = true;
      priority = 27;
      resetFall();
      resetHit();
      flashing = false;
      SplashScreen.level--;
      game.spawnPickup(game.map.centerX(x), game.map.centerY(y) + 10, 3);
    }
  }


  private void flashEffect()
  {
    // The flash starts when counter reaches effectInterval: it bursts particles, sets the emitter,
    // brings out the companion of type 2 and makes approach use specialChains.
    if (counter >= effectInterval) {
      counter = 0;

      game.emitParticles(x, y, GameCanvas.width / 2, 10, 10, 10, 10, game.particles, 0);
      game.setEmitter(0, 1, 0, 8);
      game.companion.activateOfType(x, y, 2);
      flashing = true;
    }

    if (flashing) {
      flashTicks++;

      if (game.frameCount % 10 == 0) {
        game.emitParticles(x, y, GameCanvas.width / 2, 50, 10, 10, 10, game.particles, 0);
      }

      // Ending the flash removes the companion and puts back the default emitter values.
      if (flashTicks > flashDuration) {
        game.companion.inPlay = false;
        flashTicks = 0;
        flashing = false;

        game.setEmitter(
            Simulator.defaultEmitX, Simulator.defaultEmitY,
            Simulator.defaultEmitSpread, Simulator.defaultEmitCount);
      }
    }
  }


  private void handleState()
  {
    if (priority == 13 && finished) {
      playRise();

    } else if (priority == 121 && finished) {
      playPeak();

    } else if (priority == 120) {
      // The peak lasts until hitCount is positive, so descent frames begin only once the hero is
      // falling.
      if (hitCount > 0) {
        playDescend();
      }

    } else if (priority == 122 && finished) {
      playCrouch();

    } else if (priority == 14 && finished) {
      playPeak();
    }
  }


  /**
   * Applies at most one transition per tick; the else-if order matters, so the airborne chain
   * beats every grounded check.
   */
  private void updateState()
  {
    if (hit && !isAttacking()) {
      handleState();

    } else if (priority == 7 && timer == 0 || priority == 2) {
      resume();

    } else if (priority == 14 && finished) {
      guard();

    } else if ((priority == 5 || priority == 10 || priority == 19 || priority == 15 ||
                priority == 22 || priority == 23 || priority == 16) && finished)
    {
      if (priority == 10) {
        playIdle();
      }

      resume();

    } else if (priority == 17 && finished) {
      stun();

    } else if (priority == 6 && finished) {
      onGround = true;
      resume();

    } else if (priority == 25) {
      if (!finished) {
        // Health regains 4 per tick while the attack-run frames play, and the state ends early
        // once health is full.
        if (health < phase) {
          health = Math.min(health + 4, phase);
        } else {
          resume();
        }

      } else {
        resume();
      }

    } else if (priority == 24 && finished) {
      // The kick drew the hero up to kickDrop pixels lower, so the final offset is made real
      // before crouching, and the hero does not jump back up on the screen.
      y += kickDrop;
      playCrouch();

    } else if (priority == 11 && finished) {
      fall();
    }
  }


  private void move()
  {
    if (!isAttacking()) {
      if (!hit) {
        // Eases waitTicks toward pauseTicks by stepTicks without passing it: from 0 toward 10 in
        // steps of 2 it goes 2, 4, 6, 8, 10, and from 7 toward 0 in steps of 5 it goes 2, then 0.
        if (waitTicks < pauseTicks) {
          if (waitTicks + stepTicks > pauseTicks) {
            waitTicks = pauseTicks;
          } else {
            waitTicks += stepTicks;
          }

        } else if (waitTicks > pauseTicks) {
          if (waitTicks - stepTicks < pauseTicks) {
            waitTicks = pauseTicks;
          } else {
            waitTicks -= stepTicks;
          }
        }
      }

      if (waitTicks < speed) {
        waitTicks = speed;
      }

      if (waitTicks > INIT_FRAME) {
        waitTicks = INIT_FRAME;
      }

      // Knockback and taunt reverse the speed so the hero moves against his facing; the sign is
      // put back once x is updated.
      if (priority == 10 || priority == 22) {
        waitTicks = -waitTicks;
      }

      // Facing 1 moves left and facing 2 moves right; any other kind leaves timer as it was.
      switch (kind) {
        case 1:
          timer = -waitTicks;
          break;

        case 2:
          timer = waitTicks;
          break;
      }

      int nextX = x + timer;

      if (opponent != null) {
        // Keeps 41 pixels between the fighters when closer than 40: a target x of 100 with the
        // opponent at 120 gives a distance of -20, so the hero is placed at 79.
        int dist = nextX - opponent.x;
        int side = 41;

        if (dist < 0) {
          side = -41;
        }

        if (Math.abs(dist) < 40 && collisionSide == 5 && !hit && priority != 14 && !opponent.isAttacking()) {
          nextX = opponent.x + side;

          if (priority != 18 && priority != 22) {
            playIdle();
          }
        }
      }

      // A move is dropped, not clamped, unless it stays more than 20 pixels from the left edge of
      // the world and from the right edge of the screen.
      if (nextX > 20 && nextX < Simulator.cameraX + GameCanvas.width - 20) {
        x = nextX;
      }

      if (priority == 10 || priority == 22) {
        waitTicks = -waitTicks;
      }
    }

    tileType = game.map.tileValue(x, y);

    // With support and no leap the fall speed is 0; otherwise the hero is airborne and hitCount
    // grows by stunTicks up to INIT_ANIM.
    if (!game.map.isSolid(tileType) && !hit) {
      hitCount = 0;

    } else {
      onGround = false;
      addHit();

      hitCount += stunTicks;

      if (hitCount >= INIT_ANIM) {
        hitCount = INIT_ANIM;
      }
    }

    y += hitCount;
    tileType = game.map.tileValue(x, y);

    // Landing is checked only when not moving up, so a rising leap passes through tiles.
    if (hitCount >= 0) {
      if (game.map.isSolid(tileType)) {
        if (!hit) {
          playCrouch();
        }

      } else {
        hit = false;

        if (game.map.tileCategory(tileType) == 9) {
          die();

        } else if (hitCount > 0 || priority == 4) {
          playSlide();
        }
      }
    }

    // Snaps the feet onto the surface whenever the hero is grounded and not moving up.
    if (!hit && hitCount >= 0) {
      y = game.map.resolveMove(x, y);
    }
  }


  private void updateFlip()
  {
    // mirrored drawing when facing left
    if (kind == 1) {
      transform = DirectGraphics.FLIP_HORIZONTAL;
    } else {
      transform = 0;
    }
  }


  /**
   * y is the foot line: spawnX becomes the front edge (half a frame width ahead in the facing
   * direction), spawnY the middle height, and bottomY the top of the frame; scratchB is the tile
   * category at the front top corner, which checkLedge reads.
   */
  private void updateBounds()
  {
    width = heroSheet.getFrameWidth(frames[frame]);
    height = heroSheet.getFrameHeight(frames[frame]);

    bottomY = height;
    spawnX = width / 2;

    if (kind == 1) {
      spawnX = -spawnX;
    }

    spawnX = x + spawnX;
    spawnY = y - bottomY / 2;
    bottomY = y - bottomY;

    scratchB = game.map.tileCategory(game.map.tileValue(spawnX, bottomY));
  }


  private void updatePosition()
  {
    updateBounds();

    if (opponent != null) {
      computeCollisionSide(opponent);
      computeDeltaX(opponent);
    }
  }


  private void checkSpecial()
  {
    if (Simulator.pointerDown && game.pendingMove == 18) {
      // A held pointer triggers a jump only after 100 ms since the last key press, then the press
      // is consumed.
      if (GameUtil.elapsedSince(game.keyTimer) >= 100L) {
        if (onGround && priority != 0 && priority != 7 && priority != 1) {
          jump();
        }

        Simulator.pointerDown = false;
      }
    }
  }


  /**
   * Alters the tile under the hero: at difficulty 1 value 20 becomes 21 every tenth frame, and at
   * difficulty 0 value 14 becomes 15 every second frame.
   */
  private void updateEffects()
  {
    if (Simulator.difficulty != 0) {
      if (Simulator.difficulty == 1 && game.frameCount % 10 == 0 && tileType == 20) {
        game.setTile(x, y, (byte) 21);
      }

    } else if (game.frameCount % 2 == 0 && tileType == 14) {
      game.setTile(x, y, (byte) 15);
    }
  }


  private void countdown()
  {
    // When the countdown runs out, a positive SplashScreen.level sets Simulator.state to 4;
    // otherwise the hero stays fallen and a pause is requested.
    if (--waitTimer < 0) {
      if (SplashScreen.level > 0) {
        priority = 3;
        Simulator.state = 4;
      } else {
        priority = 12;
        Simulator.pauseRequested = true;
      }
    }
  }


  public final void update()
  {
    // The tile is sampled first because playKick, called later from input, decides by tileKind.
    tileType = game.map.tileValue(x, y);
    tileKind = game.map.tileCategory(tileType);

    if (countdownActive) {
      countdown();
    }

    if (!isAttacking()) {
      checkSpecial();
    }

    // Bounds and the opponent side are refreshed before checkLedge and the state logic, which read
    // them.
    updatePosition();

    if (hit) {
      checkLedge();
    }

    updateState();
    flashEffect();
    checkPending();

    // The guard-break and kick states skip move, so gravity and walking stop while their offset
    // tables move the drawing.
    if (priority != 6 && priority != 24) {
      move();
    }

    updateEffects();
    updateFlip();
  }


  public final void paint(Graphics g)
  {
    int drawX = x;
    int drawY = y;

    if (frames[frame] == 0) {
      // Frame 0 of the sheet is drawn one pixel to the left.
      drawX--;
    }

    if (priority == 6 || priority == 24) {
      if (kind == 2) {
        drawX += frameData[frame];
      } else {
        drawX -= frameData[frame];
      }

      drawY += animData[frame];
    }

    if (!stopped) {
      drawScrolled(g, drawX, drawY);
    }

    // The frame advances even when the hero is stopped and not drawn.
    nextFrame();
  }
}
