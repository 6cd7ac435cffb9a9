/*
 * A movable, animated game object whose position is kept in fixed point with 10 fractional bits,
 * so shifting right by 10 gives whole pixels. create picks a subclass from the kind code, readData
 * or reset sets starting values, and attachTo links the object to its Level, canvas and tile map.
 * A tick can call updatePhysics to advance the animation and add velocity to position, and the
 * collide methods read the pending stepX and stepY and shorten them against solid tiles and Runner
 * sprites. paint draws the current frame and records onScreen, which triggerAction reads. setFlags
 * chooses the animation and mirrors the hitbox whenever the flip bits change.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite2 {
    /**
     * Each constructed sprite takes the current value and the counter grows by 1,000,000, so the
     * sprites get serials 0, 1,000,000, 2,000,000 and so on; bumpSerial then counts upward inside
     * that block once per setFlags.
     */
    private static int serialCounter = 0;
    /**
     * Fixed-point anchor offsets used by kind 53, chosen by GameScene.getState(); only the state 3
     * and state 4 Y offsets are nonzero, at 20 and 10 pixels (20480 >> 10 and 10240 >> 10).
     */
    private static int dirOffsetX1 = 0;
    private static int dirOffsetY1 = 0;
    private static int dirOffsetX3 = 0;
    private static int dirOffsetY3 = 20480;
    private static int dirOffsetX2 = 0;
    private static int dirOffsetY2 = 0;
    private static int dirOffsetX4 = 0;
    private static int dirOffsetY4 = 10240;
    /**
     * Last offset chosen for kind 53; it carries over between ticks when the scene state is not 1
     * to 4.
     */
    private int anchorDy;
    private int anchorDx;
    public boolean attached;
    public boolean onScreen;
    public boolean wasVerticalActive;
    public boolean verticalActive;
    public int kind;
    public int blinkTicks;
    /**
     * Bit 31 flips horizontally, bit 30 flips vertically, and the low 16 bits select the animation
     * in the sheet.
     */
    public int flags;
    public int sheetIndex;
    public int extraFlags;
    public boolean flipped;
    public boolean animDone;
    public boolean looping;
    public int frame;
    public short frameCount;
    /**
     * Hitbox edges in pixels relative to the position, already mirrored by setFlags when a flip
     * bit is set.
     */
    public int boxLeft;
    public int boxRight;
    public int boxTop;
    public int boxBottom;
    public int actionIndex;
    /**
     * Position in 1/1024-pixel units; shifting right by 10 gives pixels.
     */
    public int fixedX;
    public int fixedY;
    /**
     * Displacement for the current tick in fixed point; the collide methods shorten it before it
     * is applied.
     */
    public int stepX;
    public int stepY;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int maxVelX;
    public int maxVelY;
    public int gravity;
    public int imageIndex;
    private int serial;
    public FrameSet sheet;
    public MainCanvas camera;
    public Level level;
    public TileMap map;
    public int timer;
    public int prevFixedY;
    public int prevFixedX;
    public boolean followParent;
    public int followOffsetX;
    public int followOffsetY;
    public int auxValue;
    /**
     * Tick count read from MainCanvas.gameTicks at startTimer; together with delayTicks it drives
     * timerExpired.
     */
    private int stampTime;
    private int delayTicks;
    private int targetX;
    private int targetY;
    public boolean enabled;

    public Sprite2(int spriteKind, FrameSet sheet) {
        this.kind = spriteKind;
        this.sheet = sheet;
        this.attached = false;
        this.assignSerial();
    }

    /**
     * Unlisted kind codes fall through to a plain Sprite2, so only the listed kinds get subclass
     * behaviour.
     */
    public static final Sprite2 create(int spriteKind, FrameSet sheet) {
        switch (spriteKind) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
                return new GameScene(spriteKind, sheet);
            case 8:
                return new Turret(spriteKind, sheet);

            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
                return new ChaseEnemy(spriteKind, sheet);

            case 23:
            case 25:
                return new Rotor(spriteKind, sheet);
            case 11:
            case 12:
            case 13:
            case 29:
                return new EnemyActor(spriteKind, sheet);
            case 54:
            case 55:
                return new Runner(spriteKind, sheet);
            case 38:
                return new BossAi(spriteKind, sheet);
            case 48:
                return new Bouncer(spriteKind, sheet);
            case 26:
                return new PatrolEnemy(spriteKind, sheet);
            default:
                return new Sprite2(spriteKind, sheet);
        }
    }

    /**
     * Record layout read here: bytes 1 and 2 give x and bytes 3 and 4 give y, both through
     * Display2.bytesToInt and scaled to fixed point. Byte 5 holds the flags and byte 6 the image
     * index as a signed byte. Byte 0 is not read. The method returns true on every path.
     */
    public boolean readData(byte[] map) {
        this.fixedX = Display2.bytesToInt(map, 1, 2) << 10;
        this.fixedY = Display2.bytesToInt(map, 3, 2) << 10;
        this.imageIndex = map[6];
        // The low six bits become the animation index, bit 7 becomes the horizontal flip (bit 31)
        // and bit 6 the vertical flip (bit 30); for example 0xC3 gives animation 3 with both
        // flips.
        int flags = map[5] & 63;
        if ((map[5] & 128) != 0) {
            flags |= Integer.MIN_VALUE;
        }
        if ((map[5] & 64) != 0) {
            flags |= 1073741824;
        }
        setFlags(flags);
        this.stepY = 0;
        this.stepX = 0;
        this.velY = 0;
        this.velX = 0;
        this.accelY = 0;
        this.accelX = 0;
        // 15360 is a speed cap of 15 pixels per tick, and the gravity of 3072 below adds 3 pixels
        // per tick to velocity.
        this.maxVelX = 15360;
        this.maxVelY = 15360;
        this.blinkTicks = 0;
        this.verticalActive = true;
        this.looping = true;
        this.gravity = 3072;
        return true;
    }

    /**
     * Restores the same motion defaults as readData but puts the sprite at the origin, and
     * setFlags(0) selects unflipped animation 0.
     */
    public void reset() {
        this.fixedX = 0;
        this.fixedY = 0;
        this.imageIndex = 0;
        this.stepY = 0;
        this.stepX = 0;
        this.velY = 0;
        this.velX = 0;
        this.accelY = 0;
        this.accelX = 0;
        this.maxVelX = 15360;
        this.maxVelY = 15360;
        this.blinkTicks = 0;
        this.verticalActive = true;
        this.looping = true;
        this.gravity = 3072;
        setFlags(0);
    }

    /**
     * Must run before any method that touches level, camera or map, such as triggerAction,
     * updateBehavior, wrapX or the collide methods, because those fields stay null until then. It
     * returns this so calls can be chained.
     */
    public final Sprite2 attachTo(Level level, int action) {
        this.actionIndex = action;
        this.attached = true;
        this.level = level;
        this.camera = level.canvas;
        this.map = level.mapView;
        return this;
    }

    /**
     * Removes the sprite only if the last paint found it off screen; onScreen starts false, so a
     * sprite that was never painted is also removed.
     */
    public final void triggerAction() {
        if (!this.onScreen) {
            this.level.removeSprite(this.actionIndex);
        }
    }

    /**
     * When the index is out of range the flags are still stored, but the hitbox, frame count,
     * frame and serial stay as they were.
     */
    public final void setFlags(int flags) {
        this.flags = flags;
        int index = this.flags & 65535;
        if (index >= 0 && index <= this.sheet.animationCount) {
            if ((this.flags & Integer.MIN_VALUE) == 0) {
                this.boxLeft = this.sheet.boxLeft[index];
                this.boxRight = this.sheet.boxRight[index];
            } else {
                this.boxLeft = -this.sheet.boxRight[index];
                this.boxRight = -this.sheet.boxLeft[index];
            }

            if ((this.flags & 1073741824) == 0) {
                this.boxTop = this.sheet.boxTop[index];
                this.boxBottom = this.sheet.boxBottom[index];
            } else {
                this.boxTop = -this.sheet.boxBottom[index];
                this.boxBottom = -this.sheet.boxTop[index];
            }

            this.frameCount = this.sheet.getAnimationLength(index);
            this.frame = 0;
            this.animDone = false;
            this.sheetIndex = index;
            // extraFlags keeps the top four bits (0xF0000000), and flipped is true when any of
            // them is set, which includes both flip bits.
            this.extraFlags = this.flags & -268435456;
            this.flipped = (this.flags & -268435456) != 0;
            this.bumpSerial();
        }
    }

    /**
     * With frameCount 4, frame 3 moves to 4 and then wraps to 0 when looping; otherwise it stays
     * at 3 and animDone is set.
     */
    public final void advanceFrame() {
        ++this.frame;
        if (this.frame >= this.frameCount) {
            if (this.looping) {
                this.frame = 0;
            } else {
                --this.frame;
                this.animDone = true;
            }
        }
    }

    /**
     * The step is taken from velocity before acceleration is added, so a change in acceleration
     * shows up in position one tick later. The position moves here, and prevFixedX and prevFixedY
     * keep where it was before the move.
     */
    public void updatePhysics() {
        this.advanceFrame();
        this.stepX = this.velX;
        this.stepY = this.velY;
        this.velX += this.accelX;
        // The cap applies only in the direction of acceleration: velY 14000 plus accelY 3072 gives
        // 17072, which is cut to 15360, but a velocity already past the cap with zero acceleration
        // is kept.
        if (this.accelX > 0 && this.velX > this.maxVelX) {
            this.velX = this.maxVelX;
        }

        if (this.accelX < 0 && this.velX < -this.maxVelX) {
            this.velX = -this.maxVelX;
        }

        this.velY += this.accelY;
        if (this.accelY > 0 && this.velY > this.maxVelY) {
            this.velY = this.maxVelY;
        }

        if (this.accelY < 0 && this.velY < -this.maxVelY) {
            this.velY = -this.maxVelY;
        }

        this.prevFixedX = this.fixedX;
        this.prevFixedY = this.fixedY;
        this.fixedX += this.stepX;
        this.fixedY += this.stepY;
    }

    /**
     * Applies per-kind rules, mostly removing the sprite from the level once its animation
     * finishes or its timer runs out.
     */
    public void updateBehavior() {
        switch (this.kind) {
            case 2:
                // Kind 2 pins itself to the hero at a fixed offset while followParent is set.
                if (this.followParent) {
                    Sprite2 parent = this.level.hero;
                    if (parent != null) {
                        this.fixedX = parent.fixedX + this.followOffsetX;
                        this.fixedY = parent.fixedY + this.followOffsetY;
                    }
                }
                break;
            case 9:
                if (this.timerExpired()) {
                    this.level.removeSprite(this.actionIndex);
                }
                break;
            case 27:
            case 51:
            case 52:
                if (this.animDone) {
                    this.level.removeSprite(this.actionIndex);
                }
                break;
            case 28:
                if (this.sheetIndex == 5 || this.sheetIndex == 4) {
                    if (this.animDone) {
                        this.level.removeSprite(this.actionIndex);
                    }
                }
                break;
            case 30:
                if (this.sheetIndex == 1) {
                    if (this.animDone) {
                        this.level.removeSprite(this.actionIndex);
                    }
                }
                break;
            case 50:
                if (this.animDone) {
                    this.level.removeSprite(this.actionIndex);
                }
                break;
            case 53:
                // For kind 53, sheet 0 follows the hero at an offset chosen by scene state, and
                // when its timer expires it clears the hero's invulnerability before removing
                // itself; sheets 1 and 2 end with their animation.
                switch (this.sheetIndex) {
                    case 0:
                        switch (GameScene.getState()) {
                            case 1:
                                this.anchorDx = dirOffsetX1;
                                this.anchorDy = dirOffsetY1;
                                break;
                            case 2:
                                this.anchorDx = dirOffsetX2;
                                this.anchorDy = dirOffsetY2;
                                break;
                            case 3:
                                this.anchorDx = dirOffsetX3;
                                this.anchorDy = dirOffsetY3;
                                break;
                            case 4:
                                this.anchorDx = dirOffsetX4;
                                this.anchorDy = dirOffsetY4;
                        }

                        // Unlike kind 2, this path uses level.hero without a null check. The
                        // cast below also requires the hero to be a GameScene.
                        this.fixedX = this.level.hero.fixedX + this.anchorDx;
                        this.fixedY = this.level.hero.fixedY + this.anchorDy;
                        if (this.timerExpired()) {
                            GameScene scene = (GameScene)this.level.hero;
                            scene.clearInvulnerable();
                            this.level.removeSprite(this.actionIndex);
                        }
                        break;
                    case 1:
                        if (this.animDone) {
                            this.level.removeSprite(this.actionIndex);
                        }
                        break;
                    case 2:
                        if (this.animDone) {
                            this.level.removeSprite(this.actionIndex);
                        }
                }
                break;
            default:
                return;
        }
    }

    /**
     * Coordinates are tested against a 128-pixel-wide view whose rows run from 17 to 141, with 17
     * added to every y.
     */
    public final void paint(Graphics g, int camX, int camY) {
        try {
            // while blinking, only every other tick is drawn
            if (this.blinkTicks == 0 || (--this.blinkTicks > 0 && (this.blinkTicks & 1) != 0)) {
                int drawX = (this.fixedX >> 10) - camX;
                int drawY = (this.fixedY >> 10) - camY + 17;
                int horizontalFlip = this.flags & Integer.MIN_VALUE;
                int verticalFlip = this.flags & 1073741824;
                // In the horizontal test these hold the left and right extents, and in the
                // vertical test the top and bottom extents, each negated and swapped when the
                // matching flip bit is set.
                int widthCheck;
                int heightCheck;
                if (horizontalFlip != 0) {
                    widthCheck = -this.sheet.extentRight;
                    heightCheck = -this.sheet.extentLeft;
                } else {
                    widthCheck = this.sheet.extentLeft;
                    heightCheck = this.sheet.extentRight;
                }

                // Culling happens before drawing, so off-screen sprites are marked with onScreen
                // false and are not drawn.
                if (drawX + heightCheck < 0 || drawX + widthCheck > 128) {
                    this.onScreen = false;
                    return;
                }

                if (verticalFlip != 0) {
                    widthCheck = -this.sheet.extentBottom;
                    heightCheck = -this.sheet.extentTop;
                } else {
                    widthCheck = this.sheet.extentTop;
                    heightCheck = this.sheet.extentBottom;
                }

                if (drawY + heightCheck < 17 || drawY + widthCheck > 141) {
                    this.onScreen = false;
                    return;
                }

                this.onScreen = true;
                this.sheet.drawFrame(g, drawX, drawY, this.flags, this.frame, this.imageIndex);
                return;
            }
        } catch (Exception e) {
            // Any exception from drawing is swallowed, and onScreen keeps whatever value it
            // already had.
            return;
        }
    }

    /**
     * A zero-width or zero-height box on either side never overlaps anything. Edges are inclusive,
     * so boxes that only touch count as overlapping; for example, x ranges 0 to 10 and 10 to 20
     * overlap.
     */
    public final boolean overlapsRect(int left, int top, int right, int bottom) {
        if (this.boxLeft != this.boxRight && this.boxTop != this.boxBottom && left != right && top != bottom) {
            int cx0 = (this.fixedX >> 10) + this.boxLeft;
            int cx1 = (this.fixedX >> 10) + this.boxRight;
            int cy0 = (this.fixedY >> 10) + this.boxTop;
            int cy1 = (this.fixedY >> 10) + this.boxBottom;
            return cx1 >= left && cx0 <= right && cy1 >= top && cy0 <= bottom;
        } else {
            return false;
        }
    }

    /**
     * Turns this sprite's relative box into pixel coordinates and asks the other sprite to test
     * against it, so the other sprite's empty-box check applies too.
     */
    public final boolean overlapsSprite(Sprite2 other) {
        int left1 = this.boxLeft;
        int right1 = this.boxRight;
        int top1 = this.boxTop;
        int bottom1 = this.boxBottom;
        if (left1 != right1 && top1 != bottom1) {
            left1 += this.fixedX >> 10;
            right1 += this.fixedX >> 10;
            top1 += this.fixedY >> 10;
            bottom1 += this.fixedY >> 10;
            return other.overlapsRect(left1, top1, right1, bottom1);
        } else {
            return false;
        }
    }

    public int getAnchorX(int viewWidth) {
        // Integer division truncates toward zero. A flipped sprite moves the anchor two thirds of
        // the width instead of one third.
        return this.flipped ? this.fixedX - viewWidth * 2 / 3 : this.fixedX - viewWidth / 3;
    }

    /**
     * With viewHeight 100 the result is fixedY minus 75, which puts the anchor three quarters of
     * the height above the position.
     */
    public int getAnchorY(int viewHeight) {
        return this.fixedY - viewHeight * 3 / 4;
    }

    public void paintExtra(Graphics g) {
    }

    /**
     * Called from the constructor; see serialCounter for how the blocks are spaced.
     */
    public final void assignSerial() {
        this.serial = serialCounter;
        serialCounter += 1000000;
    }

    private final void bumpSerial() {
        ++this.serial;
    }

    /**
     * Runs only while moving left. It scans tile-aligned columns from the current left edge to the
     * destination left edge. The rows are inset 2 pixels from the box top and bottom so that floor
     * and ceiling tiles the box rests against do not count as walls.
     */
    public final boolean collideLeft() {
        if (this.stepX >= 0) {
            return false;
        } else {
            int tw = this.map.tileW;
            int th = this.map.tileH;
            // Dividing and multiplying by tw snaps a non-negative pixel to the start of its tile:
            // with tw 16, pixel 37 becomes 32.
            int left0 = ((this.fixedX >> 10) + this.boxLeft) / tw * tw;
            int left1 = ((this.fixedX + this.stepX >> 10) + this.boxLeft) / tw * tw;
            int top0 = ((this.fixedY >> 10) + this.boxTop + 2) / th * th;
            int top1 = ((this.fixedY >> 10) + this.boxBottom - 2) / th * th;
            int[] result = new int[]{0};
            if (left0 < 0) {
                left0 = 0;
            }

            // Each row checks tiles before sprites, and the first hit ends the scan.
            for (int row = top0; row <= top1; row += th) {
                if (this.sweepTiles(left0, row, left1, row, -tw, 0, result)) {
                    this.velX = 0;
                    // sweepTiles reports a tile's left pixel, so the box's left edge is placed at
                    // that tile's right boundary: with tw 16, a hit at 32 puts the edge at 48. The
                    // sprite result is already in fixed point.
                    this.stepX = (result[0] + tw << 10) - (this.fixedX + (this.boxLeft << 10));
                    return true;
                }

                if (this.sweepSprites(left0, row, left1, row, -tw, 0, result)) {
                    this.velX = 0;
                    this.stepX = result[0] - (this.fixedX + (this.boxLeft << 10));
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Mirror of collideLeft for rightward steps, with the destination column limited to the map's
     * pixel width.
     */
    public final boolean collideRight() {
        if (this.stepX <= 0) {
            return false;
        } else {
            int tw = this.map.tileW;
            int th = this.map.tileH;
            int left0 = ((this.fixedX >> 10) + this.boxRight) / tw * tw;
            int left1 = ((this.fixedX + this.stepX >> 10) + this.boxRight) / tw * tw;
            int top0 = ((this.fixedY >> 10) + this.boxTop + 2) / th * th;
            int top1 = ((this.fixedY >> 10) + this.boxBottom - 2) / th * th;
            int[] result = new int[]{0};
            if (left1 > this.map.widthPx()) {
                left1 = this.map.widthPx();
            }

            for (int row = top0; row <= top1; row += th) {
                if (this.sweepTiles(left0, row, left1, row, tw, 0, result)) {
                    this.velX = 0;
                    // The box's right edge is put one pixel before the tile's first column: a hit
                    // at 64 puts the edge at 63.
                    this.stepX = (result[0] - 1 << 10) - (this.fixedX + (this.boxRight << 10));
                    return true;
                }

                if (this.sweepSprites(left0, row, left1, row, tw, 0, result)) {
                    this.velX = 0;
                    this.stepX = result[0] - (this.fixedX + (this.boxRight << 10));
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * A zero step also runs the check, so a resting sprite tests the ground every tick. An upward
     * step only marks the sprite as airborne and keeps the previous value in wasVerticalActive.
     */
    public final boolean collideFloor() {
        if (this.stepY < 0) {
            this.wasVerticalActive = this.verticalActive;
            this.verticalActive = false;
            return false;
        } else {
            int tw = this.map.tileW;
            int th = this.map.tileH;
            // Columns use the destination x and are inset 2 pixels, so wall tiles beside the box
            // are not taken as floor.
            int left0 = ((this.fixedX + this.stepX >> 10) + this.boxLeft + 2) / tw * tw;
            int left1 = ((this.fixedX + this.stepX >> 10) + this.boxRight - 2) / tw * tw;
            int bottom0 = ((this.fixedY >> 10) + this.boxBottom) / th * th;
            int bottom1 = ((this.fixedY + this.stepY >> 10) + this.boxBottom) / th * th;
            this.wasVerticalActive = this.verticalActive;
            int[] result = new int[]{0};

            for (int col = left0; col <= left1; col += tw) {
                // hitsLedge gives subclasses a second kind of floor; in this class it never
                // reports one.
                if (this.sweepTiles(col, bottom0, col, bottom1, 0, th, result) || this.hitsLedge(col, bottom0, bottom1, th, result)) {
                    this.accelY = 0;
                    this.velY = 0;
                    // The box bottom is placed on the tile's top y. Tile floors and hitsLedge
                    // floors zero accelY, while sprite floors below keep gravity.
                    this.stepY = (result[0] << 10) - (this.fixedY + (this.boxBottom << 10));
                    this.verticalActive = true;
                    return true;
                }

                if (this.sweepSprites(col, bottom0, col, bottom1, 0, th, result)) {
                    this.accelY = this.gravity;
                    this.velY = 0;
                    this.stepY = result[0] - (this.fixedY + (this.boxBottom << 10));
                    this.verticalActive = true;
                    return true;
                }
            }

            // With no floor found, gravity becomes the acceleration again and the sprite counts as
            // airborne.
            this.accelY = this.gravity;
            this.verticalActive = false;
            return false;
        }
    }

    /**
     * Runs only while moving up. It sweeps each column upward from the current top edge to the
     * destination top edge.
     */
    public final boolean collideCeiling() {
        if (this.stepY >= 0) {
            return false;
        } else {
            int tw = this.map.tileW;
            int th = this.map.tileH;
            int left0 = ((this.fixedX + this.stepX >> 10) + this.boxLeft + 2) / tw * tw;
            int left1 = ((this.fixedX + this.stepX >> 10) + this.boxRight - 2) / tw * tw;
            int top0 = ((this.fixedY >> 10) + this.boxTop) / th * th;
            int top1 = ((this.fixedY + this.stepY >> 10) + this.boxTop) / th * th;
            int[] result = new int[]{0};

            for (int col = left0; col <= left1; col += tw) {
                if (this.sweepTiles(col, top0, col, top1, 0, -th, result)) {
                    this.velY = 0;
                    // On a hit, accelY is set to 3072, the same value readData and reset give
                    // gravity, so the fall starts at once.
                    this.accelY = 3072;
                    // The top edge is put one pixel below the tile's bottom: with th 16, a tile at
                    // 32 puts the top at 49.
                    this.stepY = (result[0] + th + 1 << 10) - (this.fixedY + (this.boxTop << 10));
                    return true;
                }

                if (this.sweepSprites(col, top0, col, top1, 0, -th, result)) {
                    this.velY = 0;
                    this.accelY = 3072;
                    this.stepY = result[0] - (this.fixedY + (this.boxTop << 10));
                    return true;
                }
            }

            this.accelY = this.gravity;
            return false;
        }
    }

    /**
     * Walks from the start to the end coordinate in steps of one tile and writes the first
     * position whose attribute is solid into result[0], in pixels. Horizontal sweeps read only y0,
     * and vertical sweeps read only x0.
     */
    public final boolean sweepTiles(int x0, int y0, int x1, int y1, int stepX, int stepY, int[] result) {
        int px;
        if (stepX != 0) {
            if (stepX < 0) {
                for (px = x0; px >= x1; px += stepX) {
                    if (this.isSolid(this.map.attrAt(px, y0))) {
                        result[0] = px;
                        return true;
                    }
                }
            } else {
                for (px = x0; px <= x1; px += stepX) {
                    if (this.isSolid(this.map.attrAt(px, y0))) {
                        result[0] = px;
                        return true;
                    }
                }
            }
        } else if (stepY < 0) {
            for (px = y0; px >= y1; px += stepY) {
                if (this.isSolid(this.map.attrAt(x0, px))) {
                    result[0] = px;
                    return true;
                }
            }
        } else {
            for (px = y0; px <= y1; px += stepY) {
                if (this.isSolid(this.map.attrAt(x0, px))) {
                    result[0] = px;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only attribute 1 blocks movement; subclasses can override this to change which tiles are
     * solid.
     */
    public boolean isSolid(int attr) {
        return attr == 1;
    }

    public final void startTimer(int ticks) {
        this.stampTime = MainCanvas.gameTicks;
        this.delayTicks = ticks;
    }

    /**
     * The comparison is strict, so startTimer(5) at tick 100 expires from tick 106 onward.
     */
    public final boolean timerExpired() {
        return MainCanvas.gameTicks - this.stampTime > this.delayTicks;
    }

    // wraps the x position into the map's looping range and shifts the camera by the same amount
    public final void wrapX() {
        // With start 100, end 260 and a position at pixel 300: (300 - 100) % 160 + 100 gives pixel
        // 140, and the camera moves back by the same amount so the sprite keeps its screen
        // position. The fractional part of fixedX is dropped.
        int cameraOffset = this.fixedX - this.camera.cameraX;
        int start = this.map.loopStartX;
        int span = this.map.loopEndX - this.map.loopStartX;
        this.fixedX = ((this.fixedX >> 10) - start) % span + start << 10;
        this.camera.cameraX = this.fixedX - cameraOffset;
    }

    /**
     * Reflects an angle in degrees for the sprite's flips: 30 becomes 150 with a horizontal flip,
     * 330 with a vertical flip and 210 with both.
     */
    public final int mirrorAngle(int angle) {
        int flipX = 0;
        int flipY = 0;
        if ((this.flags & Integer.MIN_VALUE) != 0) {
            flipX = 1;
        }
        if ((this.flags & 1073741824) != 0) {
            flipY = 1;
        }
        if (flipX == 0 && flipY == 0) {
            return angle;
        }
        if (flipX != 0 && flipY == 0) {
            return 180 - angle;
        }
        if (flipX == 0 && flipY != 0) {
            return 360 - angle;
        }
        return 180 + angle;
    }

    /**
     * The target is in the same fixed-point units as fixedX and fixedY.
     */
    public final void setTarget(int x, int y) {
        this.targetX = x;
        this.targetY = y;
    }

    /**
     * Does not move the sprite. It cuts velocity on each axis so that the next step lands exactly
     * on the target instead of overshooting: fixedX 1000, velX 300 and target 1200 give velX 200.
     * The result is true only once the position already equals the target.
     */
    public final boolean moveToTarget() {
        int px = this.fixedX;
        int py = this.fixedY;
        int vx = this.velX;
        int vy = this.velY;
        int nx = px + vx;
        if (vx >= 0) {
            if (nx >= this.targetX) {
                this.velX = this.targetX - this.fixedX;
            }
        } else if (nx <= this.targetX) {
            this.velX = this.targetX - this.fixedX;
        }

        int ny = py + vy;
        if (vy >= 0) {
            if (ny >= this.targetY) {
                this.velY = this.targetY - this.fixedY;
            }
        } else if (ny <= this.targetY) {
            this.velY = this.targetY - this.fixedY;
        }

        return this.fixedX == this.targetX && this.fixedY == this.targetY;
    }

    /**
     * Straight lines along an axis get the full speed. For diagonals, x gets the full speed and y
     * is scaled by dy/|dx|; if y would then exceed the speed, y is capped and x is rescaled. For
     * example, dx 10, dy 5 and speed 4 give (4, 2), and dx 2, dy 10 give velY 4 and velX 2*4/10 =
     * 0 by integer division.
     */
    public final void setVelocityToward(int srcX, int srcY, int tgtX, int tgtY, int speed) {
        int dx = tgtX - srcX;
        int dy = tgtY - srcY;
        if (dx == 0 && dy == 0) {
            this.velX = 0;
            this.velY = 0;
        } else if (dx == 0 && dy != 0) {
            this.velX = 0;
            if (dy > 0) {
                this.velY = speed;
            } else {
                this.velY = -speed;
            }
        } else if (dx != 0 && dy == 0) {
            this.velY = 0;
            if (dx > 0) {
                this.velX = speed;
            } else {
                this.velX = -speed;
            }
        } else {
            if (dx > 0) {
                this.velX = speed;
            } else {
                this.velX = -speed;
            }

            this.velY = dy * speed / Math.abs(dx);
            if (Math.abs(this.velY) > speed) {
                this.velY = this.velY / Math.abs(this.velY) * speed;
                this.velX = dx * Math.abs(this.velY) / Math.abs(dy);
            }
        }
    }

    public final int getLayer() {
        return 1;
    }

    /**
     * This counter is separate from the startTimer clock and never goes below zero.
     */
    public void reduceTimer(int amount) {
        this.timer -= amount;
        if (this.timer < 0) {
            this.timer = 0;
        }
    }

    public int getTimer() {
        return this.timer;
    }

    public void onTick() {
    }

    /**
     * Maps kind codes to category numbers; unlisted kinds get 0.
     */
    public final int getCategory() {
        switch (this.kind) {
            case 0:
                return 8;
            case 9:
            case 26:
            case 27:
            case 50:
            case 51:
            case 53:
                return 10;
            case 18:
                return 9;
            case 19:
            case 20:
            case 21:
            case 22:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * In this class it never reports a ledge, so falls are stopped only by solid tiles and
     * sprites.
     */
    public boolean hitsLedge(int x, int startY, int endY, int stepY, int[] result) {
        return false;
    }

    /**
     * Only ChaseEnemy and GameScene instances look for sprite obstacles; every other sprite gets
     * false. The result is in fixed point, unlike sweepTiles, so callers use it without shifting.
     * Going left it is one pixel (1024) right of the hit's box right edge, going right one pixel
     * left of its left edge, going up two pixels (2048) below its bottom, and going down at its
     * top.
     */
    public final boolean sweepSprites(int x0, int y0, int x1, int y1, int stepX, int stepY, int[] result) {
        if ((this instanceof ChaseEnemy) || (this instanceof GameScene)) {
            int centerX = this.fixedX >> 10;
            int centerY = this.fixedY >> 10;
            int velX = this.stepX >> 10;
            int velY = this.stepY >> 10;
            int px;
            if (stepX != 0 && stepY == 0) {
                if (stepX < 0) {
                    for (px = x0; px >= x1; px += stepX) {
                        Sprite2 hit;
                        // Until the stepped edge reaches the swept column, the probe sits at the
                        // destination centre; after that, it is placed so its leading edge lies on
                        // the column. Probes are taken one pixel above the centre.
                        if (centerX + this.boxLeft + velX > px) {
                            hit = this.findSpriteAt(centerX + velX, centerY - 1);
                        } else {
                            hit = this.findSpriteAt(px - this.boxLeft, centerY - 1);
                        }

                        if (hit != null) {
                            result[0] = hit.fixedX + (hit.boxRight << 10) + 1024;
                            return true;
                        }
                    }
                } else {
                    for (px = x0; px <= x1; px += stepX) {
                        Sprite2 hit;
                        if (centerX + this.boxRight + velX > px) {
                            hit = this.findSpriteAt(centerX + velX, centerY - 1);
                        } else {
                            hit = this.findSpriteAt(px - this.boxRight, centerY - 1);
                        }

                        if (hit != null) {
                            result[0] = hit.fixedX + (hit.boxLeft << 10) - 1024;
                            return true;
                        }
                    }
                }
            } else if (stepY < 0) {
                for (px = y0; px >= y1; px += stepY) {
                    int xCheck = x0 == centerX + this.stepX ? x0 : centerX + velX;
                    Sprite2 hit;
                    if (centerY + velY < px) {
                        hit = this.findSpriteAt(xCheck, centerY + velY);
                    } else {
                        hit = this.findSpriteAt(xCheck, px - this.boxTop);
                    }

                    if (hit != null) {
                        result[0] = hit.fixedY + (hit.boxBottom << 10) + 2048;
                        return true;
                    }
                }
            } else {
                for (px = y0; px <= y1; px += stepY) {
                    int xCheck = x0 == centerX + this.stepX ? x0 : centerX + velX;
                    Sprite2 hit;
                    if (centerY + this.boxBottom + velY > px) {
                        hit = this.findSpriteAt(xCheck, centerY + velY);
                    } else {
                        hit = this.findSpriteAt(xCheck, px - this.boxBottom);
                    }

                    if (hit != null) {
                        result[0] = hit.fixedY + (hit.boxTop << 10);
                        return true;
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Moves this sprite to the pixel point (cx, cy) for a moment so that overlapsSprite tests its
     * box there, then puts the position back on both return paths. It returns the first attached,
     * on-screen Runner in Level.sprites order, or null if there is none.
     */
    public final Sprite2 findSpriteAt(int cx, int cy) {
        int savedX = this.fixedX;
        int savedY = this.fixedY;
        this.fixedX = cx << 10;
        this.fixedY = cy << 10;

        for (int i = 0; i < Level.sprites.length; ++i) {
            if (Level.sprites[i] != null && Level.sprites[i].attached && Level.sprites[i].onScreen && Level.sprites[i] instanceof Runner && this.overlapsSprite(Level.sprites[i])) {
                this.fixedX = savedX;
                this.fixedY = savedY;
                return Level.sprites[i];
            }
        }

        this.fixedX = savedX;
        this.fixedY = savedY;
        return null;
    }
}
