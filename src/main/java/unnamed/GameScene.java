/*
 * Drives the player-controlled sprite. Each tick, updateBehavior dispatches on the shared static
 * state (1 to 5) to a handler that turns the key code in camera.KEY_ACTION into velocities and
 * shots, then handles the bomb key, advances any running bomb sequence and checks whether the
 * sprite has left the screen. changeState picks a frame set, a camera scroll and drift/lift
 * targets for a state, then calls setMotion, which reads state and so needs it set first.
 * updatePhysics runs after the superclass step to keep the sprite inside the camera view and to
 * remove it with an explosion on contact with attribute-1 tiles or kind-54 sprites. Health,
 * energy, score, lives, bombs, phase and the helper are static, so every instance shares them;
 * paintExtra draws them as a HUD.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScene extends PhysicsSprite
{
	/**
	 * Current behaviour state, 1 to 5. It is static, so it is shared by all instances and read
	 * through getState. The value 0 set at class load selects no per-state handler in
	 * updateBehavior.
	 */
	private static int state;

	private static int flyShotOffsetX;
	private static int flyShotOffsetY;
	public static int flySpeedX;
	public static int flySpeedY;
	public static int flyShotType;
	public static int flyShotSpeed;
	public static int scrollSpeed;
	public static int walkSpeedX;
	public static int walkSpeedY;
	public static int walkShotType;
	public static int walkShotSpeed;
	private static int walkDrift;
	private static int walkLift;
	private static int walkShotOffsetX;
	private static int walkShotOffsetY;
	private static int dropDrift;
	private static int dropLift;
	public static int dropSpeedX;
	public static int dropSpeedY;
	public static int blastFrame;
	public static int blastSpeed;
	public static int blastOffsetX;
	public static int blastOffsetY;
	public static int dropFrame;
	public static int spikeFrame;
	public static int fireballSpeed;
	public static int dropOffsetX;
	public static int dropOffsetY;
	public static int fragmentFrame;
	public static int fragmentSpeed;
	public static int fragmentOffsetX;
	public static int fragmentOffsetY;
	public static int limitY;
	public static int reloadFrames;
	public static int climbSpeed;
	public static int jumpSpeedX;
	public static int jumpSpeedY;
	public static int climbShotSpeed;
	public static int climbShotType;
	private static int leftOffsetA;
	private static int leftOffsetB;
	private static int diagOffsetA;
	private static int diagOffsetB;
	private static int upOffsetA;
	private static int upOffsetB;
	/**
	 * State that checkCutsceneEnd switches to once the state-5 animation finishes. With 0 or 5 it
	 * stays in state 5 and checks again every tick.
	 */
	public static int nextState;
	/**
	 * maxEnergy (48) is both the energy cap and the full width of both HUD bars. Health is scaled
	 * by 48/13, so full health draws the same 48 pixels as full energy.
	 */
	private static int maxEnergy;
	private static int maxHealth;
	public static int baseLives;
	public static int lives;
	private static int health;
	private static int score;
	public static int bankedScore;
	/**
	 * Multiplier for the next score at which addScore grants a life. resetScores sets it to 1, so
	 * the first life comes at 20000.
	 */
	private static int scoreThreshold;
	private static int killCount;
	private static int energy;
	public static int bombs;
	public static int helperTime;
	public static long lastTickTime;
	public static int targetLift;
	private static int climbLift;
	private static int flyLift;
	public static int targetDrift;
	private static int climbDrift;
	private static int flyDrift;
	/**
	 * Firing phase shared by all handlers: 0 fires normally, and 6 runs the energy-draining
	 * overlay through tickOverlay.
	 */
	private static int phase;
	public static boolean controlsEnabled;
	private int prevHealth;
	/**
	 * Countdown of HUD frames that are still to flash after health changed. paintExtra sets it to
	 * 5 and lowers it by one per paint.
	 */
	private int healthFlash;
	private int prevEnergy;
	private int energyFlash;
	private boolean movingLeft;
	/**
	 * Horizontal speed kept through a jump or ride. handleAirInput and updateRide copy it into
	 * velX each tick, because applyMotion zeroes velX when a jump starts.
	 */
	private int carriedSpeed;
	/**
	 * Sub-mode inside a state, chosen by setMotion. In state 2: 1 on foot, 2 in the air, 3 riding.
	 * In state 1, 0 means free four-way movement.
	 */
	private int motion;
	public boolean dead;
	public static Turret helper;
	private static int overlayStep;
	public static boolean frozen;
	private static IntroEffect overlay;
	private boolean invulnerable;
	private int fireCooldown;
	/**
	 * Sideways offset for airborne spikes, 5 pixels in the 10-bit fixed point (5120). updateFire
	 * negates it after each spawn, so spikes alternate between +5120 and -5120.
	 */
	private int dropSide = 5 << 10;
	/**
	 * Two slots each for fireballs and sparks, which caps how many of each updateFire keeps alive
	 * at once. changeState(4) clears both.
	 */
	private Sprite2[] fireballs = new Sprite2[2];
	private Sprite2[] sparks = new Sprite2[2];
	private boolean grounded = false;
	public static boolean bombing;
	/**
	 * Bomb timing in game ticks. The sequence lasts until more than 20 ticks have passed, a rain
	 * wave needs more than 3 ticks since the previous one, and waves alternate a 30-pixel start
	 * offset.
	 */
	private static int bombDuration = 20;
	private static int spawnInterval = 3;
	private static int spawnSpacing = 30;
	private static int rainFrame = 18;
	private static int rainSpeed = 20 << 10;
	private static int gridStepX;
	private static int gridStepY;
	private static int damageAmount;
	private static int countdownReset;
	private static int rainAction;
	private int spawnCountdown;
	private int nextSpawnTick = 0;
	private int spawnPhase;
	private int spawnStartTick;
	private int lastSpawnTick;

	// Positions, offsets and speeds are fixed-point values with 10 fractional bits.
	static
	{
		flyShotOffsetX = 21 * 1024;
		flyShotOffsetY = -22 * 1024;
		flySpeedX = 8 * 1024;
		flySpeedY = 8 * 1024;
		flyShotType = 21;
		flyShotSpeed = 10 * 1024;
		scrollSpeed = 2 * 1024;
		walkSpeedX = 8 * 1024;
		walkSpeedY = 8 * 1024;
		walkShotType = 8;
		walkShotSpeed = 10 * 1024;
		walkDrift = 25 * 1024;
		walkLift = -8 * 1024;
		walkShotOffsetX = 16 * 1024;
		walkShotOffsetY = -7 * 1024;
		dropDrift = 25 * 1024;
		dropLift = -8 * 1024;
		dropSpeedX = 5 * 1024;
		dropSpeedY = 5 * 1024;
		blastFrame = 18;
		blastSpeed = 13 * 1024;
		blastOffsetX = 22 * 1024;
		blastOffsetY = -8 * 1024;
		dropFrame = 5;
		spikeFrame = 20;
		fireballSpeed = 6 * 1024;
		dropOffsetX = 0;
		dropOffsetY = -22 * 1024;
		fragmentFrame = 19;
		fragmentSpeed = 2 * 1024;
		fragmentOffsetX = 0;
		fragmentOffsetY = 0;
		limitY = 208 * 1024;
		reloadFrames = 4;
		climbSpeed = 5 * 1024;
		jumpSpeedX = 5 * 1024;
		jumpSpeedY = -9 * 1024;
		climbShotSpeed = 10 * 1024;
		climbShotType = 12;
		leftOffsetA = 5 * 1024;
		leftOffsetB = -20 * 1024;
		diagOffsetA = 3 * 1024;
		diagOffsetB = -28 * 1024;
		upOffsetA = -10 * 1024;
		upOffsetB = -32 * 1024;
		state = 0;
		nextState = 0;
		maxEnergy = 48;
		maxHealth = 13;
		baseLives = 3;
		lives = 0;
		score = 0;
		lastTickTime = 0L;
		controlsEnabled = false;
		overlay = null;
		climbLift = -11 * 1024;
		flyLift = -20 * 1024;
		climbDrift = 15 * 1024;
		flyDrift = 45 * 1024;
		gridStepX = 60;
		gridStepY = 60;
		damageAmount = 2;
		countdownReset = 6;
		rainAction = 3;
	}

	public GameScene(int kind, FrameSet sheet)
	{
		super(kind, sheet);
	}

	public final void updateBehavior()
	{
		// States outside 1 to 5 run no movement handler, but bomb input, the bomb sequence and the
		// off-screen check below still run.
		switch(state)
		{
			case 1:
				updateIdle();
				break;
			case 2:
				updateClimb();
				break;
			case 3:
				updateWalk();
				break;
			case 4:
				updateDrop();
				break;
			case 5:
				checkCutsceneEnd();
				break;
		}
		// Key code 256 triggers a bomb once, and the keys are then cleared so that holding the
		// key does not use up more bombs.
		if (camera.KEY_ACTION == 256)
		{
			checkBomb();
			camera.clearKeyState();
		}
		updateBomb();
		resetIfInactive();
	}

	public final void paintExtra(Graphics g)
	{
		// A change since the last paint restarts a five-paint flash. On even counts (4 and 2) a
		// white bar is drawn instead of the coloured line, so the bar blinks twice.
		if (health != prevHealth)
		{
			healthFlash = 5;
		}
		if (energy != prevEnergy)
		{
			energyFlash = 5;
		}
		Sprite sprite = Sprite.get(28);
		sprite.draw(g, 3, 3, 3);
		sprite.draw(g, 19, 3, lives + 8);
		if ((healthFlash > 0) && (healthFlash % 2 == 0))
		{
			// Health is scaled onto the 48-pixel bar; for example, health 7 gives 7 * 48 / 13 = 25
			// pixels.
			drawBar(g, 29, 3, 16777215, health * maxEnergy / maxHealth);
		}
		else
		{
			drawTripleLine(g, 29, 3, -249034, -196666, -249034, health * maxEnergy / maxHealth);
		}
		if (healthFlash > 0)
		{
			healthFlash -= 1;
		}
		if ((energyFlash > 0) && (energyFlash % 2 == 0))
		{
			drawBar(g, 29, 9, 16777215, energy);
		}
		else
		{
			drawTripleLine(g, 29, 9, -16749569, -10420481, -16749569, energy);
		}
		if (energyFlash > 0)
		{
			energyFlash -= 1;
		}
		// Shows the total of bankedScore and the current score, using six digits drawn from sprite
		// sheet 28.
		Display2.drawNumber(g, 87, 4, bankedScore + score, 6, sprite, 0);
		prevHealth = health;
		prevEnergy = energy;
		if ((frozen) && (overlay != null))
		{
			overlay.draw(g);
		}
		if (Turret.getTargetMode() > 0)
		{
			sprite.draw(g, 3, 144, Turret.getTargetMode() + 3);
		}
		// One marker per bomb, 4 pixels apart from x = 13; three bombs give markers at 13, 17 and
		// 21.
		for (int i = 0, x = 0; i < bombs; i += 1, x += 4)
		{
			drawMarker(g, 13 + x, 144, -16750999, -11993131);
		}
		if ((Turret.getTargetMode() > 0) && (helperTime > 0))
		{
			drawTripleLine(g, 40, 144, -16750999, -11993131, -16750999, helperTime);
			// The helper's time counts down once per 500 ms of wall-clock time, not per tick. When
			// it reaches 0, the helper sprite is released and the reference is cleared.
			if ((System.currentTimeMillis() - lastTickTime) > 500)
			{
				helperTime -= 1;
				lastTickTime = System.currentTimeMillis();
				if ((helperTime == 0) && (helper != null))
				{
					level.removeSprite(helper.actionIndex);
					helper = null;
				}
			}
		}
	}

	public final int getAnchorX(int viewWidth)
	{
		return super.getAnchorX(viewWidth);
	}

	public final int getAnchorY(int viewHeight)
	{
		return super.getAnchorY(viewHeight);
	}

	public final void changeState(int state, int motionType, int direction, int animation, boolean looping)
	{
		// State is assigned before the switch and before setMotion, because setMotion also
		// branches on it.
		this.state = state;
		controlsEnabled = true;
		switch(state)
		{
			case 1:
				{
					setSheet(FrameSet.get(0));
					mode = 1;
					camera.startScroll(scrollSpeed);
					targetLift = flyLift;
					targetDrift = flyDrift;
				}
				break;
			case 2:
				{
					setSheet(FrameSet.get(1));
					movingLeft = true;
					mode = 0;
					camera.startScroll(scrollSpeed);
					targetLift = climbLift;
					targetDrift = climbDrift;
				}
				break;
			case 3:
				{
					setSheet(FrameSet.get(4));
					mode = 1;
					camera.startScroll(scrollSpeed);
					targetDrift = walkDrift;
					targetLift = walkLift;
				}
				break;
			case 4:
				{
					setSheet(FrameSet.get(3));
					mode = 1;
					// In state 4 the camera keeps scrolling only in chapter 2; in every other
					// chapter it stops.
					if (camera.chapterIndex == 2)
					{
						camera.startScroll(scrollSpeed);
					}
					else
					{
						camera.stopScroll();
					}
					targetDrift = dropDrift;
					targetLift = dropLift;
					// Emptying the slots makes updateFire treat them all as free, so new
					// projectiles start at once in the new state.
					for (int i = 0; i < fireballs.length; i += 1)
					{
						fireballs[i] = null;
					}
					for (int i = 0; i < sparks.length; i += 1)
					{
						sparks[i] = null;
					}
				}
				break;
			case 5:
				{
					setSheet(FrameSet.get(5));
					camera.stopScroll();
					mode = 1;
					velX = 0;
					velY = 0;
				}
				break;
		}
		// Runs last in every case, so the motion, animation flags and looping flag are applied on
		// top of the new sheet.
		setMotion(motionType, direction, animation, looping);
	}

	public final void checkCutsceneEnd()
	{
		// Waits for the current animation to finish, then enters nextState with fixed motion and
		// animation arguments for each target.
		if (animDone)
		{
			switch(nextState)
			{
				case 1:
					changeState(1, 0, 0, 0, true);
					return;
				case 2:
					changeState(2, 1, 0, 1, true);
					return;
				case 3:
					changeState(3, 0, 0, 1, true);
					break;
				case 4:
					changeState(4, 0, 0, 0, true);
					break;
			}
		}
	}

	public final void updateIdle()
	{
		// Only motion 0 reads directional input; the scroll step below is added in every case, so
		// the sprite keeps pace with the scrolling camera.
		switch(motion)
		{
			case 0:
				applyVelocity();
				break;
		}
		if (controlsEnabled)
		{
			fireWeapon();
		}
		if (!camera.cameraLocked)
		{
			// getScrollStep is added after input has set velX, so it shifts both held and released
			// movement by the same amount.
			velX += camera.getScrollStep();
		}
	}

	public final void updateClimb()
	{
		// Motion values other than 1 to 3 skip input handling, but shooting and the scroll step
		// still apply.
		switch(motion)
		{
			case 1:
				handleWalkInput();
				break;
			case 2:
				handleAirInput();
				break;
			case 3:
				updateRide();
				break;
		}
		if (controlsEnabled)
		{
			fireShot();
		}
		if (!camera.cameraLocked)
		{
			velX += camera.getScrollStep();
		}
	}

	public final void setMotion(int motionType, int direction, int animation, boolean looping)
	{
		motion = motionType;
		setFlags(animation);
		this.looping = looping;
		// State 1 records only the motion and animation, state 2 also sets up jump or ride speeds,
		// state 5 stops the sprite, and states 3 and 4 leave velocity to their own update
		// handlers.
		switch(state)
		{
			case 1:
				return;
			case 2:
				applyMotion(motionType, direction);
				return;
			case 5:
				stopMotion(motionType, direction);
				return;
		}
	}

	public final void applyMotion(int motionType, int direction)
	{
		// For a jump (motion 2), velX is zeroed and the horizontal speed goes to carriedSpeed.
		// Direction 0 goes straight up, 1 gives -5120 and 2 gives +5120, all with velY -9216.
		// Direction 3 matches no case, so carriedSpeed and velY are kept.
		switch(motionType)
		{
			case 0:
				break;
			case 1:
				velX = 0;
				return;
			case 2:
				{
					velX = 0;
					switch(direction)
					{
						case 0:
							carriedSpeed = 0;
							velY = jumpSpeedY;
							break;
						case 1:
							carriedSpeed = -jumpSpeedX;
							velY = jumpSpeedY;
							break;
						case 2:
							carriedSpeed = jumpSpeedX;
							velY = jumpSpeedY;
					}

				}
				break;
			case 3:
				// A ride with direction 0 cancels carried speed, while direction 1 keeps the
				// current velX as the speed to carry.
				if (direction == 0)
				{
					carriedSpeed = 0;
					return;
				}
				if (direction == 1)
				{
					carriedSpeed = velX;
				}
				break;
		}
	}

	public final void stopMotion(int motionType, int direction)
	{
		// Both arguments are ignored; the sprite is simply stopped.
		velX = 0;
		velY = 0;
	}

	public final void setSheet(FrameSet sheet)
	{
		this.sheet = sheet;
		// A new sheet is followed by assignSerial every time, so each sheet change goes through
		// this method.
		assignSerial();
	}

	public final void handleWalkInput()
	{
		// Key codes here: 1 and 2 walk left and right, KEY_SELECT starts a ride, and 64, KEY_UP
		// and 128 jump left, straight or right using the air sheets (sheetIndex + 3). 0 stops; any
		// other code leaves velX as it was.
		int inputState = camera.KEY_ACTION;
		if (inputState == 1)
		{
			velX = -climbSpeed;
			return;
		}
		else
		{
			if (inputState == 2)
			{
				velX = climbSpeed;
				return;
			}
			else
			{
				if (inputState == MainCanvas.KEY_SELECT)
				{
					int dir = patrolStep(sheetIndex, 1, 3);
					velX = 0;
					setMotion(3, 0, dir, false);
					return;
				}
				else
				{
					if (inputState == 64)
					{
						setMotion(2, 1, sheetIndex + 3, true);
						return;
					}
					else
					{
						if (inputState == MainCanvas.KEY_UP)
						{
							setMotion(2, 0, sheetIndex + 3, true);
							return;
						}
						else
						{
							if (inputState == 128)
							{
								setMotion(2, 2, sheetIndex + 3, true);
								return;
							}
							else
							{
								if (inputState == 0)
								{
									velX = 0;
									return;
								}
							}
						}

					}

				}

			}

		}
	}

	public final void handleAirInput()
	{
		velX = carriedSpeed;
		int inputState = camera.KEY_ACTION;
		// setMotion(3, ...) changes motion, so on that tick the landing check below no longer
		// matches motion 2.
		if (inputState == MainCanvas.KEY_SELECT)
		{
			int dir = patrolStep(sheetIndex, 4, 6);
			setMotion(3, 1, dir, false);
		}
		// Once verticalActive is set while still airborne, the sprite returns to motion 1 and the
		// matching ground sheet (sheetIndex - 3).
		if ((verticalActive) && (motion == 2))
		{
			setMotion(1, 0, sheetIndex - 3, true);
			return;
		}
	}

	/**
	 * Steps direction one place and bounces between startDir and endDir, flipping movingLeft at
	 * each end. For example, with 1..3 and movingLeft true, starting at 1 it yields 2, 3, then 2
	 * (flipped), 1, then 2 (flipped), and so on.
	 */
	public final int patrolStep(int direction, int startDir, int endDir)
	{
		if (movingLeft)
		{
			direction += 1;
			if (direction > endDir)
			{
				direction = endDir - 1;
				movingLeft = false;
			}
		}
		else
		{
			direction -= 1;
			if (direction < startDir)
			{
				direction = startDir + 1;
				movingLeft = true;
			}
		}
		return direction;
	}

	public final void applyVelocity()
	{
		// Only one axis moves at a time, and any other key code, including combined ones, stops
		// the sprite.
		switch(camera.KEY_ACTION)
		{
			case 1:
				velX = -flySpeedX;
				velY = 0;
				break;
			case 2:
				velX = flySpeedX;
				velY = 0;
				break;
			case MainCanvas.KEY_UP:
				velX = 0;
				velY = -flySpeedY;
				break;
			case MainCanvas.KEY_DOWN:
				velX = 0;
				velY = flySpeedY;
				break;
			default:
				velX = 0;
				velY = 0;
				break;
		}
	}

	public final void clampToView()
	{
		// The sprite's bounding box in fixed point: box offsets are pixels, so they are shifted
		// left by 10 to match fixedX and fixedY.
		int x1 = fixedX + (boxLeft << 10);
		int x2 = fixedX + (boxRight << 10);
		int y1 = fixedY + (boxTop << 10);
		int y2 = fixedY + (boxBottom << 10);
		int limitX1 = camera.cameraX;
		int limitX2 = camera.cameraX + camera.viewWidth;
		int limitY1 = camera.cameraY;
		int limitY2 = camera.cameraY + camera.viewHeight;
		// Only the first violated edge is corrected per call, in the order left, right, top,
		// bottom. For example, with boxLeft -8, cameraX 10240 and fixedX 15000, x1 is 6808, so
		// fixedX becomes 18432.
		if (x1 < limitX1)
		{
			fixedX = limitX1 - (boxLeft << 10);
			return;
		}
		if (x2 > limitX2)
		{
			fixedX = limitX2 - (boxRight << 10);
			return;
		}
		if (y1 < limitY1)
		{
			// State 2 may leave the view vertically; only the horizontal edges are enforced there.
			if (state == 2)
			{
				return;
			}
			fixedY = limitY1 - (boxTop << 10);
			return;
		}
		if (y2 > limitY2)
		{
			if (state == 2)
			{
				return;
			}
			fixedY = limitY2 - (boxBottom << 10);
		}
	}

	public final boolean tryMove(int x, int y)
	{
		// Corners in pixels, shrunk 3 pixels on each side, so contact must overlap the sprite by
		// more than a grazing touch.
		int left = (fixedX >> 10) + boxLeft + 3;
		int right = (fixedX >> 10) + boxRight - 3;
		int top = (fixedY >> 10) + boxTop + 3;
		int bottom = (fixedY >> 10) + boxBottom - 3;
		// On an attribute-1 tile the position is reset to the given x and y, which updatePhysics
		// passes as the pre-clamp position. A true result makes updatePhysics call onTick.
		if (map.attrAt(left, top) == 1 || map.attrAt(right, top) == 1 || map.attrAt(left, bottom) == 1 || map.attrAt(right, bottom) == 1)
		{
			fixedX = x;
			fixedY = y;
			return true;
		}
		for (int j = 0; j < Level.sprites.length; j += 1)
		{
			// Overlap with an attached kind-54 sprite also returns true, but the position is left
			// as it is.
			if (Level.sprites[j] != null && Level.sprites[j].attached && Level.sprites[j].kind == 54 && Level.sprites[j].overlapsRect(left, top, right, bottom))
			{
				return true;
			}
		}
		return false;
	}

	public final void init()
	{
		dead = false;
		// Restores full health (13), empty energy and 3 bombs, and resets phase, which also clears
		// any overlay.
		health = maxHealth;
		invulnerable = false;
		energy = 0;
		bombs = 3;
		bombing = false;
		onScreen = true;
		grounded = false;
		helper = null;
		helperTime = 0;
		setPhase(0);
		setInvulnerable();
		// Spawns a kind-53 sprite 10 pixels (10240) below the level's hero, timed by
		// Bouncer.shieldTicks and looping on animation 0.
		Sprite2 icon;
		(icon = level.spawnSprite(53, -1)).fixedX = level.hero.fixedX;
		icon.fixedY = level.hero.fixedY + 10240;
		icon.startTimer(Bouncer.shieldTicks);
		icon.looping = true;
		icon.setFlags(0);
	}


	public static final void resetScores()
	{
		score = 0;
		killCount = 0;
		scoreThreshold = 1;
	}

	public static final void refillLives(int value)
	{
		// Values 0 and 1 both restore baseLives (3); any other value leaves lives unchanged.
		switch(value)
		{
			case 0:
				lives = baseLives;
				return;
			case 1:
				lives = baseLives;
				return;
		}
	}

	public final void updatePhysics()
	{
		// Upward movement clears dead before the superclass step.
		if (velY < 0)
		{
			dead = false;
		}
		super.updatePhysics();
		if ((state == 1) || (state == 2) || (state == 3) || (state == 4))
		{
			// The position from before clamping is saved so tryMove can put the sprite back there
			// after a tile hit.
			int backupX = fixedX;
			int backupY = fixedY;
			clampToView();
			if (tryMove(backupX, backupY))
			{
				onTick();
			}
		}
		int chapter = camera.chapterIndex;
		// In state 4 in chapters 2 or 4, the sprite sinks 8196 per frame until fixedY reaches
		// the floor limit (151552 or 176128). After that it is snapped to the limit and marked
		// grounded.
		if ((state == 4) && ((chapter == 2) || (chapter == 4)))
		{
			int limit;
			if (chapter == 2)
			{
				limit = 151552;
			}
			else
			{
				limit = 176128;
			}
			if (fixedY < limit)
			{
				fixedY += 8196;
			}
			else
			{
				if (fixedY <= limit)
				{
					lastDy = limit - fixedY;
					fixedY = limit;
					fixedY += lastDy;
					grounded = true;
				}
				else
				{
					grounded = false;
				}
			}
		}
	}

	public final void fireShot()
	{
		// Phases other than 0 and 6 do nothing.
		switch(getPhase())
		{
			case 0:
				{
					int shootX = fixedX;
					int shootY = fixedY;
					// Shots go out only on odd animation frames, which halves the firing rate
					// compared with the frame rate.
					if (frame % 2 == 0)
					{
						return;
					}
					int effectAngle = 0;
					// Sheets 1 to 3 are on foot and 4 to 6 are the matching air sheets; both use
					// the same aim, 0, 45 or 90 degrees, each with its own offset. Other sheets do
					// not fire.
					switch(sheetIndex)
					{
						case 1:
						case 4:
							effectAngle = 0;
							shootX = offsetByFacing(shootX, leftOffsetA);
							shootY += leftOffsetB;
							break;
						case 2:
						case 5:
							effectAngle = 45;
							shootX = offsetByFacing(shootX, diagOffsetA);
							shootY += diagOffsetB;
							break;
						case 3:
						case 6:
							effectAngle = 90;
							shootX = offsetByFacing(shootX, upOffsetA);
							shootY += upOffsetB;
							break;
						default:
							return;
					}
					// The base angle goes through mirrorAngle before spawning, so the shot can
					// follow the sprite's facing.
					int shotAngle = mirrorAngle(effectAngle);
					level.spawnEffect(climbShotType, shotAngle, climbShotSpeed, 0, 0, climbShotSpeed, shootX, shootY, this);
					return;
				}
			case 6:
				tickOverlay();
		}
	}

	/**
	 * Adds the offset when facing normally and subtracts it when flipped; for example, 100000 with
	 * offset 5120 gives 105120 or 94880.
	 */
	public final int offsetByFacing(int coord, int offset)
	{
		int newCoord = 0;
		if (!flipped)
		{
			newCoord = coord + offset;
		}
		else
		{
			newCoord = coord - offset;
		}
		return newCoord;
	}

	public final void updateRide()
	{
		// A ride lasts one tick: speed is applied, then the motion is switched straight back to
		// foot or air. The air case passes direction 3 so that carriedSpeed and velY are kept.
		velX = carriedSpeed;
		switch(sheetIndex)
		{
			case 1:
			case 2:
			case 3:
				setMotion(1, 0, sheetIndex, true);
				break;
			case 4:
			case 5:
			case 6:
				setMotion(2, 3, sheetIndex, true);
				break;
		}
		// When verticalActive is already set on an air sheet, the ground sheet (sheetIndex - 3) is
		// selected at once.
		if ((verticalActive) && (sheetIndex >= 4))
		{
			setFlags(sheetIndex - 3);
		}
	}

	private void drawTripleLine(Graphics g, int x, int y, int color1, int color2, int color3, int width)
	{
		// Each HUD draw limits drawing to the top-left 128x148 area before drawing.
		g.setClip(0, 0, 128, 148);
		g.setColor(color1);
		// Three one-pixel lines stacked from y, each width pixels long, give a bar 3 pixels tall.
		g.drawLine(x, y, x + width, y);
		g.setColor(color2);
		g.drawLine(x, y + 1, x + width, y + 1);
		g.setColor(color3);
		g.drawLine(x, y + 2, x + width, y + 2);
	}

	private void drawBar(Graphics g, int x, int y, int color, int width)
	{
		g.setClip(0, 0, 128, 148);
		// Fills a white rectangle width by 3 pixels, the same size as drawTripleLine.
		g.setColor(255, 255, 255);
		g.fillRect(x, y, width, 3);
	}
	private void drawMarker(Graphics g, int x, int y, int color1, int color2)
	{
		g.setClip(0, 0, 128, 148);
		g.setColor(color1);
		// A square in color1 with a one-pixel accent in color2 at x + 1.
		g.drawRect(x, y, 2, 2);
		g.fillRect(x, y, 2, 2);
		g.setColor(color2);
		g.drawRect(x + 1, y, 1, 1);
		g.fillRect(x + 1, y, 1, 1);
	}

	public final void reduceTimer(int amount)
	{
    	// Damage is ignored while the overlay is frozen or invulnerable is set. Otherwise health
    	// is lowered and floored at 0.
    	if (frozen)
    	{
    		return;
    	}
		if (invulnerable)
		{
			return;
		}
		health -= amount;
		if (health <= 0)
		{
			health = 0;
		}
	}

	public static final boolean heal(int amount)
	{
		// Health 0 cannot be healed. At full health the heal becomes 1000 points and returns true,
		// the only true result. Otherwise health is raised and capped, for example 12 + 3 gives
		// 13.
		if (health == 0)
		{
			return false;
		}
		if (health == maxHealth)
		{
			addScore(1000);
			return true;
		}
		health += amount;
		if (health > maxHealth)
		{
			health = maxHealth;
		}
		return false;
	}

	public final int getTimer()
	{
		return health;
	}

	public final void addLife(int amount)
	{
		lives += amount;
		// Lives never exceed 9, which keeps the HUD digit (lives + 8) within one frame.
		if (lives > 9)
		{
			lives = 9;
		}
	}

	/**
	 * Ignored while frozen. Energy is capped at maxEnergy (48), and going over the cap enters
	 * phase 6. An exact hit of 48 does not trigger it.
	 */
	public static final void addEnergy(int amount)
	{
    	if (frozen)
    	{
    		return;
    	}
		energy += amount;
		if (energy > maxEnergy)
		{
			energy = maxEnergy;
			setPhase(6);
		}
	}

	public final void addBomb()
	{
		// Bombs cap at 6; a pickup beyond that becomes 1000 points.
		if (bombs < 6)
		{
			bombs += 1;
		}
		else
		{
			addScore(1000);
		}
	}

	public final void setInvulnerable()
	{
		invulnerable = true;
	}

	public final void clearInvulnerable()
	{
		invulnerable = false;
	}

	/**
	 * Each time the score reaches scoreThreshold * 20000 (20000, 40000, ...), one life is added,
	 * capped at 9. Only one threshold is crossed per call, so a large single gain awards at most
	 * one.
	 */
	public static final void addScore(int amount)
	{
		score += amount;
		if (score >= scoreThreshold * 20000)
		{
			lives += 1;
			if (lives > 9)
			{
				lives = 9;
			}
			scoreThreshold += 1;
		}
		return;
	}

	public static final int getScore()
	{
		return score;
	}

	public static final void addKill()
	{
		killCount += 1;
	}

	public static final int getKills()
	{
		return killCount;
	}

	/**
	 * Outside game mode 5, losing the sprite also sends the helper away and starts a
	 * transition. The sprite itself is always released.
	 */
	public final void onTick()
	{
		// The explosion is a kind-51 sprite at the current position, played once on animation 1.
		Sprite2 explosion;
		(explosion = level.spawnSprite(51, -1)).fixedY = fixedY;
		explosion.fixedX = fixedX;
		explosion.setFlags(1);
		explosion.looping = false;
		if ((Level.state) != 5)
		{
			helperTime = 0;
			if (helper != null)
			{
				level.removeSprite(helper.actionIndex);
			}
			level.enterWait(10);
		}
		level.removeSprite(actionIndex);
	}

	public final void fireWeapon()
	{
		switch(getPhase())
		{
			case 0:
				// Fires on even game ticks only, so at most one shot every two ticks.
				if (MainCanvas.gameTicks % 2 == 0)
				{
					int effectAngle = 0;
					int shotAngle = 0;
					int shootX = fixedX;
					int shootY = fixedY;
					// Only states 1 and 3 spawn a shot. In other states shootX and shootY stay at
					// the sprite's position.
					switch(state)
					{
						case 1:
							shootX = offsetByFacing(shootX, flyShotOffsetX);
							shootY += flyShotOffsetY;
							effectAngle = 0;
							shotAngle = mirrorAngle(effectAngle);
							level.spawnEffect(flyShotType, shotAngle, flyShotSpeed, 0, 0, flyShotSpeed, shootX, shootY, this);
							break;
						case 3:
							shootX = offsetByFacing(shootX, walkShotOffsetX);
							shootY += walkShotOffsetY;
							effectAngle = 0;
							shotAngle = mirrorAngle(effectAngle);
							level.spawnEffect(walkShotType, shotAngle, walkShotSpeed, 0, 0, walkShotSpeed, shootX, shootY, this);
							break;
					}
					Sprite2 sprite;
					// A kind-50 sprite is placed at the shot origin and played once; if
					// spawnSprite returns null it is skipped.
					if ((sprite = level.spawnSprite(50, -1)) != null)
					{
						sprite.fixedX = shootX;
						sprite.fixedY = shootY;
						sprite.setFlags(0);
						sprite.looping = false;
					}
				}
				return;
			case 6:
				tickOverlay();
		}
	}

	public static final void setPhase(int p)
	{
		// Every phase change clears frozen and drops the overlay. Only phase 6 starts a new one,
		// which freezes damage and energy gain.
		phase = p;
		frozen = false;
		if (overlay != null)
		{
			overlay = null;
		}
		if (phase == 6)
		{
			startOverlay();
		}
	}

	public static final int getPhase()
	{
		return phase;
	}

	private static void startOverlay()
	{
		overlayStep = 0;
		frozen = true;
	}

	private void tickOverlay()
	{
		// Drains 5 energy per call, floored at 0; from 48 this takes 10 calls (48, 43, ... 3, 0).
		energy -= 5;
		if (energy <= 0)
		{
			energy = 0;
		}
		// The overlay object is created only on the first call after startOverlay, because
		// overlayStep moves past 0.
		switch(overlayStep)
		{
			case 0:
				overlay = new IntroEffect(10, 10, 0, 0, 3, 16777215, 9614066, 40, 45, 5, this);
				overlayStep += 1;
				break;
		}
	}

	public final int getDriftX()
	{
		// Signed by facing, so the same drift target points ahead of the sprite either way.
		if (!flipped)
		{
			return targetDrift;
		}
		return -targetDrift;
	}

	public static final int getState()
	{
		return state;
	}

	private void updateWalk()
	{
		int inputState = camera.KEY_ACTION;
		switch(inputState)
		{
			case 1:
				velX = -walkSpeedX;
				velY = 0;
				break;
			case 2:
				velX = walkSpeedX;
				velY = 0;
				break;
			case MainCanvas.KEY_UP:
				velX = 0;
				velY = -walkSpeedY;
				break;
			case MainCanvas.KEY_DOWN:
				velX = 0;
				velY = walkSpeedY;
				break;
			default:
				velX = 0;
				velY = 0;
				break;
		}
		// The sheet follows vertical motion: 3 moving down, 2 moving up, 1 otherwise. setFlags is
		// called only when the sheet differs.
		if (velY > 0)
		{
			if (sheetIndex != 3)
			{
				setFlags(3);
			}
		}
		else
		{
			if (velY < 0)
			{
				if (sheetIndex != 2)
				{
					setFlags(2);
				}
			}
			else
			{
				if (sheetIndex != 1)
				{
					setFlags(1);
				}
			}
		}
		if (!camera.cameraLocked)
		{
			velX += camera.getScrollStep();
		}
		if (controlsEnabled)
		{
			fireWeapon();
		}
	}

	private void updateDrop()
	{
		// When the one-shot sheet-1 animation finishes, the sprite returns to looping sheet 0.
		if ((sheetIndex == 1) && (animDone))
		{
			setFlags(0);
			looping = true;
		}
		// Firing runs before input, so projectile origins use the position from before this tick's
		// movement.
		if (controlsEnabled)
		{
			updateFire();
		}
		switch(camera.KEY_ACTION)
		{
			case 1:
				velX = -dropSpeedX;
				velY = 0;
				break;
			case 2:
				velX = dropSpeedX;
				velY = 0;
				break;
			case MainCanvas.KEY_UP:
				velX = 0;
				velY = -dropSpeedY;
				break;
			case MainCanvas.KEY_DOWN:
				velX = 0;
				velY = dropSpeedY;
				break;
			default:
				velX = 0;
				velY = 0;
				break;
		}
		if (!camera.cameraLocked)
		{
			velX += camera.getScrollStep();
		}
	}

	/**
	 * Scans downward from startY to endY, inclusive, and stops at the first tile
	 * with attribute 2. It searches only in state 2.
	 */
	public final boolean hitsLedge(int x, int startY, int endY, int stepY, int[] result)
	{
		// Stepping needs a positive stepY to move y toward endY. result must have at least one
		// element; it receives the matching y.
		if (state == 2)
		{
			for (int y = startY; y <= endY; y += stepY)
			{
				if (map.attrAt(x, y) == 2)
				{
					result[0] = y;
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public final void updateFire()
	{
		switch(getPhase())
		{
			case 0:
				break;
			case 6:
				tickOverlay();
				return;
			default:
				return;
		}
		// The cooldown falls by one per tick; once it is below 0, sheet 1 is started once, not
		// looping.
		fireCooldown -= 1;
		if (fireCooldown < 0)
		{
			if (sheetIndex != 1)
			{
				setFlags(1);
				looping = false;
			}
		}
		// The blast fires only on frame 1 of sheetIndex 1 and resets the cooldown to reloadFrames (4).
		// The sheetIndex returns to 1 once fireCooldown goes below 0.
		if (sheetIndex == 1 && frame == 1)
		{
			level.spawnEffect(blastFrame, 0, blastSpeed, 0, 0, blastSpeed, fixedX + blastOffsetX, fixedY + blastOffsetY, this);
			fireCooldown = reloadFrames;
		}
		int slot = 0;
		// A slot is free when it is empty or its sprite is no longer attached; at most one
		// fireball is spawned per call.
		while (slot < fireballs.length)
		{
			if (fireballs[slot] == null || !fireballs[slot].attached)
			{
				break;
			}
			slot += 1;
		}
		if (slot < fireballs.length)
		{
			// When grounded, a dropFrame projectile drops straight down (angle 90) from the
			// centre. When airborne, a spikeFrame projectile is used, shifted sideways by
			// dropSide.
			if (grounded)
			{
				fireballs[slot] = level.spawnEffect(dropFrame, 90, fireballSpeed, 0, 0, fireballSpeed, fixedX + dropOffsetX, fixedY + dropOffsetY, this);
			}
			else
			{
				fireballs[slot] = level.spawnEffect(spikeFrame, 90, fireballSpeed, 0, 0, fireballSpeed, fixedX + dropOffsetX + dropSide, fixedY + dropOffsetY, this);
			}
			dropSide = -dropSide;
		}
		slot = 0;
		while (slot < sparks.length)
		{
			if ((sparks[slot] == null) || (!sparks[slot].attached))
			{
				break;
			}
			slot += 1;
		}
		if (slot < sparks.length)
		{
			// Sparks move at angle 270, opposite to the fireballs, with their own two slots.
			sparks[slot] = level.spawnEffect(fragmentFrame, 270, fragmentSpeed, 0, 0, fragmentSpeed, fixedX + fragmentOffsetX, fixedY + fragmentOffsetY, this);
		}
	}

	public static final int toFrame(int direction)
	{
		// Maps direction 1 to 3, 2 to 1, 3 to 2 and 4 to 4; anything else gives 0.
		switch(direction)
		{
			case 1:
				return 3;
			case 3:
				return 2;
			case 4:
				return 4;
			case 2:
				return 1;
		}
		return 0;
	}

	private void checkBomb()
	{
		// Pressing with no bombs, or while a sequence is running, does nothing.
		if (bombs <= 0 || bombing)
		{
			return;
		}
		startBomb();
	}

	/**
	 * Uses up one bomb and arms the bomb sequence. The next grid strike is pushed 1000 ticks out
	 * until the first rain wave reschedules it.
	 */
	private void startBomb()
	{
		bombs -= 1;
		bombing = true;
		spawnPhase = 0;
		// spawnStartTick sets the 20-tick duration. lastSpawnTick equal to now delays the first
		// wave until more than 3 ticks have passed.
		spawnStartTick = lastSpawnTick = MainCanvas.gameTicks;
		spawnPhase = 0;
		nextSpawnTick = (MainCanvas.gameTicks + 1000);
		spawnCountdown = (countdownReset);
	}

	/**
	 * While bombing, a rain column spawns every spawnInterval ticks, alternating a 30-pixel start
	 * offset. About spawnInterval ticks after a wave, enemies are hit and a 2x2 spark grid is
	 * drawn. Every 7 frames everything is hit and the screen shakes. The sequence ends once
	 * bombDuration (20) ticks have passed since the start.
	 */
	private void updateBomb()
	{
		if (!bombing)
		{
			return;
		}
		// Assuming gameTicks rises by one per call, waves come at start + 4, 8, 12, 16 and 20,
		// since the gap must exceed 3.
		if (MainCanvas.gameTicks - lastSpawnTick > spawnInterval)
		{
			int left = camera.cameraX;
			int xStart = 17;
			// Rows are 60 pixels apart below y 124: phase 0 starts at 47 (rows 47 and 107), phase
			// 1 at 17 (rows 17 and 77). The first wave uses phase 0.
			if (spawnPhase == 0)
			{
				xStart = 17 + spawnSpacing;
			}
			for (int y = xStart; y < 124; y += spawnSpacing * 2)
			{
				int py = (y << 10) + camera.cameraY;
				level.spawnBurst(rainFrame, left, py, 0, 0, rainSpeed, 0, this);
			}
			lastSpawnTick = MainCanvas.gameTicks;
			if (spawnPhase == 0)
			{
				spawnPhase = 1;
			}
			else
			{
				spawnPhase = 0;
			}
			// Setting nextSpawnTick to now makes the hit below fire 3 ticks after each wave,
			// before the next wave resets it.
			nextSpawnTick = MainCanvas.gameTicks;
		}
		if (MainCanvas.gameTicks - nextSpawnTick >= spawnInterval)
		{
			hitEnemies();
			// x takes 0, 60 and 120 and y takes 0 and 60, so each hit places six sparks, each at a
			// random point in its 60x60 cell.
			for (int x = 0; x < 128; x += gridStepX)
			{
				for (int y = 0; y < 124; y += gridStepY)
				{
					spawnSpark(x, y, gridStepX, gridStepY);
				}
			}
			// Pushing the next hit 1000 ticks out means only a new wave can schedule another hit.
			nextSpawnTick = (MainCanvas.gameTicks + 1000);
		}
		// The countdown starts at 6 and is decremented before the test, so flash and shake come
		// every 7 calls, each with value 3.
		spawnCountdown -= 1;
		if (spawnCountdown < 0)
		{
			spawnCountdown = (countdownReset);
			level.startFlash(rainAction);
			camera.startShake(rainAction);
		}
		if (MainCanvas.gameTicks - spawnStartTick > bombDuration)
		{
			bombing = false;
		}
	}

	public final void spawnSpark(int x, int y, int width, int height)
	{
		// The random offset is in pixels within the cell. The result is shifted into fixed point
		// and made relative to the camera's top-left corner.
		x += Display2.randomInt(width);
		y += Display2.randomInt(height);
		int px = x << 10;
		int py = y << 10;
		int effectAngle = Display2.randomInt(1);
		Sprite2 spark;
		(spark = level.spawnSprite(51, -1)).fixedY = py + camera.cameraY;
		spark.fixedX = px + camera.cameraX;
		spark.setFlags(effectAngle);
		// Starts the spark on a random frame of its animation and plays it once, so sparks in one
		// grid are not in step.
		spark.frame = Display2.randomInt(FrameSet.get(spark.kind).getAnimationLength(spark.sheetIndex) - 1);
		spark.looping = false;
	}

	private void hitEnemies()
	{
		for (int j = 0; j < Level.sprites.length; j += 1)
		{
			// Only attached, on-screen sprites of the six listed enemy classes are affected.
			if (Level.sprites[j] != null && Level.sprites[j].attached && ((Level.sprites[j] instanceof EnemyActor) || (Level.sprites[j] instanceof ChaseEnemy) || (Level.sprites[j] instanceof Rotor) || (Level.sprites[j] instanceof Runner) || (Level.sprites[j] instanceof BossAi) || (Level.sprites[j] instanceof PatrolEnemy)) && Level.sprites[j].onScreen)
			{
				if ((Level.sprites[j] instanceof PatrolEnemy))
				{
					// PatrolEnemy sprites are removed outright, with no damage step and no kill
					// counted.
					level.removeSprite(Level.sprites[j].actionIndex);
				}
				else
				{
					// Other enemies take damageAmount (2) through their own reduceTimer; reaching
					// 0 counts a kill and runs that sprite's onTick.
					Level.sprites[j].reduceTimer(damageAmount);
					if (Level.sprites[j].getTimer() == 0)
					{
						addKill();
						Level.sprites[j].onTick();
					}
				}
			}
		}
	}

	/**
	 * Runs only when the sprite has left the screen outside game mode 5. With at least one life a
	 * transition starts; with none the game state becomes 6.
	 */
	public final void resetIfInactive()
	{
		if (onScreen || (Level.state) == 5)
		{
			return;
		}
		helperTime = 0;
		helper = null;
		// Needs at least one life; the count itself is not lowered here.
		if (lives - 1 >= 0)
		{
			level.enterWait(10);
		}
		else
		{
			camera.setState(MainCanvas.STATE_CONTINUE);
		}
		// Scrolling and velocity are stopped on every call in which the sprite is off-screen.
		camera.stopScroll();
		velX = 0;
		velY = 0;
	}
}
