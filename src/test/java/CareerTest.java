/*
 * Plays a career through GameHarness by first writing GameScreen's static progress fields and then
 * pressing keys, so each test starts from a known garage, cash and championship state. toHub and
 * openEvent build on toMainMenu. openEvent marks the car, puts it in the hub's equipped slot and
 * opens the chosen event before navigating to it. The tests then follow screen states with runTo
 * and check the resulting cash, ranks, car states and experience.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The career from the name entry through the hub, shops, championships,
// the wager and a won duel to the prize, experience and unlock screens.
public class CareerTest extends GameHarness {

    // Main menu entry 1, with a driver name saved, opens the hub.
    static void toHub() throws Exception {
        toMainMenu();
        press(-2);
        press(-5);
        runTo(22, 20);
        frame();
    }

    // Opens event of championship 0 from the hub, driving the car its duel asks for.
    static void openEvent(int event) throws Exception {
        GameScreen.driverName = "AB";
        int car = GameScreen.groupIndex[0];
        GameScreen.carStates[car] = 2;
        // saveState[0] is the slot the hub reads as the equipped car, as the name entry test also
        // shows.
        GameScreen.saveState[0] = (byte) car;
        // Both cell 0 and the target cell of championship 0 are set to 1; for event 0 the two
        // writes hit the same cell.
        GameScreen.cellStates[0][0] = 1;
        GameScreen.cellStates[0][event] = 1;
        toHub();
        // hub entry 3: championships, then championship 0
        press(-2);
        press(-2);
        press(-2);
        press(-5);
        runTo(25, 10);
        press(-5);
        runTo(26, 10);
        // Each right press moves one event along, so event 4 takes four presses from the first.
        for (int i = 0; i < event; i++) {
            press(-4);
        }
        press(-5);
    }

    @Test
    public void nameEntryTypesByMultiTapAndSaves() throws Exception {
        GameScreen.driverName = null;
        toMainMenu();
        press(-2);
        press(-5);
        runTo(21, 10);
        frame();
        // "2" twice gives the second letter of its key, "9" the first of its own
        press(GameScreen.KEY_NUM2);
        press(GameScreen.KEY_NUM2);
        frames(30);
        press(GameScreen.KEY_NUM9);
        frames(30);
        // keyChars is indexed by digit minus one, so key 2 uses row 1 and key 9 uses row 8; the 30
        // idle frames between keys end one letter before the next starts.
        assertEquals("" + GameScreen.keyChars[1][1] + GameScreen.keyChars[8][0], GameScreen.driverName);
        press(-6);
        runTo(22, 20);
        // the hub shows the equipped car in its colour without the dealer having built it
        frame();
        int car = GameScreen.saveState[0];
        assertNotNull(GameScreen.sprites[GameScreen.carTable[car][2]].pages[GameScreen.equippedParts[car][0]]);
    }

    @Test
    public void wonDuelPaysPrizeKeepsRecordAndUnlocksACar() throws Exception {
        GameScreen.cash = 50000;
        int car = GameScreen.groupIndex[0];
        // -1 is the value a progress reset leaves in bestRanks, and 0 marks the next car as not
        // unlocked, so the win must change both.
        GameScreen.bestRanks[0][4] = -1;
        GameScreen.carStates[car + 1] = 0;
        // event 4 is the duel
        openEvent(4);
        runTo(33, 10);
        // the first stake is taken from the cash
        frame();
        press(-5);
        // Worked: 50000 cash minus prices[0], the first stake, is taken as soon as select is
        // pressed.
        assertEquals(50000 - GameData.prices[0], GameScreen.cash);
        runTo(47, 600);
        assertEquals(5, GameScreen.raceMode);
        // With cheatMode on, key 9 brings the duel to its won end without driving it; the 200
        // frames let the result settle before select.
        GameScreen.cheatMode = true;
        press(GameScreen.KEY_NUM9);
        frames(200);
        press(-5);
        runTo(35, 600);
        frame();
        assertEquals(GameScreen.levelGainA[0][1], GameScreen.listRows[0][1]);
        assertEquals(0, GameScreen.bestRanks[0][4]);
        assertEquals(1, GameScreen.carStates[car + 1]);
        // the duel's experience keeps the driver in the band that starts at 1000, and a level-up
        // earlier in the run has left its flag set
        GameScreen.experience = GameScreen.levelScoreThresholds[24];
        call("updateLevel");
        GameScreen.showLevelUp = true;
        // skip the count-up, then leave it: the experience bar fills, with no level-up banner
        press(-5);
        press(-5);
        frames(60);
        assertEquals(36, GameScreen.screenState);
        // A timer at or below zero shows that no banner started, even though showLevelUp was set
        // to true.
        assertTrue(GameScreen.levelUpTimer <= 0);
        // unlocks follow, then the hub
        for (int i = 0; i < 400 && (GameScreen.screenState == 36 || GameScreen.screenState == 37); i++) {
            press(-5);
        }
        runTo(22, 600);
    }
}
