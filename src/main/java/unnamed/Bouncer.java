/*
 * A collectible particle that moves in fixed point (1024 units to a pixel), bounces off the camera
 * view while a bounce budget lasts, and applies a pickup effect when it touches the hero. Each
 * tick, updatePhysics adds velocity to position. updateBehavior then bounces or expires the
 * particle, checks it against the hero, and removes it once it leaves the 128 by 124 pixel view.
 * The sheet index sets the role: indices 0 to 3, 6, 8 and 10 are pickups that bounce, while 4, 5,
 * 7 and 9 move toward the top of the view on a short timer and cannot be collected. Pickup effects
 * go through GameScene and Turret statics, and some spawn further sprites through level.
 */
package unnamed;

/**
 * Lightweight resource particle that bounces inside the play area.
 */
public final class Bouncer extends PhysicsSprite {
    /**
     * Starting y velocity for the non-collectible particles: -5120 is 5 pixels per tick toward
     * smaller y, which is the top of the view.
     */
    public static int fallSpeed = -5120;
    /**
     * Both components start at 4096, which is 4 pixels per tick, so a reset pickup drifts
     * diagonally toward larger x and y.
     */
    public static int moveSpeedX = 4096;
    public static int moveSpeedY = 4096;
    /**
     * Lifetime given to the shield icon's timer in spawnShield.
     */
    public static int shieldTicks = 100;
    /**
     * Passed to GameScene.heal when a frame 0 pickup is collected.
     */
    private static int healAmount = 3;
    /**
     * Static, so every Bouncer draws on one budget: reset refills it to 8, and each wall hit in
     * bounceInBounds spends one.
     */
    private static int bounceCount = 8;
    /**
     * Timer length set up in init for the non-collectible particles; bounceOrExpire removes them
     * when it runs out.
     */
    private static int fallTicks = 15;

    public Bouncer(int kind, FrameSet sheet) {
        super(kind, sheet);
    }

    public final void updateBehavior() {
        bounceOrExpire();
        checkHits();
        removeOffView();
    }

    public final void updatePhysics() {
        advanceFrame();
        this.fixedY += velY;
        fixedX += velX;
    }

    /**
     * Resets velocity and the bounce counter for the bouncing frames.
     */
    public final void reset() {
        super.reset();
        // Only bouncing pickups get the diagonal velocity; the other indices hit an empty case and
        // keep what init gave them. Refilling the static counter here also restores the budget of
        // every other live Bouncer.
        switch (sheetIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 8:
            case 10:
                velX = moveSpeedX;
                velY = moveSpeedY;
                bounceCount = 8;
            case 4:
            case 5:
            case 7:
            case 9:
        }

    }

    public final void removeOffView() {
        // Camera coordinates are in fixed point, so >> 10 turns them into pixels before the view
        // rectangle is built.
        int left = camera.cameraX >> 10;
        int right = (camera.cameraX >> 10) + 128;
        int top = camera.cameraY >> 10;
        int bottom = (camera.cameraY >> 10) + 124;
        // The particle is dropped only when no part of it overlaps the view, so one resting
        // against an edge stays.
        if (!overlapsRect(left, top, right, bottom)) {
            level.removeSprite(this.actionIndex);
        }
    }

    /**
     * Behavior that either keeps the particle bouncing in-bounds or removes it once its timer expires.
     */
    public final void bounceOrExpire() {
        switch (sheetIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 8:
            case 10:
                bounceInBounds();
                break;
            case 4:
            case 5:
            case 7:
            case 9:
                // These particles never bounce; they are removed when the timer from init runs
                // out, wherever they are.
                if (timerExpired()) {
                    level.removeSprite(this.actionIndex);
                }
            default:
        }

    }

    public final void checkHits() {
        // Only the hero is tested. Every collectible branch removes the particle at once, so each
        // effect fires one time per particle.
        if (overlapsSprite(level.hero)) {
            // The cast to GameScene gives access to addBomb, addLife and setInvulnerable below.
            GameScene playState = (GameScene) level.hero;
            switch (sheetIndex) {
                case 0:
                    // Frame 0 may drop a frame 7 particle, depending on GameScene.heal(healAmount).
                    if (GameScene.heal(healAmount)) {
                        Bouncer particle = (Bouncer) level.spawnSprite(48, -1);
                        particle.init(fixedX, fixedY, 7);
                    }

                    spawnTrail(2);
                    level.removeSprite(this.actionIndex);
                    break;
                case 1:
                    // Indices 1 to 3 all summon the helper turret and differ only in the target
                    // mode given to Turret: 3, 1 and 2.
                    callHelper();
                    Turret.setTargetMode(3);
                    spawnTrail(2);
                    level.removeSprite(this.actionIndex);
                    break;
                case 2:
                    callHelper();
                    Turret.setTargetMode(1);
                    spawnTrail(2);
                    level.removeSprite(this.actionIndex);
                    break;
                case 3:
                    callHelper();
                    Turret.setTargetMode(2);
                    spawnTrail(2);
                    level.removeSprite(this.actionIndex);
                    break;
                case 6:
                    playState.addBomb();
                    spawnTrail(2);
                    level.removeSprite(this.actionIndex);
                    break;
                case 8:
                    playState.addLife(1);
                    // A frame 8 pickup always leaves a frame 9 particle behind, which cannot be
                    // collected and which init sends upward on its timer.
                    Bouncer particle = (Bouncer) level.spawnSprite(48, -1);
                    particle.init(fixedX, fixedY, 9);
                    spawnTrail(2);
                    level.removeSprite(this.actionIndex);
                    break;
                // Frame 10 shields the hero and leaves the shield icon rather than a trail.
                case 10:
                    playState.setInvulnerable();
                    spawnShield();
                    level.removeSprite(this.actionIndex);
                // These indices do nothing on contact; they are the non-collectible particles set
                // up in init.
                case 4:
                case 5:
                case 7:
                case 9:
            }
        }

    }

