/*
 * Moves a fired shot each tick and settles what it hits. updatePhysics copies velocity into a step
 * and adds the drift of the target sprite for some target kinds. It then either applies
 * acceleration and moves or, on any wall, floor or ceiling contact, marks the shot collided and
 * stays put. updateBehavior spawns trails and steers sheet-3 shots, and while on screen tests
 * hits: shots with a target damage the listed enemy classes and cancel target-less shots, while
 * target-less shots damage level.hero and cancel shots with a target. checkRemoval runs last and
 * drops the shot once it has collided or left a 128 by 124 rectangle at the camera; setVelocity,
 * setAcceleration and setTarget configure the shot after spawning.
 */
package unnamed;

public final class PatrolEnemy extends Sprite2
{

    public PatrolEnemy(int kind, FrameSet sheet)
    {
        super(kind, sheet);
    }

    /**
     * stepX and stepY are taken before acceleration, so a velocity change only moves the shot on
     * the next tick.
     */
    public final void updatePhysics()
    {

        advanceFrame();
        stepX = velX;

        stepY = velY;

        // Kinds 0, 1, 3 and 4 pass on only positive x drift, and only outside chapters 2, 3 and 5
        // while enabled is false; sheet 19 adds positive y drift and sheet 20 negative y drift.
        // Kind 8 passes on all its drift.
        if(target != null)
        {
            switch(target.kind)
            {
            case 0:
            case 1:
            case 3:
            case 4:
                int chapter = camera.chapterIndex;
                if(chapter != 2 && chapter != 3 && chapter != 5 && target.lastDx > 0 && !enabled)
                    stepX += target.lastDx;
                if(super.sheetIndex == 19 && target.lastDy > 0)
                    stepY += target.lastDy;
                if(super.sheetIndex == 20 && target.lastDy < 0)
                    stepY += target.lastDy;
                break;

            case 8:
                stepX += target.lastDx;
                stepY += target.lastDy;
                break;
            }
        }
        // Any collision freezes the step and marks the sprite collided, so checkRemoval removes it
        // with a hit effect on the next check.
        if(!collideLeft() && !collideRight() && !collideFloor() && !collideCeiling())
        {
            // Each clamp works only in its acceleration's direction: velX 5000 plus accelX 1024
            // with maxVelX 5120 becomes 5120.
            if(hasXSpeed)
            {
                velX += accelX;
                if(accelX > 0 && velX > maxVelX)
                    velX = maxVelX;
                if(accelX < 0 && velX < -maxVelX)
                    velX = -maxVelX;
            }
            if(hasYSpeed)
            {
                velY += accelY;
                if(accelY > 0 && velY > maxVelY)
                    velY = maxVelY;
                if(accelY < 0 && velY < -maxVelY)
                    velY = -maxVelY;
            }
            fixedX += stepX;
            super.fixedY += stepY;
        } else
        {
            collided = true;
        }
    }

    /**
     * Trails and homing run every tick and hit tests only while onScreen. checkRemoval comes last,
     * so a collided or off-view shot goes on the same tick.
     */
    public final void updateBehavior()
    {

        checkEdge();
        if(onScreen)
        {
            if(target != null)
            {
                hitEnemy();
                cancelEnemyShot();
            } else
            {
                hitHero();
                cancelHeroShot();
            }
            splashOnWater();
        }
        checkRemoval();
    }

    /**
     * angle is in degrees. 90 and 270 go straight up and down; otherwise the x sign comes from the
     * half-plane and y is speed * slope / 10000. cap bounds the faster axis.
     */
    public final void setVelocity(int angle, int speed, int ax, int ay, 
            int cap)
    {
        if(angle == 90 || angle == 270)
        {
            velX = 0;
            if(angle == 90)
                velY = -Math.abs(speed);
            else
                velY = Math.abs(speed);
        } else
        {
            if(angle > 90 && angle < 270)
                velX = -speed;
            else
                velX = speed;
            velY = (speed * Display2.getSlope(angle)) / 10000;
        }
        int fastest = 0;
        if(Math.abs(velX) > Math.abs(velY))
            fastest = Math.abs(velX);
        else
            fastest = Math.abs(velY);
        // Scales a too-fast velocity down to the cap by cap/fastest. For example, with fastest
        // 5000 and cap 4000 the factor is 80%, giving 4000.
        if(fastest > cap)
        {
            int percent = (cap * 100) / fastest;
            velX = (velX * percent) / 100;
            velY = (velY * percent) / 100;
        }
        // A zero ax or ay turns that axis off; the old accelX or accelY stays stored, but
        // updatePhysics ignores it.
        if(ax != 0)
        {
            accelX = ax;
            hasXSpeed = true;
        } else
        {
            hasXSpeed = false;
        }
        if(ay != 0)
        {
            accelY = ay;
            hasYSpeed = true;
        } else
        {
            hasYSpeed = false;
        }
        // Clearing collided makes the shot live again for updatePhysics and checkRemoval.
        collided = false;
        spawnCount++;
    }

