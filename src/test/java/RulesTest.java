/*
 * Checks the rules of the game by calling GameScreen's private methods by name and reading its
 * statics: the save record's round trip and its length check, levels from score thresholds, prize
 * money and the cash cap, money formatting, unlocks by level, score and cash, and the key state
 * machine. Every test starts from the main menu through the @Before method, so the statics hold
 * whatever the boot and earlier tests left, and each test first sets the values it relies on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

// The rules the game rests on: the save record, levels and ranks, prize money, unlocks and keys.
public class RulesTest extends GameHarness {

    @Before
    public void inMenus() throws Exception {
        toMainMenu();
    }

    @Test
    public void saveRecordRoundTripsAndRefusesAWrongLength() throws Exception {
        GameScreen.cash = 123456;
        GameScreen.experience = 777;
        GameScreen.driverName = "ABC";
        GameScreen.bestRanks[2][3] = 1;
        GameScreen.bestResults[2][3] = 98765;
        GameScreen.carStates[4] = 2;
        call("saveGame");
        // Everything saved is cleared, so the checks after loadGame prove the values came from the
        // record and were not just left in place.
        GameScreen.cash = 0;
        GameScreen.experience = 0;
        GameScreen.driverName = null;
        GameScreen.bestRanks[2][3] = -1;
        GameScreen.bestResults[2][3] = -1;
        GameScreen.carStates[4] = 0;
        assertTrue((Boolean) call("loadGame"));
        assertEquals(123456, GameScreen.cash);
        assertEquals(777, GameScreen.experience);
        assertEquals("ABC", GameScreen.driverName);
        assertEquals(1, GameScreen.bestRanks[2][3]);
        assertEquals(98765, GameScreen.bestResults[2][3]);
        assertEquals(2, GameScreen.carStates[4]);

        // closed before the game opens it: this emulator's close ends every handle on the store
        RecordStore rs = RecordStore.openRecordStore("a4", true);
        rs.setRecord(1, new byte[10], 0, 10);
        rs.closeRecordStore();
        assertFalse((Boolean) call("loadGame"));
        // A refused record resets progress, here bestRanks back to -1, rather than keeping the old
        // values.
        assertEquals(-1, GameScreen.bestRanks[2][3]);
        rs = RecordStore.openRecordStore("a4", true);
        // After the refused load, record 1 again has the full SaveLayout.recordSize bytes.
        assertEquals(SaveLayout.recordSize, rs.getRecord(1).length);
        rs.closeRecordStore();
    }

    @Test
    public void levelAndRankFollowTheThresholds() throws Exception {
        for (int level = 1; level < 30; level++) {
            // levelScoreThresholds[level] is the first score of level + 1; for example
            // thresholds[12] - 1 gives level 12 and thresholds[12] gives 13.
            assertEquals(level, call("levelForScore", GameScreen.levelScoreThresholds[level] - 1));
            assertEquals(level + 1, call("levelForScore", GameScreen.levelScoreThresholds[level]));
        }
        // The level is capped at 30 however high the score.
        assertEquals(30, call("levelForScore", Integer.MAX_VALUE));
        // the rank title is the first of levelTargets above the level
        GameScreen.experience = GameScreen.levelScoreThresholds[12];
        call("updateLevel");
        assertEquals(13, GameScreen.currentLevel);
        // Level 13 falls on the rank title at index 2 of levelTargets.
        assertEquals(2, GameScreen.nextThresholdIndex);
    }

    @Test
    public void prizeMoneyGoesToCashWithTheRaceMoney() throws Exception {
        // A fresh table, so row 0 column 1 holds only the prize written by this call.
        GameScreen.listRows = new int[10][2];
        GameScreen.raceMode = 0;
        GameScreen.raceRank = 1;
        GameScreen.raceMoney = 1000;
        GameScreen.cash = 500;
        call("addRacePrize");
        assertEquals(GameScreen.baseBonus[0][1], GameScreen.listRows[0][1]);
        assertEquals(1000 + GameScreen.baseBonus[0][1], GameScreen.raceMoney);
        // Cash gains both the race money and the prize: 500 + 1000 + baseBonus[0][1].
        assertEquals(500 + 1000 + GameScreen.baseBonus[0][1], GameScreen.cash);
        // a place outside the podium wins no prize
        GameScreen.listRows[0][1] = 0;
        GameScreen.raceRank = 3;
        GameScreen.raceMoney = 0;
        call("addRacePrize");
        assertEquals(0, GameScreen.listRows[0][1]);
        // the cash stays within eight digits when the prize is added
        GameScreen.cash = 99999000;
        GameScreen.raceMoney = 5000;
        call("addRacePrize");
        // 99999000 + 5000 plus any prize goes past eight digits and is held at 99999999.
        assertEquals(99999999, GameScreen.cash);
    }

    @Test
    public void moneyIsGroupedInThrees() throws Exception {
        // Digits are grouped in threes from the right with spaces, and " $" follows.
        assertEquals("10 $", call("formatMoney", 10));
        assertEquals("1 000 $", call("formatMoney", 1000));
        assertEquals("12 345 $", call("formatMoney", 12345));
        assertEquals("1 000 000 $", call("formatMoney", 1000000));
    }

    @Test
    public void unlocksFollowLevelScoreAndMoney() throws Exception {
        // items by driver level
        GameScreen.buyStates[0] = GameScreen.buyStates[1] = GameScreen.buyStates[2] = 0;
        // At the level item 1 asks for, items 0 and 1 open and item 2 stays locked.
        GameScreen.currentLevel = GameData.items[1][3];
        call("checkUnlocks");
        assertArrayEquals(new byte[] {1, 1, 0}, GameScreen.buyStates);
        // events by score
        for (byte[] row : GameScreen.cellStates) {
            java.util.Arrays.fill(row, (byte) 0);
        }
        // A score equal to unlockScores[0][2] opens cells 0 to 2 of area 0, and area 1 stays
        // closed.
        GameScreen.experience = GameScreen.unlockScores[0][2];
        call("checkCellUnlocks");
        assertArrayEquals(new byte[] {1, 1, 1, 0, 0}, GameScreen.cellStates[0]);
        assertEquals(0, GameScreen.cellStates[1][0]);
        // parts by money earned
        GameScreen.partStates[2][1] = GameScreen.partStates[2][2] = 0;
        // With nothing spent, cash equal to upgradeBytes[2][1][0] times 10000 opens part 1 of row
        // 2 but not part 2.
        GameScreen.cash = GameScreen.upgradeBytes[2][1][0] * 10000;
        GameScreen.totalSpent = 0;
        call("checkRowUnlocks");
        assertEquals(1, GameScreen.partStates[2][1]);
        assertEquals(0, GameScreen.partStates[2][2]);
    }

    @Test
    public void keysHoldOneAtATimeAndFireOnRelease() throws Exception {
        call("clearKeys");
        screen.keyPressed(-1);
        call("advanceKeys");
        // Slot 11 of keyStates belongs to key -1 and holds 1 while it is down.
        assertEquals(1, GameScreen.keyStates[11]);
        screen.keyPressed(-2);
        call("advanceKeys");
        // the new press released the held key
        assertEquals(-2, GameScreen.keyStates[11]);
        assertEquals(1, GameScreen.keyStates[12]);
        screen.keyReleased(-2);
        call("advanceKeys");
        // A released key shows a negative value for one advance, then 0.
        assertTrue(GameScreen.keyStates[12] < 0);
        call("advanceKeys");
        assertEquals(0, GameScreen.keyStates[12]);
        // a soft key fires after its first held frame, before it is released
        screen.keyPressed(-6);
        call("advanceKeys");
        call("advanceKeys");
        // The key -6 lands in slot 18, which already turns negative on the second advance although
        // the key is still down.
        assertTrue(GameScreen.keyStates[18] < 0);
        assertEquals((byte) 19, call("mapKey", -7));
        assertEquals((byte) 10, call("mapKey", GameScreen.KEY_NUM9));
        // Clears the soft key still held so it does not carry into other tests.
        call("clearKeys");
    }
}
