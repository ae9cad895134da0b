/*
 * Loads every car record and track layout through GameScreen's private readers, then moves a car
 * by its speed and collides two cars inside a quick race. The moving and ramming tests enter
 * through RaceTest.quickRace and leave through RaceTest.leave, so nodeCount, actors and player
 * come from a race that is really running.
 */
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
        for (int car = 0; car < GameScreen.carTable.length; car++) {
            Vehicle v = new Vehicle(0, 0, GameScreen.carTable[car][2]);
            call("loadVehicle", GameScreen.carTable[car][0], v);
            assertNotNull("car " + car, v.gearSpeeds);
            assertTrue("car " + car, v.stats[0] > 0 && v.aiSpeeds[3] > 0);
            call("loadCarInfo", car);
            assertTrue("car " + car, GameScreen.carColors[car].length > 0 && GameScreen.carStats[car][0] > 0);
        }
        for (int[] layout : GameScreen.stageLayouts) {
            // Cleared before each track so the checks see only what this load sets.
            GameScreen.nodeCount = 0;
            GameScreen.nodeMarks = null;
            call("loadTrack", layout[0], 0);
            assertTrue("track " + layout[0], GameScreen.nodeCount > 0 && GameScreen.nodeMarks.length >= GameScreen.nodeCount);
        }
    }

    @Test
    public void speedCarriesACarThroughSegmentsAndLaps() throws Exception {
        RaceTest.quickRace(2);
        Vehicle car = GameScreen.actors[0];
        car.active = true;
        // Two segments before the last node on lap 0, so a short move crosses the line.
        car.setPosition(0, GameScreen.nodeCount - 2, 0, 0);
        car.speed = 40 << 12;
        int segment = car.segment;
        // 40 << 12 is 163840, and 4096 in move stands for one second.
        car.move(4096);
        // 40 m/s for one second is 2.5 segments of 16 m: past the line into lap 1
        assertEquals(1, car.lap);
        // The modulo wraps the expected segment past the last node to the start of the track.
        assertEquals((segment + 2) % GameScreen.nodeCount, car.segment);
        RaceTest.leave();
    }

    @Test
    public void rammingACarRaisesATakedown() throws Exception {
        RaceTest.quickRace(0);
        Vehicle player = GameScreen.player;
        Vehicle car = GameScreen.actors[0];
        car.active = true;
        // The parked car is placed 100 from the player at the same z, and the player runs at 40 <<
        // 12 into it.
        car.place(player, 100);
        car.z = player.z;
        car.speed = 0;
        player.speed = 40 << 12;
        // Both cars record their positions before collide, which compares the two.
        player.recordPosition();
        car.recordPosition();
        int collisions = Vehicle.collisionCount;
        int money = GameScreen.raceMoney;
        car.collide();
        assertEquals(collisions + 1, Vehicle.collisionCount);
        assertTrue(car.crashed);
        // triggerEvent's takedown reward
        assertTrue(GameScreen.raceMoney > money);
        RaceTest.leave();
    }
}
