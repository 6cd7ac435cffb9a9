/*
 * Runs one enemy's movement pattern and firing. start stores a pattern number, facing, firing mode
 * and shot sprite, then calls the matching setup routine. Each tick, updateBehavior first counts
 * down the shot flash and then runs that pattern's step routine followed by its fire routine. Step
 * routines set velocities or walk waypoints in pathPoints, and most of them end in
 * checkVisibility, which removes the enemy when it leaves a band around the camera or touches the
 * hero. Fire routines share two flags: active says the enemy may still shoot, and ready is raised
 * by a step routine for the tick on which a shot should go out. Positions and speeds are fixed
 * point at 1024 units per pixel, reset loads hit points into timer, and onTick pays out energy and
 * score before removing the sprite.
 */
package unnamed;

public final class EnemyActor extends Sprite2 {

    /**
     * Hit points that reset loads into timer for kind 11; B, C and D serve kinds 12, 13 and 29.
     */
    public static int hitPointsA = 1;

    public static int hitPointsB = 1;

    public static int hitPointsC = 2;

    public static int hitPointsD = 3;

    /**
     * Movement pattern from 0 to 10, chosen by start; the pairs 0/1, 2/3 and 4/5 share routines
     * and differ only in direction or path shape.
     */
    private int state;

    /**
     * Sub-step counter whose meaning depends on the pattern; during path walking, 0 means aim at
     * the next point and 1 means travelling toward it.
     */
    private int phase;

    /**
     * Horizontal direction, -1 or 1, used as a multiplier on path offsets and as the sign of velX;
     * setupDive ignores it.
     */
    private int facing;

    /**
     * Waypoints stored as {x, y} in fixed point; only indices 0 to lastPointIndex are ever walked,
     * so at most three of the five slots are used.
     */
    private int[][] pathPoints = new int[5][2];

    private int lastPointIndex;

    private int pointIndex;

    /**
     * Either +1 or -1; moveAlongPath flips it at each end so that the path is walked back and
     * forth.
     */
    private int pointStep;

    /**
     * Firing mode from start; every setup routine turns firing off for 0, and other values pick
     * the shot style.
     */
    private int mode;

    /**
     * Whether the enemy may still fire; the patrol, chase, charge and spin patterns clear it after
     * their single shot.
     */
    private boolean active;

    private int spriteId = 0;

    private static int speedPatrol = 15360;

    private static int pathSpacing = 30720;

    private static int angleStep = 30;

    private static int speedNormal = 6144;

    private static int fireDelay = 5 ;

    private static int shotSpeed = 2048;

    /**
     * Length of the long last patrol leg, 256 px.
     */
    private int pathRange = 262144;

    /**
     * Ticks since the last hover period ended; it returns to 0 once it exceeds hoverTicks.
     */
    private int hoverCounter;

    /**
     * Hover periods left before the next vertical flip; stepHover reloads it with 2 after each
     * flip.
     */
    private int hoverPhaseCounter;

    /**
     * Raised by a step routine for the tick on which the matching fire routine should shoot.
     */
    private boolean ready;

    private static int hoverTicks = 3;

    private static int speedHover = 3072;

    private static int hoverAmplitude = 4096;

    private static int hoverShotSpeed = 4096;

    private static int swingRange = 71680;

    private static int diveRange = 61440;

    private static int diveSpeed = 2048;

    private static int swingShotSpeed = 8192;

    private static int chaseDelay = 3;

    private static int speedChase = 2048;

    private static int speedCharge = 5120;

    private static int chaseDistance = 46080;

    private static int burstSpeed = 8192;

    private static int riseSpeed = 2048;

    private static int chargeShotSpeed = 12288;

    private static int spinShotSpeed = 5120;

    private static int cooldownSlow = 5;

    private static int cooldownMedium = 5;

    private static int cooldownFast = 8;

    private static int killEnergyA = 1;

