/*
 * Loads frame rectangles and one or more sheet images from a stream, and draws frames by code.
 * load reads a group byte, a frame count, then for each frame a source x and y and an unsigned
 * byte width and height, followed by a sheet count. Sheet 0 is decoded from an entry of
 * /res/apng.bin, and each further sheet overwrites one chunk of those bytes with stream data
 * before decoding again. drawFrame splits the code into a frame id, a region code in bits 12 and
 * 13 and flip bits, clips to the play band and draws the region; release drops all arrays.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite whose frames are regions of one or more shared sheet images.
 */
public final class SpriteSheet extends Sprite {

    // Transform codes for drawRegion, indexed as frameFlips[region code][flip state].
    // Flip state: 1 = bit 31 xor bit 15 of the frame code, 2 = bit 30 xor bit 14, 3 = both.
    public static final int[][] frameFlips = {
            {0, 2, 1, 3},
            {5, 4, 7, 6},
            {3, 1, 2, 0},
            {6, 7, 4, 5}
    };

    // Group id read from the file; 28 turns off clipping to the play area.
    private short kind;
    // Sheet images; later ones reuse the first image's data with one chunk replaced.
    private Image[] sheets;


    private SpriteSheet() {
    }

    public final void drawFrame(Graphics g, int drawX, int drawY, int code, int sheet, int frameId2) {
        try {
            int flipState = 0;
            if ((((code >> 31) & 1) ^ ((code >> 15) & 1)) != 0) {
                flipState = 1;
            }
            if ((((code >> 30) & 1) ^ ((code >> 14) & 1)) != 0) {
                if (flipState > 0) {
                    flipState = 3;
                } else {
                    flipState = 2;
                }
            }

            // For example code 4100 (4096 + 4) selects frame 4 with region code 4096, which swaps
            // width and height.
            int id = code & 4095;
            short w = this.frameWidth[id];
            short h = this.frameHeight[id];
            int transform = 0;

            switch (code & 12288) {
                case 4096:
                    w = this.frameHeight[id];
                    h = this.frameWidth[id];
                    transform = frameFlips[3][flipState];
                    break;
                case 8192:
                    transform = frameFlips[2][flipState];
                    break;
                case 12288:
                    w = this.frameHeight[id];
                    h = this.frameWidth[id];
                    transform = frameFlips[1][flipState];
                    break;

                default:
                    transform = frameFlips[0][flipState];
                    break;
            }

            // Bit 31 anchors the frame at its right edge and bit 30 at its bottom, shifting the
            // draw point by the size after any swap.
            if ((code & Integer.MIN_VALUE) != 0) {
                drawX -= w;
            }
            if ((code & 1073741824) != 0) {
                drawY -= h;
            }

            int imgWidth = sheets[0].getWidth(); 
            int imgHeight = sheets[0].getHeight();

            // Frames reaching past sheet 0's width or height are trimmed in place, so the stored
            // sizes change on the first draw; sheet 0's size is used for every sheet.
            if (super.srcX[id] + super.frameWidth[id] > imgWidth) {
                this.frameWidth[id] = (short) (imgWidth - super.srcX[id]);
            }
            if (super.srcY[id] + super.frameHeight[id] > imgHeight) {
                this.frameHeight[id] = (short) (imgHeight - super.srcY[id]);
            }

            int y = drawY;
            int h2 = h;

            // Outside group 28 the clip is cut to the band from y 17 to 141; for example drawY 10
            // with height 20 clips to y 17 with height 13.
            if (this.kind != 28) {
                if (drawY + h2 > 141) {
                    h2 -= (drawY + h2) - 141;
                }
                if (drawY < 17) {
                    h2 -= 17 - y;
                    y = 17;
                }
            }

            g.setClip(drawX, y, w, h2);
            g.drawRegion(sheets[sheet], super.srcX[id], super.srcY[id], super.frameWidth[id], super.frameHeight[id], transform, drawX, drawY, Graphics.LEFT | Graphics.TOP);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }


    public final void release() {
        srcX = null;
        srcY = null;
        frameWidth = null;
        frameHeight = null;
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = null;
        }
        sheets = null;
    }


    /** Static factory that loads spritesheet-backed metadata from the package resource. */
    public static final Sprite load(InputStream in, int fileIndex) {
        SpriteSheet sprite = new SpriteSheet();
        try {
            sprite.kind = (short) Display2.readByte(in);
            sprite.count = Display2.readShort(in);
            sprite.srcX = new short[sprite.count];
            sprite.srcY = new short[sprite.count];
            sprite.frameWidth = new short[sprite.count];
            sprite.frameHeight = new short[sprite.count];

            for (int i = 0; i < sprite.count; i++) {
                sprite.srcX[i] = Display2.readShort(in);
                sprite.srcY[i] = Display2.readShort(in);
                sprite.frameWidth[i] = (short) Display2.readByte(in);
                // Bytes are signed, so negative values get 256 added, giving widths and heights
                // from 0 to 255.
                if (sprite.frameWidth[i] < 0) {
                    sprite.frameWidth[i] = (short) (sprite.frameWidth[i] + 256);
                }
                sprite.frameHeight[i] = (short) Display2.readByte(in);
                if (sprite.frameHeight[i] < 0) {
                    sprite.frameHeight[i] = (short) (sprite.frameHeight[i] + 256);
                }
            }

            sprite.sheetCount = Display2.readByte(in);

            short dstOffset = 0;
            short chunkSize = 0;
            byte[] tmp = null;

            sprite.sheets = new Image[sprite.sheetCount];

            // The chunk offset and size are present in the stream only when there is more than one
            // sheet.
            if (sprite.sheetCount > 1) {
                dstOffset = Display2.readShort(in);
                chunkSize = Display2.readShort(in);
            }

            byte[] imageData = Display2.loadEntry("/res/apng.bin", fileIndex);
            for (int i = 0; i < sprite.sheetCount; i++) {
                if (i > 0) {
                    if (tmp == null) {
                        tmp = new byte[chunkSize];
                    }
                    in.read(tmp);
                    // The same imageData array is patched each time, so every later sheet is the
                    // previous bytes with that one chunk replaced at the shared offset.
                    System.arraycopy(tmp, 0, imageData, dstOffset, chunkSize);
                }
                sprite.sheets[i] = Image.createImage(imageData, 0, imageData.length);
            }
            in.close();

            return sprite;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
