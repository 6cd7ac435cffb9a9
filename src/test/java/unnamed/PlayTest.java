/*
 * Plays chapters in the running game and checks what the player would see: the hero's movement
 * states, the camera, the HUD pixels, dying and restarting, and the end of a stage. Each test
 * boots its own phone to the main menu, drives it only with key codes and waits on fields it reads
 * by reflection while the MIDlet's frame loop keeps running. Because frames run between reads,
 * checks use waitFor or Phone.frames rather than fixed sleeps. The @After hook ends the MIDlet so
 * that the next test starts a new one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.After;
import org.junit.Test;

/** The chapters played through MainCanvas's keys: hero states, camera, HUD, death, stage end. */
public class PlayTest {
    /**
     * Phone defines no constant for the credits screen, so its canvas state value lives here.
     */
    private static final int STATE_CREDITS = 5;
    private Phone phone;

    /**
     * Destroys the MIDlet after each test so that the next bootToMenu launches a fresh one. The
     * null check covers a test whose bootToMenu threw before phone was assigned.
     */
    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Reads the static Level.state. The tests treat 0 as playing, 5 as the hero being taken, 8 as
     * the fade and 6 as the results, as their wait messages say.
     */
    private int levelState() throws Exception {
        return phone.getInt("Level.state");
    }

    /**
     * GameScene.getState is static. The tests expect 1 flying, 2 climbing, 3 walking, 4 drop and 5
     * cutscene.
     */
    private int heroState() throws Exception {
        return ((Integer) phone.call(null, "GameScene", "getState")).intValue();
    }

