package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile layer of a stage, read from /res/map.bin: byte tile width, byte tile height, short
 * columns, short rows, then one byte a cell, row by row. A cell's byte is its attribute (0 empty,
 * 1 solid, 2 ledge) and picks its picture: region seed + attribute of the stage's tile Sprite.
 */
public final class TileMap {

    public int tileW;
    public int tileH;
    public boolean wrap;
    public int loopStartX;
    public int loopEndX;
    private int cols;
    private int rows;
    private byte[] cells;
    private Sprite tiles;
    private int firstRegion;
    private int viewW;
    private int viewH;
    private int viewX;
    private int viewY;
    private Image buffer;
    private boolean dirty = true;

    public TileMap(int viewW, int viewH) {
        this.viewW = viewW;
        this.viewH = viewH;
    }

    /**
     * header 2 means the stage names a tile Sprite in sheetId; otherwise tiles are flat colours.
     */
    public final void load(int mapKind, int sheetId, int header, int seed) throws Exception {
        InputStream in = Display2.openEntryStream("/res/map.bin", mapKind);
        tileW = in.read();
        tileH = in.read();
        cols = Display2.readShort(in);
        rows = Display2.readShort(in);
        cells = new byte[cols * rows];
        in.read(cells);
        in.close();
        // State 2 keeps the tile Sprite through sweep, until a later clearMarks resets it to 0.
        tiles = header == 2 ? Sprite.load(sheetId, 2) : null;
        // A cell's picture is region seed + attribute, so with seed 40 a solid cell draws region
        // 41.
        firstRegion = seed;
        dirty = true;
    }

    public final int widthPx() {
        return cols * tileW;
    }

    public final int heightPx() {
        return rows * tileH;
    }

    private int wrapped(int px) {
        if (wrap && px >= loopEndX) {
            // Only x at or past loopEndX folds back into the loop; x below loopStartX is left
            // alone. For example, start 100 and end 300 map x 350 to (250 % 200) + 100 = 150.
            return (px - loopStartX) % (loopEndX - loopStartX) + loopStartX;
        }
        return px;
    }

    public final int attrAt(int px, int py) {
        px = wrapped(px);
        // Anything outside the map reads as empty, attribute 0.
        if (px < 0 || py < 0 || px >= widthPx() || py >= heightPx()) {
            return 0;
        }
        // Cells are row by row. With 16 px tiles and 40 columns, px 40 and py 35 give cell 2 * 40
        // + 2 = 82.
        return cells[py / tileH * cols + px / tileW];
    }

    public final void setView(int x, int y) {
        // Only a real move marks the buffer dirty, so a still view reuses the last rendered
        // buffer.
        if (x != viewX || y != viewY) {
            viewX = x;
            viewY = y;
            dirty = true;
        }
    }

    public final void resetClip() {
        dirty = true;
    }

    /**
     * Every loop setting change redraws, since attrAt now reads wrapped cells.
     */
    public final void wrapOn(int startX, int endX, int speed) {
        loopStartX = startX;
        loopEndX = endX;
        wrap = true;
        dirty = true;
    }

    public final void wrapOff() {
        wrap = false;
        dirty = true;
    }

    /**
     * Draws the view into the play area, y 17 to 141, redrawing the buffer only after a change.
     */
    public final void paint(Graphics g) {
        if (buffer == null) {
            // Buffer rows match screen rows 0 to 141, so tiles are drawn at their screen y.
            buffer = Image.createImage(viewW, viewH + 17);
        }
        if (dirty) {
            Graphics bg = buffer.getGraphics();
            bg.setColor(0);
            // Only the play area below row 17 is cleared; buffer rows above it are never drawn.
            bg.fillRect(0, 17, viewW, viewH);
            // Each loop starts at the tile edge at or before the view's edge so a partly visible
            // first tile is drawn. For example, viewX 37 with 16 px tiles starts at 32 and draws
            // at x -5.
            for (int y = viewY / tileH * tileH; y < viewY + viewH; y += tileH) {
                for (int x = viewX / tileW * tileW; x < viewX + viewW; x += tileW) {
                    int attr = attrAt(x, y);
                    if (tiles != null) {
                        // With a tile Sprite every cell is drawn, empty ones included, using
                        // region seed + 0.
                        tiles.draw(bg, x - viewX, y - viewY + 17, firstRegion + attr);
                    } else if (attr != 0) {
                        bg.setColor(attr == 1 ? 0x806040 : 0x40A040);
                        bg.fillRect(x - viewX, y - viewY + 17, tileW, tileH);
                    }
                }
            }
            dirty = false;
        }
        // The clip is left set to the play area for whatever paints after this.
        g.setClip(0, 17, viewW, viewH);
        g.drawRegion(buffer, 0, 17, viewW, viewH, 0, 0, 17, Graphics.TOP | Graphics.LEFT);
    }

    public final void release() {
        cells = null;
        buffer = null;
        tiles = null;
    }
}