    private static int killScoreA = 100;

    private static int killEnergyB = 1;

    private static int killScoreB = 100;

    private static int killEnergyC = 1;

    private static int killScoreC = 100;

    private static int killEnergyD = 5;

    private static int killScoreD = 100;

    private static int speedAngled = 5120;

    private static int burstRadius = 8192;

    private int spinCounter = 0;

    private static int spinLimit = 5;

    private int swingCounter = 0;

    private static int swingLimit = 5;

    private static int spinSpeed = 5120;

    private static int riseBurst = 8192;

    private int hoverPhase = 0;

    private static int angledShotSpeed = 3072;

    private static int angleUnit = 15;

    /**
     * Static, so it is shared by all instances; only setupAngled writes and reads it, within a
     * single call.
     */
    private static int angle;

    private static int shotRadius = 8192;

    /**
     * Shots remaining in the three-count volley of fireRing.
     */
    private int volleyCounter = 0;

    private int savedMode;

    private int spreadAngle;

    private int spreadVariant;

    private int spreadCount;

    /**
     * Stage of the fireRing volley: 0 arms it, 1 fires a shot, 2 waits for the timer.
     */
    private int tripleStage = 0;

    private int tripleDelay = 2;

    /**
     * Ticks left with flag bit 0 set after markHit; tickFlash clears the bit once this goes below
     * 0.
     */
    private int hitFlashTimer = 3;

    public EnemyActor(int kind, FrameSet sheet) {
        super(kind, sheet);
    }

    /** Dispatches enemy behavior logic depending on state. */
    public final void updateBehavior() {
        // The flash countdown runs before the pattern, so a shot fired this tick puts the counter
        // back to 3 after the decrement.
        tickFlash();
        // States outside 0 to 10 do nothing at all, and pattern 10 only checks visibility and
        // never fires.
        switch (state) {
            case 0:
            case 1:
                stepPatrol();
                firePatrol();
                return;

            case 2:
            case 3:
                stepHover();
                fireHover();
                return;

            case 4:
            case 5:
                stepSwing();
                fireSwing();
                return;

            case 6:
                stepChase();
                fireChase();
                return;

            case 7:
                stepDive();
                fireDive();
                return;

            case 8:
                stepCharge();
                fireCharge();
                return;

            case 9:
                stepSpin();
                fireSpin();
                return;

            case 10:
                idle();
                return;
        }
    }


    /** Applies enemy movement and collision updates. */
    public final void updatePhysics() {
        super.updatePhysics();
    }


    /**
     * Sets the movement pattern, direction, firing mode and shot sprite, then prepares the pattern.
     */
    public final void start(int newState, int flipState, int difficultyMode, int newSpriteId) {
        // All four values must be stored before the setup routine runs, since each setup reads
        // state, facing and mode.
        state = newState;
        facing = flipState;
        mode = difficultyMode;
        spriteId = newSpriteId;

        switch (state) {
            case 0:
            case 1:
                setupPatrol();
                return;

            case 2:
            case 3:
                setupHover();
                return;

            case 4:
            case 5:
                setupSwing();
                return;

            case 6:
                setupChase();
                return;

            case 7:
                setupDive();
                return;

            case 8:
                setupCharge();
                return;

            case 9:
                setupSpin();
                return;

            case 10:
                setupAngled();
                return;
        }
    }