    /**
     * Same acceleration rules as the end of setVelocity, leaving velocity and spawnCount alone.
     */
    public final void setAcceleration(int ax, int ay)
    {

        if(ax != 0)
        {
            accelX = ax;
            hasXSpeed = true;
        } else
        {
            hasXSpeed = false;
        }
        if(ay != 0)
        {
            accelY = ay;
            hasYSpeed = true;
        } else
        {
            hasYSpeed = false;
        }
        collided = false;
    }

    /**
     * Only a PhysicsSprite is kept; any other argument, null included, leaves the current target
     * as it was.
     */
    public final void setTarget(Sprite2 sprite2)
    {
        if(sprite2 instanceof PhysicsSprite)
            target = (PhysicsSprite)sprite2;
    }

    /**
     * The rectangle is in whole units, from the camera position shifted right 10 bits, and only a
     * collided shot gets a hit effect on removal.
     */
    public final void checkRemoval()
    {
        int left = camera.cameraX >> 10 ;
        int right = (camera.cameraX >> 10) + 128;
        int top = camera.cameraY >> 10 ;
        int bottom =(camera.cameraY >> 10) + 124;
        if(collided || !overlapsRect(left, top, right, bottom))
        {
            if(collided)
                spawnHitEffect();
            level.removeSprite(actionIndex);
        }
    }

    /**
     * Damages the first overlapping enemy by this sheet's delay value, and the shot is removed.
     */
    private void hitEnemy()
    {
        for(int i = 0; i < Level.sprites.length; i++)
        {
            if(Level.sprites[i] == null || !Level.sprites[i].attached || !Level.sprites[i].onScreen)
                continue;
            if((Level.sprites[i] instanceof EnemyActor) ||
               (Level.sprites[i] instanceof ChaseEnemy) ||
               (Level.sprites[i] instanceof Rotor) ||
               (Level.sprites[i] instanceof Runner) ||
               (Level.sprites[i] instanceof BossAi))
            {
                if(overlapsSprite(Level.sprites[i]))
                {
                    // A getTimer of 0 after reduceTimer counts a kill and runs the enemy's onTick;
                    // otherwise the shot leaves a hit effect and scores 1. Either way the shot is
                    // removed and the loop stops, so one shot hits one enemy.
                    Level.sprites[i].reduceTimer(damage());
                    if(Level.sprites[i].getTimer() == 0)
                    {
                        GameScene.addKill();
                        Level.sprites[i].onTick();
                    } else
                    {
                        spawnHitEffect();
                        GameScene.addScore(1);
                    }
                    level.removeSprite(actionIndex);
                    return;
                }
            }
        }

    }

    /**
     * Removes the first overlapping on-screen shot that has no target and a sheet of 3 to 6 or 18
     * to 20, together with this shot, and leaves a kind-51 effect at this shot's position.
     */
    private void cancelEnemyShot()
    {
        for(int i = 0; i < Level.sprites.length; i++)
        {
            if(Level.sprites[i] == null || !Level.sprites[i].attached || !Level.sprites[i].onScreen)
                continue;
            if((Level.sprites[i] instanceof PatrolEnemy) && ((PatrolEnemy)Level.sprites[i]).target == null && ((Level.sprites[i].sheetIndex >= 3 && Level.sprites[i].sheetIndex <= 6) || (Level.sprites[i].sheetIndex >= 18 && Level.sprites[i].sheetIndex <= 20)))
            {
                if(!overlapsSprite(Level.sprites[i]))
                    continue;
                Sprite2 sprite2 = level.spawnSprite(51, -1);
                sprite2.fixedY = this.fixedY;
                sprite2.fixedX = this.fixedX;
                sprite2.setFlags(1);
                sprite2.looping = false;
                level.removeSprite(Level.sprites[i].actionIndex);
                level.removeSprite(actionIndex);
                return;
            }
        }

    }

    /**
     * Same as cancelEnemyShot, but for shots that do have a target.
     */
    private void cancelHeroShot()
    {
        for(int i = 0; i < Level.sprites.length; i++)
        {
            if(Level.sprites[i] == null || !Level.sprites[i].attached || !Level.sprites[i].onScreen)
                continue;
            if((Level.sprites[i] instanceof PatrolEnemy) && ((PatrolEnemy)Level.sprites[i]).target != null && ((Level.sprites[i].sheetIndex >= 3 && Level.sprites[i].sheetIndex <= 6) || (Level.sprites[i].sheetIndex >= 18 && Level.sprites[i].sheetIndex <= 20)))
            {
                if(!overlapsSprite(Level.sprites[i]))
                    continue;
                Sprite2 sprite2 = level.spawnSprite(51, -1);
                sprite2.fixedY = this.fixedY;
                sprite2.fixedX = this.fixedX;
                sprite2.setFlags(1);
                sprite2.looping = false;
                level.removeSprite(Level.sprites[i].actionIndex);
                level.removeSprite(actionIndex);
                return;
            }
        }

    }

