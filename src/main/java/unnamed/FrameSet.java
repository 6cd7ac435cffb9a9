/*
 * Animation data for one sprite sheet, read from entries of a packed resource and cached by id in
 * a 56-slot table. loadFrameSet parses an entry into frames, each made of offset parts, and into
 * animations that list frame indices along with per-animation boxes; it then loads the Sprite that
 * draws the parts. drawFrame walks the parts of one animation frame and hands each to that Sprite
 * with its offsets mirrored as requested. A per-id load state lets a caller sweep the cache.
 * resetLoadStates clears states, loading or setLoadState marks the sets still wanted, and
 * releaseUnused unloads those left at 0.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Animation frame data describing which sprites compose each animation frame.
 * <p>
 * Each frame is built from several sprite “parts”, each stored as an index into
 * the sprite table used by {@link Sprite}. Flip flags are passed in the frame id
 * given to {@link #drawFrame} (bit 31 for horizontal, bit 30 for vertical).
 * </p>
 */
public final class FrameSet {

    /**
     * Load state for each id. resetLoadStates and setLoadState never change a state of 1; a cached
     * set at state 0 is unloaded by releaseUnused.
     */
    private static int[] loadStates;
    /**
     * The spriteId recorded for each id, or -1 after resetLoadStates clears an entry whose state
     * is not 1.
     */
    private static int[] loadVersions;
    private static FrameSet[] cache = new FrameSet[56];
    private short frameCount;
    /**
     * For each frame, the number of its parts; each part's sprite region is in partIds and its
     * pixel offset is in partDx and partDy.
     */
    private short[] partCounts;
    private short[][] partIds;
    private byte[][] partDx;
    private byte[][] partDy;
    public short animationCount;
    private short[] animationLengths;
    /**
     * For each animation, the frame indices it plays; each was stored as an unsigned byte, so
     * values run from 0 to 255.
     */
    private short[][] animationFrames;
    /**
     * Box edges for each animation, read as signed bytes in the order left, right, top, bottom.
     */
    public byte[] boxLeft;
    public byte[] boxRight;
    public byte[] boxTop;
    public byte[] boxBottom;
    /**
     * Clip data for each animation; all four values stay 0 when the resource's flag byte for that
     * animation is not positive.
     */
    public byte[] spriteWidth;
    public byte[] spriteHeight;
    public byte[] spriteClipX;
    public byte[] spriteClipY;
    /**
     * Extents for the whole set, read from the last four shorts of the entry.
     */
    public short extentLeft;
    public short extentRight;
    public short extentTop;
    public short extentBottom;
    /**
     * Id given to Sprite.load and Sprite.touch, and also copied into loadVersions.
     */
    private short spriteId;
    private Sprite sprite;

    static {
        loadStates = new int[56];
        loadVersions = new int[56];
    }

    private FrameSet() {
    }

    /**
     * Indexed by the same value drawFrame masks to its low 16 bits; valid range is 0 to
     * animationCount - 1.
     */
    public final short getAnimationLength(int animation) {
        return this.animationLengths[animation];
    }

