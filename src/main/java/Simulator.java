/*
 * Runs the in-game part of a side-scrolling action level. onEnter loads the shared HUD sheet, then
 * for each level builds the map, the hero and fixed pools of enemies, triggers, pickups,
 * projectiles and particles. It then repeats tick and end at a fixed frame delay until the level
 * ends or the run finishes, unloading everything between levels. The static state code selects
 * what tick, drawScreen and the key handlers do. Level content comes from parallel static short
 * arrays, where a state entry of 2 marks a record as spawnable and 3 marks it as placed in a
 * pooled object.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Simulator extends GameScreen {

	/**
	 * Target frame length passed to sleepRemaining; initGame sets it to 100.
	 */
	private int frameDelay;
	/**
	 * Timer handle restarted on each accepted press, so onPress measures the gap between presses
	 * and onRelease measures how long a key was held.
	 */
	public int keyTimer;
	public int frameCount;
	/**
	 * Mode code shared with other classes; the values used here are 0 through 6.
	 */
	public static int state;
	public static SpriteSheet hud;
	/**
	 * Zero-based level index; updateDifficulty maps 0–3 to difficulty 0, 4–7 to 1, and 8 or more
	 * to 2.
	 */
	public static int level;
	/**
	 * Indexes musicFiles and picks the text id shown on the level start card.
	 */
	public static int difficulty;
	public TileMapRenderer map;
	public static int cameraX;
	public static int cameraY;
	public HeroSprite player;
	/**
	 * Trigger records: tile column, tile row, kind, the tile id expected at that spot, and spawn
	 * state, all sharing one index; while they stay empty, initGame builds no trigger objects.
	 */
	public static short[] triggerXs = new short[0];
	public static short[] triggerYs = new short[0];
	public static short[] triggerKinds = new short[0];
	public static short[] triggerTileIds = new short[0];
	public static short[] triggerStates = new short[0];
	/**
	 * Enemy spawn records laid out like the trigger records; a record set to 1 by tick is skipped
	 * by spawnChasers, which accepts only 2.
	 */
	public static short[] spawnXs = new short[0];
	public static short[] spawnYs = new short[0];
	public static short[] spawnKinds = new short[0];
	public static short[] spawnTileIds = new short[0];
	public static short[] spawnStates = new short[0];
	public static boolean pointerDown;
	/**
	 * Screen height minus one tile height, used for the first cameraY before updateCamera refines
	 * it.
	 */
	public static int viewOffset;
	/**
	 * Checked at the start of each tick; when set, the game switches to state 2, whose countdown
	 * ends the run.
	 */
	public static boolean pauseRequested;
	public ItemSprite[] triggers;
	public int triggerCount;
	/**
	 * Pool of enemies; ready marks a slot claimed by activateChaser, and inPlay marks one that is
	 * painted and collision-tested.
	 */
	public Enemy[] chasers;
	/**
	 * Closest in-play, non-attacking chaser from updateNearestTarget, also handed to the hero as
	 * its opponent and drawn with a health bar.
	 */
	public Enemy targetChaser;
	public int chaserCount;
	public AuxSprites[] pickups;
	public int pickupCount;
	public AuxSprites[] projectiles;
	public int projectileCount;
	public AuxSprites companion;
	public AuxSprites[] decor;
	public int decorCount;
	/**
	 * -1 when idle; key indexes 2 and 3 set it to 1 or 2, and releasing the same key clears it.
	 */
	public int pendingMove;
	/**
	 * Frames counted down in state 2 before the run finishes.
	 */
	private int introTimer;
	/**
	 * Frames counted down in state 6 before the run finishes.
	 */
	private int outroTimer;
	private boolean blinkOn;
	public int tileWidth;
	public int tileHeight;
	/**
	 * Half a tile width added to spawn x so actors stand at the horizontal centre of their tile.
	 */
	private int halfTileOffset;
	/**
	 * Horizontal gap between the camera's left edge and the target, eased by 15 px per frame.
	 */
	private int cameraLead;
	/**
	 * Ends the outer level loop in onEnter; frameDone only ends the current level's frame loop.
	 */
	private boolean finished;
	private boolean frameDone;
	public RainEffect[] particles;
	private int particleCount;
	/**
	 * Emitter defaults that resetLevel copies back into the per-level emit fields.
	 */
	public static int defaultEmitX;
	public static int defaultEmitY;
	public static int defaultEmitSpread;
	public static int defaultEmitCount;
	private int emitX;
	private int emitY;
	private int emitSpread;
	private int emitCount;
	/**
	 * Kind 4 triggers touched this level; the kind 2 trigger opens only when this equals
	 * heartCount, and the HUD fills this many icons.
	 */
	private int collectedCount;
	private int heartCount = 2;
	private boolean showHint;
	private String[] musicFiles = new String[] {
			"bosque.mid",
			"templo.mid",
			"temploSky.mid"
	};
	/**
	 * Actor the camera follows; the star key switches it between the hero and the hero's opponent.
	 */
	Actor cameraTarget;

	/**
	 * Outer loop: each pass loads one level, runs its frames, and unloads it. It repeats until
	 * finished is set by a countdown or by a menu result.
	 */
	public final void onEnter() throws Exception {
		finished = false;
		active = false;
		// Only the first level opens display screen 7 before play starts; active is cleared around
		// this blocking call, as in the other places that open a screen.
		if (level == 0)
			SplashScreen.display.open(7);
		active = true;
		updateDifficulty();
		do {
			frameDone = false;
			state = 0;
			if (state == 0) {
				loadInterface();
				initGame();
				// Allocated after initGame, which zeroes keyTimer.
				keyTimer = GameUtil.allocTimer();
				state = 4;
			}
			// fixed-rate frame loop: update, render, then wait out the frame time
			do {
				// Frame timing: timer is restarted, the frame is updated and drawn, then
				// sleepRemaining waits out what is left of frameDelay.
				GameUtil.startTimer(timer);
				frameCount++;
				tick();
				end();
				GameUtil.sleepRemaining(timer, frameDelay);
			} while (!frameDone && !finished);
			// Frees every pooled object and both timers, so the next pass rebuilds the level from
			// scratch.
			unloadLevel();
		} while (!finished);
		active = false;
	}

	/**
	 * Loads the HUD sheet only once; unloadLevel does not clear it, so it survives level changes.
	 * A load failure is printed and leaves hud null.
	 */
	public final void loadInterface() {
		try {
			if (hud == null) {
				hud = new SpriteSheet("interface.mbi");
			}
		} catch (Exception ex) {
			System.out.println("Error cargar interface " + ex);
		}
	}

	/**
	 * Builds the level in stages, calling end() between them. state is 0 during this, so
	 * drawScreen paints the loading bar with SplashScreen.animTimer, which counts 1, 2, 3, 4. Any
	 * exception stops the remaining setup and is only printed.
	 */
	public final void initGame() {
		try {
			frameDelay = 100;
			SplashScreen.animTimer = 0;
			SplashScreen.screenMode = 8;
			SplashScreen.animTimer++;
			end();
			map = new TileMapRenderer(this);
			tileWidth = TileMapRenderer.tileWidth;
			tileHeight = TileMapRenderer.tileHeight;
			// For example, 16 px tiles give an offset of 8.
			halfTileOffset = tileWidth / 2;
			System.gc();
			player = new HeroSprite(this);
			// The hero starts 20 px from the left, at the map's bottomY.
			player.activate(20, map.bottomY);
			SplashScreen.animTimer++;
			end();
			viewOffset = GameCanvas.height - TileMapRenderer.tileHeight;
			cameraY = player.y - viewOffset;
			updateCamera(player);
			// One ItemSprite per trigger record, so every record can be placed at once.
			triggerCount = triggerXs.length;
			triggers = new ItemSprite[triggerCount];
			for (int i = 0; i < triggerCount; i++) {
				triggers[i] = new ItemSprite(this);
			}
			// Five chasers regardless of how many spawn records exist; when all five are ready,
			// further visible records wait until a slot frees.
			chaserCount = 5;
			chasers = new Enemy[chaserCount];
			for (int i = 0; i < chaserCount; i++) {
				chasers[i] = new Enemy(this, spawnKinds);
			}
			if (chaserCount > 0) {
				targetChaser = chasers[0];
			}
			companion = new AuxSprites(this);
			SplashScreen.animTimer++;
			end();
			pickupCount = 5;
			pickups = new AuxSprites[pickupCount];
			for (int i = 0; i < pickupCount; i++) {
				pickups[i] = new AuxSprites(this);
			}
			projectileCount = 5;
			projectiles = new AuxSprites[projectileCount];
			for (int i = 0; i < pickupCount; i++) {
				projectiles[i] = new AuxSprites(this);
			}
			decorCount = 0;
			decor = new AuxSprites[decorCount];
			for (int i = 0; i < decorCount; i++) {
				decor[i] = new AuxSprites(this);
			}
			// The projectile pool in use is this three-slot array, which replaces the five-slot
			// one built above.
			projectileCount = 3;
			projectiles = new AuxSprites[projectileCount];
			for (int i = 0; i < projectileCount; i++) {
				projectiles[i] = new AuxSprites(this);
			}
			particleCount = 4;
			particles = new RainEffect[particleCount];
			for (int i = 0; i < particleCount; i++) {
				particles[i] = new RainEffect(0);
			}
			SplashScreen.animTimer++;
			end();
			introTimer = 20;
			outroTimer = 40;
			pauseRequested = false;
			keyTimer = 0;
			pointerDown = false;
			// difficulty 0, 1 or 2 selects the track, which is cached before it is played.
			GameUtil.cacheResource(musicFiles[difficulty]);
			GameUtil.playMusic(musicFiles[difficulty], true);
			// onEnter sets state to 4 right after this call.
			state = 1;
			// The camera starts on the hero with a 30 px lead, which updateCamera then eases
			// toward a third of the screen width.
			cameraTarget = player;
			cameraLead = 30;
			pendingMove = -1;
			defaultEmitX = 2;
			defaultEmitY = 2;
			defaultEmitSpread = 1;
			defaultEmitCount = 4;
			emitX = defaultEmitX;
			emitY = defaultEmitY;
			emitSpread = defaultEmitSpread;
			emitCount = defaultEmitCount;
			collectedCount = 0;
			return;
		} catch (Exception ex) {
			System.out.println("Error Simulator initialize " + ex);
		}
	}

	/**
	 * Releases and nulls the map, hero and every pool. chasers, decor and triggers are walked by
	 * their counts, and pickups and projectiles by array length.
	 */
	private void unloadLevel() {
		GameUtil.stopMusic();
		GameUtil.clearCache();
		GameUtil.freeTimer(timer);
		GameUtil.freeTimer(keyTimer);
		map.release();
		map = null;
		player.release();
		player = null;
		for (int i = 0; i < chaserCount; i++) {
			chasers[i].release();
			chasers[i] = null;
		}
		chasers = null;
		targetChaser = null;
		for (int i = 0; i < decorCount; i++) {
			decor[i].release();
			decor[i] = null;
		}
		decor = null;
		for (int i = 0; i < triggerCount; i++) {
			triggers[i].release();
			triggers[i] = null;
		}
		triggers = null;
		for (int i = 0; i < pickups.length; i++) {
			pickups[i].release();
			pickups[i] = null;
		}
		pickups = null;
		for (int i = 0; i < projectiles.length; i++) {
			projectiles[i].release();
			projectiles[i] = null;
		}
		projectiles = null;
		companion.release();
		companion = null;
	}

	/**
	 * Restarts from level 0 and drops the spawn arrays; they are null afterwards, so they must be
	 * replaced before spawnChasers or resetLevel reads their length.
	 */
	public final void resetProgress() {
		level = 0;
		spawnXs = null;
		spawnYs = null;
		spawnKinds = null;
		spawnTileIds = null;
		spawnStates = null;
		System.gc();
	}

	/**
	 * Called once the hero is back at the start point. Non-gate, non-checkpoint triggers become
	 * spawnable again, so collected items return. Every spawn record, including ones set to 1,
	 * returns to 2, and every chaser slot is freed.
	 */
	public final void resetLevel() {
		player.activate(player.startX, player.startY);
		pendingMove = -1;
		for (int i = 0; i < pickups.length; i++) {
			pickups[i].inPlay = false;
		}
		for (int i = 0; i < projectiles.length; i++) {
			projectiles[i].inPlay = false;
		}
		for (int i = 0; i < triggerStates.length; i++) {
			if (triggerKinds[i] != 2 && triggerKinds[i] != 4) {
				triggerStates[i] = 2;
			}
		}
		for (int i = 0; i < chasers.length; i++) {
			chasers[i].ready = false;
			chasers[i].inPlay = false;
		}
		for (int i = 0; i < spawnStates.length; i++) {
			spawnStates[i] = 2;
		}
		emitX = defaultEmitX;
		emitY = defaultEmitY;
		emitSpread = defaultEmitSpread;
		emitCount = defaultEmitCount;
	}

	/**
	 * thirdWidth is the wanted lead, or two thirds of the width when the hero's kind is 1.
	 * Example: width 240 gives 80, and a lead of 30 steps 45, 60, 75, then holds because 75 lies
	 * within 73..87.
	 */
	public final void updateCamera(Actor target) {
		int thirdWidth = GameCanvas.width / 3;
		if (player.kind == 1)
			thirdWidth = GameCanvas.width - thirdWidth;
		// ease the horizontal lead toward a third of the screen width
		if (cameraLead < (thirdWidth - 7)) {
			cameraLead += 15;
		} else if (cameraLead > (thirdWidth + 7)) {
			cameraLead -= 15;
		}
		int cameraCandidate;
		// cameraX follows only while the screen's right edge stays inside the map width; past that
		// it keeps its last value. A negative candidate is then clamped to 0.
		if ((cameraCandidate = target.x - cameraLead) + GameCanvas.width < TileMapRenderer.mapPixelWidth) {
			cameraX = cameraCandidate;
		}
		if (cameraCandidate < 0) {
			cameraX = 0;
		}
		centerCameraY(target);
	}

	/**
	 * Places the target on screen in proportion to its map position. With a 320 px screen, a 640
	 * px map and y = 320, cameraY is 160 and the target appears at screen y 160. The hero is then
	 * kept at least currentFrame() + 20 px below the top.
	 */
	public final void centerCameraY(Actor target) {
		int mapHeight = TileMapRenderer.mapPixelHeight;
		int minY = target.currentFrame() + 20;
		cameraY = target.y - GameCanvas.height * target.y / mapHeight;
		if ((player.y - cameraY) < minY) {
			cameraY = target.y - minY;
		}
	}

	/**
	 * Uses a margin of 20 px horizontally and 200 px vertically, so actors are spawned and kept
	 * slightly beyond the visible area.
	 */
	public final boolean isOnScreen(int x, int y) {
		int dx = x - cameraX;
		int dy = y - cameraY;
		if (dx > -20 && dx < GameCanvas.width + 20 && dy > -200 && dy < GameCanvas.height + 200) {
			return true;
		}
		return false;
	}

	public final void setEmitter(int emitX, int emitY, int emitSpread, int emitCount) {
		this.emitX = emitX;
		this.emitY = emitY;
		this.emitSpread = emitSpread;
		this.emitCount = emitCount;
	}

	/**
	 * Resolves hero contact with chasers, touched triggers, and projectiles inside the hero, in
	 * that order, after all actors have moved this frame.
	 */
	private void handleCollisions() {
		if (chaserCount > 0) {
			// Refreshes targetChaser and the stored distances before contacts are tested.
			updateNearestTarget();
		}
		for (int i = 0; i < chasers.length; i++) {
			// A contact counts only for an in-play, non-attacking chaser that overlaps the hero,
			// and only when its collisionSide is 5 or the hero's hit flag is set.
			if (chasers[i].inPlay && !chasers[i].isAttacking()
					&& player.collidesWith(chasers[i], 0, 0)
					&& (chasers[i].collisionSide == 5 || player.hit)) {
				// A hero in priority 14 whose mirrored kind equals the chaser's kind damages it by
				// player.timeout and gains 5 counter, unless the chaser is in priority 18, in
				// which case the chaser flees.
				if (player.priority == 14
						&& player.mirrorDir(player.kind) == chasers[i].kind) {
					if (chasers[i].priority != 18) {
						player.counter += 5;
						chasers[i].damage(player.timeout);
					} else {
						chasers[i].flee();
						player.playTaunt();
					}
				}
				if (chasers[i].priority == 14 && !player.isAttacking()) {
					if (player.priority != 18) {
						player.hitBy(chasers[i].strength, chasers[i].kind,
								chasers[i], false);
					} else if (player.mirrorDir(player.kind) == chasers[i].kind) {
						chasers[i].recoil();
						if (player.kind == 1
								&& player.x + 10 < cameraX + GameCanvas.width
										- player.walkSpeed) {
							player.x += 10;
						} else {
							if (player.x - 10 > player.walkSpeed) {
								player.x -= 10;
							}
						}
						player.health -= 2;
						if (player.health <= 0)
							player.defeat();
					}
				}
			}
		}
		for (int i = 0; i < triggers.length; i++) {
			if (triggers[i].inPlay && triggers[i].collidesWith(player, 0, 0)) {
				switch (triggers[i].kind) {
				case 0:
					// Kind 0 acts only while the hero is on the ground, snapping it to the
					// trigger's tile centre.
					if (player.onGround) {
						triggers[i].inPlay = false;
						player.x = map.centerX(triggers[i].x);
						player.y = map.centerY(triggers[i].y);
						player.playAttackRun();
						break;
					}
					break;
				case 1:
					triggers[i].inPlay = false;
					// Refills the counter to effectInterval, which is the full width of the HUD's
					// top bar.
					player.counter = player.effectInterval;
					break;
				case 2:
					// Opens only once collectedCount reaches heartCount (2); until then the hint
					// stays up for as long as the hero touches it.
					if (collectedCount == heartCount) {
						if (triggers[i].priority == 0) {
							triggers[i].playWalk();
						}
						showHint = false;
					} else
						showHint = true;
					break;
				case 3:
					triggers[i].inPlay = false;
					// Adds to the count that the HUD shows as "x" followed by the number.
					SplashScreen.level++;
					break;
				case 4:
					triggers[i].inPlay = false;
					// Moves the respawn point here, which resetLevel and moveHeroToTarget use.
					player.startX = triggers[i].x;
					player.startY = triggers[i].y;
					collectedCount++;
				}
			}
		}
		for (int i = 0; i < projectiles.length; i++) {
			if (projectiles[i].inPlay
					&& player.containsPoint(projectiles[i].x, projectiles[i].y,
							player)) {
				// Priorities 14 and 18 deflect the projectile and drop a type 1 pickup, with 18
				// also pushing the hero 5 px left. Priorities 1 and 16 ignore it. Any other
				// priority consumes it for 10 damage.
				if (player.priority == 14) {
					projectiles[i].jittering = true;
					projectiles[i].angle += 150;
					spawnPickup(player.spawnX, player.spawnY, 1);
				} else if (player.priority != 1 && player.priority != 16) {
					if (player.priority == 18) {
						projectiles[i].jittering = true;
						projectiles[i].angle += 150;
						spawnPickup(player.spawnX, player.spawnY, 1);
						player.x -= 5;
					} else {
						projectiles[i].inPlay = false;
						player.hitBy(10, player.mirrorDir(player.kind), null,
								true);
					}
				}
			}
		}
	}

	/**
	 * Integer Euclidean distance: for (0,0) and (3,4) the squared sum 25 goes to MathUtil.sqrt.
	 * Coordinate differences above 46340 overflow int when squared.
	 */
	public final static int distance(int x1, int y1, int x2, int y2) {
		return MathUtil.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	/**
	 * For example, (3, 8) gives 5.
	 */
	public final static int absDifference(int first, int second) {
		return Math.abs(first - second);
	}

	public final static boolean isWithin(int first, int second, int limit) {
		// The test is strict, so isWithin(3, 8, 5) is false.
		if (absDifference(first, second) < limit)
			return true;
		else
			return false;
	}

	/**
	 * Uses player.jumpCount as the running minimum, seeded with twice the screen width so distant
	 * chasers are never chosen. Each distance is stored in power, which tick compares to its
	 * range. Because the test is <=, a later chaser wins ties, and if none qualifies the previous
	 * target is kept.
	 */
	public final void updateNearestTarget() {
		player.jumpCount = GameCanvas.width * 2;
		for (int i = 0; i < chaserCount; i++) {
			if (chasers[i].inPlay) {
				chasers[i].power = distance(player.x, player.y, chasers[i].x,
						chasers[i].y);
				if (!chasers[i].isAttacking()
						&& chasers[i].power <= player.jumpCount) {
					targetChaser = chasers[i];
					player.jumpCount = chasers[i].power;
				}
			}
		}
		player.opponent = targetChaser;
	}

	public final void spawnPickup(int x, int y, int type) {
		// Takes the first free slot; when all slots are in play the pickup is dropped.
		for (int i = 0; i < pickups.length; i++) {
			if (!pickups[i].inPlay) {
				pickups[i].activateOfType(x, y, type);
				return;
			}
		}
	}

	public final void spawnProjectile(int x, int y, int dir) {
		// Same first-free-slot rule as spawnPickup, with speed argument 4; the pool has three
		// slots.
		for (int i = 0; i < projectiles.length; i++) {
			if (!projectiles[i].inPlay) {
				projectiles[i].spawn(x, y, 4, dir);
				return;
			}
		}
	}

	private void spawnChasers() {
		for (int i = 0; i < spawnXs.length; i++) {
			// Tile to pixel: column 3 with 16 px tiles gives x = 56.
			int x = spawnXs[i] * tileWidth + halfTileOffset;
			int y = spawnYs[i] * tileHeight;
			// A record spawns only when it is near the view, is spawnable, and the map still has
			// its expected tile at that spot.
			if (isOnScreen(x, y) && spawnStates[i] == 2
					&& map.tileAt(x, y) == spawnTileIds[i])
				activateChaser(x, y, i);
		}
	}

	private void activateChaser(int x, int y, int index) {
		for (int i = 0; i < chaserCount; i++) {
			if (!chasers[i].ready) {
				// Marks the record as placed so it is not spawned twice; enemyIndex lets tick
				// restore it when the chaser is dropped.
				spawnStates[index] = 3;
				chasers[i].activate(x, y, spawnKinds[index]);
				chasers[i].enemyIndex = index;
				return;
			}
		}
	}

	private void spawnTriggers() {
		for (int i = 0; i < triggerXs.length; i++) {
			int x = triggerXs[i] * tileWidth + halfTileOffset;
			// Triggers sit one row lower than spawns: row r gives y = (r + 1) * tileHeight.
			int y = triggerYs[i] * tileHeight + tileHeight;
			if (isOnScreen(x, y) && triggerStates[i] == 2
					&& map.tileAt(x, y) == triggerTileIds[i])
				activateTrigger(x, y, i);
		}
	}

	private void activateTrigger(int x, int y, int index) {
		for (int i = 0; i < triggerCount; i++) {
			if (!triggers[i].inPlay) {
				triggerStates[index] = 3;
				triggers[i].setType(x, y, triggerKinds[index]);
				// triggerIndex holds the trigger record index, which tick uses to reset
				// triggerStates.
				triggers[i].triggerIndex = index;
				return;
			}
		}
	}

	/**
	 * Starts the first idle effect in the pool. The pool must be non-empty, since the reuse path
	 * indexes length - 1.
	 */
	public final void emitParticles(int x, int y, int dx, int dy, int life,
			int size, int color, RainEffect[] pool, int seed) {
		int placed = 0;
		for (int i = 0; i < pool.length; i++) {
			if (!pool[i].running) {
				pool[i].initParticles(x, y, dx, dy, life, size, color, seed);
				placed = 1;
				break;
			}
		}
		// no free slot: reuse the last one
		if (placed == 0)
			pool[pool.length - 1].initParticles(x, y, dx, dy, life, size,
					color, seed);
	}

	private void updateDifficulty() {
		if (level < 4) {
			difficulty = 0;
			return;
		}
		if (level < 8) {
			difficulty = 1;
			return;
		}
		difficulty = 2;
	}

	/**
	 * state 5 blocks a second advance until onEnter reloads. Past the last plane file, state 6
	 * plays the ending screen.
	 */
	public final void advanceLevel() {
		// Levels advance one at a time; the final state is 5 whether or not the save succeeds.
		if (state != 5) {
			player.playIdle();
			level++;
			if (level >= TileMapRenderer.planeFiles.length) {
				state = 6;
			} else {
				try {
					active = false;
					// Progress is saved only when screen 8 returns 14 and level is not 0, as
					// decimal-string bytes: the level in record 0 and SplashScreen.level in record
					// 1.
					if (SplashScreen.display.open(8) == 14
							&& level != 0) {
						SaveStore.setRecord(0, Integer.toString(level)
								.getBytes());
						SaveStore.setRecord(1, Integer.toString(
								SplashScreen.level).getBytes());
					}
					// Ends the inner frame loop after this frame, so onEnter unloads and loads the
					// next level.
					frameDone = true;
					state = 0;
					active = true;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				state = 5;
			}
		}
		// Runs on every call, including blocked ones, so difficulty always matches level.
		updateDifficulty();
	}

	public final void setTile(int x, int y, byte value) {
		// Takes pixel coordinates: (40, 20) with 16 px tiles writes row 1, column 2 of layer 0.
		map.layers[0][y / tileHeight][x / tileWidth] = value;
	}

	/**
	 * Counts down the 20 frames of state 2; reaching zero ends both loops.
	 */
	private void tickIntro() {
		introTimer--;
		if (introTimer == 0) {
			finished = true;
			frameDone = true;
		}
	}

	/**
	 * Counts down the 40 frames of the ending screen; reaching zero ends both loops.
	 */
	private void tickOutro() {
		outroTimer--;
		if (outroTimer == 0) {
			finished = true;
			frameDone = true;
		}
	}

	/**
	 * Moves the hero toward its start point, up to 100 px per frame horizontally and 50 px
	 * vertically. Example: x 230 and startX 100 go to 180, then 130. On the next frame x reaches
	 * 80, which is within 50, so the hero snaps to the start and resetLevel runs.
	 */
	private void moveHeroToTarget() {
		int reachedX = 0;
		int reachedY = 0;
		if (player.x > player.startX) {
			player.x -= 50;
		} else if (player.x < player.startX) {
			player.x += 50;
		}
		if (player.x > player.startX - 51 && player.x < player.startX + 51) {
			reachedX = 1;
		} else {
			if (player.x > player.startX) {
				player.x -= 50;
			} else if (player.x < player.startX) {
				player.x += 50;
			}
		}
		if (player.y > player.startY - 51 && player.y < player.startY + 51) {
			reachedY = 1;
		} else {
			if (player.y > player.startY) {
				player.y -= 50;
			} else if (player.y < player.startY) {
				player.y += 50;
			}
		}
		if (reachedX != 0 && reachedY != 0) {
			player.x = player.startX;
			player.y = player.startY;
			resetLevel();
		}
	}

	public final void tick() {
		try {
			if (pauseRequested) {
				state = 2;
			}
			// states 1 (playing) and 4 (hero returning to the start point) update the world
			if (state == 1 || state == 4) {
				// The camera follows cameraTarget, which the star key may have switched to the
				// opponent.
				updateCamera(cameraTarget);
				map.advance();
				player.update();
				// State 4 only moves the hero home; spawning, AI and collisions run only in state
				// 1.
				if (state == 4) {
					moveHeroToTarget();
				} else if (state == 1) {
					// Cleared every frame; handleCollisions sets it again while the hero touches a
					// closed gate.
					showHint = false;
					if (chaserCount > 0) {
						spawnChasers();
					}
					if (triggerCount > 0) {
						spawnTriggers();
					}
					updateNearestTarget();
					// Distance beyond which actors are culled: screen height plus 10.
					int range = GameCanvas.height + 10;
					// Triggers farther than screen height + 10 px are returned to their record as
					// spawnable, except gates and checkpoints, which stay as they are.
					for (int i = 0; i < triggerCount; i++) {
						if (triggers[i].inPlay) {
							if (distance(triggers[i].x, triggers[i].y,
									player.x, player.y) > range) {
								if (triggers[i].kind != 2
										&& triggers[i].kind != 4) {
									triggerStates[triggers[i].triggerIndex] = 2;
									triggers[i].inPlay = false;
								}
							} else {
								triggers[i].updateFrame();
							}
						}
					}
					for (int i = 0; i < chasers.length; i++) {
						if (chasers[i].ready) {
							// power is the distance updateNearestTarget stored this frame. A
							// culled chaser frees its slot and its record becomes spawnable, or 1
							// if the chaser was in priority 12, which prevents a respawn.
							if (chasers[i].power > range) {
								chasers[i].ready = false;
								chasers[i].inPlay = false;
								if (chasers[i].priority != 12) {
									spawnStates[chasers[i].enemyIndex] = 2;
								} else
									spawnStates[chasers[i].enemyIndex] = 1;
							} else
								chasers[i].update();
						}
					}
					for (int i = 0; i < pickupCount; i++) {
						pickups[i].update();
					}
					for (int i = 0; i < projectileCount; i++) {
						projectiles[i].update();
					}
					companion.update();
					// Collisions use positions after every actor has updated this frame.
					handleCollisions();
				}
			} else if (state == 2) {
				tickIntro();
			} else if (state == 6) {
				tickOutro();
			} else if (state == 3) {
				// Opens screen 5 with play inactive; a result of 15 ends the run, and any other
				// result resumes state 1.
				active = false;
				if (SplashScreen.display.open(5) == 15) {
					finished = true;
					frameDone = true;
				}
				active = true;
				state = 1;
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The bars are right-aligned: width 240 with effectInterval 50 gives barX 186. Each bar has a
	 * black backing 2 px larger. While the hero is flashing, the counter bar shows full and blinks
	 * every other frame.
	 */
	private void drawHud(Graphics graphics) {
		int barX = GameCanvas.width - player.effectInterval - 4;
		graphics.setColor(0);
		graphics.fillRect(barX - 1, 9, player.effectInterval + 2, 4);
		if (!player.flashing) {
			graphics.setColor(0, 255, 255);
			graphics.fillRect(barX, 10, player.counter, 2);
		} else if (frameCount % 2 == 0) {
			graphics.setColor(100, 255, 255);
			graphics.fillRect(barX, 10, player.effectInterval, 2);
		}
		graphics.setColor(0);
		graphics.fillRect(barX - 1, 14, player.phase + 2, 4);
		if (player.health > 0) {
			graphics.setColor(15892224);
			graphics.fillRect(barX, 15, player.health, 2);
		}
		hud.drawFrame(graphics, 2, barX - 2, 22, 33, 0);
		for (int i = 0; i < chasers.length; i++) {
			if (chasers[i].inPlay && player.opponent == chasers[i]
					&& !chasers[i].isAttacking()) {
				// The targeted chaser's health bar sits 10 px above its bottomY, converted from
				// world to screen by subtracting the camera.
				int barLeft = chasers[i].x - chasers[i].halfBarWidth - cameraX;
				int barTop = chasers[i].bottomY - 10 - cameraY;
				graphics.setColor(0);
				graphics.fillRect(barLeft, barTop, chasers[i].phase + 2, 4);
				graphics.setColor(255, 0, 0);
				graphics.fillRect(barLeft + 1, barTop + 1, chasers[i].health, 2);
			}
		}
		hud.drawFrame(graphics, 3, 5, 20, 33, 0);
		TextRenderer.drawText(graphics, 22, 20, 33, "x" + SplashScreen.level);
		// The heartCount icons run right from centerX, spaced by frame 0's width plus 2; collected
		// ones use frame 1.
		int spacing = hud.getFrameWidth(0) + 2;
		for (int i = 0; i < heartCount; i++) {
			if (i < collectedCount) {
				hud.drawFrame(graphics, 1, GameCanvas.centerX + spacing * i,
								20, 36, 0);
			} else 
			hud.drawFrame(graphics, 0, GameCanvas.centerX + spacing * i, 20,
								36, 0);

		}
	}

	private void drawHudAll(Graphics graphics) {
		drawHud(graphics);

	}

	/**
	 * Paints by state. In play, the map comes first, then decor, triggers, chasers, particles,
	 * hero, pickups, projectiles, companion and HUD, so later layers cover earlier ones.
	 */
	public final void drawScreen(Graphics graphics, boolean fullRedraw) {
		try {
			if (state == 1 || state == 4) {
				map.paint(graphics);
				for (int i = 0; i < decorCount; i++) {
					if (decor[i].active && decor[i].inPlay)
						decor[i].draw(graphics);
				}
				for (int i = 0; i < triggers.length; i++) {
					if (triggers[i].inPlay)
						triggers[i].paint(graphics);
				}
				for (int i = 0; i < chaserCount; i++) {
					if (chasers[i].inPlay)
						chasers[i].paint(graphics);
				}
				// In state 4 the start card replaces the actors and HUD.
				if (state != 4) {
					for (int i = 0; i < particleCount; i++) {
						if (particles[i].running)
							particles[i].drawParticles(graphics, emitX, emitY,
									emitSpread - player.timer, emitCount);
					}
					if (player.isVisible()) {
						player.paint(graphics);
					}
					for (int i = 0; i < pickupCount; i++) {
						pickups[i].draw(graphics);
					}
					for (int i = 0; i < projectileCount; i++) {
						projectiles[i].draw(graphics);
					}
					if (player.flashing) {
						companion.draw(graphics);
					}
					drawHudAll(graphics);
					if (showHint) {
						TextRenderer.drawMessage(graphics, GameCanvas.centerX,
								GameCanvas.centerY, 3, 25);
					}
				} else {
					// level start card, shown while the hero returns to the start point
					int margin = GameCanvas.width / 6;
					int levelCompleteTextId;
					// The card's title message id follows difficulty: 20, 21 or 22.
					if (difficulty == 0) {
						levelCompleteTextId = 20;
					} else {
						if (difficulty == 1) {
							levelCompleteTextId = 21;
						} else
							levelCompleteTextId = 22;
					}
					MenuScreen.drawPatternBox(graphics, 0, 0, GameCanvas.width,
							GameCanvas.height, 2, 0, 0, 0, 0, false);
					TextRenderer.drawMessage(graphics, GameCanvas.centerX,
							GameCanvas.centerY - margin, 3,
							levelCompleteTextId);
					TextRenderer.drawMessage(graphics, GameCanvas.centerX,
							GameCanvas.centerY, 3, 19);
					TextRenderer.drawText(graphics, GameCanvas.centerX,
							GameCanvas.centerY + margin / 2, 3, "x" + SplashScreen.level);
					// Toggles every 5 frames; the prompt appears only once the hero has reached
					// the start, which is when a key release resumes play.
					if (frameCount % 5 == 0) {
						blinkOn = !blinkOn;
					}
					if (blinkOn && player.x == player.startX
							&& player.y == player.startY) {
						TextRenderer.drawMessage(graphics, GameCanvas.centerX,
								GameCanvas.height - margin, 33, 10);
					}
				}
			} else if (state == 2) {
				// The state 2 screen draws a horizontal line on every second row, then message 8.
				graphics.setColor(1179648);
				int rows = GameCanvas.height / 2;
				int row = 0;
				int y = 0;
				while (true) {
					if (row < rows) {
						graphics.drawLine(0, y, GameCanvas.width, y);
						row++;
						y += 2;
					} else
						break;
				}
				TextRenderer.drawMessage(graphics, GameCanvas.centerX,
						GameCanvas.centerY - 10, 17, 8);
				return;
			} else if (state == 0) {
				// Loading screen, drawn during initGame with its stage counter.
				MenuScreen.drawLevelBar(graphics, SplashScreen.animTimer,
						SplashScreen.screenMode, true);
			} else if (state == 6) {
				int margin = GameCanvas.width / 6;
				MenuScreen.drawPatternBox(graphics, 0, 0, GameCanvas.width,
						GameCanvas.height, 2, 0, 0, 0, 0, false);
				TextRenderer.drawMessage(graphics, GameCanvas.centerX,
						GameCanvas.centerY, 3, 24);
				if (frameCount % 5 == 0) {
					blinkOn = !blinkOn;
				}
				if (blinkOn)
					TextRenderer.drawMessage(graphics, GameCanvas.centerX,
							GameCanvas.height - margin, 33, 10);
				return;
			}
			return;
		} catch (Exception ex) {
			System.out.println("Error Simulator paint " + ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Accepted only in state 1 while the hero is not attacking. A press 200 ms after the previous
	 * one, on key index 2 with priority 7 and kind 1, throws instead of hitting.
	 */
	protected final void onPress(int actionCode, int keyIndex) {
		if (state == 1 && !player.isAttacking() && player != null) {
			pointerDown = true;
			// Time since the previous key press. Under 300 ms on the same side counts as a double
			// tap.
			long pressTime = GameUtil.elapsedSince(keyTimer);
			GameUtil.startTimer(keyTimer);
			// Soft keys -6 and -7 move to state 3, but keyIndex is still handled this frame.
			if (actionCode == -6 || actionCode == -7) {
				state = 3;
			}
			switch (keyIndex) {
			case 0:
				player.rest();
				break;
			case 1:
				player.playKick();
				break;
			case 2:
				if (pressTime < 300 && player.priority == 7
						&& player.kind == 1) {
					player.playThrow(1);
				} else {
					player.playHit(1);
				}
				pendingMove = 1;
				break;
			case 3:
				if (pressTime < 300 && player.priority == 7
						&& player.kind == 2) {
					player.playThrow(2);
				} else {
					player.playHit(2);
				}
				pendingMove = 2;
				break;
			case 4:
				player.rest();
				break;
			case 5:
				player.rest();
				break;
			case 6:
				player.playThrow(1);
				break;
			case 7:
				player.playThrow(2);
				break;
			case 8:
				// Key 8 wins only if the hero's hit flag is set; otherwise it sets pending until
				// release.
				if (player.hit) {
					player.win();
				} else {
					player.pending = true;
					break;
				}
				break;
			case Canvas.KEY_STAR:
				if (cameraTarget == player) {
					cameraTarget = player.opponent;
					break;
				} else {
					cameraTarget = player;
					break;
				}
			case Canvas.KEY_NUM0:
				state = 3;
				break;
			}
		}
	}

	/**
	 * keyTimer is not restarted here, so pressTime is how long the key was held; keys 0, 4 and 5
	 * pass it to playAction.
	 */
	public final void onRelease(int actionCode, int keyIndex) {
		if (state == 1 && !player.isAttacking()) {
			pointerDown = false;
			long pressTime = GameUtil.elapsedSince(keyTimer);
			switch (keyIndex) {
			case 0:
				player.playAction(3, pressTime);
				break;
			case 1:
			case 6:
			case 7:
			default:
				break;
			case 2:
				if (pendingMove == 1) {
					pendingMove = -1;
				}
				player.playStart();
				break;
			case 3:
				if (pendingMove == 2) {
					pendingMove = -1;
				}
				player.playStart();
				break;
			case 4:
				player.playAction(1, pressTime);
				break;
			case 5:
				player.playAction(2, pressTime);
				break;
			case 8:
				player.pending = false;
				player.approach();
			}
		}
		// This check applies in any state. Once the hero sits exactly on its start point in state
		// 4, any key release remaps tiles and resumes play.
		if (state == 4 && player.x == player.startX
				&& player.y == player.startY) {
			map.remapTiles();
			state = 1;
		}
	}
}
