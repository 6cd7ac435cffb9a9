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

    private static int[] loadStates;
    private static int[] loadVersions;
    private static FrameSet[] cache = new FrameSet[56];
    private short frameCount;
    private short[] partCounts;
    private short[][] partIds;
    private byte[][] partDx;
    private byte[][] partDy;
    public short spriteCount;
    private short[] frameSizes;
    private short[][] frameParts;
    public byte[] spriteDx;
    public byte[] spriteDy;
    public byte[] spriteSrcX;
    public byte[] spriteSrcY;
    public byte[] spriteWidth;
    public byte[] spriteHeight;
    public byte[] spriteClipX;
    public byte[] spriteClipY;
    public short boundsX;
    public short boundsY;
    public short boundsWidth;
    public short boundsHeight;
    private short dataId;
    private Sprite palette;

    static {
        loadStates = new int[56];
        loadVersions = new int[56];
    }

    private FrameSet() {
    }

    /**
     * Indexed by the same value drawFrame masks to its low 16 bits; valid range is 0 to
     * spriteCount - 1.
     */
    public final short getFrameSize(int frameIndex) {
        return this.frameSizes[frameIndex];
    }

    public final void drawFrame(Graphics graphics, int x, int y, int frameId, int transform, int size) {
        // Flip bits are kept in place rather than shifted to booleans so they can be OR-ed
        // straight into each part's id below.
        int flipH = frameId & 0x80000000;
        int flipV = frameId & 0x40000000;
        // The low 16 bits select the frameParts row; transform then picks which frame of that row
        // is drawn, so transform must be below getFrameSize(frameId & 0xFFFF).
        int frameIndex = frameParts[frameId & 0xFFFF][transform];
        int partCount = partCounts[frameIndex];
        try {
            for (int part = 0; part < partCount; ++part) {
                // Only the low 24 bits of a part id reach the sprite table; since ids are shorts,
                // negative ids sign-extend and keep bits 16 to 23 set.
                int spriteId = partIds[frameIndex][part] & 0xFFFFFF;
                int dx = partDx[frameIndex][part];
                if (flipH != 0) {
                    // Mirroring a part's offset keeps the composed frame symmetric about the
                    // anchor when the whole frame is flipped.
                    dx = -dx;
                }

                int dy = partDy[frameIndex][part];
                if (flipV != 0) {
                    dy = -dy;
                }

                // Each part is drawn through the shared Sprite, carrying the same flip bits as the
                // whole frame.
                palette.drawFrame(graphics, x + dx, y + dy, spriteId | flipH | flipV, size, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * State 1 entries are pinned: they survive every reset and are never released by
     * releaseUnused.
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
            // Only entries reset to 0 and not requested again since are released; call
            // resetLoadStates first, then re-request what is still needed.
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
     * After this the instance cannot be drawn; the caller must also drop it from the cache, as
     * releaseUnused does.
     */
    public final void unload() {
        spriteDx = null;
        spriteDy = null;
        spriteSrcX = null;
        spriteSrcY = null;

        for (int i = 0; i < frameParts.length; i++) {
            frameParts[i] = null;
        }

        frameParts = null;

        for (int i = 0; i < partIds.length; i++) {
            partIds[i] = null;
            partDx[i] = null;
            partDy[i] = null;
        }

        partIds = null;
        partDx = null;
        partDy = null;
        partCounts = null;
        frameSizes = null;
        palette = null;
    }

    /**
     * Returns null for ids not yet loaded or already released.
     */
    public static final FrameSet get(int id) {
        return cache[id];
    }

    /**
     * Records the requested load state and forwards version tracking to the
     * shared {@code Sprite} helper.
     */
    public static final void setLoadState(int id, int state) {
        // A pinned state of 1 is never downgraded, yet the version is still forwarded so Sprite
        // sees the request.
        if (loadStates[id] != 1) {
            loadStates[id] = state;
        }

        // Requires cache[id] to be loaded; calling this for an unloaded id throws
        // NullPointerException.
        loadVersions[id] = cache[id].dataId;
        Sprite.touch(loadVersions[id], state);
    }

    /**
     * Loads a {@link FrameSet} from the binary resource at {@code id}.
     */
    public static final FrameSet loadFrameSet(int id, int state) {
        // A cache hit re-requests the existing data with the new state instead of reading the
        // resource again.
        if (cache[id] != null) {
            setLoadState(id, state);
            return cache[id];
        } else {
            FrameSet frameSet = new FrameSet();

            try {
                InputStream resource = Display2.openEntryStream("/res/a.bin", id);
                // The first byte is skipped; the second is the dataId naming the Sprite data this
                // set draws with.
                Display2.readByte(resource);
                frameSet.dataId = (short) Display2.readByte(resource);
                loadVersions[id] = frameSet.dataId;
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

                    // Record layout per part: short sprite id, then signed byte dx and dy.
                    for (int part = 0; part < frameSet.partCounts[frame]; ++part) {
                        frameSet.partIds[frame][part] = Display2.readShort(resource);
                        frameSet.partDx[frame][part] = Display2.readByte(resource);
                        frameSet.partDy[frame][part] = Display2.readByte(resource);
                    }
                }

                frameSet.spriteCount = Display2.readShort(resource);
                frameSet.spriteDx = new byte[frameSet.spriteCount];
                frameSet.spriteDy = new byte[frameSet.spriteCount];
                frameSet.spriteSrcX = new byte[frameSet.spriteCount];
                frameSet.spriteSrcY = new byte[frameSet.spriteCount];
                frameSet.spriteWidth = new byte[frameSet.spriteCount];
                frameSet.spriteHeight = new byte[frameSet.spriteCount];
                frameSet.spriteClipX = new byte[frameSet.spriteCount];
                frameSet.spriteClipY = new byte[frameSet.spriteCount];
                frameSet.frameSizes = new short[frameSet.spriteCount];
                frameSet.frameParts = new short[frameSet.spriteCount][];

                for (int spriteX = 0; spriteX < frameSet.spriteCount; ++spriteX) {
                    frameSet.spriteDx[spriteX] = Display2.readByte(resource);
                    frameSet.spriteDy[spriteX] = Display2.readByte(resource);
                    frameSet.spriteSrcX[spriteX] = Display2.readByte(resource);
                    frameSet.spriteSrcY[spriteX] = Display2.readByte(resource);
                    byte hasClip;
                    // A zero or negative flag byte means no clip record follows, so the four clip
                    // fields are zero and the stream stays aligned.
                    if ((hasClip = Display2.readByte(resource)) > 0) {
                        frameSet.spriteWidth[spriteX] = Display2.readByte(resource);
                        frameSet.spriteHeight[spriteX] = Display2.readByte(resource);
                        frameSet.spriteClipX[spriteX] = Display2.readByte(resource);
                        frameSet.spriteClipY[spriteX] = Display2.readByte(resource);
                    } else {
                        frameSet.spriteWidth[spriteX] = 0;
                        frameSet.spriteHeight[spriteX] = 0;
                        frameSet.spriteClipX[spriteX] = 0;
                        frameSet.spriteClipY[spriteX] = 0;
                    }

                    frameSet.frameSizes[spriteX] = Display2.readShort(resource);
                    frameSet.frameParts[spriteX] = new short[frameSet.frameSizes[spriteX]];

                    for (int partX = 0; partX < frameSet.frameSizes[spriteX]; ++partX) {
                        // Entries are stored as unsigned bytes: a read of -1 becomes 255, giving
                        // indices 0 to 255 into partCounts.
                        frameSet.frameParts[spriteX][partX] = (short) Display2.readByte(resource);
                        if (frameSet.frameParts[spriteX][partX] < 0) {
                            frameSet.frameParts[spriteX][partX] += 256;
                        }
                    }
                }

                frameSet.boundsX = Display2.readShort(resource);
                frameSet.boundsY = Display2.readShort(resource);
                frameSet.boundsWidth = Display2.readShort(resource);
                frameSet.boundsHeight = Display2.readShort(resource);
                // Cached before Sprite.load, so a failure there still leaves this set in the cache
                // though null is returned.
                cache[id] = frameSet;
                resource.close();
                frameSet.palette = Sprite.load(frameSet.dataId, state);
                loadStates[id] = state;
                loadVersions[id] = frameSet.dataId;
                return frameSet;
            } catch (Exception e) {
                e.printStackTrace();
                // Any read error yields null; callers must check before drawing.
                return null;
            }
        }
    }
}