    private void setupPatrol() {
        int rotation;

        // Patterns 0 and 1 tilt the back leg in opposite directions, mirrored for each facing; for
        // example facing -1 with state 0 gives 360 - 30 = 330 degrees, and any other facing value
        // gives 0.
        if (facing == -1 && state == 0) {
            rotation = 360 - angleStep;
        } else if (facing == -1 && state == 1) {
            rotation = angleStep;
        } else if (facing == 1 && state == 1) {
            rotation = 180 + angleStep;
        } else if (facing == 1 && state == 0) {
            rotation = 180 - angleStep;
        } else {
            rotation = 0;
        }


        // Path runs forward 15 px, back 30 px while shifting vertically by 30 px times the
        // slope of rotation, then 256 px forward; the slope is scaled by 10000.
        pathPoints[0][0] = fixedX + (facing * speedPatrol);
        pathPoints[0][1] = fixedY;

        pathPoints[1][0] = pathPoints[0][0] - (facing * pathSpacing);
        pathPoints[1][1] = fixedY + (pathSpacing * Display2.getSlope(rotation) / 10000);

        pathPoints[2][0] = pathPoints[1][0] + (facing * pathRange);
        pathPoints[2][1] = pathPoints[1][1];

        // The walk starts at point 0, moving toward the higher indices.
        pointStep = 1;
        phase = 0;

        if (facing == -1) {
            velX = -speedNormal;
        } else {
            velX = speedNormal;
        }

        lastPointIndex = 2;
        pointIndex = 0;

        // Every mode except 0 arms the timer, so the single patrol shot comes fireDelay ticks
        // after start.
        switch (mode) {
            case 0:
                active = false;
                return;

            case 1:
                active = true;
                startTimer(fireDelay);
                return;

            default:
                active = true;
                startTimer(fireDelay);
                return;
        }
    }


    private void stepPatrol() {
        moveAlongPath();
    }


    private void firePatrol() {
        // Fires once when the delay ends; clearing active stops any further patrol shots.
        if (active && timerExpired()) {
            markHit();
            // Aims at the hero position shifted by the hero's drift and by targetLift; markHit
            // starts the flash.
            level.spawnProjectile(spriteId, 0, 0, shotSpeed,
                    fixedX,
                    fixedY,
                    level.hero.fixedX + ((GameScene) level.hero).getDriftX(),
                    level.hero.fixedY + GameScene.targetLift);

            active = false;
        }
    }


    private void setupHover() {
        if (facing == -1) {
            velX = -speedHover;
        } else {
            velX = speedHover;
        }

        // State 2 starts with negative vertical speed and state 3 with positive.
        if (state == 2) {
            velY = -hoverAmplitude;
        } else if (state == 3) {
            velY = hoverAmplitude;
        }

        // Starting the phase counter at 1 makes the first flip come after one period of 4 ticks
        // and later flips every 8 ticks, so the motion swings evenly around the start height.
        hoverCounter = 0;
        hoverPhaseCounter = 1;

        switch (mode) {
            case 0:
                active = false;
                return;

            case 1:
                active = true;
                return;

            default:
                active = true;
                return;
        }
    }


    private void stepHover() {
        // ready lasts only for the tick of a flip, so each reversal gives at most one shot.
        ready = false;
        hoverCounter++;
        if (hoverCounter > hoverTicks) {
            hoverPhaseCounter--;
            if (hoverPhaseCounter == 0) {
                velY = -velY;
                hoverPhaseCounter = 2;
                ready = true;
            }
            hoverCounter = 0;
        }

        checkVisibility();
    }


    private void fireHover() {
        // Unlike patrol, active stays set, so a shot goes out at every vertical reversal.
        if (active && ready) {
            markHit();
            level.spawnProjectile(spriteId, 0, 0, hoverShotSpeed, fixedX, fixedY, level.hero.fixedX + ((GameScene) level.hero).getDriftX(), level.hero.fixedY + GameScene.targetLift);
            ready = false;
        }
    }