    /**
     * Only level.hero is tested. A 0 from getTimer after the damage runs its onTick, otherwise a
     * hit effect appears, and the shot is removed either way.
     */
    private void hitHero()
    {

        if(overlapsSprite(level.hero))
        {
            level.hero.reduceTimer(damage());
            if(level.hero.getTimer() == 0)
            {
                level.hero.onTick();
            } else
            {
                spawnHitEffect();
            }
            level.removeSprite(actionIndex);
        }
    }

    /**
     * Sheets 3 to 7 and 18 to 20 use effect kind 51 and all others kind 27; the effect gets bit 31
     * in its flags when velX is negative.
     */
    private void spawnHitEffect()
    {
        Sprite2 sprite2 = null;
        if((super.sheetIndex >= 3 && super.sheetIndex <= 6) || (super.sheetIndex >= 18 && super.sheetIndex <= 20) || super.sheetIndex == 7)
            sprite2 = level.spawnSprite(51, -1);
        else
            sprite2 = level.spawnSprite(27, -1);
        sprite2.fixedX = fixedX;
        sprite2.fixedY = super.fixedY;
        if(velX >= 0)
            sprite2.setFlags(0);
        else
            sprite2.setFlags(0x80000000);
        sprite2.looping = false;

    }

    public final void reset()
    {
        super.reset();
        target = null;
        splashed = false;
        enabled = false;
    }
    /**
     * On even MainCanvas.gameTicks, sheets 3 to 6 leave a kind-52 trail, and sheets 18 and 20
     * leave a kind-28 trail with flags 4 or 5. Sheet 22 removes itself once its animation ends.
     */
    public final void checkEdge()
    {
        switch(sheetIndex)
        {
        case 3:
        case 4:
        case 5:
        case 6:
            if(MainCanvas.gameTicks % 2 == 0)
            {
                Sprite2 sprite2 = level.spawnSprite(52, -1);
                if(sprite2 != null)
                {
                    sprite2.fixedX = this.fixedX;
                    sprite2.fixedY = super.fixedY;
                    sprite2.setFlags(0);
                    sprite2.looping = false;
                }
            }
            break;

        case 18:
        case 20:
            if(MainCanvas.gameTicks % 2 == 0)
            {
                Sprite2 sprite2 = null;
                sprite2 = level.spawnSprite(28, -1);
                if(sprite2 != null)
                {
                    sprite2.fixedX = this.fixedX;
                    sprite2.fixedY = super.fixedY;
                    if(sheetIndex == 20)
                        sprite2.setFlags(5);
                    else
                        sprite2.setFlags(4);
                    sprite2.looping = false;
                }
            }
            break;

        case 22:
            if(animDone)
                level.removeSprite(actionIndex);
            break;
        }
        if(sheetIndex == 3)
        {
            if(target == null)
                return;
            // A sheet-3 shot with a target steers at homingSpeed toward the hero's position plus
            // its drift and GameScene.targetLift.
            int heroX = level.hero.fixedX;
            int heroY = level.hero.fixedY;
            int dx = this.fixedX - heroX;
            // steer towards the player only while still heading at them
            if(!flipped && dx < 0)
            {

                setVelocityToward(this.fixedX, super.fixedY, heroX + ((GameScene)
                        (level.hero)).getDriftX(), heroY + GameScene.targetLift
                        , homingSpeed);
                return;
            }
            if(flipped && dx > 0)
                setVelocityToward(this.fixedX,super.fixedY, heroX + ((GameScene)
                        (level.hero)).getDriftX(), heroY + GameScene.targetLift
                        , homingSpeed);
        }
    }

    /**
     * Spawns a single splash when a vertically moving shot first crosses a kind-18 sprite;
     * splashed blocks repeats until reset.
     */
    public final void splashOnWater()
    {
        if(velY != 0 && !splashed)
        {
            for(int i = 0; i < Level.sprites.length; i++)
                if(Level.sprites[i] != null && Level.sprites[i].attached && Level.sprites[i].onScreen && Level.sprites[i].kind == 18 && overlapsSprite(Level.sprites[i]))
                {
                    Sprite2 sprite2 = level.spawnSprite(53, -1);
                    sprite2.fixedY = Level.sprites[i].fixedY;
                    sprite2.fixedX = this.fixedX;
                    sprite2.setFlags(1);
                    sprite2.looping = false;
                    splashed = true;
                    return;
                }

        }
    }

    private int damage()
    {
        // The table covers sheets 0 to 22; a sheet-22 shot deals 5.
        return damageBySheet[sheetIndex];
    }

    /**
     * Set by a contact in updatePhysics; checkRemoval then removes the shot with a hit effect.
     */
    private boolean collided;
    private boolean hasXSpeed;
    private boolean hasYSpeed;
    /**
     * Counts setVelocity calls across all shots.
     */
    private static int spawnCount = 0;
    /**
     * When non-null, selects the enemy-side hit tests and adds this sprite's drift in
     * updatePhysics.
     */
    private PhysicsSprite target;
    private boolean splashed;
    private static int homingSpeed = 6144; 
    private static int damageBySheet[] = {
        1, 1, 2, 2, 1, 3, 2, 1, 1, 3, 
        1, 2, 1, 1, 3, 1, 1, 1, 2, 2, 
        2, 2, 5
    };
}
