package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A table of frame regions drawn from sheet images. Loaded sprites are cached by id and kept or
 * released by the same load states as FrameSet: state 1 is pinned, 0 is released by sweep.
 */
public abstract class Sprite {

    /**
     * Ids index cache and marks directly, so an id must be 0 to 55.
     */
    private static Sprite[] cache = new Sprite[56];
    private static int[] marks = new int[56];
    public short count;
    public int sheetCount;
    // Source x and y of each frame in the sheet.
    public short[] srcX;
    public short[] srcY;
    // Width and height of each frame.
    public short[] frameWidth;
    public short[] frameHeight;

    public static final Sprite get(int id) {
        return cache[id];
    }

    /**
     * Reads the frame table for id from the sprite archive once; later calls only re-mark it.
     */
    public static final Sprite load(int id, int state) {
        // The archive is read once per id, until sweep drops that id; after that the next load
        // reads it again.
        if (cache[id] == null) {
            cache[id] = SpriteSheet.load(Display2.openEntryStream("/res/sprite.bin", id), id);
        }
        touch(id, state);
        return cache[id];
    }

    public static final void touch(int id, int state) {
        // A mark of 1 is never changed by touch or clearMarks, so a pinned id survives every
        // sweep.
        if (marks[id] != 1) {
            marks[id] = state;
        }
    }

    /**
     * Usual order is clearMarks, then load or touch what is still needed, then sweep; whatever is
     * left at 0 gets released.
     */
    public static final void clearMarks() {
        for (int i = 0; i < marks.length; i++) {
            if (marks[i] != 1) {
                marks[i] = 0;
            }
        }
    }

    public static final void sweep() {
        for (int i = 0; i < cache.length; i++) {
            // Only loaded ids marked 0 are released. Any other non-zero state, such as the 2
            // TileMap uses, keeps the entry until clearMarks drops it back to 0.
            if (marks[i] == 0 && cache[i] != null) {
                cache[i].release();
                cache[i] = null;
            }
        }
    }

    /**
     * frame is a frame code with the flip bits of drawFrame, drawn from the first sheet.
     */
    public final void draw(Graphics g, int x, int y, int frame) {
        drawFrame(g, x, y, frame, 0, 0);
    }

    public final int getFrameWidth(int i) {
        return frameWidth[i];
    }

    public final int getFrameHeight(int i) {
        return frameHeight[i];
    }

    public abstract void drawFrame(Graphics g, int drawX, int drawY, int code, int sheet, int frameId2);

    public abstract void release();
}