    private void setupSwing() {
        // State 4 builds a vertical path of three points 30 px apart, spanning diveRange (60 px)
        // with positive y for facing 1 and negative y otherwise.
        if (state == 4) {
            if (facing == 1) {
                pathPoints[0][1] = fixedY;
                pathPoints[1][1] = fixedY + diveRange / 2;
                pathPoints[2][1] = (fixedY + diveRange);
            } else {
                pathPoints[0][1] = fixedY;
                pathPoints[1][1] = fixedY - diveRange / 2;
                pathPoints[2][1] = (fixedY - diveRange);
            }

            pathPoints[0][0] = fixedX;
            pathPoints[1][0] = fixedX;
            pathPoints[2][0] = fixedX;

            lastPointIndex = 2;

        } else if (state == 5) {
            // State 5 builds two points, one 70 px ahead in the facing direction and one at the
            // start, walked back and forth.
            if (facing == 1) {
                pathPoints[0][0] = fixedX + swingRange;
            } else {
                pathPoints[0][0] = fixedX - swingRange;
            }

            pathPoints[1][0] = fixedX;
            pathPoints[0][1] = fixedY;
            pathPoints[1][1] = fixedY;

            lastPointIndex = 1;
        }

        phase = 0;
        pointIndex = 0;
        pointStep = 1;

        // Modes 1 and 2 are treated alike here; only stepSwing tells them apart, by deciding when
        // to shoot.
        switch (mode) {
            case 0:
                active = false;
                return;

            case 1:
                active = true;
                return;

            case 2:
                active = true;
                return;

            default:
                active = true;
                return;
        }
    }


    private void stepSwing() {
        // Comparing the target index before and after moveAlongPath shows that a point was just
        // reached.
        int previousIndex = pointIndex;
        moveAlongPath();
        switch (mode) {
            case 1:
                // Mode 1 shoots only on reaching point 1, which for state 4 is the middle point
                // and is passed on both the outward and return legs.
                if ((previousIndex != pointIndex) && (previousIndex == 1)) {
                    ready = true;
                }
                break;

            case 2:
                // Mode 2 shoots on reaching any point; other modes never raise ready here.
                if (previousIndex != pointIndex) {
                    ready = true;
                    return;
                }
                break;

            default:
                break;
        }
    }


    private void fireSwing() {
        if (active && ready) {
            markHit();
            level.spawnProjectile(spriteId, 0, 0, swingShotSpeed, fixedX, fixedY, level.hero.fixedX + ((GameScene) level.hero).getDriftX(), level.hero.fixedY + GameScene.targetLift);
            ready = false;
        }
    }


    /**
     * Removes the sprite once it leaves the visible range; on contact with the player
     * spawns an effect, reduces the player's timer and removes the sprite.
     */
    public final void checkVisibility() {
        // Camera and box values are turned into pixels with >> 10; the sprite is kept while any
        // part of it lies from 64 px left of cameraX to 192 px right of it.
        int screenLeft = (camera.cameraX >> 10) - 64;
        int screenRight = (camera.cameraX >> 10) + 192;
        int actualLeft = (fixedX >> 10) + boxLeft;
        int actualRight = (fixedX >> 10) + boxRight;
        if (actualLeft > screenRight || actualRight < screenLeft) {
            level.removeSprite(actionIndex);
        }

        // Touching the hero takes 3 from the hero's timer, and if that brings it to 0 the hero's
        // onTick runs.
        if (overlapsSprite(level.hero)) {
            // Spawns sprite 51 here with flags 0 and no looping; onTick spawns the same kind with
            // flags 1.
            Sprite2 powerUp = level.spawnSprite(51, -1);
            powerUp.fixedY = fixedY;
            powerUp.fixedX = fixedX;
            powerUp.setFlags(0);
            powerUp.looping = false;
            level.hero.reduceTimer(3);
            if (level.hero.getTimer() == 0) {
                level.hero.onTick();
            }
            level.removeSprite(actionIndex);
        }
    }


