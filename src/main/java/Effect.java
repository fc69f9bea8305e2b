/*
 * Runs short attack effects for one battle unit. The constructor reads the visual mode from the
 * unit's frameMode, binds the shared frame set for modes 2-7, and spawns particles; how many and
 * how they are laid out depends on the mode, the unit's facing and its attack count. Each tick,
 * update moves the particles and applies hits: against other units for side 1 during stage 11,
 * otherwise against the hero. Once every particle has run out of life, update marks the effect
 * done and drops its particles and frames. render draws the live particles relative to the camera
 * and picks frames from animTick, mode and direction; in mode 5 it also records the circling mark
 * positions that update tests for hits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effect {

	// Direction values 1-16
	byte[] dirTable = {1, 2, 3, 4,   5, 6, 7, 8,
							9, 10, 11, 12, 13, 14, 15, 16};
	// Cosine and sine scaled by 1000, 24 steps each
	int[] cosTable = {1000, 966, 866, 707, 500, 256, 0, -256,
					  -500, -707, -866, -966, -1000, -966, -866, -707,
					  -500, -256, 0, 256, 500, 707, 866, 966};
	/**
	 * Entry k of each table is the cosine or sine of 15*k degrees, times 1000. For example, index
	 * 6 gives cos 0 and sin 1000, which is 90 degrees. Mode 5 multiplies by a 40 px radius and
	 * divides by 1000.
	 */
	int[] sinTable = { 0, 256, 500, 707, 866, 966, 1000, 966,
					  866, 707, 500, 256, 0, -256, -500, -707,
					  -866, -966, -1000, -966, -866, -707, -500, -256};

	static int[] offsetsX = {10, 9, 15, 32, 18, 33};
	static int[] offsetsY = {18, 20, 14, 32, 18, 54};

	// Frame animation: {0,0,1,1,1,2,2,2,3,3} - maps 10-step anim to 4 frames
	int[] frameTable = {0, 0, 1, 1, 1, 2, 2, 2, 3, 3};

	/**
	 * Set only by update, once every particle's life is spent; after that, both update and render
	 * do nothing.
	 */
	boolean done;
	BattleUnit unit;
	GameMain arena;
	/**
	 * update adds one per tick, but render resets it to 0 in modes 2, 3, 4 and 6, so its range
	 * depends on the mode.
	 */
	int animTick;
	Particle[] particles;
	Image[] frames;
	/**
	 * Starts as unit.facingDir. render overwrites it for modes 4, 5 and 7, and it chooses the
	 * rotation quadrant of the frame.
	 */
	byte direction;
	int renderMode;  // Effect type mode (visual category)
	int[] hitCount = new int[36]; // Frame counters for the circling marks of mode 5
	/**
	 * Slot k holds the k-th mark drawn by the latest render. update reads these slots for mode 5
	 * collisions, so hits use the marks of the previous drawn frame. All slots are 0 before the
	 * first render.
	 */
	int[] hitX = new int[6];     // Mark positions X
	int[] hitY = new int[6];     // Mark positions Y
	public static Image[][] sharedFrames = new Image[6][1]; // One frame set per effect type 2-7

	/**
	 * frames is still the field default here, so only renderMode decides whether a shared set is
	 * bound; modes outside 2-7 keep frames null. originX and originY are used only by the mode -1
	 * burst.
	 */
	public Effect(byte direction, BattleUnit unit, GameMain arena, int originX, int originY) {
		this.unit = unit;
		this.arena = arena;
		done = false;
		renderMode = this.unit.frameMode;
		// If no per-instance frames and mode maps to shared set
		if (this.frames == null && renderMode >= 2 && renderMode <= 7) {
			frames = sharedFrames[renderMode - 2];
		}
		// Must run after renderMode is set, because initParticles branches on it.
		initParticles(originX, originY);
	}

	// --- Particle factory methods ---

	public final Particle randomParticle() {
		final Particle particle = new Particle();
		// Java's % keeps the dividend's sign, so each random offset lies in -49..49 around the
		// unit.
		particle.x = unit.x + Util.random.nextInt() % 50;
		particle.y = unit.y - unit.velY + Util.random.nextInt() % 50 + 10;
		// velX is -1, 0 or 1. With velY 5 over 36 ticks, the particle falls 180 px.
		particle.velX = Util.random.nextInt() % 2;
		particle.velY = 5;
		particle.accel = 0;
		particle.life = 36;
		particle.size = 0;
		return particle;
	}

	public final Particle presetParticle(int offset, int scratchX, int scratchY) {
		final Particle particle = new Particle();

		// An offset outside 0-4 keeps the scratch values passed in.
		switch (offset) {
			case 0: scratchX = 10; scratchY = 0; break;
			case 1: scratchX = 10; scratchY = 10; break;
			case 2: scratchX = 0; scratchY = 10; break;
			case 3: scratchX = -10; scratchY = 10; break;
			case 4: scratchX = -10; scratchY = 0; break;
		}

		particle.x = unit.x + scratchX;
		particle.y = unit.y + scratchY;
		particle.velX = 0;
		particle.velY = 0;
		particle.accel = 0;
		particle.life = 18;
		particle.size = 0;

		// Clears the mark counters so a new mode 5 effect starts its marks again from frame 1.
		for (int i = 0; i < hitCount.length; i++) {
			hitCount[i] = 0;
		}
		return particle;
	}

	/**
	 * Directions 1-4 keep only the offset across the motion axis; directions outside 1-16 leave
	 * the velocity at zero and the offsets unchanged.
	 */
	public final Particle directionalParticle(int dir, int offsetX, int offsetY) {
		int scratchDy = 0;
		int scratchDx = 0;
		final Particle particle = new Particle();

		// Velocity depends on direction (1-16); some directions mirror the x offset
		switch (dir) {
			// Example: dir 1 with offsets (5,10) gives a start at (unit.x+5, unit.y) moving 8 px
			// down per tick, which is 144 px over its 18 ticks.
			case 1:  scratchDx = 0;  scratchDy = 8;  offsetY = 0; break;
			case 2:  scratchDx = -8; scratchDy = 0;  offsetX = 0; break;
			case 3:  scratchDx = 0;  scratchDy = -8; offsetY = 0; break;
			case 4:  scratchDx = 8;  scratchDy = 0;  offsetX = 0; break;
			// Diagonals move about 7 px per tick; the steep ones (3,7) and (7,3) move slightly
			// more.
			case 5:  scratchDx = -5; scratchDy = -5; offsetX = -offsetX; break;
			case 6:  scratchDx = 5;  scratchDy = -5; break;
			case 7:  scratchDx = -5; scratchDy = 5;  break;
			case 8:  scratchDx = 5;  scratchDy = 5;  offsetX = -offsetX; break;
			case 9:  scratchDx = -3; scratchDy = 7;  offsetX = -offsetX; break;
			case 10: scratchDx = -7; scratchDy = -3; break;
			case 11: scratchDx = 3;  scratchDy = -7; offsetX = -offsetX; break;
			case 12: scratchDx = 7;  scratchDy = 3;  break;
			case 13: scratchDx = -7; scratchDy = 3;  offsetX = -offsetX; break;
			case 14: scratchDx = -3; scratchDy = -7; break;
			case 15: scratchDx = 7;  scratchDy = -3; offsetX = -offsetX; break;
			case 16: scratchDx = 3;  scratchDy = 7;  break;
		}

		particle.x = unit.x + offsetX;
		particle.y = unit.y + offsetY;
		particle.velX = scratchDx;
		particle.velY = scratchDy;
		particle.accel = 0;
		particle.life = 18;
		particle.size = 0;
		return particle;
	}

	// Four corner offsets around the unit
	public final Particle cornerParticle(int corner, int scratchX, int scratchY) {
		final Particle particle = new Particle();

		switch (corner) {
			case 0: scratchX = -20; scratchY = -20; break;  // NW
			case 1: scratchX = 20; scratchY = -20; break;   // NE
			case 2: scratchX = -20; scratchY = 20; break;   // SW
			case 3: scratchX = 20; scratchY = 20; break;    // SE
		}

		particle.x = unit.x + scratchX;
		particle.y = unit.y + scratchY;
		particle.velX = 0;
		particle.velY = 0;
		particle.accel = 0;
		// A life of 30 outlasts the mode 7 drift steps at ticks 10, 20 and 30.
		particle.life = 30;
		particle.size = 0;
		return particle;
	}

	private void initParticles(int startX, int startY) {
		direction = unit.facingDir;
		// mode == -1: scatter burst of 8 particles
		if (renderMode == -1) {
			particles = new Particle[8];
			for (int i = 0; i < particles.length; i++) {
				particles[i] = new Particle();
				particles[i].x = Util.random.nextInt() % 5 + startX;
				particles[i].y = Util.random.nextInt() % 5 + startY;
				// velX lies in -1799..1801 in steps of 200. Since update divides it by 200, that
				// is -8..9 px per tick. velY is divided by 100 instead, giving -17..18 px.
				particles[i].velX = Util.random.nextInt() % 10 * 200 + 1;
				particles[i].velY = Util.random.nextInt() % 10 * 200 + 1;
				particles[i].accel = 100;
				particles[i].life = 6;
				// The square is 1 or 2 px wide.
				particles[i].size = Math.abs(Util.random.nextInt()) % 2 + 1;
			}
			return;
		}
		switch (renderMode) {
			case 2:
				// One particle in the facing direction
				particles = new Particle[1];
				particles[0] = directionalParticle(direction, 5, 10);
				direction = unit.facingDir;
				return;
			case 3:
				// 2, 3 or 5 particles depending on unit.attackCount
				if (unit.attackCount <= 5) {
					particles = new Particle[2];
					particles[0] = directionalParticle(direction, -5, 0);
					particles[1] = directionalParticle(direction, 2, 5);
					return;
				}
				if (unit.attackCount <= 15) {
					particles = new Particle[3];
					if (unit.facingDir == 1) {
						// dirTable[i] is i+1, so index facingDir+k-1 yields direction facingDir+k.
						// Facing 1 gives directions 9, 1 and 16: straight down at (0,8), flanked
						// by (-3,7) and (3,7).
						particles[0] = directionalParticle(dirTable[unit.facingDir + 8 - 1], 0, 0);
						particles[1] = directionalParticle(dirTable[unit.facingDir - 1], 0, 0);
						particles[2] = directionalParticle(dirTable[unit.facingDir + 15 - 1], 0, 0);
						return;
					}
					if (unit.facingDir <= 4) {
						// Example: facing 2 gives directions 10, 2 and 13, that is (-7,-3), (-8,0)
						// and (-7,3), a fan to the left.
						particles[0] = directionalParticle(dirTable[unit.facingDir + 8 - 1], 0, 0);
						particles[1] = directionalParticle(dirTable[unit.facingDir - 1], 0, 0);
						particles[2] = directionalParticle(dirTable[unit.facingDir + 11 - 1], 0, 0);
						return;
					}
					if (unit.facingDir <= 6) {
						particles[0] = directionalParticle(dirTable[unit.facingDir + 5 - 1], 0, 0);
						particles[1] = directionalParticle(dirTable[unit.facingDir - 1], 0, 0);
						particles[2] = directionalParticle(dirTable[unit.facingDir + 9 - 1], 0, 0);
						return;
					}
					if (unit.facingDir == 7) {
						particles[0] = directionalParticle(dirTable[unit.facingDir + 2 - 1], 0, 0);
						particles[1] = directionalParticle(dirTable[unit.facingDir - 1], 0, 0);
						particles[2] = directionalParticle(dirTable[unit.facingDir + 6 - 1], 0, 0);
						return;
					}
					if (unit.facingDir == 8) {
						particles[0] = directionalParticle(dirTable[unit.facingDir + 4 - 1], 0, 0);
						particles[1] = directionalParticle(dirTable[unit.facingDir - 1], 0, 0);
						particles[2] = directionalParticle(dirTable[unit.facingDir + 8 - 1], 0, 0);
						return;
					}
					break;
				}
				// Five particles add two more directions to the fan of three. For facing 1 these
				// are 7 and 8, moving at (-5,5) and (5,5).
				particles = new Particle[5];
				if (unit.facingDir == 1) {
					particles[0] = directionalParticle(dirTable[unit.facingDir + 8 - 1], 0, 0);
					particles[1] = directionalParticle(dirTable[unit.facingDir - 1], 0, 0);
					particles[2] = directionalParticle(dirTable[unit.facingDir + 15 - 1], 0, 0);
					particles[3] = directionalParticle(dirTable[unit.facingDir + 6 - 1], 0, 0);
					particles[4] = directionalParticle(dirTable[unit.facingDir + 7 - 1], 0, 0);
					return;
				}
				if (unit.facingDir <= 4) {
					particles[0] = directionalParticle(dirTable[unit.facingDir + 8 - 1], 0, 0);
					particles[1] = directionalParticle(dirTable[unit.facingDir - 1], 0, 0);
					particles[2] = directionalParticle(dirTable[unit.facingDir + 11 - 1], 0, 0);
					if (unit.facingDir == 2) {
						particles[3] = directionalParticle(dirTable[unit.facingDir + 3 - 1], 0, 0);
						particles[4] = directionalParticle(dirTable[unit.facingDir + 5 - 1], 0, 0);
						return;
					}
					if (unit.facingDir == 3) {
						particles[3] = directionalParticle(dirTable[unit.facingDir + 2 - 1], 0, 0);
						particles[4] = directionalParticle(dirTable[unit.facingDir + 3 - 1], 0, 0);
						return;
					}
					if (unit.facingDir == 4) {
						particles[3] = directionalParticle(dirTable[unit.facingDir + 2 - 1], 0, 0);
						particles[4] = directionalParticle(dirTable[unit.facingDir + 4 - 1], 0, 0);
						return;
					}
					break;
				}
				if (unit.facingDir <= 6) {
					particles[0] = directionalParticle(dirTable[unit.facingDir + 5 - 1], 0, 0);
					particles[1] = directionalParticle(dirTable[unit.facingDir - 1], 0, 0);
					particles[2] = directionalParticle(dirTable[unit.facingDir + 9 - 1], 0, 0);
					// Example: facing 5 gives 10, 5, 14, 2 and 3.
					particles[3] = directionalParticle(dirTable[unit.facingDir - 3 - 1], 0, 0);
					particles[4] = directionalParticle(dirTable[unit.facingDir - 2 - 1], 0, 0);
					return;
				}
				if (unit.facingDir == 7) {
					particles[0] = directionalParticle(dirTable[unit.facingDir + 2 - 1], 0, 0);
					particles[1] = directionalParticle(dirTable[unit.facingDir - 1], 0, 0);
					particles[2] = directionalParticle(dirTable[unit.facingDir + 6 - 1], 0, 0);
					particles[3] = directionalParticle(dirTable[unit.facingDir - 5 - 1], 0, 0);
					particles[4] = directionalParticle(dirTable[unit.facingDir - 6 - 1], 0, 0);
					return;
				}
				if (unit.facingDir == 8) {
					particles[0] = directionalParticle(dirTable[unit.facingDir + 4 - 1], 0, 0);
					particles[1] = directionalParticle(dirTable[unit.facingDir - 1], 0, 0);
					particles[2] = directionalParticle(dirTable[unit.facingDir + 8 - 1], 0, 0);
					particles[3] = directionalParticle(dirTable[unit.facingDir - 7 - 1], 0, 0);
					particles[4] = directionalParticle(dirTable[unit.facingDir - 4 - 1], 0, 0);
					return;
				}
				break;
			case 4:
				// Random particles, count depending on unit.attackCount
				if (unit.attackCount <= 7) {
					particles = new Particle[4];
					for (int i = 0; i < 4; i++) {
						particles[i] = randomParticle();
					}
					return;
				}
				if (unit.attackCount <= 20) {
					particles = new Particle[8];
					for (int i = 0; i < 8; i++) {
						particles[i] = randomParticle();
					}
					return;
				}
				particles = new Particle[15];
				for (int i = 0; i < 15; i++) {
					particles[i] = randomParticle();
				}
				return;
			case 5:
				// One particle at a preset offset
				particles = new Particle[1];
				for (int i = 0; i < 1; i++) {
					// Only offset 0 is used, so the single particle starts at (unit.x+10, unit.y)
					// with zero velocity.
					particles[i] = presetParticle(i, 0, 0);
				}
				return;
			case 6:
				// Two particles with opposite offsets
				particles = new Particle[2];
				// The direction reshapes these offsets. Direction 1 zeroes offsetY, giving (-12,0)
				// and (12,0), while direction 5 mirrors offsetX.
				particles[0] = directionalParticle(direction, -12, 12);
				particles[1] = directionalParticle(direction, 12, -12);
				return;
			case 7:
				// Four particles at the corners around the unit
				particles = new Particle[4];
				for (int i = 0; i < 4; i++) {
					particles[i] = cornerParticle(i, 0, 0);
				}
				break;
		}
	}

	public final void update() {
		// Main update tick: particle physics, collision, completion
		if (!done) {
			// Advances even while no particle moves; render also reads this counter to pick
			// frames.
			animTick++;
			int completedCount = 0;
			if (particles != null && particles.length > 0) {
				for (int i = 0; i < particles.length; i++) {
					if (particles[i] != null) {
						// Spent particles are counted toward completion and skipped.
						if (particles[i].life <= 0) {
							completedCount++;
						} else {
							// mode == -1: gravity-based particle
							if (renderMode == -1) {
								// Scatter particle: gravity + random decel
								particles[i].x += particles[i].velX / 200;
								particles[i].y += particles[i].velY / 100;
								int decelFactor;
								// The divisor is 1..19, never 0, so velY grows by between 5 and
								// 100 each tick. Example: with a divisor of 4, velY 201 becomes
								// 226, and the next step moves y by 2 px.
								if ((decelFactor = (Math.abs(Util.random.nextInt()) + 1) % 20) == 0) {
									decelFactor = 1;
								}
								particles[i].velY += particles[i].accel / decelFactor;
								particles[i].life--;
							} else {
								// Regular projectile: linear movement + collision
								particles[i].x += particles[i].velX;
								particles[i].y += particles[i].velY;
								particles[i].life--;
								// Side 1: check hits on the other units
								if (unit.side == 1) {
									outer:
									for (int j = 1; j < GameMain.units.size(); j++) {
										final BattleUnit unit2 = (BattleUnit) GameMain.units.elementAt(j);
										if (arena.isTargetable(unit2)) {
											// This side's particles only collide while GameMain.stage
											// is 11.
											if (GameMain.stage == 11) {
												// mode == 5: collision with the circling marks
												if (renderMode == 5) {
													for (int k = 0; k < 6; k++) {
														// Each of the six marks is tested at its sprite
														// centre: the top-left corner plus half the first
														// frame's size.
														if (unit2.containsPoint(hitX[k] + frames[0].getWidth() / 2, hitY[k] + frames[0].getHeight() / 2)) {
															// The roll is 1..100 and hits when it is at most
															// hitChance. For example, hitChance 70 hits 70% of
															// the time.
															if (Math.abs(Util.random.nextInt() % 100) + 1 <= GameData.hero.hitChance) {
																unit2.hp -= arena.damageOf(renderMode)
																		+ GameData.hero.idleTimer / 10;
															}
															// Each touched unit costs the particle 5 life.
															// continue outer moves on to the next unit, so one
															// particle can hit several units in a tick.
															particles[i].life -= 5;
															if (unit2.defense > 0) {
																unit2.showHpBar();
															}
															if (unit2.hp <= 0) {
																arena.removeUnit(unit2, unit2.variant);
															}
															continue outer;
														}
													}
												} else {
													// Point-in-sprite collision check
													if (unit2.containsPoint(particles[i].x + frames[0].getWidth() / 2, particles[i].y + frames[0].getHeight() / 2)) {
														// Apply damage; focus the camera on the target when its type matches
														if (Math.abs(Util.random.nextInt() % 100) + 1 <= GameData.hero.hitChance) {
															// A target whose type equals this mode takes plain
															// damage and pulls the camera onto itself. All
															// others take the idleTimer/10 bonus; for example,
															// idleTimer 45 adds 4.
															if (renderMode == unit2.type) {
																unit2.hp -= arena.damageOf(renderMode);
																GameMain.instance.cameraLocked = true;
																GameMain.instance.cameraTargetX = unit2.x + GameMain.instance.cameraOffsetX;
																GameMain.instance.cameraTargetY = unit2.y + GameMain.instance.cameraOffsetY;
															} else {
																unit2.hp -= arena.damageOf(renderMode) + GameData.hero.idleTimer / 10;
															}
														}
														// The particle is spent whether the roll hit or
														// missed. break outer means it reaches at most one
														// unit.
														particles[i].life = 0;
														if (unit2.defense > 0) {
															// Show the enemy's HP bar
															unit2.showHpBar();
														}
														if (unit2.hp <= 0) {
															arena.removeUnit(unit2, unit2.variant);
														}
														break outer;
													}
												}
											}
										}
									}
								// Other side: check player collision
								} else {
									// The test point is the particle sprite's centre inside the
									// hero.
									if (GameData.hero.containsPoint(particles[i].x + frames[0].getWidth() / 2, particles[i].y + frames[0].getHeight() / 2)) {
										// Fixed 80% chance. With unit.defense 50 this deals 10
										// when unit.frameMode is 1, else 25. A miss leaves the
										// particle alive.
										if (Math.abs(Util.random.nextInt() % 100) + 1 <= 80) {
											if (unit.frameMode == 1) {
												GameData.hero.hp -= unit.defense / 5;
											} else {
												GameData.hero.hp -= unit.defense / 2;
											}
											particles[i].life = 0;
										}
										// onPlayerHit runs on a hit or a miss. break ends the
										// particle loop, so later particles skip this tick's move
										// and are not counted.
										arena.onPlayerHit();
										break;
									}
								}
							}
						}
					}
				}
				// All particles dead: mark done, flush cache, gc
				if (completedCount >= particles.length) {
					// Dropping the arrays lets the garbage collector reclaim the particles. The
					// shared frame set itself stays in sharedFrames.
					this.done = true;
					frames = null;
					particles = null;
					System.gc();
				}
			}
		}
	}

	/**
	 * cameraX and cameraY are added to world positions to get screen positions.
	 */
	public final void render(Graphics graphics, int cameraX, int cameraY) {
		// Primary draw call: renders all particles and frames to screen
		if (particles != null && !done) {
			// Any exception thrown while drawing is swallowed, which ends drawing of the remaining
			// particles for this call.
			try {
				for (int idx = 0; idx < particles.length; idx++) {
					if (particles[idx] != null && particles[idx].life > 0) {
						// mode == -1: red square scatter
						if (renderMode == -1) {
							graphics.setColor(16711680);
							graphics.fillRect(particles[idx].x + cameraX, particles[idx].y + cameraY, 
								particles[idx].size, particles[idx].size);
						} else if (renderMode <= 0 || renderMode > 7) {
							// Modes 0 and above 7 draw nothing.
							continue;
						} else {
							// Mode 7: per-particle direction
							if (renderMode == 7) {
								// The later assignment for mode 7 overrides this one, so mode 7
								// always ends with direction 3 and rotation 0.
								direction = dirTable[idx];
							}
							// Mode 5: per-particle direction
							if (renderMode == 5) {
								direction = dirTable[idx];
							}
							// Mode 4: fixed direction 3
							if (renderMode == 4) {
								direction = 3;
							}
							// Mode 7: fixed direction 3
							if (renderMode == 7) {
								direction = 3;
							}
							int rotation = 0;
							int scratchFrameIdx = 0;

							// Rotation repeats every four directions as 180, 90, 0, 270; for
							// example, both 2 and 14 map to 90.
							switch (direction) {
								case 1:  rotation = 180; break;
								case 2:  rotation = 90;  break;
								case 3:  rotation = 0;   break;
								case 4:  rotation = 270; break;
								case 5:  rotation = 90;  break;
								case 6:  rotation = 0;   break;
								case 7:  rotation = 180; break;
								case 8:  rotation = 270; break;
								case 9:  rotation = 180; break;
								case 10: rotation = 90;  break;
								case 11: rotation = 0;   break;
								case 12: rotation = 270; break;
								case 13: rotation = 180; break;
								case 14: rotation = 90;  break;
								case 15: rotation = 0;   break;
								case 16: rotation = 270; break;
							}

							if (0 >= frames.length) {
								scratchFrameIdx = frames.length - 1; // Clamp to last frame
							}

							// A single frame has no rotated copies, so no quadrant offset may be
							// added.
							if (frames.length == 1) {
								rotation = 0; // Single frame: always 0 rotation
							}

							// Advance frame index based on mode
							if (renderMode == 2) {
								// Cycle through 2 frames
								if (animTick >= frames.length) {
									animTick = 0;
								}
								scratchFrameIdx = animTick % 2;
							} else if (renderMode == 3) {
								// mode==3: cycle 3 frames
								if (unit.facingDir <= 4) {
									if (animTick >= frames.length) {
										animTick = 0;
									}
									// Facing values 1-8 cycle 3 frames.
									scratchFrameIdx = animTick % 3;
								} else if (unit.facingDir <= 8) {
									if (animTick >= frames.length) {
										animTick = 0;
									}
									scratchFrameIdx = animTick % 3;
								}
							} else if (renderMode == 4) {
								// mode==4: multi-frame cycle at 36-tick loop
								if (animTick >= 36) {
									animTick = 0;
								}
								scratchFrameIdx = animTick;
								if (animTick % 12 < 6) {
									graphics.drawImage(frames[0], particles[idx].x + cameraX, particles[idx].y + cameraY, 
										20);
								} else if (animTick < 12) {
									graphics.drawImage(frames[1], particles[idx].x + cameraX, particles[idx].y + cameraY, 
										20);
								} else if (animTick < 24 && animTick > 12) {
									graphics.drawImage(frames[2], particles[idx].x + cameraX, particles[idx].y + cameraY, 
										20);
								} else if (animTick < 36 && animTick > 30) {
									graphics.drawImage(frames[3], particles[idx].x + cameraX, particles[idx].y + cameraY, 
										20);
								}
							} else if (renderMode == 5) {
								// Mode 5: six marks circling the unit
								scratchFrameIdx = animTick % 6;
								// There are six marks at 2-step (30 degree) spacing on a 40 px
								// circle, and the arc advances 30 degrees per tick. Example:
								// animTick 3 starts at step 6, placing the first mark at (unit.x,
								// unit.y+40).
								final int startStep = 2 * animTick;
								for (int step = startStep; step < startStep + 12; step += 2) {
									final int markX = unit.x + 40 * cosTable[step % 24] / 1000;
									final int markY = unit.y + 40 * sinTable[step % 24] / 1000;
									// Each table slot counts its own draws and shows frames 1-5 in
									// turn, then stops drawing. This needs frames to hold at least
									// 6 images.
									hitCount[step % 24]++;
									if (hitCount[step % 24] < 6) {
										graphics.drawImage(frames[hitCount[step % 24]], markX + cameraX, markY + cameraY, 20);
									}
									// (step-startStep)/2 maps the six steps to slots 0-5 for
									// update's collision test.
									hitX[(step - startStep) / 2] = markX;
									hitY[(step - startStep) / 2] = markY;
								}
							} else if (renderMode == 7) {
								// Mode 7: looping frames, particles drift apart every 10 ticks
								scratchFrameIdx = frameTable[animTick % 10];
								if (idx == 0 && (animTick == 10 || animTick == 20 || animTick == 30)) {
									// Indices follow cornerParticle's order (NW, NE, SW, SE), so
									// each corner moves 5 px further out diagonally at ticks 10,
									// 20 and 30; only the first particle's pass moves them.
									particles[0].x -= 5;
									particles[0].y -= 5;
									particles[1].x += 5;
									particles[1].y -= 5;
									particles[2].x -= 5;
									particles[2].y += 5;
									particles[3].x += 5;
									particles[3].y += 5;
								}
							} else if (renderMode == 6) {
								// Mode 6: cycle between 2 frames
								if (animTick >= frames.length) {
									animTick = 0;
								}
								scratchFrameIdx = animTick % 2;
							}
							// Offset frame for rotation quadrants
							switch (rotation) {
								case 90:  scratchFrameIdx += frames.length / 4; break;
								case 180: scratchFrameIdx += frames.length / 4 * 2; break;
								case 270: scratchFrameIdx += frames.length / 4 * 3; break;
								default:
									if (renderMode == 7) {
										break;
									}
									// Rotation 0 replaces the index with animTick%2, even for mode
									// 3. Mode 7 keeps its frameTable index.
									scratchFrameIdx = animTick % 2;
									break;
							}
							// Draw by mode
							if (renderMode != 4 && renderMode != 5) {
								if (renderMode == 7) {
									// Anchor 20 is Graphics.TOP|Graphics.LEFT, so the position is
									// the image's top-left corner.
									graphics.drawImage(frames[scratchFrameIdx], 
									                   particles[idx].x + cameraX - 5, 
									                   particles[idx].y + cameraY - 15, 20);
								} else if (renderMode == 3) {
									graphics.drawImage(frames[scratchFrameIdx], 
									                   particles[idx].x + cameraX + 5, 
									                   particles[idx].y + cameraY, 20);
								} else {
									graphics.drawImage(frames[scratchFrameIdx], 
									                   particles[idx].x + cameraX, 
									                   particles[idx].y + cameraY, 20);
								}
							}
						}
					}
				}
			} catch (Exception ex) {}
		}
	}
}
