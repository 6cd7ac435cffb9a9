/*
 * Checks saving and loading, the continue prompt after game over, and pausing, through the menu
 * keys of a running game. Each test boots its own phone, sets records or fields directly when a
 * situation would take long to play into, and waits for canvas states. The first test ends the
 * MIDlet and launches it again in the same emulator, so its save has to outlive that restart. The
 * @After hook destroys whatever MIDlet is left running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.After;
import org.junit.Test;

/** Saves, the continue prompt after game over, and pausing. */
public class SavesTest {
    /**
     * Canvas state values that Phone does not define, used only by these tests.
     */
    private static final int STATE_CONTINUE = 6, STATE_CONFIRM_SAVE = 19, STATE_NO_SAVE = 20;
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Display2.isPlaying is static and tells whether music is playing.
     */
    private boolean playing() throws Exception {
        return ((Boolean) phone.call(null, "Display2", "isPlaying")).booleanValue();
    }

    @Test
    public void aSaveSurvivesARestartAndLoadGameResumesIt() throws Exception {
        phone = Phone.bootToMenu(false);
        phone.choose(2);
        // With no save yet, Load Game shows a notice, which SOFT_LEFT closes.
        phone.waitForState(STATE_NO_SAVE);
        phone.press(SOFT_LEFT);
        phone.waitForState(STATE_MAIN_MENU);
        phone.choose(1);
        phone.waitForState(STATE_GAME);
        phone.call(null, "GameScene", "addScore", 2500);
        phone.hold(RIGHT);
        waitFor("the results", () -> phone.getInt("Level.state") == 6);
        phone.release(RIGHT);
        phone.press(SOFT_RIGHT);
        phone.waitForState(STATE_STORY);
        phone.waitForState(STATE_GAME);
        // SOFT_RIGHT in play opens the main menu; item 6 then ends the MIDlet.
        phone.press(SOFT_RIGHT);
        phone.waitForState(STATE_MAIN_MENU);
        phone.choose(6);
        waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getMIDletContext(phone.midlet) == null);
        // launch reuses the emulator, so the record store written before the exit is what Load
        // Game reads here.
        phone.launch();
        phone.toMenu(false);
        phone.choose(2);
        phone.waitForState(STATE_GAME);
        assertEquals("the saved chapter", 1, phone.getInt("chapterIndex"));
        assertEquals("the saved total", 2500, phone.getInt("GameScene.bankedScore"));
        assertEquals("the saved lives", 3, phone.getInt("GameScene.lives"));
    }

    @Test
    public void newGameOverASaveAsksFirst() throws Exception {
        phone = Phone.bootToMenu(false);
        // Records 0 and 2 are set as if a save of chapter 4 with 9000 points existed.
        phone.call(null, "Display2", "setRecordValue", 0, 4);
        phone.call(null, "Display2", "setRecordValue", 2, 9000);
        phone.choose(1);
        phone.waitForState(STATE_CONFIRM_SAVE);
        phone.press(SOFT_LEFT);
        phone.waitForState(STATE_MAIN_MENU);
        assertEquals("no keeps the save", 4, phone.record(0));
        phone.choose(1);
        phone.waitForState(STATE_CONFIRM_SAVE);
        // Accepting wipes the save to chapter 0, no points and 3 lives before play starts.
        phone.press(SOFT_RIGHT);
        phone.waitForState(STATE_GAME);
        assertEquals(0, phone.record(0));
        assertEquals(0, phone.record(2));
        assertEquals(3, phone.record(7));
        assertEquals(0, phone.getInt("chapterIndex"));
    }

    /**
     * Ends the run at once: with no lives left, reduceTimer and onTick on the hero, called from
     * the test thread, take it to the continue prompt.
     */
    private void loseTheLastLife() throws Exception {
        phone.set("GameScene.lives", 0);
        Object hero = phone.hero();
        phone.call(hero, null, "clearInvulnerable");
        phone.call(hero, null, "reduceTimer", 13);
        phone.call(hero, null, "onTick");
        phone.waitForState(STATE_CONTINUE);
    }

    @Test
    public void gameOverOffersToContinueTheSameChapter() throws Exception {
        phone = Phone.bootToMenu(false);
        phone.playChapter(2);
        phone.set("GameScene.bankedScore", 5000);
        loseTheLastLife();
        assertEquals(9, phone.getInt("countdown"));
        phone.press(SOFT_RIGHT);
        phone.waitForState(STATE_GAME);
        assertEquals(2, phone.getInt("chapterIndex"));
        assertEquals("lives refilled", 3, phone.getInt("GameScene.lives"));
        // Continuing replays the same chapter with lives refilled, but the banked total starts
        // again from 0.
        assertEquals("the total starts again", 0, phone.getInt("GameScene.bankedScore"));
        assertEquals(0, phone.getInt("Level.state"));
        loseTheLastLife();
        phone.press(SOFT_LEFT);
        phone.waitForState(STATE_MAIN_MENU);
        phone.choose(2);
        phone.waitForState(STATE_GAME);
        loseTheLastLife();
        // Forcing the countdown to 0 makes the prompt time out, and the game goes back to the main
        // menu.
        phone.set("countdown", 0);
        phone.waitForState(STATE_MAIN_MENU);
    }

    @Test
    public void theMenuAndHidingPauseAndResumePlayAndMusic() throws Exception {
        phone = Phone.bootToMenu(true);
        phone.choose(1);
        phone.waitForState(STATE_GAME);
        waitFor("the music", this::playing);
        phone.press(SOFT_RIGHT);
        phone.waitForState(STATE_MAIN_MENU);
        // menuTop 0 means the menu opened from play starts at its return item, which KEY_5 then
        // selects.
        assertEquals("return to game shows", 0, phone.getInt("menuTop"));
        int x = phone.hero("fixedX");
        phone.frames(3);
        assertEquals("play stands still", x, phone.hero("fixedX"));
        phone.press(KEY_5);
        phone.waitForState(STATE_GAME);
        // hideNotify and showNotify are called directly, the way the platform would when the phone
        // hides and shows the game.
        phone.call(phone.canvas(), null, "hideNotify");
        assertEquals(STATE_MAIN_MENU, phone.state());
        assertFalse("the music stops", playing());
        phone.call(phone.canvas(), null, "showNotify");
        assertTrue("the music goes on", playing());
    }
}
