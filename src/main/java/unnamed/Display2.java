/*
 * Static helpers for a MIDP game, all sharing class-wide state. Packed resource files hold a
 * 4-byte little-endian entry count, then a table of 4-byte offsets counted from the end of that
 * table, then the entry bytes. loadEntry and openEntryStream find an entry, and the image, text
 * and line loaders decode it. Sounds are MIDI players built from entries of /res/sound.bin, and a
 * small byte array mirrors the first record of an RMS store. allocRecord must run before any
 * record access and before playSound, which reads record byte 1; loadSounds must run before any
 * player call.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Display2
{
    // 随机数
    private static Random random = new Random();
    
    // 1字节、2字节、4字节缓冲区
    private static byte[] oneByteBuf=new byte[1];
    private static byte[] twoByteBuf=new byte[2];
    private static byte[] fourByteBuf=new byte[4];

    // 音效
    private static Player[] players;
    /**
     * Index in players of the last one started, or -1 when none has been; isPlaying and isPaused
     * test it before indexing.
     */
    private static int currentPlayer = -1;
    /**
     * Level from 0 to 100, handed to VolumeControl each time playSound starts a player.
     */
    public static int volume = 100;
    
    // 记录
    private static byte[] recordData;
    private static int recordSize;
    
    static {
        // Replaces the default seed with the current time in milliseconds.
        random.setSeed(System.currentTimeMillis());
    }
    
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private Display2() {
    }
    
    /**
     * Folds the sign away and takes the remainder by n+1, giving 0 to n inclusive. Example: n = 5
     * and nextInt gives -17, so r becomes 17 and 17 % 6 = 5.
     */
    public static final int randomInt(int n) throws IllegalArgumentException {
        if (n <= 0) throw new IllegalArgumentException();
        int r = random.nextInt();
        if (r < 0) r = -r;
        return r % (n + 1);
    }
    
    /**
     * The sign of nextInt is kept, and Java's % keeps the dividend's sign, so the result runs from
     * -n to n. Example: n = 3 and r = -10 give -10 % 4 = -2.
     */
    public static final int randomSigned(int n) throws IllegalArgumentException {
        if (n <= 0) throw new IllegalArgumentException();
        int r = random.nextInt();
        return r % (n + 1);
    }
    
    /**
     * Returns a value from a to b inclusive; a equal to b gives a. Example: a = 2, b = 5 and |r| =
     * 11 give 11 % 4 = 3, so the result is 5.
     */
    public static final int randomInRange(int a, int b) throws IllegalArgumentException {
        if (b < a) throw new IllegalArgumentException();
        return a + Math.abs(random.nextInt()) % (b - a + 1);
    }
    
    public static final byte readByte(InputStream is) throws IOException {
        is.read(oneByteBuf);
        return oneByteBuf[0];
    }
    
    public static final short readShort(InputStream is) throws IOException {
        is.read(twoByteBuf);
        // Little-endian: the second byte is the high half. Example: bytes 0x34, 0x12 give 0x1234.
        return (short) ((twoByteBuf[1] << 8) | (twoByteBuf[0] & 0x000000FF));
    }
    
    /**
     * Decodes len little-endian bytes from start as a signed value. Only the last, most
     * significant byte is left unmasked, so its sign spreads through the upper bits. Example:
     * bytes 0x00, 0x80 with len 2 give -32768, and 0xFF, 0x7F give 32767.
     */
    public static final int bytesToInt(byte datas[], int start, int len) {
        int ret = 0;
        for (int i = len - 1; i >= 0; --i) {
            ret <<= 8;
            if (i == len - 1)
                ret |= datas[i + start];
            else
                ret |= (datas[i + start] & 0xFF);
        }
        return ret;
    }
    
    public static final Image loadImage(String sourceName, int index) {
        byte[] buf = loadEntry(sourceName, index);
        Image img = Image.createImage(buf, 0, buf.length);
        // Drops the encoded bytes and requests a collection, since the Image now holds the decoded
        // pixels.
        buf = null;
        System.gc();
        return img;
    }
    
    public static final String loadText(String sourceName, int index) {
        String str = null;
        byte[] buf = loadEntry(sourceName, index);
        // The entry is read as 2-byte little-endian units with the first unit skipped, so an
        // 8-byte entry gives 3 chars from units 1 to 3. The cast to char keeps the low 16 bits, so
        // units that decode as negative still map to their code unit.
        char[] chars = new char[(buf.length / 2 - 1)];
        for (int i = 1; i < buf.length / 2; ++i)
            chars[i - 1] = (char) bytesToInt(buf, i * 2, 2);
        str = new String(chars);
        buf = null;
        System.gc();
        return str;
    }
    
    /**
     * Header: bytes 0-1 go to info[0] as a signed short, bytes 2 to 5 go to info[1] to info[4] as
     * signed bytes, and bytes 6-7 hold the text length in bytes. info needs at least five slots. A
     * missing entry returns null and leaves info untouched.
     */
    public static final String loadTextWithHeader(String sourceName, int index, int info[]) {
        String str = null;
        byte[] buf = loadEntry(sourceName, index);
        if (buf != null) {
            info[0] = bytesToInt(buf, 0, 2);
            info[1] = bytesToInt(buf, 2, 1);
            info[2] = bytesToInt(buf, 3, 1);
            info[3] = bytesToInt(buf, 4, 1);
            info[4] = bytesToInt(buf, 5, 1);
            // Byte length of the text that follows the 8-byte header.
            int len = bytesToInt(buf, 6, 2) / 2;
            char[] chars = new char[len];
            // Example: a stored length of 10 gives 5 chars, read from bytes 8 to 17.
            for (int i = 0; i < len; ++i)
                chars[i] = (char) bytesToInt(buf, i * 2 + 8, 2);
            str = new String(chars);
            buf = null;
            System.gc();
        }
        return str;
    }
    
    /**
     * Returns a stream left at the start of the entry; the caller owns it and must close it. Every
     * offset is read even after the match, so skip counts from the end of the table. An index
     * outside the table leaves offset 0, the first data byte. On any exception the result is null.
     */
    public static final InputStream openEntryStream(String name, int index) {
        InputStream is = null;
        try {
            int offset = 0;
            is = name.getClass().getResourceAsStream(name);
            is.read(fourByteBuf);
            int count = bytesToInt(fourByteBuf, 0, 4);
            for (int i = 0; i < count; ++i) {
                is.read(fourByteBuf);
                if (i == index) offset = bytesToInt(fourByteBuf, 0, 4);
            }
            is.skip(offset);
        }
        catch (Exception e) {
            e.printStackTrace();
            is = null;
        }
        return is;
    }
    
    /**
     * Lines end in "\r\n": head jumps 2 past each '\r' and '\n' is never counted. The last char
     * closes the final line, unless it is a '\n' (that of a closing "\r\n"). A 2-byte entry gives
     * an empty array.
     */
    public static final String[] loadLines(int index, String filePath) {
        byte[] buf = loadEntry(filePath, index);
        if (buf != null) {
            char[] chars = new char[(buf.length / 2 - 1)];
            for (int i = 1; i < buf.length / 2; ++i)
                chars[i - 1] = (char) bytesToInt(buf, i * 2, 2);
            // The first pass counts lines so the array is sized exactly, using the same test as
            // the second pass. Example: "ab\r\ncd" gives count 2 and the lines "ab" and "cd".
            int count = 0;
            for (int i = 0; i < chars.length; ++i)
                if (chars[i] == '\r' || i == chars.length - 1 && chars[i] != '\n') ++count;
            String[] lines = new String[count];
            int head = 0, len = 0;
            for (int i = 0, k = 0; i < chars.length; ++i)
                if (chars[i] == '\r' || i == chars.length - 1 && chars[i] != '\n') {
                    // The else branch never counts the last char, so it is added here before the
                    // final line is cut.
                    if (i == chars.length - 1) ++len;
                    lines[k++] = new String(chars, head, len);
                    head = i + 2;
                    len = 0;
                } else if (chars[i] != '\n') ++len;
            return lines;
        }
        return null;
    }
    
    /**
     * Size is the next table offset minus this one, so the table needs one offset past the final
     * entry; asking for the last table slot gives an empty array. Any exception, including a
     * missing resource, gives null.
     */
    public static final byte[] loadEntry(String sourceName, int index) {
        byte[] buf = null;
        try {
            int offset = 0, size = 0;
            InputStream is = sourceName.getClass().getResourceAsStream(sourceName);
            // Read entry count.
            is.read(fourByteBuf);
            int count = bytesToInt(fourByteBuf, 0, 4);
            // Read offset table.
            for (int i = 0; i < count; ++i) {
                is.read(fourByteBuf);
                if (i == index) offset = bytesToInt(fourByteBuf, 0, 4);
                else if (i == index + 1) size = bytesToInt(fourByteBuf, 0, 4) - offset;
            }
            // Skip to the entry.
            is.skip(offset);
            // Read entry data.
            buf = new byte[size];
            is.read(buf);
            is.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            buf = null;
        }
        return buf;
    }
    
    /**
     * Splits at '\r' and steps 2 to pass the "\r\n" pair, drawing each piece interval pixels
     * lower. Returns the offset of the last line from the first: 3 lines at interval 12 give 36 -
     * 12 = 24. A trailing "\r\n" draws one more, empty line.
     */
    public static final int drawLines(Graphics g, String str, int x, int y, int mask, int fontColor, int anchor, int interval, String extra) {
        int head = 0, len = 0, lineY = 0, lines = 0;;
        do {
            len = str.indexOf('\r', head);
            if (len == -1)
                drawColoredText(g, str.substring(head), x, y, mask, fontColor, anchor);
            else
                drawColoredText(g, str.substring(head, len), x, y, mask, fontColor, anchor);
            y += interval;
            lineY += interval;
            head = len + 2;
        } while (len >= 0);
        return lineY - interval;
    }
    
    public static final boolean drawTextFits(Graphics g, String str, int startLine, int totalLines, int x, int y, int interval, int anchor) {
        int len = 0, head = 0;
        do {
            len = str.indexOf('\r', head);
            if (--startLine < 0) {
                --totalLines;
                if (len == -1) drawColoredText(g, str.substring(head), x, y, 8891, 8191743, anchor);
                else drawColoredText(g, str.substring(head, len), x, y, 8891, 8191743, anchor);
                y += interval;
            }
            head = len + 2;
        } while (len >= 0 && totalLines > 0);
        if (len < 0) return true; else return false;
    }
    
    public static final void fillClipRect(Graphics g, int x, int y, int w, int h, int c) {
        // The clip stays set to this rectangle afterwards, so later drawing is limited to it until
        // the caller resets the clip.
        g.setClip(x, y, w, h);
        g.setColor(c);
        g.fillRect(x, y, w, h);
    }
    
    /**
     * The left label is always placed at x = 1; x only positions the right label. Both are
     * anchored by their bottom edge on y.
     */
    public static final void drawNavButtons(Graphics g, int x, int y, boolean left, boolean right) {
        if (left) drawColoredText(g, "返回", 1, y, 8891, 8191743, Graphics.LEFT | Graphics.BOTTOM);
        if (right) drawColoredText(g, "下一页", x, y, 8891, 8191743, Graphics.RIGHT | Graphics.BOTTOM);
    }
    
    /**
     * Builds count players from consecutive entries of the sound file, each realized and set to
     * level 80. Resetting currentPlayer keeps a stale index from surviving. If any step throws,
     * loading stops and the remaining slots stay null.
     */
    public static final void loadSounds(int count) {
        players = new Player[count];
        currentPlayer = -1;
        int numSound = 0;
        try {
            while (numSound < count) {
                InputStream is = openEntryStream("/res/sound.bin", numSound);
                players[numSound] = Manager.createPlayer(is, "audio/midi");
                players[numSound].realize();
                // numSound is advanced first, so numSound - 1 names the player just realized.
                ++numSound;
                setVolume(numSound - 1, 80);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static final int getCurrentPlayer() {
        return currentPlayer;
    }
    
    /**
     * Does nothing when record byte 1 is 0 or when a player is already STARTED, so a new sound
     * never cuts off a running one. count goes to setLoopCount, where MMAPI reads -1 as looping
     * forever. The static volume is reapplied before each start.
     */
    public static final void playSound(int num, int count) {
        try {
            if (getRecordValue(1) == 0) return;
            if (!isPlaying()) {
                players[num].setLoopCount(count);
                setVolume(num, volume);
                players[num].start();
                currentPlayer = num;
            }
        }
        catch (MediaException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * In MMAPI, stop returns a player to PREFETCHED, the state that isPaused tests and resumeSound
     * restarts.
     */
    public static final void stopSound() {
        try {
            if (isPlaying())
                players[currentPlayer].stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * A player that played to its end is also in PREFETCHED, so it passes this test as well.
     */
    public static final void resumeSound() {
        try {
            if (isPaused())
                players[currentPlayer].start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * MMAPI resolves the short name "VolumeControl" within its control package; a player without
     * that control is left unchanged.
     */
    public static final void setVolume(int num, int level) {
        VolumeControl vc =
            (VolumeControl)(((Controllable)players[num]).getControl(
                "VolumeControl"));
        if (vc != null) vc.setLevel(level);
    }
    
    public static final boolean isPlaying() {
        if (currentPlayer >= 0 && players[currentPlayer].getState() ==
            Player.STARTED) return true;
        else return false;
    }
    
    public static final boolean isPaused() {
        if (currentPlayer >= 0 && players[currentPlayer].getState() ==
            Player.PREFETCHED) return true;
        else return false;
    }
    
    /**
     * size must be at least 9 for getRecordValue(8) to stay in bounds. Byte 1 starts at 1, so
     * playSound is enabled by default, and byte 6 starts at 100.
     */
    public static final void allocRecord(int size) {
        recordSize = size;
        recordData = new byte[recordSize];
        recordData[0] = 0;
        recordData[1] = 1;
        recordData[6] = 100;
    }
    
    /**
     * Each wrapper picks a syncRecord mode: 0 loads, 1 saves, and 2 resets and then saves.
     */
    public static final void loadRecord() {
        syncRecord(0);
    }
    
    public static final void saveRecord() {
        syncRecord(1);
    }
    
    public static final void resetRecord() {
        syncRecord(2);
    }
    
    /**
     * Single-byte keys return signed values from -128 to 127, and key 2 returns the 4-byte int.
     * Keys 3 to 5 and any unlisted key return 0.
     */
    public static final int getRecordValue(int key) {
        int ret = 0;
        switch (key) {
            case 0: ret = bytesToInt(recordData, 0, 1); break;
            case 1: ret = bytesToInt(recordData, 1, 1); break;
            case 2: ret = bytesToInt(recordData, 2, 4); break;
            case 6: ret = bytesToInt(recordData, 6, 1); break;
            case 7: ret = bytesToInt(recordData, 7, 1); break;
            case 8: ret = bytesToInt(recordData, 8, 1); break;
        }
        return ret;
    }
    
    /**
     * Key 2 stores the int little-endian across bytes 2 to 5, matching getRecordValue. Single-byte
     * keys keep only the low 8 bits, so 300 becomes 44. Key 8 and unlisted keys are ignored.
     */
    public static final void setRecordValue(int key, int value) {
        switch (key) {
            case 0:  recordData[0] = (byte)value; break;
            case 1:  recordData[1] = (byte)value; break;
            case 2:  recordData[2] = (byte)(0xff & (value));
                     recordData[3] = (byte)(0xff & (value >>> 8));
                     recordData[4] = (byte)(0xff & (value >>> 16));
                     recordData[5] = (byte)(0xff & (value >>> 24)); break;
            case 6:  recordData[6] = (byte)value; break;
            case 7:  recordData[7] = (byte)value; break;
        }
    }
    
    /**
     * Works on the first record the enumeration yields. A load replaces recordData with the stored
     * array, whose length can differ from recordSize. A save overwrites that record, or adds one
     * when the store is empty. Loading from an empty store zeroes every byte but byte 1 and writes
     * nothing. Exceptions are printed and swallowed.
     */
    public static final void syncRecord(int mode) {
        try {
            // A reset zeroes every byte except byte 1, so the sound setting survives, and then
            // continues as a save.
            if (mode == 2) {
                for (int i = 0; i < recordSize; ++i) {
                    if (i == 1) continue;
                    else recordData[i] = 0;
                }
                mode = 1;
            }
            RecordStore rs = RecordStore.openRecordStore("GAME_DATABASE_1.0", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                int id = re.nextRecordId();
                if (mode == 0) recordData = rs.getRecord(id);
                else if (mode == 1) rs.setRecord(id, recordData, 0, recordSize);
            } else {
                if (mode == 0) {
                    for (int i = 0; i < recordSize; ++i) {
                        if (i == 1) continue;
                        else recordData[i] = 0;
                    }
                } else if (mode == 1) rs.addRecord(recordData, 0, recordSize);
            }
            re.destroy(); re = null;
            rs.closeRecordStore(); rs = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private static int[] slopeTable =
        { 0, 2679, 5773, 10000, 17320, 37320 };
    
    private static int[] sinTable =
        { 0, 871, 1736, 2588, 3420, 4226, 5000, 6427,
        7071, 7660, 8191, 8660, 9063, 9396, 9659, 9848, 9961, 10000 };
    
    private static int[] cosTable =
        { 10000, 9961, 9848, 9659, 9396, 9063, 8660, 8191,
        7660, 7071, 6427, 5000, 4226, 3420, 2588, 1736, 871, 0 };
    
    /**
     * Folds the angle into 0..90 and picks one of six values in 15-degree steps. The result is
     * negated for 0 to 180. Example: 200 folds to 20, giving slopeTable[1], positive.
     */
    public static final int getSlope(int degree) {
        int ret = 0;
        degree %= 360;
        int k = 0;
        if (degree >= 0 && degree <= 90) k = degree;
        else if (degree <= 180) k = 180 - degree;
        else if (degree <= 270) k = degree - 180;
        else k = 360 - degree;

        int value = 0;
        // Bands are 15 degrees wide: k = 44 picks slopeTable[2], and 75 to 90 picks slopeTable[5].
        if (k < 15) value = slopeTable[0];
        else if (k < 30) value = slopeTable[1];
        else if (k < 45) value = slopeTable[2];
        else if (k < 60) value = slopeTable[3];
        else if (k < 75) value = slopeTable[4];
        else value = slopeTable[5];
        
        if (degree <= 90) ret = -value;
        else if (degree <= 180) ret = -value;
        else if (degree <= 270) ret = value;
        else ret = value;
        
        return ret;
    }
    
    // x and y must be (v << 10).
    public static final int angleBetween(int x1, int y1, int x2, int y2) {
        int x = x1 - x2;
        int y = y1 - y2;
        // Exact axis differences return 0, 90, 180 or 270; equal points return 90.
        if (x == 0) {
            if (y >= 0) return 90;
            else return 270;
        } else if (y == 0) {
            if (x >= 0) return 180;
            else return 0;
        }
        x = Math.abs(x) >> 10;
        y = Math.abs(y) >> 10;
        
        int ang = 0;
        // Any other direction snaps to 0, 45 or 90 inside its quadrant, based on y/x scaled by
        // 10000. Example: differences of 3 << 10 on both axes give yx = 10000, so the base angle
        // is 45, and x1 > x2 with y1 > y2 turns it into 135.
        int yx = y * 10000 / x;
        if (yx < 1763) ang = 0;
        else if (yx < 50000) ang = 45;
        else ang = 90;
        
        // When x1 < x2 and y1 > y2, the base angle is kept as it is.
        if (x1 > x2 && y1 > y2) ang = 180 - ang;
        else if (x1 > x2 && y1 < y2) ang = 180 + ang;
        else if (x1 < x2 && y1 < y2) ang = 360 - ang;
        
        return ang;
    }
    
    public static final int power(int base, int exp) {
        // A base of 0 returns 0 even when exp is 0; otherwise an exp of 0 or less returns 1.
        // Results beyond the int range wrap.
        if (base == 0) return 0;
        int ret = 1;
        while (exp-- > 0) ret *= base;
        return ret;
    }
    
    // Integer square root, rounded to the nearest integer.
    public static final int isqrt(int x) {
        // Bit-by-bit root of |x|: b steps through powers of 4 from 2^30 down, and r collects the
        // root as rem shrinks. Example: x = 13 leaves r = 3; the check below compares |9 - 13| = 4
        // with |16 - 13| = 3 and rounds up to 4.
        int rem = Math.abs(x);
        int r = 0, b = 1 << 30;
        while (b != 0) {
            int a = r | b;
            r >>= 1;
            if (rem >= a) {
                rem -= a;
                r |= b;
            }
            b >>= 2;
        }
        if (Math.abs(r * r - x) > Math.abs((r + 1) * (r + 1) - x)) ++r;
        return r;
    }
    
    public static final int chordLength(int x0, int y0, int x1, int r) {
        // Returns the rounded other leg of a right triangle with hypotenuse r and horizontal side
        // x1 - x0. Example: r = 5 with x1 - x0 = 3 gives 4.
        return isqrt(r * r - (x1 - x0) * (x1 - x0));
    }
    
    public final static void drawColoredText(Graphics g, String s, int x, int y, int mask, int color, int anchor) {
        // Leaves this colour set on g for later drawing.
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
    
    /**
     * digitTable[i] holds the digit for 10^i, and drawing starts at the highest slot, so digits
     * above maxDigit are dropped: 1234 with maxDigit 3 shows 234. displayWay 0 pads with zeros and
     * any other value hides leading zeros, yet num 0 forces padding and shows maxDigit zeros.
     * displayWay 2 also draws frame 30 after the digits.
     */
    public final static void drawNumber(Graphics g, int x, int y, int num, int maxDigit, Sprite s, int displayWay) {
        int zeroNum = displayWay;
        if (num == 0) zeroNum = 0;
        int[] digitTable = new int[maxDigit];
        for (int i = 0; i < digitTable.length; ++i) digitTable[i] = (num % power(10, i + 1)) / (power(10, i) == 0 ? 1 : power(10, i));
        int dx = 0;
        for (int i = digitTable.length - 1; i >= 0; --i) {
            int iDigi = digitTable[i];
            int indexPic = 0;
            // Sprite frames 8 to 17 hold the digits 0 to 9.
            switch (iDigi) {
                case 0: indexPic = 8; break;
                case 1: indexPic = 9; break;
                case 2: indexPic = 10; break;
                case 3: indexPic = 11; break;
                case 4: indexPic = 12; break;
                case 5: indexPic = 13; break;
                case 6: indexPic = 14; break;
                case 7: indexPic = 15; break;
                case 8: indexPic = 16; break;
                case 9: indexPic = 17; break;
            }
            if (zeroNum == 0) {
                s.draw(g, x + dx, y, indexPic);
                // Each frame advances dx by its own width plus 1 pixel of spacing.
                dx += s.getFrameWidth(indexPic) + 1;
            } else {
                // A zero is drawn only when a higher slot holds a non-zero digit. Example: 50 with
                // maxDigit 4 and displayWay 1 gives the slots 0, 5, 0, 0 and draws "50".
                if (indexPic == 8) {
                    boolean flag = false;
                    for (int j = digitTable.length - 1; j > i; --j)
                        if (digitTable[j] != 0) {
                            flag = true;
                            break;
                        }
                    if (flag) {
                        s.draw(g, x + dx, y, indexPic);
                        dx += s.getFrameWidth(indexPic) + 1;
                    }
                } else {
                    s.draw(g, x + dx, y, indexPic);
                    dx += s.getFrameWidth(indexPic) + 1;
                }
            }
        }
        if (displayWay == 2) s.draw(g, x + dx, y, 30);
    }
    
    /**
     * lives goes into a single byte, so only its low 8 bits persist, while bankedScore takes the
     * 4-byte slot. saveRecord then writes the whole record to the store.
     */
    public static final void saveProgress() {
        Display2.setRecordValue(2, GameScene.bankedScore);
        Display2.setRecordValue(7, GameScene.lives);
        Display2.saveRecord();
    }

}
