/*
 * Drives one enemy through four behaviour groups chosen by phase: a ground patrol that backs away
 * from the hero and fires, an airborne pass that follows the camera scroll and fires bursts while
 * swinging vertically, an animation-led transition entered through setMode, and a guard that
 * shuttles along one axis and fires at intervals. readData and reset choose the starting group
 * from the kind and map column 7. Each start method loads bounds, timers and shot settings from
 * static tuning values and Level.spriteData. updateBehavior runs each tick and hands off to the
 * group's handler, which switches on step and changes step directly. resetAttackStats loads hit
 * points into timer, which the shots in PatrolEnemy lower through reduceTimer before calling
 * onTick.
 */
package unnamed;

/**
 * Enemy driven by two state variables: phase selects the behaviour group (idle, attack, search,
 * guard) and step selects the action within it.
 */
public final class ChaseEnemy extends PhysicsSprite
{
    private int step;
    /**
     * Chooses the handler in updateBehavior (0 patrol, 1 airborne, 2 transition, 3 guard); only
     * startPatrol, startCharge, setMode and startGuard write it.
     */
    private int phase;
    private int attackType = 0;
    /**
     * Public tuning values that attackWait returns for kinds 19 to 22 as the pause between
     * stopping and firing.
     */
    public static int attackWaitA = 40; 
    public static int attackWaitB = 10; 
    public static int attackWaitC = 30; 
    public static int attackWaitD = 50; 
    
    public ChaseEnemy(int kind, FrameSet sheet)
    {
        super(kind, sheet);
    }
    
    public final void updateBehavior()
    {
        switch(phase)
        {
        case 0:
            updateIdle();
            return;

        case 1:
            updateAttack();
            return;

        case 2:
            updateSearch();
            return;

        case 3:
            updateGuard();
            break;
        }
    }

    /**
     * Kind 17 always becomes a guard. For kinds 19 to 22, data[7] picks the start: 0 patrols, 1 or
     * 2 start the airborne pass facing left or right, and other values keep the current state.
     * Every path then reads the drop amount for onTick from map column 14.
     */
    public final boolean readData(byte data[])
    {
        super.readData(data);
        switch(kind)
        {
        default:
            break;

        case 17:
            startGuard();
            break;

        case 19:
        case 20:
        case 21:
        case 22:
            switch(data[7])
            {
            case 0:
                startPatrol();
                itemCount = Level.spriteData[actionIndex][14];
                return true;

            case 1:
                targetY = 0;
                startCharge(data[7]);
                itemCount = Level.spriteData[actionIndex][14];
                return true;

            case 2:
                targetY = 0;
                startCharge(data[7]);
                itemCount = Level.spriteData[actionIndex][14];
                return true;
            }
            itemCount = Level.spriteData[actionIndex][14];
            return true;
        }
        itemCount = Level.spriteData[actionIndex][14];
        return true;
    }

    /**
     * A reset always returns to the ground patrol around the current x, whatever readData chose.
     */
    public final void reset()
    {
        super.reset();
        startPatrol();
    }

    /**
     * Step 1: moves one speedStep per tick away from the hero along x, using the bit-31 form of
     * the movement state while the hero is to the left, until attackIfInRange finds the gap has
     * reached nearDistance. A zero velX turns the enemy instead.
     */
    private void faceTargetAndMove()
    {
        Sprite2 player = level.hero;
        if(turnIfStopped())
            return;
        int state = stateFor(1);
        if(fixedX > player.fixedX)
        {
            velX = speedStep;
            if(flags != (state | 0x80000000))
                setFlags(state | 0x80000000);
        } else
        {
            velX = -speedStep;
            if(flags != state)
                setFlags(state);
        }
        attackIfInRange();
    }

