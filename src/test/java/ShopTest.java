/*
 * Walks the career hub's screens by key presses after seeding GameScreen's save statics: the
 * statistics counts, a locked championship, the wager's stakes, the car dealer, tuning and the
 * item shop. openFromHub reaches the hub through CareerTest.toHub and steps down to an entry: 0
 * leads to the dealer (27), 1 to tuning (29), 2 to the items (31) and 3 to the championships (25),
 * as the states the tests wait for show. Each test sets cash, ownership and equipped values first,
 * then checks both the screen state and those statics after the keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

// Career statistics, championship select, the wager and the shops.
public class ShopTest extends GameHarness {

    // From the hub, down to the entry and open it.
    static void openFromHub(int entry) throws Exception {
        GameScreen.driverName = "AB";
        CareerTest.toHub();
        for (int i = 0; i < entry; i++) {
            press(-2);
        }
        press(-5);
    }

    @Test
    public void statisticsCountMedalsCarsAndItems() throws Exception {
        // Every rank is cleared to -1 first, so only the four set below count.
        for (byte[] ranks : GameScreen.bestRanks) {
            java.util.Arrays.fill(ranks, (byte) -1);
        }
        GameScreen.bestRanks[0][0] = 0;
        GameScreen.bestRanks[2][3] = 0;
        GameScreen.bestRanks[1][4] = 1;
        GameScreen.bestRanks[5][2] = 2;
        java.util.Arrays.fill(GameScreen.carStates, (byte) 1);
        GameScreen.carStates[0] = 2;
        GameScreen.carStates[7] = 2;
        GameScreen.carStates[9] = 2;
        GameScreen.buyStates = new byte[] {2, 0, 1};
        // main menu entry 5
        MenuTest.open(5);
        frame();
        assertEquals(23, GameScreen.screenState);
        // Worked through: ranks 0 twice, 1 once, 2 once; three cars at state 2; two items with a
        // non-zero state, {2, 0, 1}.
        assertArrayEquals(new int[] {2, 1, 1, 3, 2}, GameScreen.summaryCounts);
        press(-7);
        assertEquals(16, GameScreen.screenState);
    }

    @Test
    public void lockedChampionshipIsRefused() throws Exception {
        GameScreen.cellStates[0][0] = 1;
        GameScreen.cellStates[1][0] = 0;
        GameScreen.saveState[1] = 0;
        openFromHub(3);
        runTo(25, 10);
        // Right moves to championship 1, which is closed, and fire leaves both the screen and
        // saveState[1] as they were.
        press(-4);
        press(-5);
        assertEquals(25, GameScreen.screenState);
        assertEquals(0, GameScreen.saveState[1]);
    }

    @Test
    public void wagerSkipsStakesBeyondTheCash() throws Exception {
        // championship 0's duel, with cash for the first two stakes only
        GameScreen.cash = GameData.prices[1];
        CareerTest.openEvent(4);
        runTo(33, 10);
        frame();
        // left from the first stake skips the last one
        press(-3);
        assertEquals(1, GameScreen.selectedItems[GameScreen.menuDepth]);
        press(-4);
        assertEquals(0, GameScreen.selectedItems[GameScreen.menuDepth]);
        // Back from the wager leads to state 26.
        press(-7);
        assertEquals(26, GameScreen.screenState);
    }

    @Test
    public void dealerRefusesShortCashSellsAndKeepsTheColour() throws Exception {
        GameScreen.saveState[0] = 1;
        GameScreen.carStates[2] = 1;
        GameScreen.equippedParts[2][0] = 0;
        int price = GameScreen.carTable[2][7];
        // One short of carTable[2][7], the car's price.
        GameScreen.cash = price - 1;
        openFromHub(0);
        runTo(27, 10);
        // Right moves from the equipped car 1 to car 2; the two fire presses are refused and
        // change nothing.
        press(-4);
        press(-5);
        press(-5);
        assertEquals(1, GameScreen.carStates[2]);
        assertEquals(price - 1, GameScreen.cash);
        // The exact price is accepted and leaves the cash at 0, and car 2 goes from state 1 to 2.
        GameScreen.cash = price;
        press(-5);
        press(-5);
        assertEquals(2, GameScreen.carStates[2]);
        assertEquals(0, GameScreen.cash);
        // the second colour, then equip
        press(-2);
        press(-5);
        assertEquals(22, GameScreen.screenState);
        assertEquals(2, GameScreen.saveState[0]);
        assertEquals(1, GameScreen.equippedParts[2][0]);
        // the dealer opens on the equipped car in its colour
        press(-5);
        runTo(27, 10);
        frame();
        assertEquals(2, GameScreen.selectedItems[GameScreen.menuDepth]);
        assertEquals(1, GameScreen.selectedItems[GameScreen.menuDepth + 1]);
    }

    @Test
    public void tuningBuysAndEquipsAPart() throws Exception {
        GameScreen.saveState[0] = 1;
        GameScreen.equippedParts[1][2] = 0;
        GameScreen.partStates[2][1] = 1;
        // Cash is exactly the part's price, upgradeBytes[2][1][0] times 1000, so the purchase
        // leaves 0.
        GameScreen.cash = GameScreen.upgradeBytes[2][1][0] * 1000;
        openFromHub(1);
        // the car's pages as the menu loading leaves them: tuning builds its colour as it opens
        Sprite body = GameScreen.sprites[GameScreen.carTable[1][2]];
        // The pages are cleared so the check after opening shows tuning itself built the equipped
        // colour's page.
        java.util.Arrays.fill(body.pages, null);
        runTo(29, 10);
        frame();
        assertNotNull(body.pages[GameScreen.equippedParts[1][0]]);
        // category 2, its part 1
        press(-4);
        press(-4);
        press(-5);
        runTo(30, 10);
        frame();
        // Down to part 1; the first fire and the second buy it, and the next fire equips it and
        // returns to state 29.
        press(-2);
        press(-5);
        press(-5);
        assertEquals(2, GameScreen.partStates[2][1]);
        assertEquals(0, GameScreen.cash);
        press(-5);
        assertEquals(29, GameScreen.screenState);
        assertEquals(1, GameScreen.equippedParts[1][2]);
    }

    @Test
    public void lockedItemIsRefusedAnUnlockedOneChosen() throws Exception {
        // No item equipped, and only item 0 open in buyStates.
        GameScreen.saveState[4] = -1;
        GameScreen.buyStates = new byte[] {1, 0, 0};
        openFromHub(2);
        runTo(31, 10);
        frame();
        // left wraps to the last item, locked above the driver level
        press(-3);
        press(-5);
        assertEquals(31, GameScreen.screenState);
        // Right wraps back to item 0, which is open, so fire takes it and returns to state 22.
        press(-4);
        press(-5);
        assertEquals(22, GameScreen.screenState);
        assertEquals(0, GameScreen.saveState[4]);
    }
}
