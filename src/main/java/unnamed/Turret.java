package unnamed;

/**
 * The helper a weapon pickup brings (kind 8). It keeps beside the hero, locks on an on-screen
 * enemy and shoots it with the weapon picked up last. Turrets placed by IntroEffect are fired:
 * they neither move nor shoot.
 */
public final class Turret extends PhysicsSprite {

    // The enemy being aimed at; Level draws the target marker on it.
    public static Sprite2 target;
    private static int targetMode;
    // Shot sheet of each weapon 1 to 3; PatrolEnemy's damage table is indexed by sheet.
    private static int[] shotSheets = { 1, 2, 9 };
    /**
     * Positions carry 10 fraction bits, so 10 << 10 is 10 px a tick.
     */
    private static int shotSpeed = 10 << 10;
    private static int reloadTicks = 4;
    /**
     * The turret sits 16 px behind the hero and 16 px above: +x when the hero is flipped, -x
     * otherwise.
     */
    private static int sideX = 16 << 10;
    private static int sideY = -16 << 10;
    public boolean fired;
    // Ticks since the last shot.
    public int shotTicks;

    public Turret(int kind, FrameSet sheet) {
        super(kind, sheet);
    }

    public static final int getTargetMode() {
        return targetMode;
    }

    public static final void setTargetMode(int m) {
        targetMode = m;
    }

    /**
     * Follows the hero from behind; lastDx and lastDy carry the move to shots riding on it.
     */
    public final void updatePhysics() {
        advanceFrame();
        // The move is cleared first so a fired turret reports no move to shots riding on it.
        lastDx = 0;
        lastDy = 0;
        if (fired) {
            return;
        }
        Sprite2 hero = level.hero;
        int x = hero.fixedX + (hero.flipped ? sideX : -sideX);
        int y = hero.fixedY + sideY;
        lastDx = x - fixedX;
        lastDy = y - fixedY;
        // The previous position is kept before the jump, so the turret snaps to its place beside
        // the hero each tick rather than easing there.
        prevFixedX = fixedX;
        prevFixedY = fixedY;
        fixedX = x;
        fixedY = y;
    }

    public final void updateBehavior() {
        if (fired) {
            return;
        }
        // A target is kept while it stays attached and on screen, even if another enemy becomes
        // available.
        if (target == null || !target.attached || !target.onScreen) {
            target = findTarget();
        }
        // Mode 0 means no weapon. Because of short-circuiting, shotTicks counts only while there
        // is a target and a weapon, and with reloadTicks 4 a shot leaves every 5th such tick.
        if (target != null && targetMode > 0 && ++shotTicks > reloadTicks) {
            shotTicks = 0;
            int angle = Display2.angleBetween(fixedX, fixedY, target.fixedX, target.fixedY);
            // Mode 1 to 3 picks shotSheets[mode - 1]. Passing this ties the shot to the turret,
            // which is how the helper's shots are told from enemy fire.
            level.spawnEffect(shotSheets[targetMode - 1], angle, shotSpeed, 0, 0, shotSpeed, fixedX, fixedY, this);
        }
    }

    private Sprite2 findTarget() {
        // This takes the first match in slot order, not the nearest enemy.
        for (int i = 0; i < Level.sprites.length; i++) {
            Sprite2 s = Level.sprites[i];
            if (s != null && s.attached && s.onScreen && (s instanceof EnemyActor || s instanceof ChaseEnemy || s instanceof Rotor || s instanceof Runner || s instanceof BossAi)) {
                return s;
            }
        }
        return null;
    }
}