    /**
     * Counts the attached PatrolEnemy sprites whose target field is the same object as owner; the
     * comparison is by identity, not equals. A sprite slot that is null, or a sprite that is
     * detached, is skipped.
     */
    private int shotsOf(Object owner) throws Exception {
        int n = 0;
        for (Object s : (Object[]) phone.get("Level.sprites")) {
            if (s != null && s.getClass().getSimpleName().equals("PatrolEnemy") && field(s.getClass(), "attached").getBoolean(s)
                    && field(s.getClass(), "target").get(s) == owner) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void newGameLoadsTheFirstChapterWithItsNameAndMusic() throws Exception {
        phone = Phone.bootToMenu(true);
        phone.choose(1);
        phone.waitForState(STATE_STORY);
        // Either condition ends the wait, so a load that finishes before frame passes 3 does not
        // time out the test.
        waitFor("the loading bar to move", () -> phone.state() != STATE_STORY || phone.getInt("frame") > 3);
        assertEquals(0, phone.getInt("chapterIndex"));
        phone.waitForState(STATE_GAME);
        // Music only plays because the phone was booted with sound on.
        assertEquals("the chapter's music", 2, ((Integer) phone.call(null, "Display2", "getCurrentPlayer")).intValue());
        assertEquals(0, levelState());
        assertEquals("chapter 0 flies", 1, heroState());
    }

    @Test
    public void flyingHeroMovesWithTheKeysAndFiresByItself() throws Exception {
        phone = Phone.bootToMenu(false);
        phone.playChapter(0);
        // fixedX and cameraX share one unit, so their changes can be compared directly.
        int x = phone.hero("fixedX"), camera = phone.getInt("cameraX");
        phone.hold(RIGHT);
        phone.frames(4);
        // The hero's gain must beat the camera's own gain over the same four frames; if the hero
        // were only carried by the scroll, the two gains would be equal and this would fail.
        assertTrue("the hero outruns the scrolling", phone.hero("fixedX") - x > phone.getInt("cameraX") - camera);
        assertTrue("the camera scrolls by itself", phone.getInt("cameraX") > camera);
        int y = phone.hero("fixedY");
        phone.hold(UP);
        phone.frames(3);
        assertTrue(phone.hero("fixedY") < y);
        phone.release(UP);
        // RIGHT is still held here; the hero has shots out although no fire key was ever pressed.
        assertTrue("auto fire", shotsOf(phone.hero()) > 0);
    }

    @Test
    public void tilesBlockAndTheHeroDiesPressedIntoThemThenRestarts() throws Exception {
        phone = Phone.bootToMenu(false);
        phone.playChapter(0);
        phone.hold(DOWN);
        // Either the hero is at 104 pixels down (104 << 10 in the fixed-point form) or
        // verticalActive has turned nonzero, whichever comes first.
        waitFor("the hero at the floor", () -> phone.hero("verticalActive") != 0 || phone.hero("fixedY") >= 104 << 10);
        phone.hold(RIGHT);
        // fixedX >> 10 drops the 10 fraction bits, so the hero must stop at pixel 183, that is 192
        // - 1 - 8.
        waitFor("the pillar to stop the hero", () -> phone.hero("fixedX") >> 10 == 192 - 1 - 8);
        int x = phone.hero("fixedX");
        phone.frames(3);
        assertEquals("the pillar blocks", x, phone.hero("fixedX"));
        phone.release(RIGHT);
        // With RIGHT released, the self-scrolling camera keeps moving while the pillar holds the
        // hero back.
        waitFor("the camera to press the hero into the pillar", () -> levelState() == 5);
        assertTrue("the hero is gone", !field(phone.hero().getClass(), "attached").getBoolean(phone.hero()));
        waitFor("the restart", () -> levelState() == 0);
        // The run starts with 3 lives, as the HUD test reads, so one death leaves 2.
        assertEquals("a life is spent", 2, phone.getInt("GameScene.lives"));
        // The restart puts the hero back at 40 pixels, which is 40960 in fixed point.
        assertEquals(40 << 10, phone.hero("fixedX"));
        assertEquals(1, heroState());
    }

    @Test
    public void cutsceneBringsClimbingAndTheCheckpointRestartsIt() throws Exception {
        phone = Phone.bootToMenu(false);
        phone.playChapter(1);
        phone.hold(RIGHT);
        waitFor("the cutscene", () -> heroState() == 5);
        waitFor("climbing", () -> heroState() == 2);
        waitFor("the hero on the floor", () -> phone.hero("verticalActive") != 0);
        phone.hold(UP);
        waitFor("a jump", () -> phone.hero("velY") < 0);
        phone.hold(RIGHT);
        // RIGHT is pressed again after the jump has started, so the landing must come with motion
        // 1.
        waitFor("the landing", () -> phone.hero("verticalActive") != 0 && phone.hero("motion") == 1);
        waitFor("the checkpoint", () -> ((Boolean) phone.get("Level.hasSavedPosition")).booleanValue());
        // RIGHT stays held from the landing on, until a wall takes the hero.
        waitFor("the wall to take the hero", () -> levelState() == 5);
        phone.release(RIGHT);
        waitFor("the restart", () -> levelState() == 0);
        assertEquals(2, phone.getInt("GameScene.lives"));
        // After the checkpoint, the restart puts the hero at 160 pixels instead of the chapter
        // start, and in the climbing state.
        assertEquals(160 << 10, phone.hero("fixedX"));
        assertEquals("climbing again", 2, heroState());
    }

    @Test
    public void walkingHeroTurnsWithItsSteps() throws Exception {
        phone = Phone.bootToMenu(false);
        // Chapter 5 starts the hero walking, state 3; sheetIndex 2 and 3 are the frame sets the
        // test expects for walking up and walking down.
        phone.playChapter(5);
        assertEquals(3, heroState());
        phone.hold(UP);
        waitFor("the walk up", () -> phone.hero("sheetIndex") == 2);
        phone.hold(DOWN);
        waitFor("the walk down", () -> phone.hero("sheetIndex") == 3);
    }

    @Test
    public void dropStateSinksToItsFloor() throws Exception {
        phone = Phone.bootToMenu(false);
        phone.playChapter(4);
        assertEquals(4, heroState());
        // The hero sinks until fixedY reaches this value; three more frames must then leave fixedY
        // unchanged.
        waitFor("the hero at its floor", () -> phone.hero("fixedY") >= 176128);
        int y = phone.hero("fixedY");
        phone.frames(3);
        assertEquals("it sinks no further", y, phone.hero("fixedY"));
    }

    /**
     * Paints the hero's paintExtra overlay onto a black 128 x 148 image and returns its pixels row
     * by row. getRGB is given offset 0 and scan length 128, so pixel (x, y) is rgb[y * 128 + x].
     */
    private int[] hud() throws Exception {
        Class<?> image = phone.gameClass("javax.microedition.lcdui.Image");
        Object img = image.getMethod("createImage", int.class, int.class).invoke(null, 128, 148);
        Object g = image.getMethod("getGraphics").invoke(img);
        g.getClass().getMethod("setColor", int.class).invoke(g, 0);
        g.getClass().getMethod("fillRect", int.class, int.class, int.class, int.class).invoke(g, 0, 0, 128, 148);
        phone.call(phone.hero(), null, "paintExtra", g);
        int[] rgb = new int[128 * 148];
        image.getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class).invoke(img, rgb, 0, 128, 0, 0, 128, 148);
        return rgb;
    }

    /**
     * Turns the green channel into a digit: green 255 reads 0 and green 195 reads (255 - 195) / 20
     * = 3. The HUD digits are read as darker shades of green at fixed spots.
     */
    private static int digit(int[] rgb, int x, int y) {
        return (255 - (rgb[y * 128 + x] >> 8 & 255)) / 20;
    }

    @Test
    public void hudShowsTotalScoreLivesAndHealthAndFlashesOnChange() throws Exception {
        phone = Phone.bootToMenu(false);
        phone.playChapter(0);
        // 1200 banked plus 34 scored in this chapter must show as the six digits 001234, read at x
        // = 88, 94, ... 118 on row 5.
        phone.set("GameScene.bankedScore", 1200);
        phone.call(null, "GameScene", "addScore", 34);
        int[] rgb = hud();
        StringBuilder score = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            score.append(digit(rgb, 88 + i * 6, 5));
        }
        assertEquals("earlier chapters plus this one", "001234", score.toString());
        assertEquals("lives", 3, digit(rgb, 20, 4));
        // Pixel (69, 3), index 3 * 128 + 29 + 40, is lit while health is full and must turn black
        // once the bar has shrunk.
        assertTrue("full health bar", (rgb[3 * 128 + 29 + 40] & 0xffffff) != 0);
        // Clearing invulnerability first lets reduceTimer take health. The flash is set by the
        // running frames, so the test waits for it.
        phone.call(phone.hero(), null, "clearInvulnerable");
        phone.call(phone.hero(), null, "reduceTimer", 6);
        waitFor("the health bar to flash", () -> phone.hero("healthFlash") > 0);
        rgb = hud();
        assertEquals("the bar shrinks", 0, rgb[3 * 128 + 29 + 40] & 0xffffff);
    }

