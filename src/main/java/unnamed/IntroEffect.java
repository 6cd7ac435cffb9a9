/*
 * A beam attack effect drawn over the play area that also moves two helper sprites and damages
 * enemies, advancing one step on each draw call. In phase 0, a round head beside the hero grows to
 * maxWidth and shrinks back to minWidth; spawnSprites then adds two Turret sprites around a point
 * above the hero, and phase 1 begins. Phase 1 lengthens the beam, pulses the head, sweeps the two
 * sprites apart and back, and draws beams from the hero and from both sprites, each hit-tested
 * through drawCollisionArcs. Phase 2 removes both sprites and calls GameScene.setPhase(0). World
 * positions are in fixed point, with 1024 units to a pixel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IntroEffect {

    /**
     * Pixels added to the beam length on each phase 1 frame.
     */
    private static int beamGrowth = 20;
    /**
     * Reload value for the pulse timer. The size switches only after the timer drops below 0, so
     * each size is held for pauseFrames + 1 frames, which is 3 here.
     */
    private static int pauseFrames = 2;
    /**
     * Pixels each spawned sprite moves per frame in phase 1.
     */
    private static int sweepStep = 2;
    private static int outlineSize = 3;
    /**
     * Radius in pixels of the circle the spawned sprites follow; it is also the distance right of
     * the hero at which the front sprite turns back.
     */
    private static int startRadius = 20;
    /**
     * Head size in pixels; every size change in this class sets arcHeight to the same value.
     */
    private int arcWidth;
    private int arcHeight;
    /**
     * Beam length in pixels.
     */
    private int spread;
    /**
     * Beam thickness in pixels; phase 1 keeps it at half the head height.
     */
    private int arcOffset;
    private int outlineWidth;
    private int fillColor;
    private int strokeColor;
    private int radius;
    private Level world;
    private Sprite2 frontSprite;
    private Sprite2 backSprite;
    /**
     * 0, 1 or 2, choosing which drawPhase method draw calls; subPhase is the step within a phase
     * and goes back to 0 whenever phase advances.
     */
    private int phase;
    private int subPhase;
    /**
     * Horizontal pixel offset of the head from the hero: to the right, or to the left when the
     * hero is flipped.
     */
    private static int offsetX = 20;
    private static int offsetY = -5;
    /**
     * Pixel offsets from each spawned sprite's previous position to its beam head.
     */
    private static int frontOffsetX = 10;
    private static int frontOffsetY = -2;
    private static int backOffsetX = 10;
    private static int backOffsetY = -2;
    /**
     * Marks the point 20 pixels above the hero that the spawned sprites circle.
     */
    private static int targetOffsetX = 0;
    private static int targetOffsetY = -20;
    /**
     * Head size limits for the grow and shrink steps of phase 0.
     */
    private static int minWidth = 10;
    private static int maxWidth = 20;
    private static int growStep = 10;
    /**
     * The two head sizes that phase 1 alternates between.
     */
    private static int startWidth = 20;
    private static int endWidth = 10;
    private int timer;
    /**
     * X in fixed point where the front sprite spawned, moved along with the hero each frame; phase
     * 1 ends when the back sprite reaches it exactly.
     */
    private int targetX;
    /**
     * Either +1 or -1. frontDir starts at 1 and backDir at -1, and both flip once the front sprite
     * is radius pixels right of the hero.
     */
    private int frontDir;
    private int backDir;

    /**
     * Only width, height, length, barHeight, fill, stroke and owner are used; outlineWidth always
     * comes from outlineSize.
     */
    public IntroEffect(int width, int height, int length, int barHeight, int outline, int fill, int stroke, int unusedA, int unusedB, int unusedC, Sprite2 owner) {
        this.arcWidth = 10;
        this.arcHeight = 10;
        this.spread = 0;
        this.arcOffset = 0;
        this.outlineWidth = 3;
        this.fillColor = 16777215;
        this.strokeColor = 9614066;
        // Every field given a default above is overwritten here, from the arguments or from
        // outlineSize.
        arcWidth = width;
        this.arcHeight = height;
        this.spread = length;
        this.arcOffset = barHeight;
        this.outlineWidth = outlineSize;
        this.fillColor = fill;
        this.strokeColor = stroke;
        // Only the owner's level is kept; the hero and camera are read from it on each frame.
        world = owner.level;
        this.radius = startRadius;
        phase = 0;
    }

    /**
     * Places the two Turret sprites half a radius to the right and left of the circle centre, on
     * opposite vertical sides: frontDir 1 subtracts Display2.chordLength's result from the centre
     * y, and backDir -1 adds it. With radius 20, the front starts 10 pixels right of the centre
     * and the back 10 pixels left. prevFixedX and prevFixedY are copied so that phase 1's first
     * beams start at the spawn points.
     */
    private void spawnSprites() {
        int originX = world.hero.fixedX + (targetOffsetX << 10);
        int originY = world.hero.fixedY + (targetOffsetY << 10);
        frontSprite = world.spawnSprite(8, -1);
        ((Turret) frontSprite).fired = true;
        this.frontDir = 1;
        frontSprite.setFlags(0);
        frontSprite.fixedX = originX + (this.radius / 2 << 10);
        this.targetX = frontSprite.fixedX;
        frontSprite.fixedY = originY - this.frontDir * (Display2.chordLength(originX >> 10, originY >> 10, frontSprite.fixedX >> 10, this.radius) << 10);
        frontSprite.prevFixedX = frontSprite.fixedX;
        frontSprite.prevFixedY = frontSprite.fixedY;
        backSprite = world.spawnSprite(8, -1);
        ((Turret) backSprite).fired = true;
        this.backDir = -1;
        backSprite.setFlags(0);
        backSprite.fixedX = originX - (this.radius / 2 << 10);
        backSprite.fixedY = originY - this.backDir * (Display2.chordLength(originX >> 10, originY >> 10, backSprite.fixedX >> 10, this.radius) << 10);
        backSprite.prevFixedX = backSprite.fixedX;
        backSprite.prevFixedY = backSprite.fixedY;
    }

    /**
     * Fills an ellipse in the outline colour, then a narrower fill ellipse on top, leaving a ring;
     * the order matters because the second call covers the first one's centre.
     */
    public static final void drawOutlinedArc(Graphics graphics, int x, int y, int width, int height, int fillColor, int outlineColor, int outlineWidth) {
        drawArc(graphics, x, y, width, height, outlineColor);
        drawArc(graphics, x, y, width - outlineWidth, height - outlineWidth, fillColor);
    }

    /**
     * (x, y) is the centre, while fillArc takes the top-left corner, so half the size is
     * subtracted.
     */
    public static final void drawArc(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillArc(x - width / 2, y - height / 2, width, height, 0, 360);
    }

    /**
     * Paints the end caps, then the outline rectangle, then the fill. The last full-width fill
     * covers the outline at both ends, so the outline shows only along the top and bottom,
     * arcWidth / 2 thick. Here arcWidth carries the outline width, not an arc size.
     */
    public static final void drawRoundedBar(Graphics graphics, int x, int y, int width, int height, int color1, int color2, int arcWidth) {
        drawOutlinedArc(graphics, x, y + height / 2, height, height, color1, color2, arcWidth);
        drawOutlinedArc(graphics, x + width, y + height / 2, height, height, color1, color2, arcWidth);
        graphics.setColor(color2);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(color1);
        graphics.fillRect(x + arcWidth / 2, y + arcWidth / 2, width - arcWidth, height - arcWidth);
        graphics.setColor(color1);
        graphics.fillRect(x, y + arcWidth / 2, width, height - arcWidth);
    }

    /**
     * Direction 0 puts the bar to the right of a head centred on (x, y), starting at the head's
     * right edge; any other direction makes the bar end at the head's left edge. The head is drawn
     * last, so it covers the end of the bar.
     */
    public static final void drawDirectionalArc(Graphics graphics, int x, int y, int arcWidth, int arcHeight, int barWidth, int barHeight, int fillColor, int outlineColor, int outlineWidth, int direction) {
        if (direction == 0) {
            drawRoundedBar(graphics, x + arcWidth / 2, y - barHeight / 2, barWidth, barHeight, fillColor, outlineColor, outlineWidth);
            drawOutlinedArc(graphics, x, y, arcWidth, arcHeight, fillColor, outlineColor, outlineWidth);
        } else {
            drawRoundedBar(graphics, x - arcWidth / 2 - barWidth, y - barHeight / 2, barWidth, barHeight, fillColor, outlineColor, outlineWidth);
            drawOutlinedArc(graphics, x, y, arcWidth, arcHeight, fillColor, outlineColor, outlineWidth);
        }

    }

    public final void draw(Graphics graphics) {
        // Clips to the 128 by 124 play area, starting 17 pixels down. Each call also advances the
        // effect by one step.
        graphics.setClip(0, 17, 128, 124);
        switch (phase) {
            case 0:
                drawPhaseOne(graphics);
                break;
            case 1:
                drawPhaseTwo(graphics);
                break;
            case 2:
                drawPhaseThree(graphics);
        }

    }

    public final void drawPhaseOne(Graphics graphics) {
        // Example with width 10 and the default sizes: one frame grows the head to 20 and switches
        // to shrinking, and the next returns it to 10 and hands over to phase 1.
        switch (subPhase) {
            case 0:
                arcWidth += growStep;
                arcHeight += growStep;
                if (arcWidth >= maxWidth) {
                    arcWidth = maxWidth;
                    arcHeight = maxWidth;
                    subPhase = 1;
                }
                break;
            case 1:
                arcWidth -= growStep;
                arcHeight -= growStep;
                if (arcWidth <= minWidth) {
                    arcWidth = minWidth;
                    arcHeight = minWidth;
                    ++this.phase;
                    timer = pauseFrames;
                    subPhase = 0;
                    spawnSprites();
                }
        }

        int direction = 0;
        // Converts the hero's fixed-point position to screen pixels by subtracting the camera,
        // then offsets the head by offsetX to the right, or to the left when the hero is flipped.
        int calculatedX = (world.hero.fixedX >> 10) - (world.canvas.cameraX >> 10) + offsetX;
        if (world.hero.flipped) {
            direction = 1;
            calculatedX = (world.hero.fixedX >> 10) - (world.canvas.cameraX >> 10) - offsetX;
        }

        int calculatedY = (world.hero.fixedY >> 10) - (world.canvas.cameraY >> 10) + offsetY;
        // Hit testing runs before drawing and uses the head size updated just above.
        this.drawCollisionArcs(calculatedX, calculatedY, direction);
        drawDirectionalArc(graphics, calculatedX, calculatedY, this.arcWidth, this.arcHeight, this.spread, this.arcOffset, this.fillColor, this.strokeColor, this.outlineWidth, direction);
    }

    /**
     * Draws the second stage of the intro animation, sliding effect sprites and collision arcs.
     */
    public final void drawPhaseTwo(Graphics graphics) {
        GameScene scene = (GameScene) world.hero;
        // Adding scene.lastDx moves both sprites and targetX together, so the distances between
        // them do not change.
        frontSprite.fixedX += scene.lastDx;
        backSprite.fixedX += scene.lastDx;
        this.targetX += scene.lastDx;
        switch (subPhase) {
            // The head alternates between endWidth and startWidth: the timer falls 2, 1, 0, -1,
            // and at -1 it reloads and the size switches, so each size shows for 3 frames.
            case 0:
                arcWidth = arcHeight = endWidth;
                --timer;
                if (timer < 0) {
                    timer = pauseFrames;
                    ++subPhase;
                }
                break;
            case 1:
                arcWidth = arcHeight = startWidth;
                --timer;
                if (timer < 0) {
                    timer = pauseFrames;
                    --subPhase;
                }
        }

        // Beam length grows by beamGrowth a frame and stops at 128, the screen width.
        spread += beamGrowth;
        if (spread > 128) {
            spread = 128;
        }

        // Beam thickness follows the head: 5 pixels with a head of 10, and 10 pixels with a head
        // of 20.
        arcOffset = arcHeight / 2;
        int originX = (scene.fixedX >> 10) - (world.canvas.cameraX >> 10) + offsetX;
        if (world.hero.flipped) {
            originX = (world.hero.fixedX >> 10) - (world.canvas.cameraX >> 10) - offsetX;
        }

        int originY = (scene.fixedY >> 10) - (world.canvas.cameraY >> 10) + offsetY;
        // These locals shadow the field targetX: here targetX is the hero's own x, the centre that
        // the sprites circle, while this.targetX is where the front sprite started.
        int targetX = scene.fixedX + (targetOffsetX << 10);
        int targetY = scene.fixedY + (targetOffsetY << 10);
        // Recomputes each sprite's y on the circle from its current x: above the centre for
        // direction 1, below it for -1.
        frontSprite.fixedY = targetY - frontDir * (Display2.chordLength(targetX >> 10, targetY >> 10, frontSprite.fixedX >> 10, radius) << 10);
        backSprite.fixedY = targetY - backDir * (Display2.chordLength(targetX >> 10, targetY >> 10, backSprite.fixedX >> 10, radius) << 10);

        // Beam origins use the sprites' previous positions converted to screen pixels; the +17
        // matches the top edge of the clip set in draw.
        int frontStartX = (frontSprite.prevFixedX >> 10) - (world.canvas.cameraX >> 10) + frontOffsetX;
        int frontStartY = (frontSprite.prevFixedY >> 10) - (world.canvas.cameraY >> 10) + frontOffsetY + 17;
        int backStartX = (backSprite.prevFixedX >> 10) - (world.canvas.cameraX >> 10) + backOffsetX;
        int backStartY = (backSprite.prevFixedY >> 10) - (world.canvas.cameraY >> 10) + backOffsetY + 17;

        // Each frame the sprites move sweepStep pixels in their own direction.
        backSprite.fixedX += backDir * sweepStep << 10;
        frontSprite.fixedX += frontDir * sweepStep << 10;

        // check for switching direction
        if (frontSprite.fixedX - targetX >= radius << 10) {
            frontSprite.fixedY = targetY;
            backSprite.fixedY = targetY;
            frontDir = -1;
            backDir = 1;
        }

        // The back sprite then needs 30 more pixels, or 15 frames, to reach the front's start
        // exactly; every step is 2048 units, so the equality test is met. On that frame nothing is
        // drawn, and phase 2 runs on the next draw.
        if (backSprite.fixedX == this.targetX) {
            subPhase = 0;
            ++phase;
        } else {
            int reverseFlag = 0;
            if (world.hero.flipped) {
                reverseFlag = 1;
            }

            // Three beams are drawn, from the hero and from each sprite's previous spot, and each
            // is hit-tested first with the same sizes.
            drawCollisionArcs(originX, originY, reverseFlag);
            drawDirectionalArc(graphics, originX, originY, arcWidth, arcHeight, spread, arcOffset, fillColor, strokeColor, outlineWidth, reverseFlag);
            drawCollisionArcs(frontStartX, frontStartY, reverseFlag);
            drawDirectionalArc(graphics, frontStartX, frontStartY, arcWidth, arcHeight, spread, arcOffset, fillColor, strokeColor, outlineWidth, reverseFlag);
            drawCollisionArcs(backStartX, backStartY, reverseFlag);
            drawDirectionalArc(graphics, backStartX, backStartY, arcWidth, arcHeight, spread, arcOffset, fillColor, strokeColor, outlineWidth, reverseFlag);
        }
    }

    /**
     * Final wrap-up step of the intro animation that cleans up effects and resets game mode.
     */
    public final void drawPhaseThree(Graphics graphics) {
        world.removeSprite(frontSprite.actionIndex);
        world.removeSprite(backSprite.actionIndex);
        GameScene.setPhase(0);
    }

    /**
     * Turns the screen-pixel head centre back into world pixels by adding the camera. It builds a
     * head square arcWidth wide and a beam rectangle spread long and arcOffset thick that starts
     * at the head's right edge. It then applies one hit to each attached enemy of the six listed
     * classes that overlaps either shape. Since draw calls it once per beam, an enemy inside a
     * beam is hit on every frame.
     */
    private void drawCollisionArcs(int x, int y, int direction) {
        int headLeft = x - (this.arcWidth / 2) + (world.canvas.cameraX >> 10);
        int headRight = headLeft + this.arcWidth;
        int headTop = y - (this.arcWidth / 2) + (world.canvas.cameraY >> 10);
        int headBottom = headTop + this.arcHeight;
        int beamLeft = x + (this.arcWidth / 2) + (world.canvas.cameraX >> 10);
        int beamRight = beamLeft + this.spread;
        int beamTop = y - (this.arcOffset / 2) + (world.canvas.cameraY >> 10);
        int beamBottom = beamTop + this.arcOffset;
        // Facing left, the head stays centred on x and the beam ends at the head's left edge, as
        // drawDirectionalArc draws them.
        if (direction == 1) {
            beamLeft = headLeft - this.spread;
            beamRight = headLeft;
        }

        for (int index = 0; index < Level.sprites.length; ++index) {
            if (Level.sprites[index] != null && Level.sprites[index].attached && (Level.sprites[index] instanceof EnemyActor || Level.sprites[index] instanceof ChaseEnemy || Level.sprites[index] instanceof Rotor || Level.sprites[index] instanceof PatrolEnemy || Level.sprites[index] instanceof Runner || Level.sprites[index] instanceof BossAi) && (Level.sprites[index].overlapsRect(headLeft, headTop, headRight, headBottom) || Level.sprites[index].overlapsRect(beamLeft, beamTop, beamRight, beamBottom))) {
                // A PatrolEnemy is removed on its first hit; sheet indices 3 to 6 also leave a
                // kind 51 burst where it stood.
                if (Level.sprites[index] instanceof PatrolEnemy) {
                    if (Level.sprites[index].sheetIndex >= 3 && Level.sprites[index].sheetIndex <= 6) {
                        Sprite2 burst = world.spawnSprite(51, -1);
                        burst.fixedX = Level.sprites[index].fixedX;
                        burst.fixedY = Level.sprites[index].fixedY;
                        burst.setFlags(1);
                        burst.looping = false;
                    }

                    world.removeSprite(Level.sprites[index].actionIndex);
                } else {
                    // Other enemies lose one from their timer per hit; when it reaches exactly 0,
                    // a kill is counted and the enemy's onTick runs.
                    Level.sprites[index].reduceTimer(1);
                    if (Level.sprites[index].getTimer() == 0) {
                        GameScene.addKill();
                        Level.sprites[index].onTick();
                    }
                }
            }
        }

    }
}
