/*
 * Checks the game's rules one call at a time: the resource archive, the save record, text paging,
 * the key queue, stage loading, tiles, the camera, sprite cells, shot velocities, hit boxes and
 * sprite pools. One phone is booted to the menu once and then stopped, so no frame runs, and each
 * test calls the game's methods and reads its fields by reflection. All tests share that one
 * phone, so a test that changes a stage reloads it first through loadStage instead of relying on
 * an earlier test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the screens and the play, on a game started and then held still, so that no
 * frame runs between the calls.
 */
public class RulesTest {
    private static Phone phone;

    /**
     * stop destroys the MIDlet, which ends its frame loop; the game's classes and static state
     * stay reachable through the same class loader.
     */
    @BeforeClass
    public static void startAndHold() throws Exception {
        phone = Phone.bootToMenu(false);
        phone.stop();
    }

    @AfterClass
    public static void forget() {
        phone = null;
    }

    private static Object display(String method, Object... args) throws Exception {
        return phone.call(null, "Display2", method, args);
    }

    @Test
    public void archiveEntriesEndAtTheNextOffset() throws Exception {
        // Entries 0 and 7 of the sound archive must both start with the MThd header. The three
        // bytes checked at the end show that an entry ends exactly where the next one starts,
        // neither cut short nor running into it.
        byte[] first = (byte[]) display("loadEntry", "/res/sound.bin", 0);
        byte[] last = (byte[]) display("loadEntry", "/res/sound.bin", 7);
        assertEquals("MThd", new String(first, 0, 4, "ISO-8859-1"));
        assertArrayEquals("each entry ends with its track", new byte[] { -1, 47, 0 }, new byte[] { first[first.length - 3], first[first.length - 2], first[first.length - 1] });
        assertEquals("MThd", new String(last, 0, 4, "ISO-8859-1"));
        assertNull("a missing archive gives nothing", display("loadEntry", "/res/none.bin", 0));
    }

    @Test
    public void recordKeepsItsLayoutAndResetKeepsTheSoundByte() throws Exception {
        // Key 2 keeps all four bytes of an int.
        display("setRecordValue", 2, 0x12345678);
        assertEquals(0x12345678, phone.record(2));
        display("setRecordValue", 6, 200);
        // Key 6 keeps a single byte, so 200 comes back as 200 - 256 = -56.
        assertEquals("single bytes come back signed", -56, phone.record(6));
        display("setRecordValue", 8, 5);
        assertEquals("key 8 is not written", 0, phone.record(8));
        display("setRecordValue", 0, 3);
        display("setRecordValue", 1, 1);
        // resetRecord clears the chapter and the score but leaves key 1, the sound byte, at its
        // value.
        display("resetRecord");
        assertEquals(0, phone.record(0));
        assertEquals(0, phone.record(2));
        assertEquals(1, phone.record(1));
    }

    @Test
    public void textPagesEndAtTheLastLine() throws Exception {
        // loadTextWithHeader fills info with the page bounds and layout values that drawTextFits
        // takes next.
        int[] info = new int[5];
        String help = (String) display("loadTextWithHeader", "/res/string.bin", 0, info);
        Object g = phone.graphics(128, 148);
        // Drawing from offset 0 does not reach the end of the help text, but drawing from info[1]
        // does.
        assertFalse((Boolean) display("drawTextFits", g, help, 0, info[1], info[2], info[3], info[4], 20));
        assertTrue((Boolean) display("drawTextFits", g, help, info[1], info[1], info[2], info[3], info[4], 20));
    }

    @Test
    public void keyQueueKeepsTwoKeysAndDropsTheOldest() throws Exception {
        Object canvas = phone.canvas();
        // With four keys pushed into a queue of two, 1 and 2 are dropped; polling then gives 3,
        // then 4, then 0 for an empty queue.
        phone.call(canvas, null, "clearKeys");
        for (int key = 1; key <= 4; key++) {
            phone.call(canvas, null, "pushKey", key);
        }
        assertEquals(3, phone.call(canvas, null, "pollKey"));
        assertEquals(4, phone.call(canvas, null, "pollKey"));
        assertEquals("empty", 0, phone.call(canvas, null, "pollKey"));
    }

    /**
     * Loads stage n the way the game does, by calling loadStage once for each step 0 to 12 in
     * order, and then resets it. chapterIndex is set first, since the stage to load is n.
     */
    private Object loadStage(int n) throws Exception {
        Object canvas = phone.canvas();
        phone.set("chapterIndex", n);
        for (int op = 0; op < 13; op++) {
            phone.call(null, "Level", "loadStage", canvas, n, op);
        }
        Object level = phone.level();
        phone.call(level, null, "resetStage");
        return level;
    }