    /**
     * Step 0: walks between patrolMin and patrolMax and turns at each bound. Once the hero is
     * inside the detection zone the velocity is reversed and step 1 takes over, so the enemy backs
     * away.
     */
    private void patrolTurn()
    {
        if(turnIfStopped())
            return;
        int state = stateFor(1);
        if(!flipped && fixedX >= patrolMax)
        {
            setFlags(state | 0x80000000);
            velX = -speedStep;
        } else  if(flipped && fixedX <= patrolMin)
        {
            setFlags(state);
            velX = speedStep;
        }
        if(isTargetInZone())
        {
            velX = -velX;
            step = 1;
        }
    }

    /**
     * Step 2: fires whenever the frame is 0, and launchProjectile moves on to step 3, so one shot
     * leaves per entry. Kind 22 uses the lunge offsets, the same place attackIfInRange put its
     * telegraph sprite.
     */
    private void prepareCharge()
    {
        switch(kind)
        {
        default:
            break;

        case 19:
        case 20:
        case 21:
            if(frame == 0)
                launchProjectile(launchDx, launchDy, launchSpeed);
            break;

        case 22:
            if(frame == 0)
                launchProjectile(lungeDx, lungeDy, launchSpeed);
            break;
        }
    }

    /**
     * Step 3, entered with pauseTimer 1: moves for stepTicks in the direction set by flipped
     * (positive when not flipped). pauseTimer 0 then moves the other way for stepTicks, and a
     * negative pauseTimer returns to step 1. The velX of 0 set on each expiry lasts only until the
     * next call.
     */
    private void chargeStep()
    {
        if(pauseTimer == 1)
        {
            if(!flipped)
                velX = speedStep;
            else
                velX = -speedStep;
        } else
        if(!flipped)
            velX = -speedStep;
        else
            velX = speedStep;
        if(timerExpired())
        {
            pauseTimer--;
            if(pauseTimer < 0)
                step = 1;
            else
            {
                startTimer(stepTicks);
                velX = 0;
            }
        }
    }

    /**
     * The sprite box, shifted 10 bits into position units, is stretched by zoneExtent on the right
     * when not flipped and on the left when flipped. For example, at x 100000 with box edges -8
     * and 8, unflipped, the zone runs from 91808 to 210592. Only the hero's x is tested.
     */
    private boolean isTargetInZone()
    {
        Sprite2 player = level.hero;
        int left = fixedX + (boxLeft << 10) ;
        int right = fixedX + (boxRight << 10) ;
        int zoneLeft = 0;
        int zoneRight = 0;
        if(!flipped)
        {
            zoneLeft = left;
            zoneRight = right + zoneExtent ;
        } else
        {
            zoneLeft = left - zoneExtent ;
            zoneRight = right;
        }
        return player.fixedX >= zoneLeft && player.fixedX <= zoneRight;
    }

    /**
     * True once the horizontal gap to the hero is at least nearDistance, which is what ends the
     * backing off in step 1.
     */
    private boolean isNearTarget()
    {
        return Math.abs(fixedX - level.hero.fixedX) >= nearDistance ;
    }

    /**
     * Steps 4 and 5 both wait out the turnTicks timer started by turnIfStopped and then resume
     * step 1.
     */
    public final void checkGround()
    {
        if(timerExpired())
            step = 1;
    }

    public final void checkEdge()
    {
        if(timerExpired())
            step = 1;
    }