    /**
     * Draws the animation chosen by flags & 0xFFFF at the given frame index; (x, y) is the anchor
     * that each part's offset is added to. Bits 31 and 30 mirror the offsets and are also passed
     * on to Sprite, so flipped drawing needs no separate data. Example: a part with dx 5 and bit
     * 31 set is drawn at x - 5.
     */
    public final void drawFrame(Graphics graphics, int x, int y, int flags, int frame, int sheet) {
        int flipH = flags & 0x80000000;
        int flipV = flags & 0x40000000;
        // The low 16 bits select the animationFrames row; frame then picks which frame of that row
        // is drawn, so frame must be below getAnimationLength(flags & 0xFFFF).
        int frameIndex = animationFrames[flags & 0xFFFF][frame];
        int partCount = partCounts[frameIndex];
        try {
            for (int part = 0; part < partCount; ++part) {
                // The part id is masked to its low 24 bits, which leaves the top bits free for the
                // flip flags ORed in below.
                int region = partIds[frameIndex][part] & 0xFFFFFF;
                int dx = partDx[frameIndex][part];
                if (flipH != 0) {
                    dx = -dx;
                }

                int dy = partDy[frameIndex][part];
                if (flipV != 0) {
                    dy = -dy;
                }

                sprite.drawFrame(graphics, x + dx, y + dy, region | flipH | flipV, sheet, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Ids with state 1 are left untouched. Every other id goes back to state 0 with version -1, so
     * releaseUnused frees it unless it is loaded or marked again first.
     */
    public static final void resetLoadStates() {
        for (int i = 0; i < loadStates.length; i++) {
            if (loadStates[i] != 1) {
                loadStates[i] = 0;
                loadVersions[i] = -1;
            }
        }
    }

    public static final void releaseUnused() {
        for (int i = 0; i < loadStates.length; i++) {
            // Only cached entries at state 0 are unloaded. Clearing the slot makes the next
            // loadFrameSet for that id read the resource again.
            if (loadStates[i] == 0 && cache[i] != null) {
                cache[i].unload();
                cache[i] = null;
            }
        }
    }

    /**
     * Returns true when the cached load state matches the provided version.
     */
    public static final boolean hasLoadState(int id, int version) {
        return loadStates[id] == version;
    }

    /**
     * Drops every parsed array and the Sprite reference, so drawFrame and getAnimationLength can
     * no longer run on this object; animationCount, the extents and the clip arrays are kept.
     */
    public final void unload() {
        boxLeft = null;
        boxRight = null;
        boxTop = null;
        boxBottom = null;

        for (int i = 0; i < animationFrames.length; i++) {
            animationFrames[i] = null;
        }

        animationFrames = null;

        for (int i = 0; i < partIds.length; i++) {
            partIds[i] = null;
            partDx[i] = null;
            partDy[i] = null;
        }

        partIds = null;
        partDx = null;
        partDy = null;
        partCounts = null;
        animationLengths = null;
        sprite = null;
    }

    public static final FrameSet get(int id) {
        return cache[id];
    }

    /**
     * Records the requested load state and forwards version tracking to the
     * shared {@code Sprite} helper.
     */
    public static final void setLoadState(int id, int state) {
        // A state of 1 is kept over any later request. cache[id] must already hold a set, because
        // it is read here without a check.
        if (loadStates[id] != 1) {
            loadStates[id] = state;
        }

        loadVersions[id] = cache[id].spriteId;
        Sprite.touch(loadVersions[id], state);
    }

    /**
     * Loads a {@link FrameSet} from the binary resource at {@code id}.
     */
    public static final FrameSet loadFrameSet(int id, int state) {
        // A cached set is reused: only its state and version are refreshed, and the resource is
        // not opened again.
        if (cache[id] != null) {
            setLoadState(id, state);
            return cache[id];
        } else {
            FrameSet frameSet = new FrameSet();

            try {
                InputStream resource = Display2.openEntryStream("/res/a.bin", id);
                // The first byte is skipped; the second is the spriteId naming the Sprite data this
                // set draws with.
                Display2.readByte(resource);
                frameSet.spriteId = (short) Display2.readByte(resource);
                loadVersions[id] = frameSet.spriteId;
                // Frame table: a count, then for each frame a part count and, for each part, a
                // short id plus signed byte x and y offsets.
                frameSet.frameCount = Display2.readShort(resource);
                frameSet.partCounts = new short[frameSet.frameCount];
                frameSet.partIds = new short[frameSet.frameCount][];
                frameSet.partDx = new byte[frameSet.frameCount][];
                frameSet.partDy = new byte[frameSet.frameCount][];

                for (int frame = 0; frame < frameSet.frameCount; ++frame) {
                    frameSet.partCounts[frame] = Display2.readShort(resource);
                    frameSet.partIds[frame] = new short[frameSet.partCounts[frame]];
                    frameSet.partDx[frame] = new byte[frameSet.partCounts[frame]];
                    frameSet.partDy[frame] = new byte[frameSet.partCounts[frame]];

                    for (int part = 0; part < frameSet.partCounts[frame]; ++part) {
                        frameSet.partIds[frame][part] = Display2.readShort(resource);
                        frameSet.partDx[frame][part] = Display2.readByte(resource);
                        frameSet.partDy[frame][part] = Display2.readByte(resource);
                    }
                }

                // Animation table: a count, then for each animation four box bytes, a clip flag
                // with four optional clip bytes, a short length, and that many frame bytes.
                frameSet.animationCount = Display2.readShort(resource);
                frameSet.boxLeft = new byte[frameSet.animationCount];
                frameSet.boxRight = new byte[frameSet.animationCount];
                frameSet.boxTop = new byte[frameSet.animationCount];
                frameSet.boxBottom = new byte[frameSet.animationCount];
                frameSet.spriteWidth = new byte[frameSet.animationCount];
                frameSet.spriteHeight = new byte[frameSet.animationCount];
                frameSet.spriteClipX = new byte[frameSet.animationCount];
                frameSet.spriteClipY = new byte[frameSet.animationCount];
                frameSet.animationLengths = new short[frameSet.animationCount];
                frameSet.animationFrames = new short[frameSet.animationCount][];

                for (int anim = 0; anim < frameSet.animationCount; ++anim) {
                    frameSet.boxLeft[anim] = Display2.readByte(resource);
                    frameSet.boxRight[anim] = Display2.readByte(resource);
                    frameSet.boxTop[anim] = Display2.readByte(resource);
                    frameSet.boxBottom[anim] = Display2.readByte(resource);
                    byte hasClip;
                    if ((hasClip = Display2.readByte(resource)) > 0) {
                        frameSet.spriteWidth[anim] = Display2.readByte(resource);
                        frameSet.spriteHeight[anim] = Display2.readByte(resource);
                        frameSet.spriteClipX[anim] = Display2.readByte(resource);
                        frameSet.spriteClipY[anim] = Display2.readByte(resource);
                    } else {
                        frameSet.spriteWidth[anim] = 0;
                        frameSet.spriteHeight[anim] = 0;
                        frameSet.spriteClipX[anim] = 0;
                        frameSet.spriteClipY[anim] = 0;
                    }

                    frameSet.animationLengths[anim] = Display2.readShort(resource);
                    frameSet.animationFrames[anim] = new short[frameSet.animationLengths[anim]];

                    for (int partX = 0; partX < frameSet.animationLengths[anim]; ++partX) {
                        // Frame indices are unsigned, so a byte read as -1 becomes 255 and an
                        // animation can refer to up to 256 frames.
                        frameSet.animationFrames[anim][partX] = (short) Display2.readByte(resource);
                        if (frameSet.animationFrames[anim][partX] < 0) {
                            frameSet.animationFrames[anim][partX] += 256;
                        }
                    }
                }

                frameSet.extentLeft = Display2.readShort(resource);
                frameSet.extentRight = Display2.readShort(resource);
                frameSet.extentTop = Display2.readShort(resource);
                frameSet.extentBottom = Display2.readShort(resource);
                // The set enters the cache before its Sprite is loaded, and its state is recorded
                // only after Sprite.load returns.
                cache[id] = frameSet;
                resource.close();
                frameSet.sprite = Sprite.load(frameSet.spriteId, state);
                loadStates[id] = state;
                loadVersions[id] = frameSet.spriteId;
                return frameSet;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