    /** Helper method that handles movement traversal across control points. */
    public final void moveAlongPath() {
        // Two-phase walk: phase 0 aims at pathPoints[pointIndex] and sets it as the target, and
        // phase 1 waits until moveToTarget reports arrival, then advances the index and goes back
        // to phase 0.
        switch (phase) {
            case 0:
                int speed = 0;
                // Only patterns 0, 1, 4 and 5 walk paths; any other state would aim with speed 0.
                switch (state) {
                    case 1:
                    case 0:
                        speed = speedNormal;
                        break;

                    case 4:
                    case 5:
                        speed = diveSpeed;
                        break;
                }

                setVelocityToward(fixedX, fixedY, pathPoints[pointIndex][0], pathPoints[pointIndex][1], speed);
                setTarget(pathPoints[pointIndex][0], pathPoints[pointIndex][1]);
                phase++;
                break;

            case 1:
                if (moveToTarget()) {
                    pointIndex += pointStep;
                    // The index bounces between the ends; with lastPointIndex 2 the order is 0, 1,
                    // 2, 1, 0, 1, 2, and so on, because an overshoot is replaced by the neighbour
                    // on the way back.
                    if (pointIndex > lastPointIndex) {
                        pointIndex = lastPointIndex - 1;
                        pointStep = -1;
                    } else if (pointIndex < 0) {
                        pointIndex = 1;
                        pointStep = 1;
                    }
                    phase--;
                }
                break;
        }

        // The visibility check runs every tick, whichever phase is active.
        checkVisibility();
    }


    public final void setupChase() {
        // The enemy drifts at speedChase for chaseDelay ticks before it stops.
        phase = 0;
        startTimer(chaseDelay);

        if (facing == -1) {
            velX = -speedChase;
        } else {
            velX = speedChase;
        }

        velY = 0;

        switch (mode) {
            case 0:
                active = false;
                break;

            default:
                active = true;
                break;
        }

        ready = false;
    }


    public final void stepChase() {
        switch (phase) {
            // Phase 0 waits for the timer and then holds still for one tick.
            case 0:
                if (timerExpired()) {
                    velX = 0;
                    velY = 0;
                    phase++;
                    return;
                }
                break;
            case 1:
                // Phase 1 raises ready for the single burst and starts moving at speedCharge.
                if (facing == -1) {
                    velX = -speedCharge;
                } else {
                    velX = speedCharge;
                }

                velY = 0;
                ready = true;
                phase++;
                return;
            case 2:
                // Phase 2 picks the final heading once: straight at the hero if the vertical gap
                // is within 45 px, otherwise horizontally toward the hero with a 15 degree slope
                // whose sign follows dy.
                int playerX = level.hero.fixedX;
                int playerY = level.hero.fixedY;
                int dy = this.fixedY - playerY;
                int dx = this.fixedX - playerX;
                if (Math.abs(dy) <= chaseDistance) {
                    setVelocityToward(this.fixedX, this.fixedY, playerX, playerY, speedCharge);
                } else {
                    if (dx > 0) {
                        velX = -speedCharge;
                    } else {
                        velX = speedCharge;
                    }
                    // The slope is scaled by 10000, so this is speedCharge * tan(15 degrees).
                    velY = speedCharge * Display2.getSlope(15) / 10000;
                    if (dy < 0) {
                        velY = -velY;
                    }
                }
                phase++;
                return;
            case 3:
                // Phase 3 only checks visibility, so the heading chosen in phase 2 is kept until
                // the sprite is removed.
                checkVisibility();
                return;
            default:
                return;
        }
    }


    public final void fireChase() {
        // Fires in the same tick that phase 1 raises ready, since updateBehavior runs the step
        // first; clearing active limits the pattern to one burst.
        if (active && ready) {
            markHit();
            fireBurst(burstSpeed);
            active = false;
        }
    }