    /**
     * Initializes a spawned sprite with the provided position and starting frame.
     */
    public final void init(int x, int y, int frame) {
        this.fixedY = y;
        fixedX = x;
        setFlags(frame);
        // The switch reads sheetIndex after setFlags(frame). Indices 4, 5, 7 and 9 get zero x
        // velocity, fallSpeed and a fallTicks timer, then fall through, so every index ends with a
        // looping animation.
        switch (sheetIndex) {
            case 4:
            case 5:
            case 7:
            case 9:
                this.velX = 0;
                velY = fallSpeed;
                this.startTimer(fallTicks);
            case 0:
            case 1:
            case 2:
            case 3:
            case 6:
            case 8:
            case 10:
            default:
                this.looping = true;
        }
    }

    /**
     * Spawns an effect sprite just below the scene's current position.
     */
    public final void spawnShield() {
        // Kind 53 is the same effect kind that spawnTrail uses; here it runs on a timer and loops
        // instead of playing once.
        Sprite2 shield = level.spawnSprite(53, -1);
        shield.fixedX = level.hero.fixedX;
        // 10240 is 10 pixels in fixed-point, placing the shield icon below the hero.
        shield.fixedY = level.hero.fixedY + 10240;
        shield.startTimer(shieldTicks);
        shield.looping = true;
        shield.setFlags(0);
    }

    public final void bounceInBounds() {
        // Unlike removeOffView, these bounds stay in fixed-point units, to match fixedX and
        // fixedY.
        int left = camera.cameraX;
        // The view is 128 by 124 pixels, matching removeOffView's bounds.
        int right = camera.cameraX + camera.viewWidth;
        int top = camera.cameraY;
        int bottom = camera.cameraY + camera.viewHeight;
        // Once the shared budget is used up, particles fly on and removeOffView removes them off
        // screen.
        if (bounceCount > 0) {
            // Each edge is checked separately, so a corner hit flips both components and spends
            // two of the budget. Clamping to the edge lets the flipped velocity carry the particle
            // back inside on the next tick. Example: velX 4096 past the right edge becomes -4096,
            // with fixedX equal to right.
            if (fixedX > right) {
                fixedX = right;
                velX = -velX;
                --bounceCount;
            }

            if (fixedX < left) {
                fixedX = left;
                velX = -velX;
                --bounceCount;
            }

            if (this.fixedY > bottom) {
                this.fixedY = bottom;
                velY = -velY;
                --bounceCount;
            }

            if (this.fixedY < top) {
                this.fixedY = top;
                velY = -velY;
                --bounceCount;
            }
        }

    }

    public final void callHelper() {
        // A helper is spawned only when none exists or the old one is no longer attached, so
        // repeated pickups reuse one turret; its fired flag and shot counter start cleared.
        if (GameScene.helper == null || !GameScene.helper.attached) {
            GameScene.helper = (Turret) level.spawnSprite(8, -1);
            GameScene.helper.setFlags(0);
            GameScene.helper.fired = false;
            GameScene.helper.shotTicks = 0;
        }

        // This runs on every pickup, so collecting again while a helper is active restarts its
        // time at 66 and records the current clock time.
        GameScene.helperTime = 66;
        GameScene.lastTickTime = System.currentTimeMillis();
    }

    /**
     * Spawns a short-lived visual trail at the scene's current position.
     *
     * @param frame the sprite-sheet frame to use for the trail effect
     */
    public final void spawnTrail(int frame) {
        // The trail is placed on the hero, not on the particle, and it plays once because looping
        // is false.
        Sprite2 trail = level.spawnSprite(53, -1);
        trail.fixedX = level.hero.fixedX;
        trail.fixedY = level.hero.fixedY;
        trail.setFlags(frame);
        trail.looping = false;
    }
}