    /**
     * A zero velX makes the enemy turn. From unflipped it takes the bit-31 form of sheetIndex,
     * step 4 and negative speed; from flipped it takes the plain form, step 5 and positive speed;
     * either way it then waits turnTicks. Callers return at once on true.
     */
    public final boolean turnIfStopped()
    {
        if(velX == 0)
        {
            if(!flipped)
            {
                setFlags(sheetIndex | 0x80000000);
                step = 4;
                velX = -speedStep;
            } else
            {
                setFlags(sheetIndex);
                step = 5;
                velX = speedStep;
            }
            startTimer(turnTicks);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * When the gap is large enough the enemy halts in step 15 for attackWait. Kind 22 also spawns
     * a non-looping kind-50 sprite at the lunge offset, mirrored when flipped, and keeps it in
     * target for tryAttack to watch.
     */
    public final void attackIfInRange()
    {
        if(isNearTarget())
        {
            velX = 0;
            step = 15;
            startTimer(attackWait());
            if(kind == 22)
            {
                target = level.spawnSprite(50, -1);
                target.setFlags(3 | flags);
                target.looping = false;
                if(!flipped)
                    target.fixedX = fixedX + lungeDx;
                else
                    target.fixedX = fixedX - lungeDx;
                target.fixedY = fixedY + lungeDy;
            }
        }
    }

    /**
     * Copies the per-kind launch speed, projectile type and hit points into the working fields,
     * and drops any telegraph reference.
     */
    private void resetAttackStats()
    {
        switch(kind)
        {
        case 17:
            timer = hitPointsE;
            break;

        case 19:
            launchSpeed = launchSpeedA;
            attackType = attackTypeA;
            timer = hitPointsA;
            break;

        case 20:
            launchSpeed = launchSpeedB;
            attackType = attackTypeB;
            timer = hitPointsB;
            break;

        case 21:
            launchSpeed = launchSpeedC;
            attackType = attackTypeC;
            timer = hitPointsC;
            break;

        case 22:
            launchSpeed = launchSpeedD;
            attackType = attackTypeD;
            timer = hitPointsD;
            break;
        }
        target = null;
    }

    /**
     * dx and dy are spawn offsets and speed is the projectile speed. The x offset and speed are
     * negated when flipped so the shot leaves from the facing side.
     */
    private void launchProjectile(int dx, int dy, int speed)
    {
        int vx;
        int offsetX;
        // offsets and speed are mirrored when the sprite is flipped
        if(!flipped)
        {
            vx = speed;
            offsetX = dx;
        } else
        {
            vx = -speed;
            offsetX = -dx;
        }
        level.spawnBeam(attackType | flags, fixedX + offsetX, fixedY + dy, 0, 0, vx, 0);
        // After the shot the movement state returns and the enemy steps in the direction set by
        // flipped; step 3 with pauseTimer 1 makes chargeStep run this forward-then-back move.
        setFlags(stateFor(1) | flags);
        if(!flipped)
            velX = speedStep;
        else
            velX = -speedStep;
        step = 3;
        startTimer(stepTicks);
        pauseTimer = 1;
    }

    /**
     * Death handler: spawns an effect, drops a bouncer with itemCount when that is at most 10,
     * always drops a second bouncer of value 5, awards score and energy, and then removes itself.
     */
    public final void onTick()
    {
        Sprite2 sprite2 = level.spawnSprite(51, -1);
        sprite2.fixedY = fixedY;
        sprite2.fixedX = fixedX;
        sprite2.setFlags(3);
        sprite2.looping = false;
        if(itemCount <= 10)
        {
            Bouncer bouncer = (Bouncer)level.spawnSprite(48, -1);
            bouncer.init(fixedX, fixedY, itemCount);
        }
        Bouncer bouncer1 = (Bouncer)level.spawnSprite(48, -1);
        bouncer1.init(fixedX, fixedY, 5);
        GameScene.addScore(killScore);
        GameScene.addEnergy(killEnergy);
        level.removeSprite(actionIndex);
    }

    private void dispatchMode()
    {
        // 0 walk, 1 back off, 2 fire, 3 recoil, 4 and 5 turn wait, 15 attack wait; other steps do
        // nothing.
        switch(step)
        {
        case 0:
            patrolTurn();
            return;

        case 1:
            faceTargetAndMove();
            return;

        case 2:
            prepareCharge();
            return;

        case 3:
            chargeStep();
            return;

        case 4:
            checkGround();
            return;

        case 5:
            checkEdge();
            return;

        case 15:
            tryAttack();
            break;
        }
    }

    private void updateIdle()
    {
        dispatchMode();
    }

    private void updateAttack()
    {
        // Counts down on every airborne tick. beginDive refills it, and updateDive ends the pass
        // at step 9 once it is negative, so with burstTicks 250 the pass lasts at least 251 ticks
        // after the dive starts.
        burstCounter--;
        switch(step)
        {
        default:
            break;

        case 6:
            trackPlayerHeight();
            return;

        // Steps 7 and 8 set velX from the camera scroll step before moving vertically.
        case 7:
            syncSpeed();
            updateDive();
            return;

        case 8:
            syncSpeed();
            shootBurst();
            break;

        case 9:
            updateRecover();
            break;
        }
    }

    /**
     * Sub-mode 0 waits for velY to reach 0, plays state 8 once and then patrols. Sub-mode 1 waits
     * for the state 7 animation started by setMode and then starts the airborne pass facing left.
     */
    private void updateSearch()
    {
        switch(subMode)
        {
        case 0:
            if(phaseStep == 0)
            {
                if(velY == 0)
                {
                    setFlags(stateFor(8) | 0x80000000);
                    looping = false;
                    phaseStep++;
                }
                break;
            }
            if(phaseStep == 1 && animDone)
            {
                looping = true;
                startPatrol();
            }
            break;

        case 1:
            if(animDone)
            {
                looping = true;
                // The shift by half of boxTop matches the offset startCharge adds for the anchor.
                // targetY, 62 shifted 10 bits from cameraY, is non-zero, so startCharge anchors on
                // it.
                fixedY += (boxTop / 2) << 10 ;
                targetY = camera.cameraY + (62 << 10);
                startCharge(1);
            }
            break;
        }
    }

    /**
     * Patrol bounds lie rangeHalf either side of the current x: starting at 100000 they are 69280
     * and 130720.
     */
    private void startPatrol()
    {
        resetAttackStats();
        mode = 0;
        step = 0;
        if(!flipped)
            velX = speedStep;
        else
            velX = -speedStep;
        patrolMin = fixedX - rangeHalf;
        patrolMax = fixedX + rangeHalf;
        setFlags(stateFor(1) | flags);
        phase = 0;
    }

    private void updateGuard()
    {
        switch(step)
        {
        case 10:
            patrolUpDown();
            break;

        case 11:
            patrolLeftRight();
            break;
        }
    }

    /**
     * facing is 1 for left and 2 for right; other values keep the previous facing. The
     * shot parameters come from map columns 8 to 13, with velocity and spread shifted into
     * fixed-point.
     */
    private void startCharge(int facing)
    {
        resetAttackStats();
        mode = 1;
        phase = 1;
        step = 6;
        // The counter is refilled again in beginDive, so ticks spent approaching in step 6 do not
        // shorten the pass.
        burstCounter = burstTicks;
        restTicks = Level.spriteData[actionIndex][8];
        shotPattern = Level.spriteData[actionIndex][9];
        shotType = Level.spriteData[actionIndex][10];
        shotCount = Level.spriteData[actionIndex][11];
        shotVelX = Level.spriteData[actionIndex][12] << 10;
        spreadY = Level.spriteData[actionIndex][13] << 10;
        switch(facing)
        {
        case 1:
            facingLeft = true;
            break;

        case 2:
            facingLeft = false;
            break;
        }
        setFlags(stateFor(5) | 0x80000000);
        // A targetY of 0 means no preset height, so the anchor comes from the sprite's own y;
        // readData clears it and updateSearch sets it.
        if(targetY == 0)
            anchorY = fixedY + ((boxTop / 2) << 10);
        else
            anchorY = targetY + ((boxTop / 2) << 10);
    }

    /**
     * Entry to phase 2: sub-mode 0 sets velY to 6144, and sub-mode 1 starts the state 7 animation
     * without looping. Both stop horizontal motion and reset phaseStep for updateSearch.
     */
    public final void setMode(int sub)
    {
        subMode = sub;
        phase = 2;
        mode = 0;
        switch(subMode)
        {
        case 0:
            velY = 6144;
            break;

        case 1:
            setFlags(stateFor(7) | 0x80000000);
            looping = false;
            break;
        }
        velX = 0;
        phaseStep = 0;
    }

    private int stateFor(int state)
    {
        int mapped = 0;
        switch(kind)
        {
        case 19:
        case 20:
        case 21:
        case 22:
            mapped = mapState(state);
            break;
        }
        return mapped;
    }

    /**
     * Unmapped requests such as 3 or 4 return -1. Requests 5 and 6 depend on facingLeft; for
     * example 5 gives 0 when facingLeft is true and 2 otherwise.
     */
    private int mapState(int state)
    {
        switch(state)
        {
        case 0:
            return 5;

        case 1:
            return 6;

        case 2:
            return 4;

        case 5:
            if(facingLeft)
                return 0;
            else
                return 2;

        case 6:
            if(facingLeft)
                return 1;
            else
                return 3;

        case 7:
            return 7;

        case 8:
            return 8;
        }
        return -1;
    }

    /**
     * Step 6: slides at approachSpeed toward cameraX plus approachOffset, recomputed each tick so
     * it follows the scroll. When one more step would pass that point, for example from 3000 short
     * with a step of 8192, beginDive starts step 7.
     */
    private void trackPlayerHeight()
    {
        targetX = camera.cameraX + approachOffset;
        if(fixedX < targetX)
        {
            velX = approachSpeed;
            if(fixedX + velX > targetX)
            {
                velX = targetX - fixedX;
                beginDive();
            }
        } else
        if(fixedX > targetX)
        {
            velX = -approachSpeed;
            if(fixedX + velX < targetX)
            {
                velX = targetX - fixedX;
                beginDive();
            }
        }
    }

    /**
     * The swing runs spreadY either side of anchorY and begins with rising set and a zero-length
     * timer before the first volley.
     */
    public final void beginDive()
    {
        step = 7;
        upperY = anchorY - spreadY;
        lowerY = anchorY + spreadY;
        burstCounter = burstTicks;
        startTimer(0);
        rising = true;
        velX = 0;
        velY = -riseSpeed;
    }

    /**
     * Step 7: swings at riseSpeed and switches to step 8 with a full shotsLeft when the rest timer
     * expires. It leaves for step 9 once burstCounter is negative.
     */
    private void updateDive()
    {
        if(burstCounter < 0)
        {
            step = 9;
            return;
        }
        if(timerExpired())
        {
            step = 8;
            shotsLeft = shotCount;
            setFlags(stateFor(6) | 0x80000000);
        }
        moveTowardsTarget(riseSpeed);
    }

    private void updateRecover()
    {
        velX = -approachSpeed;
        velY = 0;
    }

    /**
     * Step 8: on frame 0, pattern 0 fires one shot at 180 degrees and pattern 1 fires three at
     * 180, 210 and 150, all from the left box edge at anchorY. shotsLeft counts down from
     * shotCount, so a count of 2 fires three volleys before step 7 rests for restTicks.
     */
    private void shootBurst()
    {
        if(frame == 0)
        {
            switch(shotPattern)
            {
            case 0:
                level.spawnEffect(shotType | 0x80000000, 180, shotVelX, 0, 0, shotVelX, fixedX + (boxLeft << 10) , anchorY, null);
                break;

            case 1:
                int angles[] = {
                    180, 210, 150
                };
                for(int i = 0; i < 3; i++)
                    level.spawnEffect(shotType | 0x80000000, angles[i], shotVelX, 0, 0, shotVelX, fixedX + (boxLeft << 10) , anchorY, null);
                break;
            }
            shotsLeft--;
        }
        moveTowardsTarget(riseSpeed / 2);
        if(shotsLeft < 0)
        {
            step = 7;
            startTimer(restTicks);
        }
    }

    private void syncSpeed()
    {
        velX = camera.getScrollStep();
    }

    /**
     * Moves anchorY, taken half of boxTop from fixedY, between upperY and lowerY, and cuts velY so
     * one tick never passes a bound: with anchorY 1000 greater than upperY and speed 6144, velY is
     * -1000. On the tick a bound is reached only rising flips, and velY is left as it was.
     */
    private void moveTowardsTarget(int speed)
    {
        anchorY = fixedY + ((boxTop / 2) << 10);
        if(rising)
        {
            if(anchorY <= upperY)
                rising = false;
            else
            {
                velY = -speed;
                if(anchorY + velY < upperY)
                    velY = upperY - anchorY;
            }
        } else
        if(anchorY < lowerY)
        {
            velY = speed;
            if(anchorY + velY > lowerY)
                velY = lowerY - anchorY;
        } else
        {
            rising = true;
        }
    }

    public final boolean isSolid(int attr)
    {
        return attr == 1 || attr == 2;
    }

    /**
     * step comes straight from map column 7 (10 or 11). Other values leave the guard with no
     * movement.
     */
    private void startGuard()
    {
        resetAttackStats();
        mode = 1;
        phase = 3;
        step = Level.spriteData[actionIndex][7];
        burstDelay = Level.spriteData[actionIndex][8];
        burstType = Level.spriteData[actionIndex][9];
        burstShot = Level.spriteData[actionIndex][10];
        halfSpan = Level.spriteData[actionIndex][13] << 10;
        setFlags(0 | flags);
        switch(step)
        {
        case 10:
            // The range is halfSpan either side of the start y; a column-13 value of 20 gives
            // 20480 each way.
            minY = fixedY - halfSpan ;
            maxY = fixedY + halfSpan ;
            velY = chaseSpeedY;
            // While camera.chapterIndex is 2, the top bound is raised to GameScene.limitY.
            if(camera.chapterIndex == 2 && minY <= GameScene.limitY)
                minY = GameScene.limitY;
            break;

        case 11:
            minX = fixedX - halfSpan ;
            maxX = fixedX + halfSpan ;
            if(!flipped)
                velX = chaseSpeedX;
            else
                velX = -chaseSpeedX;
            break;
        }
    }

    /**
     * Moves along y between minY and maxY. It also turns when blocked (velY == 0).
     */
    private void patrolUpDown()
    {
        // turnedBack is true while moving at -chaseSpeedY; a zero velY also forces a turn at
        // either end.
        if(turnedBack)
        {
            if(fixedY <= minY || velY == 0)
            {
                velY = chaseSpeedY;
                turnedBack = false;
            }
        } else
        if(fixedY >= maxY || velY == 0)
        {
            velY = -chaseSpeedY;
            turnedBack = true;
        }
        animateAction(burstType);
    }

    /**
     * Moves along x between minX and maxX, flipping the sprite at each turn.
     */
    private void patrolLeftRight()
    {
        // A zero velX also forces a turn, so the guard reverses before a bound when stopped.
        if(flipped)
        {
            if(fixedX <= minX || velX == 0)
            {
                setFlags(0);
                velX = chaseSpeedX;
            }
        } else
        if(fixedX >= maxX || velX == 0)
        {
            setFlags(0x80000000);
            velX = -chaseSpeedX;
        }
        animateAction(burstType);
    }

    /**
     * Stage 0 fires one shot for type 12, 13 or 14 at 90, 180 or 270 degrees with that type's
     * offset and speed, then starts burstDelay; stage 1 returns to stage 0 when the timer expires.
     * Other types keep the delay cycle without firing.
     */
    private void animateAction(int type)
    {
        switch(burstStage)
        {
        case 0:
            switch(type)
            {
            case 12:
                angle = 90;
                level.spawnEffect(burstShot,
                        angle,
                        speedA,
                        0,
                        0,
                        speedA,
                        fixedX + offsetXA,
                        fixedY + offsetYA,
                        null);
                break;

            case 13:
                angle = 180;
                level.spawnEffect(burstShot | 0x80000000,
                        angle,
                        speedB,
                        0,
                        0,
                        speedB,
                        fixedX + offsetXB,
                        fixedY + offsetYB,
                        null);
                break;

            case 14:
                angle = 270;
                level.spawnEffect(burstShot | 0x40000000,
                        angle,
                        speedC,
                        0,
                        0,
                        speedC,
                        fixedX + offsetXC,
                        fixedY + offsetYC,
                        null);
                break;
            }
            startTimer(burstDelay);
            burstStage++;
            return;

        case 1:
            if(timerExpired())
                burstStage--;
            break;
        }
    }

    /**
     * Returns the per-kind waits that attackIfInRange uses before
     * attacking. Other kinds wait 0.
     */
    public final int attackWait()
    {
        switch(kind)
        {
        case 19:
            return attackWaitA;

        case 20:
            return attackWaitB;

        case 21:
            return attackWaitC;

        case 22:
            return attackWaitD;
        }
        return 0;
    }

    /**
     * Step 15: kind 22 waits for its telegraph animation to finish and then removes that sprite,
     * while other kinds wait for the attackWait timer. Both then enter step 2.
     */
    public final void tryAttack()
    {
        if(kind == 22)
        {
            if(target == null || target.animDone)
            {
                step = 2;
                setFlags(stateFor(2) | flags);
                level.removeSprite(target.actionIndex);
            }
        } else
        if(timerExpired())
        {
            step = 2;
            setFlags(stateFor(2) | flags);
        }
    }

    /**
     * One whole position unit, 1 shifted 10 bits; positions and speeds here use 10 fractional
     * bits.
     */
    private static int speedStep = 1024; 
    private static int rangeHalf = 0x7800;
    private static int zoneExtent = 0x19000;
    private static int nearDistance = 0x7800;
    /**
     * Overwritten per kind by resetAttackStats, so the 4096 start value lasts only until the first
     * stats reset.
     */
    private int launchSpeed = 4096; 
    private static int stepTicks = 2;
    private static int turnTicks = 10;
    private static int launchDx = 0x5800;
    private static int launchDy = 0xffff9400;
    private static int lungeDx = 0x5800;
    private static int lungeDy = 0xffff7400;
    private static int hitPointsA = 5;
    private static int hitPointsB = 8;
    private static int hitPointsC = 12;
    private static int hitPointsD = 15;
    private static int attackTypeA = 2;
    private static int attackTypeB = 0;
    private static int attackTypeC = 2;
    private static int attackTypeD = 22;
    private static int launchSpeedA = 3072; 
    private static int launchSpeedB = 3072;
    private static int launchSpeedC = 8192; 
    private static int launchSpeedD = 8192;
    private static int hitPointsE = 5;
    private static int killScore = 2;
    private static int killEnergy = 200;
    private int patrolMin;
    private int patrolMax;
    /**
     * Drop amount from map column 14; above 10, onTick skips the first drop.
     */
    private int itemCount;
    /**
     * chargeStep phase: 1 forward, 0 back, negative done.
     */
    private int pauseTimer;
    private Sprite2 target;
    private int phaseStep;
    private boolean facingLeft;
    private static int approachSpeed = 8192;
    private static int burstTicks = 250;
    private static int riseSpeed = 6144; 
    private static int approachOffset = 0x20800;
    private int targetX;
    private int burstCounter;
    private int restTicks;
    private int shotPattern;
    private int shotType;
    private int shotCount;
    private int shotVelX;
    private int spreadY;
    /**
     * Vertical reference set in startCharge and refreshed by moveTowardsTarget; shootBurst fires
     * from it.
     */
    private int anchorY;
    private int targetY;
    private int subMode;
    private int upperY;
    private int lowerY;
    private int shotsLeft;
    private boolean rising;
    private static int chaseSpeedX = 3072; 
    private static int chaseSpeedY = 3072; 
    private static int offsetXA = 0;
    private static int offsetYA = 0xffffd800;
    private static int speedA = 5120; 
    private static int offsetXB = 0xffffe000;
    private static int offsetYB = 5120; 
    private static int speedB = 5120; 
    private static int offsetXC = 0xffffe000;
    private static int offsetYC = 8192; 
    private static int speedC = 5120; 
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    private int angle;
    private int burstStage;
    private int burstDelay;
    private int burstType;
    private int burstShot;
    private int halfSpan;
    private boolean turnedBack;
}
