/*
 * Drives quick races and one career race through GameScreen's shared statics, using key presses
 * and frames, to check loading, driving, event-specific scoring, pause-menu paths, crashes, the
 * speed trap, the start boost and app suspension. quickRace is the common way in: unlockOnly first
 * rewrites cellStates so one championship alone is open, which makes the quick race fall on an
 * event of the wanted type. leave is the common way out, back to state 16. Every test must end in
 * the menus, because the statics and the MIDlet carry over from one test to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

// Quick races of every event type, countdown, HUD, crash, speed trap,
// pause, retry, leaving and suspend.
public class RaceTest extends GameHarness {

    // Leaves one championship open whose first event, the one a quick race runs, is of the type.
    static int unlockOnly(int type) {
        // found stays -1 until an area whose first event has the type, and later matching areas
        // are cleared but not opened, so the earliest match wins.
        int found = -1;
        for (int area = 0; area < GameScreen.cellStates.length; area++) {
            // Every area is zeroed, including those after the match, so no championship opened by
            // an earlier test stays open.
            java.util.Arrays.fill(GameScreen.cellStates[area], (byte) 0);
            if (found < 0 && GameScreen.events[area][0][0] == type) {
                GameScreen.cellStates[area][0] = 1;
                found = area;
            }
        }
        // Fails at once when no championship starts with the type, rather than racing some other
        // event.
        assertTrue("no first event of type " + type, found >= 0);
        return found;
    }

    // From the main menu through set-up, loading and countdown into the race.
    static void quickRace(int type) throws Exception {
        toMainMenu();
        unlockOnly(type);
        press(-5);
        runTo(40, 100);
        // the loading bar fills in even steps to its full 28
        for (int i = 0; i < 200 && GameScreen.screenState == 40; i++) {
            int shown = GameScreen.loadProgress;
            frame();
            assertTrue(GameScreen.loadProgress - shown <= 3);
        }
        assertEquals(28, GameScreen.loadProgress);
        // State 50 is where the countdown runs, since the start test reads phase and phaseTimer
        // there; 47 is the race itself.
        runTo(50, 200);
        runTo(47, 300);
        // raceMode equal to the type shows that the only open championship's first event was the
        // one set up.
        assertEquals(type, GameScreen.raceMode);
    }

    // The duel, type 5, is a career event only: CareerTest races it.
    @Test
    public void everyEventTypeLoadsRacesAndEnds() throws Exception {
        for (int type = 0; type < 5; type++) {
            quickRace(type);
            // no record yet for the event a career race would record
            GameScreen.bestResults[GameScreen.saveState[1]][GameScreen.saveState[2]] = -1;
            assertNotNull(GameScreen.player);
            int segment = GameScreen.player.segment;
            frames(60);
            // lap > 0 also passes a car that has come round to the same segment number on a later
            // lap.
            assertTrue("the player's car drives on", GameScreen.player.segment != segment || GameScreen.player.lap > 0);
            // cheat '9' ends the race at once with a good result
            GameScreen.cheatMode = true;
            press(GameScreen.KEY_NUM9);
            // the car brakes to a stop and the result stays until fire is pressed
            frames(200);
            press(-5);
            runTo(41, 100);
            // gameOver is still true on the results screen, state 41, before the way back to the
            // main menu at 16.
            assertTrue(GameScreen.gameOver);
            // a quick race keeps none
            assertEquals(-1, GameScreen.bestResults[GameScreen.saveState[1]][GameScreen.saveState[2]]);
            runTo(16, 600);
        }
    }

    // Event type 2: only the time spent drifting through the long bends counts, so a
    // drive without drifts wins nothing and one that drifts wins a medal. The drift under way
    // counts in the middle of the screen, and the message line shows what it added.
    @Test
    public void driftEventRanksTheTimeSpentDrifting() throws Exception {
        // Drive 0 holds no key and drive 1 steers into the bends, and the same checks expect
        // opposite outcomes from them.
        for (int drive = 0; drive < 2; drive++) {
            quickRace(2);
            boolean counted = false;
            boolean shown = false;
            int held = 0;
            for (int i = 0; i < 2000 && !GameScreen.gameOver; i++) {
                // into the bend, only where a long one starts
                int curve = GameScreen.curveOffsets[GameScreen.player.segment];
                // Only drive 1 steers, and only while drafting is true: -3 for a positive curve
                // offset, -4 otherwise.
                int key = drive == 1 && GameScreen.drafting ? (curve > 0 ? -3 : -4) : 0;
                // Key events are sent only on a change, so the held key is released before another
                // is pressed and no press repeats.
                if (key != held) {
                    if (held != 0) {
                        screen.keyReleased(held);
                    }
                    if (key != 0) {
                        screen.keyPressed(key);
                    }
                    held = key;
                }
                frame();
                // Both flags gather with |= so a drift seen in any frame counts, even if the
                // values are cleared later.
                counted |= GameScreen.driftMillis > 0 && GameScreen.driftHundredths > 0;
                shown |= GameScreen.driftMessageTimer > 0 && GameScreen.driftMessage.startsWith("+");
            }
            // A key still down at the finish is released so the next drive does not start with it
            // held.
            if (held != 0) {
                screen.keyReleased(held);
            }
            assertTrue(GameScreen.gameOver);
            // For drive 0 at least one of the two must be missing; for drive 1 both must have been
            // seen.
            assertEquals(drive == 1, counted && shown);
            // A rank below 3 (0, 1 or 2) is a medal place.
            assertEquals(drive == 1, GameScreen.raceRank < 3);
            frames(200);
            press(-5);
            runTo(41, 100);
            runTo(16, 600);
        }
    }

    // Event type 3: a wall touched adds a second beside the clock, and the finish adds
    // it to the time.
    @Test
    public void timeTrialAddsASecondForAWallTouched() throws Exception {
        quickRace(3);
        // Steering held one way reaches a wall, and the loop stops on the first penalty or after
        // 200 frames.
        screen.keyPressed(-3);
        for (int i = 0; i < 200 && GameScreen.penaltySeconds == 0; i++) {
            frame();
        }
        screen.keyReleased(-3);
        assertEquals(1, GameScreen.penaltySeconds);
        int time = GameScreen.raceTime;
        GameScreen.cheatMode = true;
        press(GameScreen.KEY_NUM9);
        frame();
        // After one frame the finish has moved the pending second into raceTime, so the counter is
        // back to 0.
        assertEquals(0, GameScreen.penaltySeconds);
        // raceTime counts milliseconds, so the second adds at least 1000 to the time read before
        // the finish.
        assertTrue(GameScreen.raceTime >= time + 1000);
        frames(200);
        press(-5);
        runTo(41, 100);
        runTo(16, 600);
    }

    @Test
    public void crashRespawnsThePlayer() throws Exception {
        quickRace(0);
        // startCrash is called by name and switches to state 48 at once; 51 follows, then the race
        // again at 47.
        call("startCrash");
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
        // The pause key takes effect on the next frame, so the state is read after frame().
        frame();
        assertEquals(43, GameScreen.screenState);
        // restart: item 1, then "yes"
        press(-2);
        press(-5);
        assertEquals(44, GameScreen.screenState);
        // The question opens on "no"; one step down reaches "yes".
        press(-2);
        press(-5);
        // A restart goes back to the countdown state 50, not straight into the race.
        assertEquals(50, GameScreen.screenState);
        runTo(47, 300);
        leave();
    }

    // Throttle pressed just before the start leaves the needle in the window: full nitro.
    @Test
    public void wellTimedThrottleAtTheStartFillsTheNitro() throws Exception {
        // no perk: the gauge starts at a quarter
        GameScreen.saveState[4] = -1;
        toMainMenu();
        unlockOnly(0);
        press(-5);
        runTo(50, 300);
        // the needle rises while the throttle is held; from four frames before the start it
        // stands in the window then
        while (GameScreen.phase < 7 || GameScreen.phaseTimer < 1620) {
            frame();
        }
        // Two frames let the press be read and the start be reached.
        screen.keyPressed(-5);
        frame();
        frame();
        // the engine revs with the start boost
        assertTrue(Vehicle.boostTimer > 0);
        runTo(47, 10);
        // 4096 is the full gauge, so the quarter it starts at without the perk is 1024.
        assertEquals(4096, GameScreen.nitroGauge);
        screen.keyReleased(-5);
        leave();
    }

    // A pixel of what the game's screen shows.
    static int shown(int x, int y) throws Exception {
        // The picture drawn by the game is read straight from GameCanvas's private offscreenBuffer
        // field, found by reflection.
        java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("offscreenBuffer");
        field.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) field.get(screen)).getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so colours compare as plain RGB.
        return rgb[0] & 0xFFFFFF;
    }

    // The HUD's nitro gauge (bottom left) drains while the nitro burns.
    @Test
    public void hudGaugeDrainsWhileTheNitroBurns() throws Exception {
        quickRace(0);
        frames(10);
        // x 18 lies in the quarter the gauge starts with
        int charged = shown(18, 151);
        // a throttle key held for a frame fires the nitro
        screen.keyPressed(-5);
        frames(2);
        screen.keyReleased(-5);
        assertTrue(Vehicle.nitroTime > 0);
        frames(15);
        // the empty part's colour now reaches the gauge's left end
        assertEquals(GameData.gaugeColors[0][2], shown(18, 151));
        assertTrue(charged != shown(18, 151));
        leave();
    }

    // Fast over a speed-trap segment: a photo with the speed, a reward, then the grey
    // photo slides in over the race.
    @Test
    public void speedTrapTakesAPhoto() throws Exception {
        quickRace(0);
        int trap = 0;
        // Finds the first node whose mark has 0x8 in its top four bits; the loop relies on the
        // track having such a node.
        while ((GameScreen.nodeMarks[trap] & 0xF000) != 0x8000) {
            trap++;
        }
        Vehicle player = GameScreen.player;
        // One segment before the trap, so the car crosses it within the next frames.
        player.setPosition(player.lap, trap - 1, 0, 0);
        // Speed is fixed point with 4096 per unit (40 << 12 is 40 m/s in VehicleTest), so 256000
        // is 62.5 m/s.
        player.speed = 256000;
        int money = GameScreen.raceMoney;
        runTo(49, 10);
        assertTrue(GameScreen.raceMoney > money);
        frame();
        // The photo state 49 lasts one frame before the race resumes at 47.
        assertEquals(47, GameScreen.screenState);
        frame();
        assertTrue(GameScreen.bannerState > 0);
        int[] photo = new int[70 * 60];
        GameScreen.bannerImage.getRGB(photo, 0, 70, 0, 0, 70, 60);
        for (int rgb : photo) {
            // Red, green and blue are equal in every pixel of the 70 by 60 photo, so it is grey.
            assertEquals(rgb & 0xFF, rgb >> 8 & 0xFF);
            assertEquals(rgb & 0xFF, rgb >> 16 & 0xFF);
        }
        // More than two distinct values shows the photo holds a picture and not a plain fill.
        assertTrue(java.util.Arrays.stream(photo).distinct().count() > 2);
        leave();
    }

    // Sound and units toggle in place, event info pages, back resumes, quit game.
    @Test
    public void pauseMenuTogglesInfoResumeAndQuitGame() throws Exception {
        quickRace(0);
        press(-6);
        frame();
        // items 2 and 3
        boolean sound = GameScreen.soundOn;
        boolean metric = GameScreen.metricUnits;
        // Two steps down from item 0 reach item 2, the sound toggle; the menu stays open after
        // each toggle.
        press(-2);
        press(-2);
        press(-5);
        assertEquals(!sound, GameScreen.soundOn);
        press(-2);
        press(-5);
        assertEquals(!metric, GameScreen.metricUnits);
        // item 4: event info, its second page, back to the menu and back again to the race
        press(-2);
        press(-5);
        assertEquals(46, GameScreen.screenState);
        // Right turns to the info's second page, kept in selectedItems[1].
        press(-4);
        assertEquals(1, GameScreen.selectedItems[1]);
        // The first back returns to the pause menu, state 43, and the second resumes the race.
        press(-7);
        assertEquals(43, GameScreen.screenState);
        press(-7);
        runTo(47, 10);
        // quit game: up from item 0 wraps to item 6, then "yes"
        press(-6);
        frame();
        press(-1);
        press(-5);
        press(-2);
        press(-5);
        assertEquals(0, GameScreen.screenState);
        // state 0 would save and end the MIDlet that all tests share: leave through 41 instead
        call("setScreen", 41);
        runTo(16, 600);
    }

    // A career race lost; the default answer retries, "no" leaves to the results.
    @Test
    public void lostCareerRaceRetriesOrQuits() throws Exception {
        CareerTest.openEvent(0);
        runTo(47, 600);
        GameScreen.cheatMode = true;
        // With cheatMode on, key 7 loses the race, which leads to the retry question in state 45.
        press(GameScreen.KEY_NUM7);
        runTo(45, 800);
        // "yes", the default, restarts
        press(-5);
        assertEquals(50, GameScreen.screenState);
        runTo(47, 300);
        press(GameScreen.KEY_NUM7);
        runTo(45, 800);
        // "no" leaves to the prize screen
        press(-1);
        press(-5);
        runTo(41, 10);
        // State 35 follows the results for a career race, before toMainMenu brings the test back.
        runTo(35, 600);
        toMainMenu();
    }

    // The platform pauses the app during a race (the emulator calls pauseApp when its
    // window is minimised, startApp when restored); the game's own frame thread stops, runs again
    // after the resume and brings the race back paused.
    @Test
    public void suspendedRaceResumesPaused() throws Exception {
        quickRace(0);
        // pauseApp stops the game's own frame thread; frameCounter must then stay still for 300
        // ms.
        GameMIDlet.instance.pauseApp();
        // the frame thread takes the frames again
        GameScreen.running = true;
        int count = GameScreen.frameCounter;
        Thread.sleep(300);
        assertEquals(count, GameScreen.frameCounter);
        GameMIDlet.instance.startApp();
        // Waits up to five seconds for the restarted thread to count three frames.
        long end = System.currentTimeMillis() + 5000;
        while (GameScreen.frameCounter < count + 3 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Frames go back to the test, and the 200 ms sleep lets the thread finish the frame it is
        // in.
        GameScreen.running = false;
        Thread.sleep(200);
        assertTrue("the frame thread runs again", GameScreen.frameCounter >= count + 3);
        // The race comes back in the pause menu, state 43, and back then resumes it.
        assertEquals(43, GameScreen.screenState);
        press(-7);
        runTo(47, 10);
        leave();
    }

    // Pause, quit the race (item 5, "yes"), back to the main menu.
    static void leave() throws Exception {
        press(-6);
        frame();
        // Five steps down from item 0 reach item 5, the quit-race entry.
        for (int i = 0; i < 5; i++) {
            press(-2);
        }
        press(-5);
        // The question opens on "no", so one step down reaches "yes".
        press(-2);
        press(-5);
        runTo(41, 10);
        runTo(16, 600);
    }
}
