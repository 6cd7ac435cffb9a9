/*
 * Drives a kind-38 boss sprite through a timed attack cycle, and gives other kinds an
 * explode-and-remove death. readData resets the boss and starts the cycle. Each frame,
 * updateBehavior advances updatePhase, which runs one phase handler along with horizontal
 * scrolling and vertical drift, and then tests contact with the hero; updatePhysics applies the
 * velocities. The phase handlers share the static stateTimer countdown and the inherited
 * startTimer/timerExpired pair, and pass a helper sprite of kind 50 between phases through child.
 * onTick moves the boss into phase 4, where it sinks and scatters explosion sprites over itself;
 * once it is off screen it adds score and removes itself.
 */
package unnamed;

public final class BossAi
extends Sprite2 {
    /**
     * Positions, offsets and speeds are 10-bit fixed point, so 8192 is 8 px. rangeFor returns this
     * as the margin updateHorizontal uses for kind 38.
     */
    public static int scanRadius = 8192;
    /**
     * idleTicks is the wait in phase 5. readyTicks and chargeTicks are how long a child is held in
     * phases 6 and 8, and shootTicks is the hold in phase 10.
     */
    public static int idleTicks = 20;
    public static int readyTicks = 21;
    public static int chargeTicks = 21;
    public static int shootTicks = 21;
    /**
     * recoverTicks is the number of volleys fired in phase 7 and in phase 9, and retreatTicks is
     * the number of beams in phase 11. dropTicks, sideDropTicks and beamDelay set the gaps between
     * those shots.
     */
    public static int recoverTicks = 6;
    public static int retreatTicks = 6;
    public static int dropTicks = 6;
    public static int sideDropTicks = 6;
    /**
     * Static, so every BossAi instance shares one countdown. Each tick handler decrements it and,
     * on reaching zero, moves to the next phase and reloads it.
     */
    public static int stateTimer = 0;
    /**
     * Equals 4 px per physics step; the drift helpers flip its sign at their bounds.
     */
    public static int driftSpeed = 4096;
    public static int startHealthLow = 180;
    public static int startHealthHigh = 250;
    public static int retreatHealth = 100;
    /**
     * Effect ids: sprayBase is passed unchanged, while burstFrame and beamFrame are passed with
     * the sign bit set.
     */
    public static int sprayBase = 0;
    public static int burstFrame = 9;
    public static int beamFrame = 18;
    public static int sprayRadius = 3072;
    public static int burstRadius = 4096;
    public static int beamRadius = 7168;
    public static int beamDelay = 4;
    /**
     * Offsets from the boss position. The spray, burst and beam pairs place effects, and the fire,
     * late and spawn pairs place the child in phases 6, 8 and 10.
     */
    public static int sprayOffsetX = -10240;
    public static int sprayOffsetY = -27648;
    public static int burstOffsetX = 1024;
    public static int burstOffsetY = -37888;
    public static int beamOffsetX = 0;
    public static int beamOffsetY = -10240;
    public static int fireOffsetX = -8192;
    public static int fireOffsetY = -27648;
    public static int lateOffsetX = 0;
    public static int lateOffsetY = -37888;
    public static int spawnOffsetX = 0;
    public static int spawnOffsetY = -9216;
    /**
     * True while velY is -driftSpeed (fixedY shrinking); cleared when velY goes back to
     * +driftSpeed.
     */
    private boolean movingDown;
    private boolean spawned;
    /**
     * The kind-50 sprite held during a wind-up. It is released by clearing its looping flag and
     * dropping the reference, and a new one is spawned only when this is null.
     */
    private Sprite2 child;
    /**
     * Added to the score by fireVolley when a kind-38 boss leaves the screen in phase 4.
     */
    public static int shotDelay = 3000;
    private int scanLimit;
    private int phase;
    private int lowerBound;
    private int upperBound;
    private int aimAngle;
    private boolean beaming;
    /**
     * Reset when phase 4 starts and incremented after each spray that phase 4 fires.
     */
    private int pauseCount;

    public BossAi(int id, FrameSet frameSet) {
        super(id, frameSet);
    }

    public final void updateBehavior() {
        switch (this.kind) {
            case 38: {
                this.updatePhase();
                break;
            }
        }
        // The sinking boss in phase 4 no longer damages the hero.
        if (this.phase != 4) {
            this.checkHit();
        }

    }

    public final boolean readData(byte[] data) {
        // Cleared before loading. Only kind 38 then enters startAttackCycle; other kinds keep what
        // super.readData set.
        this.beaming = false;
        super.readData(data);
        switch (this.kind) {
            case 38: {
                this.startAttackCycle();
                break;
            }
        }

        return true;
    }

    /**
     * Sets up the attack cycle at phase 5. timer, the hit points, starts at 180 or 250 by
     * camera.chapterIndex, and updatePhase switches to the close-range loop once it drops below
     * retreatHealth (100).
     */
    private boolean startAttackCycle() {
        // Starts moving at +driftSpeed with movingDown false, which matches the sign rule the
        // drift helpers keep.
        this.velY = driftSpeed;
        this.phase = 5;
        if (camera.chapterIndex == 0) {
            this.timer = startHealthLow;
        } else {
            this.timer = startHealthHigh;
        }
        this.movingDown = false;
        // Arms the one forced switch into phase 10 in updatePhase.
        this.spawned = false;
        this.stateTimer = idleTicks;

        return true;
    }

    /**
     * Phases 5, 6, 7, 8 and 9 form a loop (ready, charge, spray, recover, burst, back to 5). Once
     * timer is below retreatHealth, phase 10 is forced a single time, and after that 10 and 11
     * alternate. Phase 4 is entered only from onTick.
     */
    private void updatePhase() {
        // Checked before the switch on every call, so the boss enters phase 10 from whatever phase
        // it is in, even in the middle of a volley.
        if (this.timer < retreatHealth && !this.spawned) {
            this.phase = 10;
            this.stateTimer = shootTicks;
            // A child already held from phase 6 or 8 is reused here, and tickRetreat then moves it
            // to the spawn offset.
            if (this.child == null) {
                this.child = level.spawnSprite(50, -1);
                this.child.fixedX = this.fixedX + spawnOffsetX;
                this.child.fixedY = this.fixedY + spawnOffsetY;
                this.child.setFlags(Integer.MIN_VALUE);
            }
            this.spawned = true;
        }
        switch (this.phase) {
            case 4: {
                this.fire();
                break;
            }
            case 5: {
                this.updateHorizontal();
                this.updateDriftA();
                this.tickReady();
                break;
            }
            case 6: {
                this.updateHorizontal();
                this.updateDriftA();
                this.tickCharge();
                break;
            }
            case 7: {
                this.updateHorizontal();
                this.updateDriftA();
                this.tickSpray();
                break;
            }
            case 8: {
                this.updateHorizontal();
                // Phases 8, 9 and 11 use updateDriftB's wider band.
                this.updateDriftB();
                this.tickRecover();
                break;
            }
            case 9: {
                this.updateHorizontal();
                this.updateDriftB();
                this.tickBurst();
                break;
            }
            case 10: {
                this.updateHorizontal();
                this.updateDriftA();
                this.tickRetreat();
                break;
            }
            case 11: {
                this.updateHorizontal();
                this.updateDriftB();
                this.tickBeam();
            }
        }
    }

    public final void updatePhysics() {
        this.advanceFrame();
        this.fixedX += this.velX;
        this.fixedY += this.velY;
    }

    private void updateHorizontal() {
        int mode = GameScene.getState();
        // limitX is the view's right edge, 128 pixels right of the camera. With scanRadius 8192
        // (8 px), the boss scrolls with the layer only while its x is at least 8 px short of that
        // edge.
        int limitX = camera.cameraX + camera.viewWidth;
        this.scanLimit = this.rangeFor(this.kind);
        // In any other scene state velX keeps its last value.
        if (mode == 2 || mode == 1 || mode == 3) {
            if (this.fixedX + this.scanLimit <= limitX) {
                this.velX = camera.getScrollStep();
            } else {
                this.velX = 0;
            }
        }
    }

    private void updateDriftA() {
        // The band runs from 59 px to 93 px below the camera top (60416 >> 10 and 95232 >> 10).
        this.lowerBound = camera.cameraY + 60416;
        this.upperBound = camera.cameraY + 95232;
        // The direction flips only after fixedY passes a bound. At 4 px a step the boss can
        // overshoot by up to 4 px: from 91 px moving down, it reaches 95 px and then turns back.
        if (this.movingDown) {
            if (this.fixedY <= this.lowerBound) {
                this.velY = driftSpeed;
                this.movingDown = false;
            }
        } else if (this.fixedY >= this.upperBound) {
            this.velY = -driftSpeed;
            this.movingDown = true;
        }
    }

    private void updateDriftB() {
        // A band from 50 px to 124 px below the camera top.
        this.lowerBound = camera.cameraY + 51200;
        this.upperBound = camera.cameraY + 126976;
        if (this.movingDown) {
            if (this.fixedY <= this.lowerBound) {
                this.velY = driftSpeed;
                this.movingDown = false;
            }
        } else if (this.fixedY >= this.upperBound) {
            this.velY = -driftSpeed;
            this.movingDown = true;
        }
    }

    private void tickReady() {
        // The counter stops at zero, so with idleTicks 20 the switch to phase 6 happens on the
        // 20th call.
        if (this.stateTimer > 0) {
            this.stateTimer = this.stateTimer - 1;
        }
        if (this.stateTimer == 0) {
            if (this.child == null) {
                this.child = level.spawnSprite(50, -1);
                this.child.fixedX = this.fixedX + fireOffsetX;
                this.child.fixedY = this.fixedY + fireOffsetY;
                this.child.setFlags(Integer.MIN_VALUE);
            }
            this.phase = 6;
            this.stateTimer = readyTicks;
        }
    }

    private void tickCharge() {
        if (this.stateTimer > 0) {
            if (this.child != null) {
                this.child.fixedX = this.fixedX + fireOffsetX;
                this.child.fixedY = this.fixedY + fireOffsetY;
            }
            this.stateTimer = this.stateTimer - 1;
        }
        if (this.stateTimer == 0) {
            // Releases the child held since tickReady, so it stops following the boss.
            this.child.looping = false;
            this.child = null;
            this.phase = 7;
            // Sets the boss flags to MIN_VALUE|1 for the spray phase. Phase 9 uses MIN_VALUE|3 and
            // beams use MIN_VALUE|4.
            this.setFlags(-2147483647);
            this.stateTimer = recoverTicks;
            this.startTimer(dropTicks);
        }
    }

    private void tickSpray() {
        // Here stateTimer counts volleys rather than ticks. With recoverTicks 6 and dropTicks 6,
        // six volleys fire, each after the inherited timer runs out again.
        if (this.stateTimer > 0 && this.timerExpired()) {
            // The chapterIndex check matches startAttackCycle: at 0 there are three angles (95,
            // 180, 265), otherwise five, adding 135 and 225.
            if (camera.chapterIndex == 0) {
                level.spawnEffect(sprayBase, 95, sprayRadius, 0, 0, sprayRadius, this.fixedX + sprayOffsetX, this.fixedY + sprayOffsetY, null);
                level.spawnEffect(sprayBase, 180, sprayRadius, 0, 0, sprayRadius, this.fixedX + sprayOffsetX, this.fixedY + sprayOffsetY, null);
                level.spawnEffect(sprayBase, 265, sprayRadius, 0, 0, sprayRadius, this.fixedX + sprayOffsetX, this.fixedY + sprayOffsetY, null);
            } else {
                level.spawnEffect(sprayBase, 95, sprayRadius, 0, 0, sprayRadius, this.fixedX + sprayOffsetX, this.fixedY + sprayOffsetY, null);
                level.spawnEffect(sprayBase, 135, sprayRadius, 0, 0, sprayRadius, this.fixedX + sprayOffsetX, this.fixedY + sprayOffsetY, null);
                level.spawnEffect(sprayBase, 180, sprayRadius, 0, 0, sprayRadius, this.fixedX + sprayOffsetX, this.fixedY + sprayOffsetY, null);
                level.spawnEffect(sprayBase, 225, sprayRadius, 0, 0, sprayRadius, this.fixedX + sprayOffsetX, this.fixedY + sprayOffsetY, null);
                level.spawnEffect(sprayBase, 265, sprayRadius, 0, 0, sprayRadius, this.fixedX + sprayOffsetX, this.fixedY + sprayOffsetY, null);
            }
            this.startTimer(dropTicks);
            this.stateTimer = this.stateTimer - 1;
        }
        // The last volley brings stateTimer to zero, so the move to phase 8 happens in the same
        // call.
        if (this.stateTimer == 0) {
            if (this.child == null) {
                this.child = level.spawnSprite(50, -1);
                this.child.fixedX = this.fixedX + lateOffsetX;
                this.child.fixedY = this.fixedY + lateOffsetY;
                this.child.setFlags(Integer.MIN_VALUE);
            }
            this.phase = 8;
            this.stateTimer = chargeTicks;
        }
    }

    private void tickRecover() {
        if (this.stateTimer > 0) {
            if (this.child != null) {
                this.child.fixedX = this.fixedX + lateOffsetX;
                this.child.fixedY = this.fixedY + lateOffsetY;
            }
            this.stateTimer = this.stateTimer - 1;
        }
        if (this.stateTimer == 0) {
            // The child spawned at the end of tickSpray is released here.
            this.child.looping = false;
            this.child = null;
            this.setFlags(-2147483645);
            this.phase = 9;
            this.stateTimer = recoverTicks;
            this.startTimer(sideDropTicks);
        }
    }

    private void tickBurst() {
        // A single shot at angle 180 per expiry, six in all with recoverTicks 6.
        if (this.stateTimer > 0 && this.timerExpired()) {
            level.spawnEffect(burstFrame | Integer.MIN_VALUE, 180, burstRadius, 0, 0, burstRadius, this.fixedX + burstOffsetX, this.fixedY + burstOffsetY, null);
            this.startTimer(sideDropTicks);
            this.stateTimer = this.stateTimer - 1;
        }
        if (this.stateTimer == 0) {
            // This closes the loop back to phase 5. Only the health check in updatePhase leaves
            // it.
            this.phase = 5;
            this.stateTimer = idleTicks;
        }
    }

    private void tickRetreat() {
        if (this.stateTimer > 0) {
            if (this.child != null) {
                this.child.fixedX = this.fixedX + spawnOffsetX;
                this.child.fixedY = this.fixedY + spawnOffsetY;
            }
            this.stateTimer = this.stateTimer - 1;
        }
        // Starting the timer here makes the first beam wait retreatTicks before it fires.
        if (this.stateTimer == 0) {
            this.child.looping = false;
            this.child = null;
            this.phase = 11;
            this.stateTimer = retreatTicks;
            this.startTimer(retreatTicks);
        }
    }

    private void tickBeam() {
        if (this.stateTimer > 0) {
            int targetX = camera.cameraX;
            // Aims at the camera's left edge, at a random height 70 to 140 px below its top,
            // shifted into fixed point.
            int targetY = camera.cameraY + (Display2.randomInRange(70, 140) << 10);
            this.aimAngle = Display2.angleBetween(this.fixedX, this.fixedY, targetX, targetY);
            // A beam pose set on one tick is undone on the next, so MIN_VALUE|4 shows for a single
            // tick after each shot.
            if (this.beaming) {
                this.setFlags(Integer.MIN_VALUE);
                this.beaming = false;
            }
            if (this.timerExpired()) {
                this.setFlags(-2147483644);
                this.beaming = true;
                level.spawnEffect(beamFrame | Integer.MIN_VALUE, this.aimAngle, beamRadius, 0, 0, beamRadius, this.fixedX + beamOffsetX, this.fixedY + beamOffsetY, null);
                this.startTimer(beamDelay);
                this.stateTimer = this.stateTimer - 1;
            }
        }
        // After the last beam, the boss goes back to phase 10 with a new child. Phases 10 and 11
        // then alternate for the rest of the fight.
        if (this.stateTimer == 0) {
            this.phase = 10;
            this.stateTimer = shootTicks;
            this.setFlags(Integer.MIN_VALUE);
            if (this.child == null) {
                this.child = level.spawnSprite(50, -1);
                this.child.fixedX = this.fixedX + spawnOffsetX;
                this.child.fixedY = this.fixedY + spawnOffsetY;
                this.child.setFlags(Integer.MIN_VALUE);
            }
        }
    }

    /**
     * Kinds other than 38 get a zero margin.
     */
    private int rangeFor(int type) {
        switch (type) {
            case 38: {
                return scanRadius;
            }
        }
        return 0;
    }

    public final void onTick() {
        // Any held child is released first, whatever the kind.
        if (this.child != null) {
            this.child.looping = false;
            this.child = null;
        }
        if (this.kind == 38) {
            // The phase check makes repeated calls harmless once the boss is sinking.
            if (this.phase != 4) {
                this.velX = 0;
                // Sinks at 2 px per physics step. Phase 4 calls no drift helper, so nothing
                // reverses this.
                this.velY = 2048;
                this.phase = 4;
                this.startTimer(6);
                this.pauseCount = 0;
            }
            return;
        }
        // Other kinds leave an explosion sprite of kind 51 at their position and are removed at
        // once.
        Sprite2 sprite2 = level.spawnSprite(51, -1);
        sprite2.fixedX = this.fixedX;
        sprite2.fixedY = this.fixedY;
        this.setFlags(3);
        sprite2.looping = false;
        level.removeSprite(this.actionIndex);
    }

    public final void checkHit() {
        // Converts the hero's position to pixels before adding its box edges, so the test
        // rectangle is in pixel units.
        int left = (level.hero.fixedX >> 10) + level.hero.boxLeft;
        int right = (level.hero.fixedX >> 10) + level.hero.boxRight;
        if (this.overlapsRect(left, (level.hero.fixedY >> 10) + level.hero.boxTop, right, (level.hero.fixedY >> 10) + level.hero.boxBottom)) {
            // Costs 10 for every tick of overlap. The hero's onTick runs only when its timer
            // reaches exactly zero.
            level.hero.reduceTimer(10);
            if (level.hero.getTimer() == 0) {
                level.hero.onTick();
            }
        }
    }

    public final void spawnShot(int x, int y, int stepX, int stepY, int flagRange) {
        // Jitters each grid point by up to one cell step, so shots fill their cell instead of
        // lining up.
        int cellX = x + Display2.randomInt(stepX);
        int cellY = y + Display2.randomInt(stepY);
        // screen pixels to 10-bit fixed point
        int fixedCellX = cellX << 10;
        int fixedCellY = cellY << 10;
        int flags = Display2.randomInt(flagRange);
        Sprite2 sprite2 = level.spawnSprite(51, -1);
        if (sprite2 != null) {
            // Adds the camera position to turn screen-relative coordinates into world coordinates.
            sprite2.fixedY = fixedCellY + camera.cameraY;
            sprite2.fixedX = fixedCellX + camera.cameraX;
            sprite2.setFlags(flags);
            // A random starting frame keeps the explosions from animating in step.
            sprite2.frame = Display2.randomInt(FrameSet.get(sprite2.kind).getAnimationLength(sprite2.sheetIndex) - 1);
            sprite2.looping = false;
        }
    }

    public final void fire() {
        this.fireVolley();
    }

    public final void fireVolley() {
        this.updateHorizontal();
        // While visible, it sprays at most once per 6-tick timer; once off screen it adds score
        // and removes itself.
        if (this.onScreen) {
            if (this.sprayAttack(3)) {
                this.pauseCount = this.pauseCount + 1;
            }
        } else {
            Sprite2 sprite2 = level.spawnSprite(51, -1);
            sprite2.fixedX = this.fixedX;
            sprite2.fixedY = this.fixedY;
            sprite2.setFlags(3);
            sprite2.looping = false;
            switch (this.kind) {
                case 38: {
                    GameScene.addScore(shotDelay);
                    break;
                }
            }
            level.removeSprite(this.actionIndex);
        }
    }

    public final boolean sprayAttack(int flagRange) {
        if (this.timerExpired()) {
            // Subtraction binds tighter than the shift, so these are whole-pixel screen
            // coordinates.
            int screenX = this.fixedX - camera.cameraX >> 10;
            int screenY = this.fixedY - camera.cameraY >> 10;
            int left = screenX + this.boxLeft - 20;
            int right = screenX + this.boxRight + 20;
            int top = screenY + this.boxTop - 20;
            int bottom = screenY + this.boxBottom + 20;
            // Each step is a third of the enlarged span, which gives four positions per axis for
            // spans of 9 px or more. For example, left 50 and right 150 give step 33 and columns
            // 50, 83, 116 and 149, so 16 shots.
            int stepX = (right - left) / 3;
            int stepY = (bottom - top) / 3;
            // spread shots over a grid around the enlarged bounding box
            for (int i = top; i <= bottom; i += stepY) {
                for (int j = left; j <= right; j += stepX) {
                    this.spawnShot(j, i, stepX, stepY, flagRange);
                }
            }
            // Restarts the 6-tick gap before the next spray; the true result tells fireVolley to
            // count this one.
            this.startTimer(6);
            return true;
        }
        return false;
    }
}
