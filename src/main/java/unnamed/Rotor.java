/*
 * Reads a spinning enemy's hit points and drop from its record and hurts the hero while they
 * overlap. When it dies, onTick leaves an explosion, possibly a pickup, 300 points and 2 energy,
 * then removes the enemy.
 */
package unnamed;

/**
 * Spinning enemy (kinds 23 and 25). Record byte 7 holds its hit points and byte 8 the pickup it
 * drops (above 10: none). It hurts the hero while they touch.
 */
public final class Rotor extends Sprite2 {
    private static int contactDamage = 1;
    private static int killScore = 300;
    private int dropFrame;

    public Rotor(int kind, FrameSet sheet) {
        super(kind, sheet);
    }

    public final boolean readData(byte[] data) {
        super.readData(data);
        timer = data[7];
        dropFrame = data[8];
        return true;
    }

    public final void updatePhysics() {
        advanceFrame();
    }

    public final void updateBehavior() {
        if (overlapsSprite(level.hero)) {
            level.hero.reduceTimer(contactDamage);
            // The hero's timer is lowered as its health, and once it reads zero the hero's onTick
            // is called from here.
            if (level.hero.getTimer() == 0) {
                level.hero.onTick();
            }
        }
    }

    public final void onTick() {
        Sprite2 explosion = level.spawnSprite(51, -1);
        explosion.fixedX = fixedX;
        explosion.fixedY = fixedY;
        explosion.setFlags(1);
        explosion.looping = false;
        // A drop value of 10 or less is passed to init as the pickup's frame, so 3 spawns a pickup
        // and 11 spawns none.
        if (dropFrame <= 10) {
            Bouncer pickup = (Bouncer) level.spawnSprite(48, -1);
            pickup.init(fixedX, fixedY, dropFrame);
        }
        GameScene.addScore(killScore);
        GameScene.addEnergy(2);
        level.removeSprite(actionIndex);
    }
}
