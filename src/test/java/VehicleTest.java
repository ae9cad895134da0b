import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Cars and their data: the /7 records and /2 tracks through GameScreen's readers, driving along
// the segments and laps, and a collision reaching GameScreen's event handling.
public class VehicleTest extends GameHarness {

    @Test
    public void everyCarRecordAndTrackBlockLoads() throws Exception {
        toMainMenu();
        for (int car = 0; car < GameScreen.levelConfig.length; car++) {
            Vehicle v = new Vehicle(0, 0, GameScreen.levelConfig[car][2]);
            call("loadLevelData", GameScreen.levelConfig[car][0], v);
            assertNotNull("car " + car, v.thresholds);
            assertTrue("car " + car, v.stats[0] > 0 && v.weights[3] > 0);
            call("loadCarInfo", car);
            assertTrue("car " + car, GameScreen.partPrices[car].length > 0 && GameScreen.levelData[car][0] > 0);
        }
        for (int[] layout : GameScreen.stageLayouts) {
            GameScreen.baseline = 0;
            GameScreen.polyY = null;
            call("loadTrack", layout[0], 0);
            assertTrue("track " + layout[0], GameScreen.baseline > 0 && GameScreen.polyY.length >= GameScreen.baseline);
        }
    }

    @Test
    public void speedCarriesACarThroughSegmentsAndLaps() throws Exception {
        RaceTest.quickRace(2);
        Vehicle car = GameScreen.actors[0];
        car.active = true;
        car.setPosition(0, GameScreen.baseline - 2, 0, 0);
        car.speed = 40 << 12;
        int segment = car.x;
        car.move(4096);
        // 40 m/s for one second is 2.5 segments of 16 m: past the line into lap 1
        assertEquals(1, car.lap);
        assertEquals((segment + 2) % GameScreen.baseline, car.x);
        RaceTest.leave();
    }

    @Test
    public void rammingACarRaisesATakedown() throws Exception {
        RaceTest.quickRace(0);
        Vehicle player = GameScreen.player;
        Vehicle car = GameScreen.actors[0];
        car.active = true;
        car.place(player, 100);
        car.z = player.z;
        car.speed = 0;
        player.speed = 40 << 12;
        player.recordPosition();
        car.recordPosition();
        int collisions = Vehicle.collisionCount;
        int money = GameScreen.messageOffset;
        car.collide();
        assertEquals(collisions + 1, Vehicle.collisionCount);
        assertTrue(car.crashed);
        // triggerEvent's takedown reward
        assertTrue(GameScreen.messageOffset > money);
        RaceTest.leave();
    }
}