    private void stepDive() {
        switch (phase) {
            // Phase 0 arms a cooldown chosen by mode; mode 0 or modes above 3 start no new timer.
            case 0:
                switch (mode) {
                    case 1:
                        startTimer(cooldownSlow);
                        break;

                    case 2:
                        startTimer(cooldownMedium);
                        break;

                    case 3:
                        startTimer(cooldownFast);
                        break;
                }

                phase++;
                ready = false;
                break;

            case 1:
                // Phase 1 waits for the timer, raises ready and goes back to phase 0, so an active
                // enemy shoots once per cooldown for as long as it lives.
                if (active && timerExpired()) {
                    ready = true;
                    phase--;
                }
                break;
        }
        checkVisibility();
    }


    private void fireDive() {
        if (active && ready) {
            markHit();
            // Mode 1 sends an aimed shot; modes above 3 only start the flash and spawn nothing.
            switch (mode) {
                case 1:
                    level.spawnProjectile(spriteId, 0, 0, chargeShotSpeed, fixedX, fixedY, level.hero.fixedX + ((GameScene) level.hero).getDriftX(), level.hero.fixedY + GameScene.targetLift);
                    break;

                case 2:
                    // Modes 2 and 3 use spawnBeam with fixed values, not an aimed shot.
                    level.spawnBeam(spriteId, fixedX, fixedY, 0, 6144, 0, spinShotSpeed);
                    break;

                case 3:
                    level.spawnBeam(spriteId, fixedX, fixedY, 0, 6144, 0, spinShotSpeed);
                    break;
            }

            ready = false;
        }
    }


    private void setupDive() {
        // Moves left at riseSpeed whatever the facing; velY is left as it was.
        velX = -riseSpeed;
        phase = 0;

        switch (mode) {
            case 0:
                active = false;
                return;

            default:
                active = true;
                return;
        }
    }


    private void setupCharge() {
        // Moves at speedAngled in the facing direction; velY is left as it was.
        if (facing == -1) {
            velX = -speedAngled;
        } else {
            velX = speedAngled;
        }

        switch (mode) {
            case 0:
                active = false;
                return;

            default:
                active = true;
                return;
        }
    }


    private void stepCharge() {
        // ready is raised every tick, so the burst fires on the first update and clearing active
        // then blocks any more.
        ready = true;
        checkVisibility();
    }


    private void fireCharge() {
        if (active && ready) {
            markHit();
            fireBurst(burstRadius);
            active = false;
        }
    }


    private void setupSpin() {
        if (facing == -1) {
            velX = -spinSpeed;
        } else {
            velX = spinSpeed;
        }

        spinCounter = 0;
        swingCounter = 0;
        hoverPhase = 0;

        switch (mode) {
            case 0:
                active = false;
                return;

            default:
                active = true;
                return;
        }
    }


    private void stepSpin() {
        ready = false;
        // Fixed-point x that lies 128 px right of cameraX.
        int edge = camera.cameraX + 131072;
        switch (hoverPhase) {
            case 0:
                // Phase 0 reverses after more than spinLimit ticks (the sixth tick), raises ready
                // and moves to phase 1.
                spinCounter++;
                if (spinCounter > spinLimit) {
                    velX = -velX;
                    ready = true;
                    hoverPhase = 1;
                }
                checkVisibility();
                return;
            case 1:
                // Phase 1 reverses again once x plus 10 px passes the edge; after more than
                // swingLimit rounds the pattern stops in phase 3, where even checkVisibility no
                // longer runs.
                if ((fixedX + 10240) > edge) {
                    velX = -velX;
                    spinCounter = 0;
                    swingCounter++;
                    if (swingCounter > swingLimit) {
                        hoverPhase = 3;
                    } else {
                        hoverPhase = 0;
                    }
                }
                checkVisibility();
                return;
            default:
                return;
        }
    }


    private void fireSpin() {
        if (active && ready) {
            markHit();
            fireBurst(riseBurst);
            active = false;
        }
    }


