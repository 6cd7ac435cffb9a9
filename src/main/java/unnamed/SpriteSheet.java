package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite whose frames are regions of one or more shared sheet images.
 */
public final class SpriteSheet extends Sprite {

    // Transform codes for drawRegion, indexed as frameFlips[region rotation][flip state].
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
    private Image[] frames;


    private SpriteSheet() {
    }

    public final void drawFrame(Graphics g, int drawX, int drawY, int rotation, int sheet, int frameId2) {
        try {
            int flipState = 0;
            // Bit 31 and bit 15 cancel each other, as do bits 30 and 14, so setting both in a pair
            // means no flip.
            if ((((rotation >> 31) & 1) ^ ((rotation >> 15) & 1)) != 0) {
                flipState = 1;
            }
            if ((((rotation >> 30) & 1) ^ ((rotation >> 14) & 1)) != 0) {
                if (flipState > 0) {
                    flipState = 3;
                } else {
                    flipState = 2;
                }
            }

            int r2 = rotation;
            // Low 12 bits are the frame index; bits 12-13 choose one of four rotations, and
            // rotations 4096 and 12288 swap width and height.
            int id = rotation & 4095;
            short w = this.frameX[id];
            short h = this.frameY[id];
            int rotationState = 0;

            switch (r2 & 12288) {
                case 4096:
                    w = this.frameY[id];
                    h = this.frameX[id];
                    rotationState = frameFlips[3][flipState];
                    break;
                case 8192:
                    rotationState = frameFlips[2][flipState];
                    break;
                case 12288:
                    w = this.frameY[id];
                    h = this.frameX[id];
                    rotationState = frameFlips[1][flipState];
                    break;

                default:
                    rotationState = frameFlips[0][flipState];
                    break;
            }

            // With the high flip bits set, the draw point is moved back by the frame size so the
            // frame stays anchored at its original corner.
            if ((rotation & Integer.MIN_VALUE) != 0) {
                drawX -= w;
            }
            if ((rotation & 1073741824) != 0) {
                drawY -= h;
            }

            int imgWidth = frames[0].getWidth(); 
            int imgHeight = frames[0].getHeight();

            // Clamps the stored offset in place, so a frame reaching past the sheet edge is fixed
            // for good on its first draw.
            if (super.widths[id] + super.frameX[id] > imgWidth) {
                this.frameX[id] = (short) (imgWidth - super.widths[id]);
            }
            if (super.heights[id] + super.frameY[id] > imgHeight) {
                this.frameY[id] = (short) (imgHeight - super.heights[id]);
            }

            int y = drawY;
            int h2 = h;

            if (this.kind != 28) {
                int unused = 0;
                int unused2 = 0;
                // Clip height is kept inside rows 17 to 141 except for kind 28.
                if (drawY + h2 > 141) {
                    h2 -= (drawY + h2) - 141;
                }
                if (drawY < 17) {
                    h2 -= 17 - y;
                    y = 17;
                }
            }

            g.setClip(drawX, y, w, h2);
            // Anchor 20 is TOP|LEFT from the Graphics class.
            g.drawRegion(frames[sheet], super.widths[id], super.heights[id], super.frameX[id], super.frameY[id], rotationState, drawX, drawY, 20);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }


    public final void release() {
        widths = null;
        heights = null;
        frameX = null;
        frameY = null;
        for (int i = 0; i < frames.length; i++) {
            frames[i] = null;
        }
        frames = null;
    }


    /** Static factory that loads spritesheet-backed metadata from the package resource. */
    public static final Sprite load(InputStream in, int fileIndex) {
        SpriteSheet sprite = new SpriteSheet();
        try {
            // Record layout: kind byte, frame count, then per frame two shorts and two unsigned
            // bytes, then the sheet count.
            sprite.kind = (short) Display2.readByte(in);
            sprite.count = Display2.readShort(in);
            sprite.widths = new short[sprite.count];
            sprite.heights = new short[sprite.count];
            sprite.frameX = new short[sprite.count];
            sprite.frameY = new short[sprite.count];

            for (int i = 0; i < sprite.count; i++) {
                sprite.widths[i] = Display2.readShort(in);
                sprite.heights[i] = Display2.readShort(in);
                sprite.frameX[i] = (short) Display2.readByte(in);
                // Bytes are read as signed, so adding 256 restores 0-255.
                if (sprite.frameX[i] < 0) {
                    sprite.frameX[i] = (short) (sprite.frameX[i] + 256);
                }
                sprite.frameY[i] = (short) Display2.readByte(in);
                if (sprite.frameY[i] < 0) {
                    sprite.frameY[i] = (short) (sprite.frameY[i] + 256);
                }
            }

            sprite.type = Display2.readByte(in);

            short dstOffset = 0;
            short chunkSize = 0;
            byte[] tmp = null;

            sprite.frames = new Image[sprite.type];

            // Extra sheets each replace chunkSize bytes at dstOffset in the shared image data, so
            // imageData is changed in place and each image is decoded from the data as it stands
            // then.
            if (sprite.type > 1) {
                dstOffset = Display2.readShort(in);
                chunkSize = Display2.readShort(in);
            }

            byte[] imageData = Display2.loadEntry("/res/apng.bin", fileIndex);
            for (int i = 0; i < sprite.type; i++) {
                if (i > 0) {
                    if (tmp == null) {
                        tmp = new byte[chunkSize];
                    }
                    // A short read is not checked and leaves part of the chunk unchanged.
                    in.read(tmp);
                    System.arraycopy(tmp, 0, imageData, dstOffset, chunkSize);
                }
                sprite.frames[i] = Image.createImage(imageData, 0, imageData.length);
            }
            in.close();

            sprite.frames[0].getWidth();
            sprite.frames[0].getHeight();

            return sprite;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
