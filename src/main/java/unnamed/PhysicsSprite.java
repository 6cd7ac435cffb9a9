/*
 * Base for sprites that move by integrating velocity. Each updatePhysics call advances the
 * animation, takes the current velocity as this tick's step, and in mode 0 adds acceleration
 * clamped to the maximum speeds. It then runs the collision checks, records the step and the
 * previous position, and moves.
 */
package unnamed;

public abstract class PhysicsSprite extends Sprite2 {

    public int lastDx;

    public int lastDy;

    public int mode;

    public PhysicsSprite(int kind, FrameSet sheet) {
        super(kind, sheet);
    }

    public boolean readData(byte[] data) {
        return super.readData(data);
    }

    public void updatePhysics() {
        advanceFrame();
        stepX = velX;
        stepY = velY;
        // Acceleration is added after the step is taken, so it affects the next tick, not this
        // one.
        if (isMode(0)) {
            velX += accelX;

            if (accelX > 0 && velX > maxVelX) {
                velX = maxVelX;
            }

            if (accelX < 0 && velX < -maxVelX) {
                velX = -maxVelX;
            }

            velY += accelY;

            if (accelY > 0 && velY > maxVelY) {
                velY = maxVelY;
            }

            if (accelY < 0 && velY < -maxVelY) {
                velY = -maxVelY;
            }
        }

        collideLeft();
        collideRight();
        // The ceiling is tested only when the floor test returns false.
        if (!collideFloor()) {
            collideCeiling();
        }
        lastDx = stepX;
        lastDy = stepY;
        prevFixedX = fixedX;
        prevFixedY = fixedY;
        fixedX += stepX;
        fixedY += stepY;
    }

    public final boolean isMode(int m) {
        if (mode == m) {
            return true;
        }
        return false;
    }
}
