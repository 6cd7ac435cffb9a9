/*
 * Boots the game in the emulator through Phone and drives the screens before play with key
 * presses, waiting on screen states and on fields read by name. The sound choice is checked in
 * record 1, both through phone.record and, after exit, straight from the record store. Each test
 * stops its phone afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.junit.Test;

/** The screens before play, driven as a player drives them. */
public class FrontEndTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void startUpShowsLogosThenAsksForSoundThenLoadsToTheTitle() throws Exception {
        phone = Phone.start();
        // frame counts the logos shown, and waitFor polls until it reaches 2 and then 3.
        waitFor("the second logo", () -> phone.getInt("frame") == 2);
        waitFor("the third logo", () -> phone.getInt("frame") == 3);
        phone.waitForState(STATE_SOUND_PROMPT);
        // The right soft key accepts sound, stored as 1 in record 1, while the left key stores 0,
        // as the next test shows.
        phone.press(SOFT_RIGHT);
        phone.waitForState(STATE_LOADING);
        assertEquals(1, phone.record(1));
        phone.waitForState(STATE_SPLASH);
        phone.press(KEY_5);
        phone.waitForState(STATE_MAIN_MENU);
    }

    @Test
    public void soundPromptNoTurnsSoundOff() throws Exception {
        phone = Phone.start();
        phone.waitForState(STATE_SOUND_PROMPT);
        phone.press(SOFT_LEFT);
        phone.waitForState(STATE_LOADING);
        assertEquals(0, phone.record(1));
    }

    @Test
    public void mainMenuMovesBetweenItsEndsWithTheClick() throws Exception {
        phone = Phone.bootToMenu(true);
        assertEquals("return to game is hidden before any game", 1, phone.getInt("menuTop"));
        // UP leaves menuIndex at 1, the top, and eight DOWN presses stop at 6, so the cursor stops
        // at the ends rather than wrapping.
        phone.press(UP);
        phone.frames(2);
        assertEquals(1, phone.getInt("menuIndex"));
        assertEquals("the click plays", 0, ((Integer) phone.call(null, "Display2", "getCurrentPlayer")).intValue());
        for (int i = 0; i < 8; i++) {
            phone.press(DOWN);
            phone.frames(1);
        }
        assertEquals(6, phone.getInt("menuIndex"));
    }

    @Test
    public void helpPagesWrapAndBackReturns() throws Exception {
        phone = Phone.bootToMenu(false);
        phone.choose(4);
        phone.waitForState(STATE_HELP);
        int[] info = (int[]) phone.get("textInfo");
        // info[0] exceeds the page step info[1]. One SOFT_RIGHT moves textOffset to info[1], and
        // the next wraps it back to 0.
        assertTrue("help is longer than a page", info[0] > info[1]);
        phone.press(SOFT_RIGHT);
        waitFor("the second page", () -> phone.getInt("textOffset") == info[1]);
        phone.press(SOFT_RIGHT);
        waitFor("the first page again", () -> phone.getInt("textOffset") == 0);
        phone.press(SOFT_LEFT);
        phone.waitForState(STATE_MAIN_MENU);
        phone.choose(5);
        phone.waitForState(STATE_ABOUT);
        assertTrue(((String) phone.get("storyText")).length() > 0);
    }

    @Test
    public void soundSettingsStoreTheChoiceOrLeaveItOnBack() throws Exception {
        phone = Phone.bootToMenu(true);
        phone.choose(3);
        phone.waitForState(STATE_SETTINGS);
        // One DOWN followed by SOFT_RIGHT must set volume 70 and store 1.
        phone.press(DOWN);
        phone.press(SOFT_RIGHT);
        phone.waitForState(STATE_MAIN_MENU);
        assertEquals(70, phone.getInt("Display2.volume"));
        assertEquals(1, phone.record(1));
        phone.choose(3);
        phone.waitForState(STATE_SETTINGS);
        for (int i = 0; i < 5; i++) {
            phone.press(DOWN);
            phone.frames(1);
        }
        // After five DOWN presses, SOFT_LEFT must leave the earlier 70 in place.
        phone.press(SOFT_LEFT);
        phone.waitForState(STATE_MAIN_MENU);
        assertEquals("back leaves the volume", 70, phone.getInt("Display2.volume"));
        phone.choose(3);
        phone.waitForState(STATE_SETTINGS);
        for (int i = 0; i < 5; i++) {
            phone.press(DOWN);
            phone.frames(1);
        }
        // The same five presses confirmed with SOFT_RIGHT must store 0 and set the volume to 0.
        phone.press(SOFT_RIGHT);
        phone.waitForState(STATE_MAIN_MENU);
        assertEquals(0, phone.record(1));
        assertEquals(0, phone.getInt("Display2.volume"));
    }

    @Test
    public void exitSavesTheRecordAndEndsTheMidlet() throws Exception {
        phone = Phone.bootToMenu(true);
        phone.choose(6);
        // Exit must end the MIDlet context and leave one saved record whose byte at index 1 is 1.
        waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(phone.midlet) == null);
        RecordStore store = phone.emulator.getRecordStoreManager().openRecordStore("GAME_DATABASE_1.0", false);
        assertEquals(1, store.getNumRecords());
        assertEquals("the sound choice is saved", 1, store.enumerateRecords(null, null, false).nextRecord()[1]);
    }
}
