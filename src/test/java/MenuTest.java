/*
 * Tests the main menu and its sub-screens by pressing keys from toMainMenu and checking
 * screenState, the cursor in selectedItems[0] and the options' static flags. open reaches an entry
 * by pressing down that many times from the top, so entry numbers count the menu's nine positions
 * from 0. Because every test shares the one running game, each test ends at the main menu or in a
 * state toMainMenu can recover from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The main menu, options, help, credits, the exit, the add-on entries
// and the cheat code.
public class MenuTest extends GameHarness {

    // From the main menu, down to the entry and open it.
    static void open(int entry) throws Exception {
        // open relies on toMainMenu leaving the cursor on entry 0.
        toMainMenu();
        for (int i = 0; i < entry; i++) {
            press(-2);
        }
        press(-5);
    }

    @Test
    public void cursorWrapsOverNineEntriesAndOpensOne() throws Exception {
        toMainMenu();
        // up from the first entry wraps to the last of nine: both add-on entries are offered
        press(-1);
        assertEquals(8, GameScreen.selectedItems[0]);
        press(-2);
        press(-2);
        press(-2);
        // Worked: three downs from 8 wrap through 0 and 1 to 2, so the cursor also wraps downward.
        assertEquals(2, GameScreen.selectedItems[0]);
        press(-2);
        press(-2);
        // entry 4 is options, after the two add-on entries
        press(-5);
        assertEquals(18, GameScreen.screenState);
        // Back from options returns straight to state 16, with no confirmation.
        press(-7);
        assertEquals(16, GameScreen.screenState);
    }

    @Test
    public void optionsToggleSoundAndUnitsAndResetAfterYes() throws Exception {
        GameScreen.cash = 1234;
        // Cash 1234 and rank 0 must become 0 and -1 after the reset, so the reset shows in both
        // fields.
        GameScreen.bestRanks[1][1] = 0;
        open(4);
        boolean sound = GameScreen.soundOn;
        boolean units = GameScreen.metricUnits;
        // The options run sound, units, then reset progress, each one down from the last, and
        // select toggles the first two.
        press(-5);
        assertEquals(!sound, GameScreen.soundOn);
        press(-2);
        press(-5);
        assertEquals(!units, GameScreen.metricUnits);
        // reset progress first asks
        press(-2);
        press(-5);
        // While confirmation state 34 is showing, cash is still 1234, so nothing is cleared before
        // the answer.
        assertEquals(34, GameScreen.screenState);
        assertEquals(1234, GameScreen.cash);
        // Down then select chooses yes, which clears progress and returns to options, state 18.
        press(-2);
        press(-5);
        assertEquals(18, GameScreen.screenState);
        assertEquals(0, GameScreen.cash);
        assertEquals(-1, GameScreen.bestRanks[1][1]);
        press(-7);
        assertEquals(16, GameScreen.screenState);
    }

    @Test
    public void helpPagesTurnLeftAndRight() throws Exception {
        open(6);
        assertEquals(19, GameScreen.screenState);
        // no page before the first
        press(-3);
        assertEquals(0, GameScreen.selectedItems[0]);
        // Worked: page 0, right to 1, right to 2, left to 1, so help has at least three pages.
        press(-4);
        press(-4);
        press(-3);
        assertEquals(1, GameScreen.selectedItems[0]);
        press(-7);
        assertEquals(16, GameScreen.screenState);
    }

    @Test
    public void creditsAppendTheVersionToString31() throws Exception {
        open(7);
        assertEquals(20, GameScreen.screenState);
        // The loop stops as soon as creditIndex reaches 31, so creditText is read while that line
        // is current, and the 100-frame cap keeps a slow roll from hanging.
        for (int i = 0; i < 100 && GameScreen.creditIndex < 31; i++) {
            frame();
        }
        // the version from the suite's descriptor that the harness hands the emulator
        assertEquals(Strings.get(31) + "1.0.0", GameScreen.creditText);
        press(-7);
        assertEquals(16, GameScreen.screenState);
    }

    @Test
    public void exitNoReturnsYesEndsTheGame() throws Exception {
        open(8);
        assertEquals(17, GameScreen.screenState);
        // Select on the prompt takes its default answer, no, and returns to state 16.
        press(-5);
        assertEquals(16, GameScreen.screenState);
        try {
            // This sequence needs the cursor back on entry 0: up wraps to exit at 8, then down and
            // select pick yes.
            press(-1);
            press(-5);
            press(-2);
            press(-5);
            // Yes sets state 0 first; within 100 frames the game must then move on to -1.
            assertEquals(0, GameScreen.screenState);
            runTo(-1, 100);
            // the game's own thread leaves its loop and destroys the MIDlet; the emulator's
            // launcher then hides the game's screen, which clears the keys, so wait for both
            long end = System.currentTimeMillis() + 5000;
            while (MIDletBridge.getMIDletContext(GameMIDlet.instance) != null || !GameScreen.suspended) {
                assertTrue("the MIDlet was not destroyed", System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
        } finally {
            // the harness still runs frames; toMainMenu alone would wait for state 14, which -1
            // never reaches, so the menu loader is opened first
            call("openScreen", 12, 16);
        }
        toMainMenu();
    }

    @Test
    public void addOnEntriesOpenTheModuleAndComeBack() throws Exception {
        open(2);
        // Entry 2 must reach state 6 within five frames, and entry 3 state 8; the 400-frame waits
        // allow the menu to load again after each module closes.
        runTo(6, 5);
        // select closes the module's dialog, back does the same for the second entry
        press(-5);
        runTo(16, 400);
        open(3);
        runTo(8, 5);
        press(-7);
        runTo(16, 400);
    }

    @Test
    public void cheatCodeTogglesCheatMode() throws Exception {
        // cheatMode is cleared first, so the first entry of the code is known to switch it on.
        GameScreen.cheatMode = false;
        toMainMenu();
        // slots 3, 2, 7, 9 of cheatKeys are the keys 2, 1, 6, 8
        int[] code = {GameScreen.KEY_NUM2, GameScreen.KEY_NUM1, GameScreen.KEY_NUM6, GameScreen.KEY_NUM8};
        for (int key : code) {
            press(key);
        }
        assertTrue(GameScreen.cheatMode);
        for (int key : code) {
            press(key);
        }
        // Entering the same code a second time switches cheatMode off, so the code toggles the
        // flag rather than setting it.
        assertTrue(!GameScreen.cheatMode);
    }
}
