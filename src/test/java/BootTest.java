/*
 * Drives the game from its first boot state to the main menu using GameHarness frames, and checks
 * the loaded packs, the saved record and the sound choice. The methods run in name order because
 * each starts where the previous one left the shared game: b reaches state 14 from where a
 * stopped, and d overwrites the record a wrote. All tests share GameScreen's static fields and the
 * emulator's in-memory record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Boot through the packs to the sound prompt, the title and the main menu;
// progress saved and loaded at the next start.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest extends GameHarness {

    @Test
    public void a_bootLoadsPacksAndReachesSoundPrompt() throws Exception {
        // a start from the first state, as the MIDlet's screen begins, with the boot's step count
        // back at its first value
        call("setScreen", 1);
        GameScreen.loadProgress = 0;
        runTo(14, 400);
        // texts from pack /3, fonts from /5 and the saved game written at the first start
        assertEquals("T153", Strings.get(153));
        assertNotNull(GameScreen.fonts[2].pages[0]);
        RecordStore rs = RecordStore.openRecordStore("a4", false);
        // The first record must be exactly SaveLayout.recordSize bytes long, so a save layout that
        // the writer does not follow fails here.
        assertEquals(SaveLayout.recordSize, rs.getRecord(1).length);
        rs.closeRecordStore();
    }

    @Test
    public void b_soundPromptTitleAndMainMenu() throws Exception {
        runTo(14, 400);
        // "no": the sound is off, and so is the volume of the music that starts now
        press(-5);
        assertTrue(!GameScreen.soundOn);
        java.lang.reflect.Field volumes = Strings.class.getDeclaredField("volumes");
        volumes.setAccessible(true);
        // Reflection reaches the private static volumes array, and its slot 0 must already be 0
        // right after the refusal.
        assertEquals(0, ((int[]) volumes.get(null))[0]);
        runTo(15, 50);
        press(-5);
        runTo(16, 50);
        frame();
        // both add-on entries offered by the stand-in: row 25 of menuLayouts
        assertEquals(25, GameScreen.menuId);
    }

    @Test
    public void c_missingPackOrBlockRaisesAnException() throws Exception {
        try {
            // A pack name with no resource must throw IOException; fail() is reached only if
            // openPack returned normally.
            Strings.openPack("/9");
            fail();
        } catch (IOException expected) {
        }
        // Pack /4 opens without error, so the second check covers only a block number the pack
        // lacks.
        Strings.openPack("/4");
        try {
            Strings.selectBlock(99);
            fail();
        } catch (IOException expected) {
        } finally {
            // closePack in finally leaves no pack open for later tests, even when the expected
            // exception is missing.
            Strings.closePack();
        }
    }

    @Test
    public void d_progressSavedIsLoadedAtTheNextStart() throws Exception {
        GameScreen.cash = 4567;
        GameScreen.experience = 89;
        GameScreen.driverName = "XY";
        // saveGame must persist these three fields, because the boot below clears them before it
        // reads the record back.
        call("saveGame");
        // the boot clears the progress in memory, then loads the saved game
        call("setScreen", 1);
        GameScreen.loadProgress = 0;
        runTo(14, 400);
        assertEquals(4567, GameScreen.cash);
        assertEquals(89, GameScreen.experience);
        assertEquals("XY", GameScreen.driverName);
    }
}
