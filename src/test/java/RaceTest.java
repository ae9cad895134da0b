import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Jobs 5 and 15 to 22: quick races of every event type, crash, pause, retry and leaving.
public class RaceTest extends GameHarness {

    // Leaves one championship open whose first event, the one a quick race runs, is of the type.
    static int unlockOnly(int type) {
        int found = -1;
        for (int area = 0; area < GameScreen.cellStates.length; area++) {
            java.util.Arrays.fill(GameScreen.cellStates[area], (byte) 0);
            if (found < 0 && GameScreen.animInts[area][0][0] == type) {
                GameScreen.cellStates[area][0] = 1;
                found = area;
            }
        }
        assertTrue("no first event of type " + type, found >= 0);
        return found;
    }

    // From the main menu through set-up, loading and countdown into the race.
    static void quickRace(int type) throws Exception {
        toMainMenu();
        unlockOnly(type);
        press(-5);
        runTo(40, 100);
        runTo(50, 200);
        runTo(47, 300);
        assertEquals(type, GameScreen.gameState);
    }

    // The duel, type 5, is a career event only: CareerTest races it.
    @Test
    public void everyEventTypeLoadsRacesAndEnds() throws Exception {
        for (int type = 0; type < 5; type++) {
            quickRace(type);
            assertNotNull(GameScreen.player);
            int segment = GameScreen.player.x;
            frames(60);
            assertTrue("the player's car drives on", GameScreen.player.x != segment || GameScreen.player.lap > 0);
            // cheat '9' ends the race at once with a good result
            GameScreen.cheatMode = true;
            press(57);
            // the car brakes to a stop and the result stays until fire is pressed
            frames(200);
            press(-5);
            runTo(41, 100);
            assertTrue(GameScreen.gameOver);
            runTo(16, 600);
        }
    }

    @Test
    public void crashRespawnsThePlayer() throws Exception {
        quickRace(0);
        call("initLevel");
        assertEquals(48, GameScreen.screenState);
        runTo(51, 600);
        runTo(47, 600);
        assertTrue(!GameScreen.player.crashed);
        leave();
    }

    @Test
    public void pauseMenuRestartsAndQuits() throws Exception {
        quickRace(1);
        press(-6);
        frame();
        assertEquals(43, GameScreen.screenState);
        // restart: item 1, then "yes"
        press(-2);
        press(-5);
        assertEquals(44, GameScreen.screenState);
        press(-2);
        press(-5);
        assertEquals(50, GameScreen.screenState);
        runTo(47, 300);
        leave();
    }

    // Pause, quit the race (item 5, "yes"), back to the main menu.
    static void leave() throws Exception {
        press(-6);
        frame();
        for (int i = 0; i < 5; i++) {
            press(-2);
        }
        press(-5);
        press(-2);
        press(-5);
        runTo(41, 10);
        runTo(16, 600);
    }
}
