/*
 * An enemy whose update only sets its facing from its countdown timer. When its onTick runs, it
 * leaves a kind 51 effect, may drop a Bouncer pickup, adds its score and removes itself.
 */
package unnamed;

/**
 * Enemy that spawns effect sprites when it is destroyed.
 */
public final class Runner extends Sprite2 {
    public static int runTicks = 4;
    public static int idleTicks = 6;
    private int pendingScore;
    private int rangeLimit;

    public Runner(int kind, FrameSet sheet) {
        super(kind, sheet);
    }

    public final void updateBehavior() {
        switch (kind) {
            // Kind 54 does nothing here; kind 55 updates its facing.
            case 54:
                return;
            case 55:
                enforceDirection();
        }

    }

    public final void updatePhysics() {
        advanceFrame();
    }

    public final boolean readData(byte[] data) {
        super.readData(data);
        this.auxValue = 0;
        if (kind == 55) {
            // Kind 55 starts at runTicks (4) and gets rangeLimit 11, which is above the drop limit
            // in onTick, so it never drops a pickup; other kinds take their drop index from column
            // 7 of their level data.
            timer = runTicks;
            rangeLimit = 11;
        } else {
            timer = idleTicks;
            rangeLimit = Level.spriteData[this.actionIndex][7];
        }

        return true;
    }

    public final void onTick() {
        Sprite2 trail = level.spawnSprite(51, -1);
        trail.fixedY = this.fixedY;
        trail.fixedX = this.fixedX;
        if (kind == 55) {
            trail.setFlags(1);
        } else {
            trail.setFlags(2);
        }

        trail.looping = false;
        // A value of 10 or less becomes the Bouncer's frame, which picks the pickup type; for
        // example, 8 gives the pickup that calls addLife.
        if (rangeLimit <= 10) {
            Bouncer particle = (Bouncer) level.spawnSprite(48, -1);
            particle.init(fixedX, fixedY, rangeLimit);
        }

        GameScene.addScore(pendingScore);
        level.removeSprite(this.actionIndex);
    }

    /**
     * Updates sprite facing to match the remaining movement steps.
     */
    public final void enforceDirection() {
        // Timer values 4, 3, 2 and 1 map to frames 0 to 3. setFlags is called only when the frame
        // changes, and any other timer value keeps the current frame.
        switch (timer) {
            case 1:
                if (sheetIndex != 3) {
                    setFlags(3);
                }
                break;
            case 2:
                if (sheetIndex != 2) {
                    setFlags(2);
                }
                break;
            case 3:
                if (sheetIndex != 1) {
                    setFlags(1);
                }
                break;
            case 4:
                if (sheetIndex != 0) {
                    setFlags(0);
                }
        }

    }
}