    /** Moves in a straight line at an angle of mode * angleUnit degrees. */
    private void setupAngled() {
        // For example mode 4 gives 60 degrees: velX = 3072 and velY = 3072 * slope(60)/10000.
        // Horizontal speed stays fixed for non-vertical angles, so steep angles move faster
        // overall.
        angle = mode * angleUnit;
        // Vertical angles get purely vertical motion at angledShotSpeed, with negative y for 90
        // degrees.
        if (angle == 90 || angle == 270) {
            velX = 0;
            if (angle == 90) {
                velY = -angledShotSpeed;
                return;
            } else {
                velY = angledShotSpeed;
                return;
            }
        }

        // Angles strictly between 90 and 270 move left; mode values 0 to 23 cover the full circle
        // in 15 degree steps.
        if (angle > 90 && angle < 270) {
            velX = -angledShotSpeed;
        } else {
            velX = angledShotSpeed;
        }

        velY = angledShotSpeed * Display2.getSlope(angle) / 10000;
    }


    private void idle() {
        checkVisibility();
    }


    /** Fires an aimed shot in mode 4, otherwise the spread pattern for the mode. */
    public final void fireBurst(int speed) {
        switch (mode) {
            case 4:
                fireAimed();
                return;

            default:
                fireSpread(speed);
                return;
        }
    }


    /** Picks angle, shot count and pattern variant from the mode. */
    public final void fireSpread(int speed) {
        // Modes 5 to 14 come in pairs: odd modes fire one shot and even modes fire the three-count
        // volley, at 135, 150, 180, 210 or 225 degrees, and mode 15 uses the three-way fan around
        // 180 degrees.
        savedMode = mode;
        switch (savedMode) {
            case 5:
                spreadAngle = 135;
                spreadCount = 1;
                spreadVariant = 0;
                break;

            case 6:
                spreadAngle = 135;
                spreadCount = 3;
                spreadVariant = 0;
                break;

            case 7:
                spreadAngle = 150;
                spreadCount = 1;
                spreadVariant = 0;
                break;

            case 8:
                spreadAngle = 150;
                spreadCount = 3;
                spreadVariant = 0;
                break;

            case 9:
                spreadAngle = 180;
                spreadCount = 1;
                spreadVariant = 0;
                break;

            case 10:
                spreadAngle = 180;
                spreadCount = 3;
                spreadVariant = 0;
                break;

            case 11:
                spreadAngle = 210;
                spreadCount = 1;
                spreadVariant = 0;
                break;

            case 12:
                spreadAngle = 210;
                spreadCount = 3;
                spreadVariant = 0;
                break;

            case 13:
                spreadAngle = 225;
                spreadCount = 1;
                spreadVariant = 0;
                break;

            case 14:
                spreadAngle = 225;
                spreadCount = 3;
                spreadVariant = 0;
                break;

            case 15:
                spreadAngle = 180;
                spreadCount = 3;
                spreadVariant = 1;
                break;
        }

        // Any other mode keeps the values from the previous call; on first use they are all 0, so
        // fireRing gets count 0 and fires nothing.
        fireByType(spreadAngle, spreadCount, spreadVariant, speed);
    }


    public final void fireByType(int baseAngle, int count, int variant, int speed) {
        // Variant 0 goes to fireRing and variant 1 to fireTriple; other variants fire nothing.
        switch (variant) {
            case 0:
                fireRing(baseAngle, count, speed);
                return;

            case 1:
                fireTriple(baseAngle, speed);
                return;

            default:
                return;
        }
    }


    public final void fireAimed() {
        // Passes shotRadius in the argument slot where the other aimed shots pass their speed.
        level.spawnProjectile(spriteId, 0, 0, shotRadius, fixedX, fixedY, level.hero.fixedX + ((GameScene) level.hero).getDriftX(), level.hero.fixedY + GameScene.targetLift);
    }