    @Test
    public void stageEndShowsResultsThenSavesAndLoadsTheNextChapter() throws Exception {
        phone = Phone.bootToMenu(false);
        phone.choose(1);
        phone.waitForState(STATE_GAME);
        // 15000 points give the expected rating of 75, so by the formula in the message the base
        // of chapter 0 is 20000.
        phone.call(null, "GameScene", "addScore", 15000);
        phone.hold(RIGHT);
        waitFor("the fade", () -> levelState() == 8);
        waitFor("the results", () -> levelState() == 6);
        phone.release(RIGHT);
        Object level = phone.level();
        assertEquals("rating is score * 100 / the chapter's base", 75, field(level.getClass(), "ratingTarget").getInt(level));
        // KEY_5 jumps the results' score counter straight to its final value.
        phone.press(KEY_5);
        waitFor("the skipped score counter", () -> field(level.getClass(), "scoreShown").getInt(level) == 15000);
        phone.press(SOFT_RIGHT);
        phone.waitForState(STATE_STORY);
        // Records 0, 2 and 7 hold the next chapter, the total score and the lives; the save is
        // written before the next chapter's story screen ends.
        assertEquals(1, phone.record(0));
        assertEquals(15000, phone.record(2));
        assertEquals(3, phone.record(7));
        phone.waitForState(STATE_GAME);
        assertEquals(1, phone.getInt("chapterIndex"));
        assertEquals(0, levelState());
    }

    @Test
    public void theLastChapterLeadsToTheCreditsThenTheMenu() throws Exception {
        phone = Phone.bootToMenu(false);
        // Chapter 7 is the last one: leaving its results goes to the credits instead of a story
        // screen.
        phone.playChapter(7);
        phone.hold(RIGHT);
        waitFor("the results", () -> levelState() == 6);
        phone.release(RIGHT);
        phone.press(SOFT_RIGHT);
        phone.waitForState(STATE_CREDITS);
        int y = phone.getInt("textY");
        phone.frames(3);
        assertTrue("the credits scroll up", phone.getInt("textY") < y);
        phone.press(SOFT_LEFT);
        phone.waitForState(STATE_MAIN_MENU);
    }
}