    @Test
    public void tilesBlockLedgesHoldTheClimberAndTheMapWraps() throws Exception {
        Object level = loadStage(1);
        Object map = phone.get("level").getClass().getField("mapView").get(level);
        // A point left of the map reads attribute 0, as empty space does.
        assertEquals("outside the map is empty", 0, phone.call(map, null, "attrAt", -1, 100));
        // Points are given as tile * 16 plus 3, a point inside tile (13, 6).
        assertEquals("the low wall", 1, phone.call(map, null, "attrAt", 13 * 16 + 3, 6 * 16 + 3));
        assertEquals("the ledge", 2, phone.call(map, null, "attrAt", 15 * 16, 6 * 16));
        Object hero = phone.hero();
        int[] result = new int[1];
        // The hero starts in the flying state, so the ledge does not hold it; after changeState to
        // 2, the climbing state, the same call hits and writes 96, which is 6 * 16, into result.
        assertFalse("only the climber stands on ledges", (Boolean) phone.call(hero, null, "hitsLedge", 15 * 16, 80, 100, 16, result));
        phone.call(hero, null, "changeState", 2, 1, 0, 1, true);
        assertTrue((Boolean) phone.call(hero, null, "hitsLedge", 15 * 16, 80, 100, 16, result));
        assertEquals(96, result[0]);
        // With wrapping on from x = 208 to x = 240, a point 8 tiles right of the wall, a whole
        // number of the 2-tile span, reads the wall again; wrapOff returns it to 0.
        phone.call(map, null, "wrapOn", 13 * 16, 15 * 16, 0);
        assertEquals("x repeats inside the loop", 1, phone.call(map, null, "attrAt", 21 * 16 + 3, 6 * 16 + 3));
        phone.call(map, null, "wrapOff");
        assertEquals(0, phone.call(map, null, "attrAt", 21 * 16 + 3, 6 * 16 + 3));
    }

    @Test
    public void cameraStaysInsideTheMapUnlessItScrolls() throws Exception {
        Object level = loadStage(1);
        Object canvas = phone.canvas();
        // With scrolling stopped, resetCamera clamps to 255 pixels, that is 24 * 16 - 128 - 1, no
        // matter how far right the hero is.
        phone.call(canvas, null, "stopScroll");
        Phone.field(phone.hero().getClass(), "fixedX").setInt(phone.hero(), 1000 << 10);
        phone.call(canvas, null, "resetCamera");
        assertEquals((24 * 16 - 128 - 1) << 10, phone.getInt("cameraX"));
        // Once the camera scrolls, the same reset may leave it beyond 384 pixels.
        phone.call(canvas, null, "startScroll", 2048);
        phone.call(canvas, null, "resetCamera");
        assertTrue("a scrolling camera may pass the end", phone.getInt("cameraX") > (24 * 16) << 10);
    }

    @Test
    public void spritesComeAndGoWithTheCameraCell() throws Exception {
        Object level = loadStage(1);
        Object[] sprites = (Object[]) phone.get("Level.sprites");
        // Slot 1 stays empty while the camera is at x = 0. It is filled at 64 and at 128 pixels
        // and freed again at 192, so a sprite comes back each time its cell is in range.
        assertNull("the checkpoint post is out of sight from the first cell", sprites[1]);
        phone.set("cameraX", 64 << 10);
        phone.call(level, null, "updateCellSprites");
        assertTrue("met in the next", sprites[1] != null);
        // Spawning into a slot that is already filled gives null instead of a second sprite.
        assertNull("a sprite in its slot is not spawned again", phone.call(level, null, "spawnSprite", -1, 1));
        phone.set("cameraX", 192 << 10);
        phone.call(level, null, "updateCellSprites");
        assertNull("left behind off screen", sprites[1]);
        phone.set("cameraX", 128 << 10);
        phone.call(level, null, "updateCellSprites");
        assertTrue("met again", sprites[1] != null);
    }

    @Test
    public void anglesTurnIntoShotVelocities() throws Exception {
        assertEquals(0, display("getSlope", 10));
        // Slopes are scaled by 10000, as the check below shows: velY = 4096 * -5773 / 10000 =
        // -2364 after integer division.
        assertEquals("screen y grows down", -5773, display("getSlope", 30));
        assertEquals(2679, display("getSlope", 200));
        Object level = loadStage(1);
        // At angle 90 and speed 4096 the shot moves straight up: velX 0 and velY -4096, since
        // screen y grows down.
        Object shot = phone.call(level, null, "spawnEffect", 21, 90, 4096, 0, 0, 4096, 0, 0, null);
        assertEquals(0, Phone.intOf(shot, "velX"));
        assertEquals(-4096, Phone.intOf(shot, "velY"));
        phone.call(shot, null, "setVelocity", 150, 4096, 0, 0, 4096);
        assertEquals(-4096, Phone.intOf(shot, "velX"));
        assertEquals(4096 * -5773 / 10000, Phone.intOf(shot, "velY"));
        // Asking for 4096 with a cap of 1024 gives velX -1024, the cap itself.
        phone.call(shot, null, "setVelocity", 180, 4096, 0, 0, 1024);
        assertEquals("past the cap the speed is cut down to the cap", -1024, Phone.intOf(shot, "velX"));
    }