    /** Fires one shot, or with count 3 a timed volley spread over several calls. */
    public final void fireRing(int baseAngle, int count, int speed) {
        // Only counts 1 and 3 fire anything.
        switch (count) {
            case 1:
                level.spawnEffect(spriteId, baseAngle, speed, 0, 0, shotRadius, fixedX, fixedY, null);
                return;

            case 3:
                // Stage 0 only loads the counter; each stage-1 call fires one shot 15 px above the
                // sprite and starts tripleDelay, and stage 2 returns to stage 1 once the timer
                // ends.
                switch (tripleStage) {
                    case 0:
                        volleyCounter = 3;
                        tripleStage++;
                        return;

                    case 1:
                        // The post-decrement test passes for counter values 3, 2, 1 and 0, so
                        // stage 1 fires four times before it stops.
                        if (volleyCounter-- >= 0) {
                            level.spawnEffect(spriteId, baseAngle, speed, 0, 0, shotRadius, fixedX, fixedY - 15360, null);
                            startTimer(tripleDelay);
                            tripleStage++;
                            return;
                        }
                        return;

                    case 2:
                        if (timerExpired()) {
                            tripleStage = 1;
                            return;
                        }
                        return;

                    default:
                        return;
                }

            default:
                return;
        }
    }


    /** Fires three shots 15 degrees apart. */
    public final void fireTriple(int baseAngle, int speed) {
        // All three shots start 15 px above the sprite; for example base 180 gives 165, 180 and
        // 195 degrees.
        level.spawnEffect(spriteId, baseAngle - 15, speed, 0, 0, shotRadius, fixedX, fixedY - 15360, null);
        level.spawnEffect(spriteId, baseAngle, speed, 0, 0, shotRadius, fixedX, fixedY - 15360, null);
        level.spawnEffect(spriteId, baseAngle + 15, speed, 0, 0, shotRadius, fixedX, fixedY - 15360, null);
    }

    public final void reset() {
        super.reset();
        // Kinds 11, 12, 13 and 29 get their hit points in timer; others keep the value set by
        // super.reset().
        switch (kind) {
            case 11:
                timer = hitPointsA;
                return;

            case 12:
                timer = hitPointsB;
                return;

            case 13:
                timer = hitPointsC;
                return;
            case 29:
                timer = hitPointsD;
                return;

            default:
                return;
        }
    }

    /**
     * Runs when the timer reaches 0: spawns effect 51 and a bouncer, awards energy and score by
     * kind, then removes this sprite.
     */
    public final void onTick() {
        Sprite2 powerUp = level.spawnSprite(51, -1);
        powerUp.fixedY = fixedY;
        powerUp.fixedX = fixedX;
        powerUp.setFlags(1);
        powerUp.looping = false;

        // Spawns kind 48, casts it to Bouncer and calls init at this position with the value 4.
        Bouncer bouncer = (Bouncer) level.spawnSprite(48, -1);
        bouncer.init(fixedX, fixedY, 4);

        // Kinds without a case still get the effects and the removal, but no energy or score.
        switch (kind) {
            case 11:
                GameScene.addEnergy(killEnergyA);
                GameScene.addScore(killScoreA);
                break;

            case 12:
                GameScene.addEnergy(killEnergyB);
                GameScene.addScore(killScoreB);
                break;

            case 13:
                GameScene.addEnergy(killEnergyC);
                GameScene.addScore(killScoreC);
                break;

            case 29:
                GameScene.addEnergy(killEnergyD);
                GameScene.addScore(killScoreD);
                break;
        }
        level.removeSprite(actionIndex);
    }


    /** Sets flag bit 0 for three ticks after firing. */
    public final void markHit() {

        // Keeps the extraFlags bits and adds bit 0.
        setFlags(1 | extraFlags);

        hitFlashTimer = 3;

    }


    public final void tickFlash() {

        // The counter keeps falling past 0, so flags are rewritten on every tick without a recent
        // shot; after markHit sets 3, the bit clears on the fourth call.
        hitFlashTimer--;

        if (hitFlashTimer < 0) {
            setFlags(0 | extraFlags);
        }

    }
}