    @Test
    public void velocityTowardGivesTheLongerAxisTheFullSpeed() throws Exception {
        Object level = loadStage(1);
        Object shot = phone.call(level, null, "spawnEffect", 21, 0, 0, 0, 0, 0, 0, 0, null);
        // From (0, 0) toward (10, 5) at speed 4, x is the longer axis and gets 4, and y gets 4 * 5
        // / 10 = 2. Toward (2, -8), y gets -4 and x gets 4 * 2 / 8 = 1. Toward (0, 3), x gets 0.
        phone.call(shot, null, "setVelocityToward", 0, 0, 10, 5, 4);
        assertEquals(4, Phone.intOf(shot, "velX"));
        assertEquals(2, Phone.intOf(shot, "velY"));
        phone.call(shot, null, "setVelocityToward", 0, 0, 2, -8, 4);
        assertEquals(1, Phone.intOf(shot, "velX"));
        assertEquals(-4, Phone.intOf(shot, "velY"));
        phone.call(shot, null, "setVelocityToward", 0, 0, 0, 3, 4);
        assertEquals(0, Phone.intOf(shot, "velX"));
        assertEquals(4, Phone.intOf(shot, "velY"));
    }

    @Test
    public void flipsMirrorTheBoxAndTouchingCountsAsOverlap() throws Exception {
        Object level = loadStage(1);
        phone.set("cameraX", 64 << 10);
        phone.call(level, null, "updateCellSprites");
        // Slot 1 holds the checkpoint post once the camera is at 64 pixels, as the cell test
        // shows.
        Object post = ((Object[]) phone.get("Level.sprites"))[1];
        phone.call(post, null, "setFlags", 0);
        assertEquals(-2, Phone.intOf(post, "boxLeft"));
        assertEquals(4, Phone.intOf(post, "boxRight"));
        // Setting the two top flag bits mirrors the box across x: -2..4 becomes -4..2.
        phone.call(post, null, "setFlags", 0xC0000000);
        assertEquals(-4, Phone.intOf(post, "boxLeft"));
        assertEquals(2, Phone.intOf(post, "boxRight"));
        assertEquals(-10, Phone.intOf(post, "boxTop"));
        assertEquals(12, Phone.intOf(post, "boxBottom"));
        int x = Phone.intOf(post, "fixedX") >> 10, y = Phone.intOf(post, "fixedY") >> 10;
        // After the flip, boxRight is 2, so a rectangle starting at x + 2 only touches the post
        // and still counts as overlapping; one starting at x + 3 does not.
        assertTrue((Boolean) phone.call(post, null, "overlapsRect", x + 2, y, x + 10, y + 1));
        assertFalse((Boolean) phone.call(post, null, "overlapsRect", x + 3, y, x + 10, y + 1));
        assertFalse("an empty rectangle", (Boolean) phone.call(post, null, "overlapsRect", x, y, x, y + 1));
        Object g = phone.graphics(200, 200);
        // Drawing sprite 28's frame turned a quarter sets the clip to 17 by 128.
        phone.call(phone.call(null, "Sprite", "get", 28), null, "drawFrame", g, 0, 0, 4096, 0, 0);
        assertEquals("a frame turned a quarter is clipped to its turned size", 17, g.getClass().getMethod("getClipWidth").invoke(g));
        assertEquals(128, g.getClass().getMethod("getClipHeight").invoke(g));
    }

    @Test
    public void poolsHandOutFreeObjectsAndTakeThemBack() throws Exception {
        Object level = loadStage(1);
        // Kind 9 has a pool of two: two distinct objects, then null. Freeing one by its
        // actionIndex makes the next spawn return that same object.
        Object first = phone.call(level, null, "spawnSprite", 9, -1);
        Object second = phone.call(level, null, "spawnSprite", 9, -1);
        assertTrue(first != null && second != null && first != second);
        assertNull("the pool of two is spent", phone.call(level, null, "spawnSprite", 9, -1));
        phone.call(level, null, "removeSprite", Phone.intOf(first, "actionIndex"));
        assertTrue("the freed object comes back", first == phone.call(level, null, "spawnSprite", 9, -1));
    }
}
