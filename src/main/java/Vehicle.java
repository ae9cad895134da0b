/*
 * Simulates and draws every car of a race on a looping road split into 1024-unit segments. The
 * player's keys drive the engine, nitro and brakes, while each other car runs a role (traffic,
 * rival, boss, chase, guest, helicopter) that picks a target speed and a lateral line for drive.
 * Positions move through stepAlong, which wraps segments and laps and, for the player only, turns
 * the background. move also keeps cars off walls and records each car's loop position for collide,
 * which checks cars only against the player and turns contacts into speed changes, wrecks and
 * reports to GameScreen. Static fields are shared race state: resetAll then spawnTraffic start a
 * race, and resetSpawns, resetTraffic and respawnPlayer run around a crash. A projection through
 * isVisibleIn or drawOverlay must come before drawing, since drawing reads the stored screen
 * position and scale.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One car on the track: the player, the opponents and the traffic. A car sits on the segment
 * numbered segment of the closed road, at segmentPos (0..1023) inside it, on lap lap, and z units
 * right of the road centre.
 * Speeds are 4.12 fixed-point metres per second and time steps 4.12 seconds; a segment is 16 m,
 * so 64 road units make a metre. The road projection GameScreen builds each frame (one start
 * point and one direction per slot) places the cars on the screen; collisions are reported back
 * through GameScreen.handleCollision, which turns them into the race events.
 */
final class Vehicle {
    /**
     * Units per segment; segmentPos stays in 0..SEG-1 once stepAlong has run, and gaps in whole
     * segments are written as multiples of it.
     */
    static final int SEG = 1024;
    // Body size in road units: 2.2 m wide, 4.4 m long.
    static final int HALF_W = 70;
    /**
     * Along-road contact distance in collide: cars touch when their positions differ by less than
     * one body length and their centres by less than two half widths.
     */
    static final int LENGTH = 280;
    // Cars closer to the camera than this are not projected (the road clips at 500).
    static final int NEAR = 300;
    // How far the road may be left where no wall stands.
    static final int OFF_ROAD = 500;
    // Closing speed (4.12 m/s, 18 km/h) from which ramming a car wrecks it.
    static final int RAM = 20480;
    /**
     * How long a wrecked car slides before it leaves the race: 10240 in 4.12 seconds is 2.5 s.
     */
    static final int WRECK_TIME = 10240;
    // Text ids shown in the message strip.
    static final int MSG_FINAL_LAP = 296;
    static final int MSG_RIVAL = 299;
    // Traffic spawn types 0..6 (the rows of spawnLimits): same-direction cars, oncoming cars and
    // a truck, a parked car. Kind 2 cars cannot be taken down.
    static final int[] TYPE_KIND = {1, 1, 1, 2, 2, 2, 2};
    /**
     * Cruising speeds in km/h, turned into 4.12 m/s by kmh at spawn; a negative speed makes the
     * car run backwards along the road, and 0 leaves it standing.
     */
    static final int[] TYPE_KMH = {70, 90, 110, -80, -60, 0, 60};
    // Plain body colours by kind, used when no sprite art is loaded.
    static final int[] COLORS = {0xD02020, 0x2060C0, 0xC0C0C0, 0x303030, 0xF0F0F0};

    // Lane centres of the current road, left to right; the left lane carries oncoming traffic.
    static int[] laneCenters;
    // Traffic patterns per event type from the player's /7 record: (spawn type, lane, gap) triples.
    static byte[][] patterns;
    // Per car id: {position on the loop in 1/1024 segments, z}, taken by recordPosition.
    static int[][] loopPositions;
    // Per car id: camera-space position and projection scale of the last projection.
    static int[] projectedX;
    /**
     * Indexed by car id, eight entries each; written by project and read when the body is drawn.
     */
    static int[] projectedY;
    static int[] projectedZ;
    static int[] projectedScale;
    // Freed with the stage by GameScreen; this Vehicle keeps nothing in them.
    static int[] sortOrder;
    static int[][] frameOffsets;
    static int[][] imageCache;
    static byte[][] maskCache;
    static byte[] modelData;
    // Per spawn type: [0] spawns left this race, [1] the limit GameScreen sets.
    static int[][] spawnLimits = new int[TYPE_KIND.length][2];
    /**
     * Counts each new contact with the player; lastCollision holds the id of the car that made the
     * latest one.
     */
    static int collisionCount;
    static int lastCollision = -1;
    // Body size factors, 4096 = 1.0.
    static int scaleX = 4096;
    static int scaleY = 4096;
    // Time multiplier for every car but the player.
    static int speedFactor = 1;
    // Near misses in a row, and the time left to add the next one.
    static int nearMissCount;
    /**
     * Set to 8192 (2 s) by each near miss; when it runs out, updatePlayer ends the streak.
     */
    static int nearMissTimer;
    // Start boost GameScreen arms during the countdown.
    static int boostTimer;
    // Nitro time left (4.12 s); the HUD gauge drains over it.
    static int nitroTime;
    // Id of the car wrecked by the last takedown, -1 when none.
    static int takedownId = -1;
    // [0][0] cars hit by mistake in event type 4, [0][1] how many end the chase.
    static int[][] targetHits = new int[1][2];
    static Sprite effectSprite;
    // The player's gear, 1-based, shown beside the speedometer; gear g spans tunedGearSpeeds[g-1..g].
    static int gear = 1;
    // A throttle key held when the countdown ends (or at a respawn) fires no nitro until released.
    private static boolean nitroLocked;
    // No traffic spawns while the crash sequence runs.
    private static boolean spawnHold;
    /**
     * Index of the next pattern triple to try; it grows with every try, skipped ones included, and
     * spawnTraffic sets it back to 0 each race.
     */
    private static int nextPattern;
    // Player bonus timers: oncoming lane, top speed, drift.
    private static int laneTime;
    private static int speedTime;
    private static int driftTime;

    boolean active;
    boolean visible;
    boolean crashed;
    boolean spinning;
    boolean flagB;
    /**
     * 0 is the player; 2 never gives way and is never taken down by ramming; 3 can spin the player
     * and lean on him; 4 gets the blinking roof light. The value also picks the block colour in
     * COLORS.
     */
    int kind;
    int lane;
    // 0 driving, 1 wrecked, 2 spinning after a hit.
    int mode;
    // Player: -1 finished, else the lap number up to 2. Rival: 0 waiting, 2 racing, -1 out.
    int state;
    /**
     * The player's state as it was at the start of the last updatePlayer call.
     */
    int lastState;
    int segment;
    int segmentPos;
    /**
     * Rises when segment wraps past the last node and falls when it wraps back below 0, so it can
     * go negative for a car placed behind the start.
     */
    int lap;
    int z;
    /**
     * Along-road speed in 4.12 m/s; traffic with a negative pace keeps a negative speed.
     */
    int speed;
    /**
     * 300 while the player is crashed, 0 otherwise.
     */
    int viewHeight;
    // -1 left, 0 straight, 1 right.
    int steering;
    /**
     * For the player it eases towards steering<<12; a wrecked car's roll just grows with time.
     */
    int roll;
    // Player nitro: -1 none in this event, 0 gauge low, 1 ready, 2 burning, 3 burning at top speed.
    int nitroState;
    /**
     * Screen position from the last project call, with 64 as the screen centre.
     */
    int screenX;
    int screenY;
    int crashTimer;
    int cameraMode;
    // Player: the lap shown on the HUD. Rival: opponents ahead of the player besides this car.
    int place;
    // Player engine: the speed the rev needle reads, this frame and last frame.
    int engineSpeed;
    int lastEngineSpeed;
    // Lateral line the car drives on.
    int targetZ;
    // Acceleration time factor, 4096 = 1.0; lower is quicker (the tuning scales it).
    int power;
    /**
     * Extra body size factor, 4096 = 1.0, applied both in bodyWidth and in the sprite scale body
     * uses.
     */
    int scale;
    int shape;
    /**
     * Weight used to share speed in a bump and to split the push in separate; only the ratio of
     * the two cars' masses counts.
     */
    int mass;
    int slot;
    /**
     * Tuning figures. The code here reads [0] the gear speed scale and [1] the pull (both 4096 =
     * 1.0), [4] which lets a kind 3 car lean on the player when above 0, [6] AI skill in percent
     * of the player's top speed, and [8] the nitro top speed gain in percent.
     */
    int[] stats;
    /**
     * AI speed caps: [1] caps the rival, [2] the chase car, and [3] sets the least top that follow
     * allows.
     */
    int[] aiSpeeds;
    /**
     * Top speed of each gear, with [0] = 0, so gear g runs from entry g-1 to entry g.
     */
    int[] gearSpeeds;
    /**
     * The player's gearSpeeds scaled by stats[0]; resetAll builds it, and gearTable prefers it
     * whenever it holds more than one entry.
     */
    int[] tunedGearSpeeds;

    private final int id;
    private final int bank;
    /**
     * Set by holdThrottle and cleared at the end of every accelerate, so the throttle must be held
     * again each step.
     */
    private boolean throttle;
    /**
     * Latch for one contact: collide sets it on the first overlapping frame and clears it only
     * once the cars are well apart.
     */
    private boolean touching;
    /**
     * Latch for a wall touch; the player's first-touch penalty applies only while it is false.
     */
    private boolean scraping;
    /**
     * Per-role clock: counts the respawn second for idle traffic, and the time spent in the role
     * for the boss, the chase car and the helicopter.
     */
    private int timer;
    /**
     * Cruising speed chosen at spawn from TYPE_KMH.
     */
    private int pace;
    /**
     * Signed gap to the player at the last collide, never 0 after the first check because a gap of
     * 0 is stored as 1; a change of sign means the cars passed each other.
     */
    private int lastGap;

    /**
     * id is the car's row in loopPositions and its cached body slice (ids 0..6; 7 shares slice 6):
     * 0 player, 1 chase, 2 rival, 3 boss, 4 ambient, 5 guest, 6 and 7 traffic. bank is the body
     * sprite in GameScreen.sprites.
     */
    Vehicle(int id, int kind, int bank) {
        this.id = id;
        this.kind = kind;
        this.bank = bank;
        // Gives the car its default figures and places it at segment 0, offset 0, lap 0, on the
        // road centre.
        reset(0, 0, 0, 0);
    }

    // --- position -------------------------------------------------------------------------

    /** Puts the car on lap, segment and offset, then moves it extra units along the road. */
    void setPosition(int lap, int seg, int off, int extra) {
        this.lap = lap;
        segment = seg;
        // Starting from 0 lets stepAlong normalise off+extra, so either may exceed a segment or be
        // negative. Example: segment 5 with off 900 and extra 2*SEG+700 gives 3648 units, which
        // ends on segment 8 at 576.
        segmentPos = 0;
        stepAlong(off + extra, false);
    }

    /** Puts the car ahead units in front of ref. */
    void place(Vehicle ref, int ahead) {
        // A negative ahead places the car behind ref.
        setPosition(ref.lap, ref.segment, ref.segmentPos, ahead);
    }

    void advance(int units) {
        // Only the player's movement turns the background.
        stepAlong(units, kind == 0);
    }

    // The player's passing of a segment also turns the background by its curve and slope.
    private void stepAlong(int units, boolean scroll) {
        int n = GameScreen.nodeCount;
        segmentPos += units;
        // Without road nodes the offset only accumulates and never wraps.
        if (n <= 0) {
            return;
        }
        while (segmentPos >= SEG) {
            segmentPos -= SEG;
            if (scroll) {
                // The curve of the segment being left is added before segment moves on. Going
                // backwards, the segment steps first and its values are taken off, so moving
                // forward and then back by the same amount leaves curveSum and slopeSum unchanged.
                GameScreen.curveSum += GameScreen.curveOffsets[segment];
                GameScreen.slopeSum += GameScreen.nodeSlope[segment];
            }
            if (++segment >= n) {
                segment = 0;
                lap++;
            }
        }
        while (segmentPos < 0) {
            segmentPos += SEG;
            if (--segment < 0) {
                segment = n - 1;
                lap--;
            }
            if (scroll) {
                GameScreen.curveSum -= GameScreen.curveOffsets[segment];
                GameScreen.slopeSum -= GameScreen.nodeSlope[segment];
            }
        }
    }

    /** Lap-aware distance from v to this car in 1/1024 segments, positive when this one leads. */
    int distanceTo(Vehicle v) {
        // No wrap-around, so whole laps count. With 50 nodes, lap 2 segment 3 offset 100 against
        // lap 1 segment 40 offset 900 gives (13<<10) - 800 = 12512.
        return (((lap - v.lap) * GameScreen.nodeCount + segment - v.segment) << 10) + segmentPos - v.segmentPos;
    }

    // Shortest way round the loop from v to this car, positive when this one is ahead.
    private int gapTo(Vehicle v) {
        // Laps are ignored, and wrap folds the difference into half a loop either way.
        return wrap((segment << 10) + segmentPos - (v.segment << 10) - v.segmentPos);
    }

    private static int wrap(int d) {
        int len = GameScreen.nodeCount << 10;
        // Folds d into [-len/2, len/2): with 50 nodes len is 51200, so 30000 becomes -21200.
        if (d >= len >> 1) {
            d -= len;
        } else if (d < -(len >> 1)) {
            d += len;
        }
        return d;
    }

    /** Opponents the player still has to pass: the ones counted in place, and this car. */
    int remaining() {
        // state >= 0 means this car itself is still in the race.
        return place + (state >= 0 ? 1 : 0);
    }

    void recordPosition() {
        // Written after every move and separate, so collide compares the latest positions.
        if (loopPositions != null && id < loopPositions.length && loopPositions[id] != null) {
            loopPositions[id][0] = (segment << 10) + segmentPos;
            loopPositions[id][1] = z;
        }
    }

    // --- state ----------------------------------------------------------------------------

    /** Full reset before a load: parked, inactive, default figures until /7 replaces them. */
    void reset(int lap, int seg, int off, int zz) {
        // Clears the driving state first. The figure arrays below are created only when missing,
        // so figures loaded into them survive later resets, while release makes the next reset
        // rebuild the defaults.
        reset();
        active = false;
        visible = false;
        state = 0;
        lastState = 0;
        place = 0;
        cameraMode = 0;
        nitroState = 0;
        lane = 1;
        z = zz;
        targetZ = zz;
        power = 4096;
        scale = 4096;
        mass = 1200;
        if (aiSpeeds == null) {
            aiSpeeds = new int[] {kmh(90), kmh(170), kmh(180), kmh(160)};
        }
        if (gearSpeeds == null) {
            gearSpeeds = new int[] {0, kmh(60), kmh(100), kmh(140), kmh(170), kmh(200)};
        }
        if (stats == null) {
            stats = new int[12];
            stats[0] = 4096;
            stats[1] = 4096;
            // Default gear scale and pull of 1.0 and an AI skill of 90 percent.
            stats[6] = 90;
        }
        // Placed last so the z and targetZ set above stay as given.
        setPosition(lap, seg, off, 0);
    }

    /** Clears the driving state (speed, steering, crash) and keeps the car where it is. */
    void reset() {
        // Position, lap, kind, state and active are left untouched.
        speed = 0;
        steering = 0;
        roll = 0;
        mode = 0;
        crashed = false;
        spinning = false;
        crashTimer = 0;
        timer = 0;
        throttle = false;
        touching = false;
        scraping = false;
        lastGap = 0;
        engineSpeed = 0;
        lastEngineSpeed = 0;
        viewHeight = 0;
    }

    void release() {
        active = false;
        // Drops the figure arrays; a later reset with a position rebuilds the defaults.
        stats = null;
        aiSpeeds = null;
        gearSpeeds = null;
        tunedGearSpeeds = null;
    }

    // --- engine ---------------------------------------------------------------------------

    /** Throttle held for this step; the next accelerate uses it. */
    void holdThrottle(int dt) {
        throttle = dt > 0;
    }

    /**
     * Engine step: with the throttle the car gains accel (m/s^2, 4.12), falling to a quarter of it
     * at the top speed of gear maxGear; boost raises that top by the nitro share and doubles the
     * pull. Without the throttle the car slowly rolls out.
     */
    void accelerate(int dt, int accel, int maxGear, boolean boost) {
        int[] c = gearTable();
        // The gear is clamped to the table, so 99 means the top gear.
        int g = Math.min(Math.max(maxGear, 1), c.length - 1);
        int top = c[g];
        if (boost) {
            // With the default 25 percent share, a top of kmh(200) = 227555 rises to 284443, and
            // the pull doubles.
            top += top * nitroShare() / 100;
            accel <<= 1;
        }
        if (throttle) {
            if (speed < top) {
                // Full pull from standstill, a quarter of it at the top speed.
                int r = (int) (((long) speed << 12) / top);
                // r is speed over top in 4.12, and the factor falls from 4096 at r = 0 to 1024 at
                // r = 4096. Example: a pull of 24576 (6 m/s^2) at half the top speed gives f =
                // 4096 - 768 = 3328. A step of dt = 136 (about 1/30 s) then adds 19968 * 136 >> 12
                // = 663, about 0.16 m/s.
                int f = 4096 - (r * r >> 12) * 3 / 4;
                speed += ((accel * f) >> 12) * dt >> 12;
                if (speed > top) {
                    speed = top;
                }
            } else {
                // Above the top, as after a nitro burn, the car loses half the pull per second
                // until it is back under it.
                speed -= (accel * dt) >> 13;
            }
        } else {
            // Rolling out costs a quarter of the pull per second.
            speed -= (accel * dt) >> 14;
        }
        if (speed < 0) {
            speed = 0;
        }
        throttle = false;
        lastEngineSpeed = engineSpeed;
        engineSpeed = speed;
        if (kind == 0) {
            int n = 1;
            // The gear is the lowest one whose top is at least the speed: with the default table,
            // 80000 (about 70 km/h) lies between 68266 and 113777 and gives gear 2.
            while (n < c.length - 1 && speed > c[n]) {
                n++;
            }
            // The HUD bit is set when the gear or the whole m/s figure changes.
            if (n != gear || (lastEngineSpeed >> 12) != (speed >> 12)) {
                GameScreen.hudDirtyBits |= 0x10000;
            }
            gear = n;
        }
    }

    private int[] gearTable() {
        return tunedGearSpeeds != null && tunedGearSpeeds.length > 1 ? tunedGearSpeeds : gearSpeeds;
    }

    int topSpeed() {
        int[] c = gearTable();
        return c[c.length - 1];
    }

    private int nitroShare() {
        // stats[8] in percent when set, else 25.
        return stats != null && stats[8] > 0 ? stats[8] : 25;
    }

    // 6 m/s^2 scaled by the car's pull and its acceleration time factor.
    private int accelRate() {
        int a = 24576 * stats[1] >> 12;
        // With pull 4096 and power 4096 this is 24576 (6 m/s^2); power 2048 doubles it to 49152.
        return power > 0 ? (a << 12) / power : a;
    }

    private static int kmh(int v) {
        // kmh(90) = 368640 * 10 / 36 = 102400, that is 25 m/s in 4.12.
        return (v << 12) * 10 / 36;
    }

    // --- player ---------------------------------------------------------------------------

    /** Reads the keys and runs the engine, nitro, brakes and the player's bonus timers. */
    void updatePlayer(int dt) {
        // Saved before anything can change state this step.
        lastState = state;
        if (mode == 1 || crashed) {
            // Setting crashed keeps a wreck that came through mode 1 in this branch on later
            // steps.
            crashed = true;
            spinning = true;
            steering = 0;
            crashTimer += dt;
            roll += dt;
            viewHeight = 300;
            // 81920 is 20 m/s^2 of braking; accelerate with no pull then only refreshes the rev
            // readings and the gear.
            slow(dt, 81920);
            accelerate(dt, 0, 99, false);
            return;
        }
        viewHeight = 0;
        byte[] k = GameScreen.keyStates;
        // Each action reads two key slots; held means a positive key state, pressed a state of
        // exactly 1.
        boolean left = held(k, 13) || held(k, 5);
        boolean right = held(k, 14) || held(k, 7);
        boolean brake = held(k, 12) || held(k, 9);
        boolean nitro = pressed(k, 11) || pressed(k, 3) || pressed(k, 15) || pressed(k, 6);
        if (nitroLocked) {
            // The lock lifts only once all four nitro keys are up.
            if (!(held(k, 11) || held(k, 3) || held(k, 15) || held(k, 6))) {
                nitroLocked = false;
            }
            nitro = false;
        }
        // Once the race is over the car brakes to a stop: case 47 shows the result at speed 0.
        if (state == -1 || GameScreen.gameOver) {
            left = right = nitro = false;
            brake = true;
        }
        if (mode == 2) {
            crashTimer += dt;
            left = right = nitro = false;
            brake = true;
            // 4096 is one second of forced braking after the spin.
            if (crashTimer > 4096) {
                mode = 0;
                spinning = false;
                crashTimer = 0;
            }
        }
        steering = left ? -1 : right ? 1 : 0;
        // Each step, roll closes a share min(dt*6, 4096)/4096 of its distance to the steering:
        // about a fifth at dt = 136, and all of it for steps of 683 or more.
        roll += (((steering << 12) - roll) * Math.min(dt * 6, 4096)) >> 12;

        int gauge = GameScreen.nitroGauge;
        // At least 1024 of gauge is needed, which burns for 0.75 s.
        if (nitro && nitroState >= 0 && nitroTime <= 0 && gauge >= 1024) {
            // The whole gauge burns: a full one lasts 3 s while the HUD bar drains over it.
            nitroTime = gauge * 3;
            GameScreen.nitroGauge = 0;
        }
        boolean boost = nitroTime > 0;
        if (boost) {
            nitroTime -= dt;
            if (nitroTime < 0) {
                nitroTime = 0;
            }
        }
        if (nitroState >= 0) {
            // -1 marks an event without nitro and is never changed here.
            nitroState = boost ? (speed >= topSpeed() ? 3 : 2) : (GameScreen.nitroGauge >= 1024 ? 1 : 0);
        }
        if (brake) {
            // 57344 is 14 m/s^2; with no throttle held, the accelerate call below also lets the
            // car roll out.
            slow(dt, 57344);
        } else {
            holdThrottle(dt);
        }
        accelerate(dt, accelRate(), 99, boost);
        // Off the road above 80 km/h, the car loses another 12 m/s^2.
        if (Math.abs(z) > GameScreen.roadHalfWidth && speed > kmh(80)) {
            slow(dt, 49152);
        }
        targetZ = nearestLane(z);
        if (nearMissTimer > 0) {
            nearMissTimer -= dt;
            if (nearMissTimer <= 0) {
                nearMissCount = 0;
            }
        }
        rewardDriving(dt);
    }

    // Events 2 (oncoming lane), 3 (top speed) and 4 (drifting through a long bend).
    private void rewardDriving(int dt) {
        int gm = GameScreen.raceMode;
        // All three timers restart whenever a bonus cannot be earned, so each needs an unbroken
        // run.
        if (gm == 2 || gm == 3 || state == -1 || mode != 0) {
            laneTime = speedTime = driftTime = 0;
            return;
        }
        // Left of half-way to the left lane centre, above 100 km/h, for 4 s (16384).
        if (laneCenters != null && z < laneCenters[0] / 2 && speed > kmh(100)) {
            laneTime += dt;
            // The timer restarts after each event, so holding the condition repeats the event
            // every period.
            if (laneTime >= 16384) {
                laneTime = 0;
                GameScreen.triggerEvent(2);
            }
        } else {
            laneTime = 0;
        }
        // Above 200 km/h for 3 s.
        if (speed > kmh(200)) {
            speedTime += dt;
            if (speedTime >= 12288) {
                speedTime = 0;
                GameScreen.triggerEvent(3);
            }
        } else {
            speedTime = 0;
        }
        if (drifting()) {
            driftTime += dt;
            // Drifting for 2 s.
            if (driftTime >= 8192) {
                driftTime = 0;
                GameScreen.triggerEvent(4);
            }
        } else {
            driftTime = 0;
        }
    }

    /**
     * Drifting through a long bend: fast, and steering into it (a left bend, positive curve,
     * pushes right, so steering left). Event 4 rewards it; event type 2 times it.
     */
    boolean drifting() {
        int c = GameScreen.curveOffsets[segment];
        return GameScreen.drafting && speed > kmh(150) && steering != 0 && (c > 0 ? -1 : 1) == steering;
    }

    private static boolean held(byte[] k, int i) {
        return k != null && k[i] > 0;
    }

    private static boolean pressed(byte[] k, int i) {
        return k != null && k[i] == 1;
    }

    private void slow(int dt, int decel) {
        // Slows towards 0 from either sign and never overshoots; decel is in 4.12 m/s^2.
        if (speed > 0) {
            speed -= (decel * dt) >> 12;
            if (speed < 0) {
                speed = 0;
            }
        } else if (speed < 0) {
            speed += (decel * dt) >> 12;
            if (speed > 0) {
                speed = 0;
            }
        }
    }

    private static int nearestLane(int zz) {
        if (laneCenters == null) {
            return 0;
        }
        // Ties keep the lane found first, the leftmost.
        int best = laneCenters[0];
        for (int i = 1; i < laneCenters.length; i++) {
            if (Math.abs(laneCenters[i] - zz) < Math.abs(best - zz)) {
                best = laneCenters[i];
            }
        }
        return best;
    }

    // --- moving ---------------------------------------------------------------------------

    /** Moves the car along the road by its speed, sideways by its steering, and keeps it off walls. */
    void move(int dt) {
        if (!active) {
            return;
        }
        if (kind != 0) {
            // speedFactor multiplies elapsed time for every car but the player, so 2 runs them at
            // double pace.
            dt *= speedFactor;
        }
        int before = segment;
        // speed (m/s in 4.12) times dt (s in 4.12) is metres shifted by 24, and shifting by 18
        // leaves metres times 64, the road units. At 10 m/s (40960) and dt = 136, that is 21
        // units, a third of a metre.
        stepAlong((int) (((long) speed * dt) >> 18), kind == 0);
        // Sideways speed grows with speed up to 500 units/s at 72 km/h.
        int v = Math.min(Math.abs(speed), 81920);
        // v is shifted by 6 first to keep the product in range. At 36 km/h (40960), full steering
        // gives 500 * 640 / 1280 = 250 units/s, or 8 units at dt = 136.
        int side = (steering * 500 * (v >> 6) / (81920 >> 6) * dt) >> 12;
        if (kind == 0) {
            // Bends push the player outwards: curve times m/s over 8 units per second.
            side += (GameScreen.curveOffsets[segment] * (speed >> 12) >> 3) * dt >> 12;
            z += side;
        } else {
            int d = targetZ - z;
            // Other cars slide towards targetZ by at most the steering step and never past it.
            // drive sets steering towards targetZ, and within 24 units it is 0, so the car holds
            // its line.
            z += (d > 0 ? Math.min(side, d) : Math.max(side, d));
        }
        // Walls are checked after the sideways move, so z never stays past them.
        keepOnRoad(dt);
        if (kind == 0 && segment != before) {
            // Runs once per step whenever the segment changed, however many segments were crossed.
            enterSegment();
        }
        if (kind == 0) {
            // Past the last lap the player is finished (-1), so lap 4 of 3 gives -1; otherwise
            // state is the lap clamped to 0..2.
            state = lap > GameScreen.lapCount ? -1 : Math.min(Math.max(lap, 0), 2);
        }
        recordPosition();
    }

    // Lap display, final-lap message and speed traps when the player enters a segment.
    private void enterSegment() {
        // place mirrors the lap for the HUD, and the final-lap message shows once as that lap
        // begins.
        if (place != lap) {
            place = lap;
            GameScreen.hudDirtyBits |= 8;
            if (lap == GameScreen.lapCount && lap > 1) {
                GameScreen.startMessage(MSG_FINAL_LAP);
            }
        }
        int gm = GameScreen.raceMode;
        short[] marks = GameScreen.nodeMarks;
        // Marks whose top four bits are 8 trigger event 5 in event types 0, 1 and 5 while the
        // player drives on.
        if (marks != null && (marks[segment] & 0xF000) == 0x8000 && (gm <= 1 || gm == 5) && !crashed && state != -1) {
            GameScreen.triggerEvent(5);
        }
    }

    // Walls stand where the road flags put them; elsewhere the car may leave the road by OFF_ROAD.
    private int wallLimit() {
        int w = GameScreen.roadHalfWidth;
        int edge = w + OFF_ROAD;
        byte[] flags = GameScreen.nodeFlags;
        int f = flags == null ? 0 : flags[segment];
        // Top bits 0x40 pick wall entry k from the low four bits. Bit 1 of its data entry puts a
        // wall on the left and bit 2 on the right, collisionMap[k] units beyond the road edge. Top
        // bits 0xC0 with 0x10 set put the wall on the edge itself.
        if ((f & 0xC0) == 0x40 && GameScreen.collisionMap != null) {
            int k = f & 15;
            if ((GameScreen.compressedData[k] & (z < 0 ? 1 : 2)) != 0) {
                edge = w + GameScreen.collisionMap[k];
            }
        } else if ((f & 0xC0) == 0xC0 && (f & 0x10) != 0) {
            edge = w;
        }
        // The limit is for the car's centre, so its side just touches the wall: with half width
        // 600 and no wall it is 1100 - 70 = 1030.
        return edge - HALF_W;
    }

    private void keepOnRoad(int dt) {
        int limit = wallLimit();
        if (Math.abs(z) <= limit) {
            scraping = false;
            return;
        }
        z = z < 0 ? -limit : limit;
        if (kind != 0) {
            // Other cars take the clamped line as their target, so they stop steering into the
            // wall.
            targetZ = z;
            return;
        }
        // The player scrapes along the wall: the first touch costs an eighth of the speed, shakes
        // and counts; staying on the wall brakes gently.
        slow(dt, 8192);
        if (!scraping && !crashed) {
            speed -= speed >> 3;
            GameScreen.startShake(819, 2, 0, 1);
            int gm = GameScreen.raceMode;
            if (gm != 2 && gm != 3) {
                GameScreen.triggerEvent(6);
            } else if (gm == 3 && state != -1) {
                // the time trial's penalty: a second for each wall touched before the finish
                GameScreen.penaltySeconds++;
            }
        }
        scraping = true;
    }

    // Shoved into a wall, or off the road where none stands.
    private boolean beyondWall() {
        // Also true when a car with no wall beside it has been pushed more than half a body past
        // the road edge.
        return Math.abs(z) > Math.min(wallLimit(), GameScreen.roadHalfWidth + HALF_W);
    }

    // AI: speed towards target, steering towards targetZ.
    private void drive(int dt, int target) {
        if (speed < target) {
            // Gains 4 m/s^2 and loses 8 m/s^2, stopping exactly at target.
            speed += (16384 * dt) >> 12;
            if (speed > target) {
                speed = target;
            }
        } else if (speed > target) {
            speed -= (32768 * dt) >> 12;
            if (speed < target) {
                speed = target;
            }
        }
        int d = targetZ - z;
        // A 24-unit dead band keeps the car from swinging around its line.
        steering = d > 24 ? 1 : d < -24 ? -1 : 0;
    }

    // AI: a slower car close ahead on the same line makes this one change lane, or follow it.
    private int avoid(int target) {
        Vehicle[] a = GameScreen.actors;
        if (a == null || laneCenters == null) {
            return target;
        }
        // Every active actor is checked in turn: a later match can move targetZ again, and the
        // first that forces a speed cap ends the search.
        for (int i = 0; i < a.length; i++) {
            Vehicle o = a[i];
            if (o == null || o == this || !o.active) {
                continue;
            }
            // Positive when o is ahead of this car.
            int g = o.gapTo(this);
            // Only a slower car within two segments ahead, on this car's chosen line, makes it
            // move over.
            if (g > 0 && g < 2 * SEG && Math.abs(o.z - targetZ) < 2 * HALF_W && o.speed < speed) {
                int free = laneCenters[0];
                for (int j = 1; j < laneCenters.length; j++) {
                    // Picks the lane farthest from the slower car, which may be the oncoming lane;
                    // ties keep the earlier lane.
                    if (Math.abs(laneCenters[j] - o.z) > Math.abs(free - o.z)) {
                        free = laneCenters[j];
                    }
                }
                targetZ = free;
                // When the slower car is within one segment and already overlaps this car
                // sideways, this car also matches its speed.
                if (g < SEG && Math.abs(o.z - z) < 2 * HALF_W) {
                    return Math.min(target, o.speed);
                }
            }
        }
        return target;
    }

    // A wrecked car slides to a stop, then leaves the race; true while it is wrecked.
    private boolean wrecked(int dt) {
        if (mode != 1) {
            return false;
        }
        wreckStep(dt);
        // Removal also ends a takedown mark held by this car. The call still returns true, so the
        // caller skips driving that step.
        if (crashTimer > WRECK_TIME) {
            active = false;
            endTakedown();
        }
        return true;
    }

    private void wreckStep(int dt) {
        crashTimer += dt;
        roll += dt;
        steering = 0;
        // A wrecked car slides to a stop at 20 m/s^2.
        slow(dt, 81920);
    }

    private void wreck() {
        mode = 1;
        crashed = true;
        spinning = true;
        // Restarts the wreck clock that is measured against WRECK_TIME.
        crashTimer = 0;
        steering = 0;
    }

    // --- the other cars -------------------------------------------------------------------

    /** Traffic: cruises in its lane, leaves when far behind or ahead, comes back by the pattern. */
    void updateActor(int dt) {
        Vehicle p = GameScreen.player;
        int gm = GameScreen.raceMode;
        if (!active) {
            // Idle traffic waits during a crash hold or a crash, in event types 2 and 3, and
            // without a player.
            if (spawnHold || GameScreen.crashing || gm == 2 || gm == 3 || p == null) {
                return;
            }
            timer += dt;
            // One try every second (4096). spawnActor places the car 11 segments ahead plus the
            // pattern's gap, and a failed try leaves it idle until the next second.
            if (timer >= 4096) {
                timer = 0;
                spawnActor(this, 11);
            }
            return;
        }
        if (mode == 1) {
            // A wreck keeps sliding through move below until its time is up.
            wreckStep(dt);
            if (crashTimer > WRECK_TIME) {
                active = false;
                endTakedown();
                return;
            }
        } else {
            // Only cars moving forward with a positive pace look for slower cars ahead; oncoming
            // and parked cars just hold their pace.
            drive(dt, speed >= 0 && pace > 0 ? avoid(pace) : pace);
        }
        move(dt);
        int g = gapTo(p);
        // Leaves once more than 3 segments behind or 24 ahead of the player.
        if (g < -3 * SEG || g > 24 * SEG) {
            active = false;
        }
    }

    /**
     * Rival: in event types 0 and 1 it stands for the next opponent ahead, and once passed it
     * comes back further ahead as the next one until none is left; in type 5 it waits until
     * GameScreen shows it on lap 2 and then races the player.
     */
    void updateRival(int dt) {
        Vehicle p = GameScreen.player;
        int gm = GameScreen.raceMode;
        if (!active) {
            // GameScreen sets visible and state 2 to release it; it starts on its preset line at
            // the player's speed.
            if (gm == 5 && visible && state == 2 && p != null) {
                active = true;
                reset();
                z = targetZ;
                speed = p.speed;
                GameScreen.startMessage(MSG_RIVAL);
            }
            return;
        }
        if (mode == 1) {
            wreckStep(dt);
            if (crashTimer > WRECK_TIME) {
                // Ends its takedown mark before retire may bring it back as another car.
                endTakedown();
                retire();
            }
            return;
        }
        int target = racePace(p);
        int g = distanceTo(p);
        // distanceTo is positive when this car leads, so more than 8 segments ahead it eases to
        // 7/8 pace.
        if (g > 8 * SEG) {
            target = target * 7 / 8;
        }
        drive(dt, avoid(target));
        // In event types 0 and 1, falling 2 segments behind the player counts as being passed.
        if (gm <= 1 && g < -2 * SEG) {
            retire();
        }
    }

    private int racePace(Vehicle p) {
        int skill = stats[6] > 0 ? stats[6] : 90;
        // Example: a player top of kmh(200) = 227555 at skill 90 gives 204799, which the default
        // cap aiSpeeds[1] = kmh(170) = 193422 lowers.
        int top = p.topSpeed() * skill / 100;
        return Math.min(aiSpeeds[1], top);
    }

    // Passed or wrecked: the next opponent ahead takes this car's place, or the rival is out.
    private void retire() {
        Vehicle p = GameScreen.player;
        // place counts the opponents left ahead besides this car.
        if (GameScreen.raceMode <= 1 && place > 0 && p != null) {
            place--;
            reset();
            setPosition(p.lap, p.segment, p.segmentPos, 5 * SEG);
            // Returns 5 segments ahead, in lane 2 when the count left is odd and lane 1 when it is
            // even: place 6 becomes 5, giving lane 2.
            lane = 1 + (place & 1);
            targetZ = z = laneCenters == null ? 0 : laneCenters[lane];
            speed = racePace(p);
        } else {
            // At place 0 the last opponent is passed, and state -1 keeps remaining from counting
            // it.
            active = false;
            state = -1;
        }
    }

    /**
     * Boss: comes up from behind, stays level with the player and leans on him for 25 s, then
     * drops back and leaves.
     */
    void updateBoss(int dt) {
        Vehicle p = GameScreen.player;
        if (!active || p == null) {
            return;
        }
        if (wrecked(dt)) {
            return;
        }
        timer += dt;
        int g = gapTo(p);
        int target;
        // 102400 is 25 s, and the leaning stops at once if the player crashes.
        if (timer < 102400 && !p.crashed) {
            target = follow(p, 0);
            // Within three body lengths, and with stats[4] above 0, it steers onto the player's
            // line; otherwise it keeps clear of slower cars.
            if (Math.abs(g) < 3 * LENGTH && stats[4] > 0) {
                targetZ = p.z;
            } else {
                target = avoid(target);
            }
        } else {
            target = p.speed * 3 / 4;
            // Afterwards it drops to 3/4 of the player's speed and leaves 5 segments behind; being
            // more than 12 segments ahead removes it at any time.
            if (g < -5 * SEG) {
                active = false;
            }
        }
        if (g > 12 * SEG) {
            active = false;
        }
        drive(dt, target);
    }

    // Speed that brings this car to behind units behind p: 11 per unit of gap is 10 km/h a segment.
    private int follow(Vehicle p, int behind) {
        // The speed settles where gapTo(p) = -behind. Half a segment ahead (512) with behind 0
        // asks for 5632 less than the player, about 5 km/h.
        int t = p.speed - (gapTo(p) + behind) * 11;
        int max = Math.max(aiSpeeds[3], p.speed + kmh(30));
        // Never below 0, nor above the larger of aiSpeeds[3] and the player's speed plus 30 km/h.
        return Math.min(Math.max(t, 0), max);
    }

    /**
     * Chase car. In event type 4 it is the car the player hunts (lane 0): it flees ahead, weaving,
     * and comes back into sight if lost. Elsewhere it is a pursuer that rams the player for 20 s.
     */
    void updateChase(int dt) {
        Vehicle p = GameScreen.player;
        if (p == null) {
            return;
        }
        if (GameScreen.raceMode == 4) {
            if (!active) {
                // A lost hunted car is replaced 6 segments ahead, unless the player has crashed or
                // finished.
                if (!p.crashed && p.state != -1) {
                    spawnTarget(this, p);
                }
                return;
            }
            if (mode == 1) {
                wreckStep(dt);
                return;
            }
            timer += dt;
            // Every 3 s it moves to another lane, picked by segment and lap.
            if (timer > 12288 && laneCenters != null) {
                timer = 0;
                targetZ = laneCenters[(segment + lap) % laneCenters.length];
            }
            int skill = stats[6] > 0 ? stats[6] : 90;
            int target = Math.min(aiSpeeds[2], p.topSpeed() * skill / 100);
            // More than 10 segments ahead of the player, it drops to 3/4 of that pace.
            if (gapTo(p) > 10 * SEG) {
                target = target * 3 / 4;
            }
            drive(dt, avoid(target));
            return;
        }
        if (!active) {
            return;
        }
        if (wrecked(dt)) {
            return;
        }
        timer += dt;
        int g = gapTo(p);
        int target;
        // 81920 is 20 s. It runs 10 km/h faster than follow asks, up to its cap plus 20 km/h, so
        // it keeps closing on the player, and within 2 segments it takes the player's line.
        if (timer < 81920 && !p.crashed) {
            target = Math.min(follow(p, 0) + kmh(10), aiSpeeds[2] + kmh(20));
            if (Math.abs(g) < 2 * SEG) {
                targetZ = p.z;
            }
        } else {
            // Then it drops back and leaves 5 segments behind.
            target = p.speed * 3 / 4;
            if (g < -5 * SEG) {
                active = false;
            }
        }
        drive(dt, target);
    }

    /** Guest: the backup car with the siren; it trails the chase car and leaves with it. */
    void updateGuest(int dt) {
        Vehicle p = GameScreen.player;
        if (!active || p == null) {
            return;
        }
        Vehicle c = GameScreen.chaser;
        // It leads only while the chase car is active, not wrecked, and not the hunted car of
        // event type 4.
        boolean lead = c != null && c.active && c.mode != 1 && GameScreen.raceMode != 4;
        int target;
        if (lead) {
            // The same rule as follow with one segment added, so it settles a segment behind the
            // chase car, capped at the chase car's speed plus 30 km/h.
            target = Math.min(Math.max(c.speed - (gapTo(c) + SEG) * 11, 0), c.speed + kmh(30));
            targetZ = c.z;
        } else {
            target = p.speed * 3 / 4;
        }
        drive(dt, target);
        move(dt);
        // It leaves only when not following, once 5 segments behind the player.
        if (!lead && gapTo(p) < -5 * SEG) {
            active = false;
        }
    }

    /** Ambient: the camera helicopter hovers ahead of the player for 15 s, then flies off. */
    void updateAmbient(int dt) {
        Vehicle p = GameScreen.player;
        if (!active || p == null) {
            return;
        }
        timer += dt;
        // 61440 is 15 s; meanwhile it is set each step 2 segments and 700 units ahead of the
        // player.
        if (timer < 61440) {
            setPosition(p.lap, p.segment, p.segmentPos, 2 * SEG + 700);
            // Sways from -64 to 63 around half the player's offset, repeating each second.
            z = p.z / 2 + ((timer >> 5) & 127) - 64;
            speed = p.speed;
        } else {
            speed = p.speed + kmh(60);
            // It moves itself here without turning the background, and leaves 10 segments ahead.
            stepAlong((int) (((long) speed * dt) >> 18), false);
            if (gapTo(p) > 10 * SEG) {
                active = false;
            }
        }
    }

    // --- collisions -----------------------------------------------------------------------

    /**
     * Checks this car against the player. A new contact is reported once through
     * handleCollision: 0 takedown (this car wrecked), 1 nose to tail, 2 side contact, 3 the
     * player shoving it sideways. Passing close without contact is a near miss.
     */
    void collide() {
        Vehicle p = GameScreen.player;
        // A crashed player or a wrecked car ends any contact.
        if (!active || p == null || p.crashed || mode == 1) {
            touching = false;
            return;
        }
        int dp;
        int dz;
        // The positions recorded after the last move and push are used when present, folded like
        // gapTo; dp is positive when this car is ahead.
        if (loopPositions != null && loopPositions[id] != null && loopPositions[0] != null) {
            dp = wrap(loopPositions[id][0] - loopPositions[0][0]);
            dz = loopPositions[id][1] - loopPositions[0][1];
        } else {
            dp = gapTo(p);
            dz = z - p.z;
        }
        int adz = Math.abs(dz);
        // Contact box: less than one body length along the road and less than two half widths
        // across.
        if (Math.abs(dp) < LENGTH && adz < 2 * HALF_W) {
            separate(p, dp, dz);
            if (!touching) {
                touching = true;
                collisionCount++;
                lastCollision = id;
                // In event type 4 any car whose lane is not 0 counts, and spawnTarget gives the
                // hunted car lane 0. Once the count reaches the limit (3 from resetAll), moving
                // the player past the last lap makes move mark him finished.
                if (GameScreen.raceMode == 4 && lane != 0 && targetHits[0][1] > 0) {
                    // Hitting anything but the hunted car counts against the player.
                    if (++targetHits[0][0] >= targetHits[0][1]) {
                        p.lap = GameScreen.lapCount + 1;
                    }
                }
                hit(p, dp, dz);
            }
        } else {
            // A contact ends only once the cars are clearly apart, so rubbing does not repeat it.
            if (Math.abs(dp) > LENGTH + 128 || adz > 2 * HALF_W + 40) {
                touching = false;
            }
            // A near miss: the gap changed sign since the last check (the cars passed), within
            // four lengths along and five half widths across, at more than 30 km/h difference and
            // without contact.
            if (!touching && lastGap != 0 && (lastGap > 0) != (dp > 0) && Math.abs(dp) < 4 * LENGTH && adz < 5 * HALF_W
                    && Math.abs(p.speed - speed) > kmh(30)) {
                nearMiss();
            }
        }
        lastGap = dp == 0 ? 1 : dp;
    }

    private void hit(Vehicle p, int dp, int dz) {
        // Positive while the cars close on each other: with this car ahead, that is when the
        // player is faster.
        int closing = dp > 0 ? p.speed - speed : speed - p.speed;
        // Mostly nose to tail; a contact where the cars are drifting apart falls through to the
        // side handling below.
        if (Math.abs(dz) < HALF_W && closing > 0) {
            GameScreen.startShake(1024, 3, 2, 1);
            if (dp > 0 && kind == 2) {
                // Oncoming cars, trucks and parked cars do not give way.
                if (closing >= RAM) {
                    wreck();
                    crashPlayer(p);
                } else {
                    p.speed = Math.max(speed, 0);
                    GameScreen.handleCollision(this, 1);
                }
                return;
            }
            // Any other car ahead rammed that hard is taken down, and the player loses a quarter
            // of the closing speed.
            if (dp > 0 && closing >= RAM) {
                p.speed -= closing / 4;
                takedown();
                return;
            }
            // A bump shares the speed between the two cars by their weight.
            int mid = (int) (((long) p.speed * p.mass + (long) speed * mass) / Math.max(p.mass + mass, 1));
            speed = mid + (dp > 0 ? closing : -closing) / 4;
            p.speed = mid - (dp > 0 ? closing : -closing) / 4;
            // A kind 3 car ramming the player from behind at 18 km/h or more spins him; mode 2
            // then brakes him for a second in updatePlayer.
            if (dp < 0 && kind == 3 && closing >= RAM && p.mode == 0) {
                p.mode = 2;
                p.spinning = true;
                p.crashTimer = 0;
            }
            GameScreen.handleCollision(this, 1);
            return;
        }
        int side = dz > 0 ? 1 : -1;
        GameScreen.startShake(819, 3, 0, 1);
        // Steering into the car shoves it 1.5 half widths (105 units) aside; a shove past the wall
        // is a takedown.
        if (p.steering == side && kind != 2) {
            z += side * 3 * HALF_W / 2;
            targetZ = z;
            if (beyondWall()) {
                takedown();
            } else {
                GameScreen.handleCollision(this, 3);
            }
            return;
        }
        // A kind 3 car with stats[4] above 0 pushes the player back by a half width.
        if (kind == 3 && p.mode == 0 && stats[4] > 0) {
            p.z -= side * HALF_W;
        }
        GameScreen.handleCollision(this, 2);
    }

    // Pushes the two bodies apart, the lighter one further.
    private void separate(Vehicle p, int dp, int dz) {
        int adz = Math.abs(dz);
        // Overlapping across: push is what is left of two half widths, split by mass so the
        // lighter car moves more; equal masses 100 apart move 20 each. Otherwise only this car
        // moves along the road, to a full body length from the player.
        if (adz >= HALF_W) {
            int push = 2 * HALF_W - adz;
            int mine = push * p.mass / Math.max(p.mass + mass, 1);
            int side = dz > 0 ? 1 : -1;
            z += side * mine;
            p.z -= side * (push - mine);
        } else {
            int push = LENGTH - Math.abs(dp);
            stepAlong(dp > 0 ? push : -push, false);
        }
        // Keeps loopPositions current for the next check.
        recordPosition();
    }

    private void takedown() {
        // The car is wrecked before the report, so handleCollision already sees mode 1.
        wreck();
        takedownId = id;
        GameScreen.handleCollision(this, 0);
        GameScreen.startFlash();
        GameScreen.startShake(1638, 4, 3, 2);
    }

    private void endTakedown() {
        // Clears the mark only if no later takedown has replaced it.
        if (takedownId == id) {
            takedownId = -1;
        }
    }

    private static void crashPlayer(Vehicle p) {
        // Only the first crash counts; the nitro burn is cut with it.
        if (p.crashed) {
            return;
        }
        p.crashed = true;
        p.spinning = true;
        p.crashTimer = 0;
        p.steering = 0;
        nitroTime = 0;
        GameScreen.startShake(2048, 4, 4, 3);
        GameScreen.startCrash();
    }

    private static void nearMiss() {
        int gm = GameScreen.raceMode;
        if (gm == 2 || gm == 3) {
            return;
        }
        nearMissCount++;
        nearMissTimer = 8192;
        // Event 0 for the first near miss, and event 1 for each further one within 2 s of the
        // last.
        GameScreen.triggerEvent(nearMissCount >= 2 ? 1 : 0);
    }

    // --- spawning -------------------------------------------------------------------------

    /** Race start outside event types 2 and 3: traffic by the pattern, the rival, the hunted car. */
    static void spawnTraffic() {
        buildLaneCenters();
        nextPattern = 0;
        Vehicle p = GameScreen.player;
        if (p == null) {
            return;
        }
        Vehicle[] a = GameScreen.actors;
        // Each actor gets a pattern spawn 3 + 4i segments ahead plus the pattern gap: 3, 7, 11 and
        // so on.
        for (int i = 0; a != null && i < a.length; i++) {
            if (a[i] != null) {
                a[i].active = false;
                spawnActor(a[i], 3 + 4 * i);
            }
        }
        int gm = GameScreen.raceMode;
        Vehicle r = GameScreen.rival;
        if (r != null) {
            r.reset();
            r.kind = 3;
            r.lane = 1;
            r.visible = false;
            r.active = false;
            r.place = 0;
            if (gm == 5) {
                r.state = 0;
            } else if (gm <= 1) {
                // Eight cars start; the player is last, this car the first of seven ahead.
                r.place = 6;
                r.state = 2;
                r.active = true;
                r.visible = true;
                // One segment and 256 units ahead, in the middle lane.
                r.setPosition(p.lap, p.segment, p.segmentPos, SEG + 256);
                r.z = r.targetZ = laneCenters[1];
            } else {
                r.state = -1;
            }
        }
        // The hunted car starts from standstill 6 segments ahead.
        if (gm == 4 && GameScreen.chaser != null) {
            spawnTarget(GameScreen.chaser, p);
            GameScreen.chaser.speed = 0;
        }
    }

    private static void spawnTarget(Vehicle v, Vehicle p) {
        v.reset();
        v.kind = 1;
        // Lane 0 marks the hunted car for the hit count in collide; it still drives in the middle
        // lane.
        v.lane = 0;
        v.setPosition(p.lap, p.segment, p.segmentPos, 6 * SEG);
        v.z = v.targetZ = laneCenters == null ? 0 : laneCenters[1];
        v.speed = p.speed;
        v.active = true;
        v.visible = true;
    }

    // Takes the next pattern entry whose spawn type still has spawns left.
    private static void spawnActor(Vehicle v, int ahead) {
        Vehicle p = GameScreen.player;
        int gm = GameScreen.raceMode;
        byte[] pat = patterns != null && gm < patterns.length ? patterns[gm] : null;
        int n = pat == null ? 0 : pat.length / 3;
        // Tries each pattern entry at most once, or once without a pattern; if no entry has spawns
        // left, the car stays idle.
        for (int tries = 0; tries < Math.max(n, 1); tries++) {
            int t = 1;
            // Without a pattern: type 1, in lane 1 or 2 by turns, with a gap of two segments.
            int l = 1 + (nextPattern & 1);
            int g = 2;
            if (n > 0) {
                int k = (nextPattern % n) * 3;
                t = pat[k];
                l = pat[k + 1];
                g = pat[k + 2];
            }
            nextPattern++;
            if (t < 0 || t >= spawnLimits.length || spawnLimits[t][0] <= 0) {
                continue;
            }
            // Each spawn uses up one of its type's spawns left.
            spawnLimits[t][0]--;
            if (laneCenters == null) {
                buildLaneCenters();
            }
            v.reset();
            v.kind = TYPE_KIND[t];
            v.lane = Math.min(Math.max(l, 0), laneCenters.length - 1);
            v.targetZ = v.z = laneCenters[v.lane];
            v.pace = kmh(TYPE_KMH[t]);
            v.speed = v.pace;
            // (ahead + g) segments in front of the player: 11 + 2 gives 13.
            v.setPosition(p.lap, p.segment, p.segmentPos, (ahead + g) << 10);
            v.active = true;
            v.visible = true;
            return;
        }
    }

    static void spawnBoss() {
        Vehicle b = GameScreen.bossCar;
        Vehicle p = GameScreen.player;
        if (b == null || p == null || b.active || p.crashed || laneCenters == null) {
            return;
        }
        b.reset();
        b.kind = 3;
        // It comes in on the lane opposite the player's side (the left lane when he is right of
        // centre, else the right lane), 2 segments behind and 15 km/h faster.
        b.lane = p.z > 0 ? 0 : 2;
        b.setPosition(p.lap, p.segment, p.segmentPos, -2 * SEG);
        b.z = b.targetZ = laneCenters[b.lane];
        b.speed = p.speed + kmh(15);
        b.active = true;
        b.visible = true;
    }

    static void spawnAmbient() {
        Vehicle a = GameScreen.ambientCar;
        Vehicle p = GameScreen.player;
        if (a == null || p == null || a.active) {
            return;
        }
        a.reset();
        a.kind = 2;
        // Kind 2, at the same spot updateAmbient then holds it at.
        a.setPosition(p.lap, p.segment, p.segmentPos, 2 * SEG + 700);
        a.speed = p.speed;
        a.active = true;
        a.visible = true;
    }

    /** The pursuer comes up from behind with its backup car. */
    static void spawnChase() {
        Vehicle c = GameScreen.chaser;
        Vehicle p = GameScreen.player;
        if (c == null || p == null || c.active || p.crashed || GameScreen.raceMode == 4) {
            return;
        }
        c.reset();
        c.kind = 1;
        c.lane = 1;
        // 3 segments behind on the player's line, 20 km/h faster; the guest starts a segment
        // further back.
        c.setPosition(p.lap, p.segment, p.segmentPos, -3 * SEG);
        c.z = c.targetZ = p.z;
        c.speed = p.speed + kmh(20);
        c.active = true;
        c.visible = true;
        Vehicle g = GameScreen.guestCar;
        if (g != null && !g.active) {
            g.reset();
            // Kind 4 gives it the roof light in draw.
            g.kind = 4;
            g.setPosition(p.lap, p.segment, p.segmentPos, -4 * SEG);
            g.z = g.targetZ = p.z;
            g.speed = c.speed;
            g.active = true;
            g.visible = true;
        }
    }

    static void buildLaneCenters() {
        int w = GameScreen.roadHalfWidth;
        // Lanes at two thirds of the half width on each side: half width 600 gives -400, 0 and
        // 400.
        laneCenters = new int[] {-(w * 2) / 3, 0, (w * 2) / 3};
    }

    // --- resets ---------------------------------------------------------------------------

    /** Race start: gears from the tuned figures, timers and counters cleared. */
    static void resetAll() {
        buildLaneCenters();
        gear = 1;
        boostTimer = 0;
        nitroTime = 0;
        takedownId = -1;
        targetHits[0][0] = 0;
        // Three wrong hits end a hunt.
        targetHits[0][1] = 3;
        nearMissCount = 0;
        nearMissTimer = 0;
        spawnHold = false;
        nitroLocked = false;
        laneTime = speedTime = driftTime = 0;
        Vehicle p = GameScreen.player;
        if (p != null) {
            int[] t = p.gearSpeeds;
            p.tunedGearSpeeds = new int[t.length];
            for (int i = 0; i < t.length; i++) {
                // Scaled in long so large figures do not overflow: stats[0] = 6144 (1.5) turns
                // kmh(200) = 227555 into 341332.
                p.tunedGearSpeeds[i] = (int) ((long) t[i] * p.stats[0] >> 12);
            }
            p.state = 0;
            p.lastState = 0;
            p.place = 0;
            p.mode = 0;
            p.crashed = false;
            p.spinning = false;
            p.cameraMode = 0;
            p.targetZ = nearestLane(p.z);
        }
        if (projectedX == null) {
            // Eight entries, one per car id.
            projectedX = new int[8];
            projectedY = new int[8];
            projectedZ = new int[8];
            projectedScale = new int[8];
        }
    }

    /** Effects off: no nitro burning, the camera back at its height. */
    static void resetEffects() {
        nitroTime = 0;
        Vehicle p = GameScreen.player;
        if (p != null) {
            if (p.nitroState > 0) {
                p.nitroState = 0;
            }
            p.viewHeight = 0;
        }
    }

    /**
     * Crash start: traffic stops spawning, and in a race (types 0 and 1) the car behind passes
     * the crashed player.
     */
    static void resetSpawns() {
        spawnHold = true;
        Vehicle r = GameScreen.rival;
        Vehicle p = GameScreen.player;
        if (r == null || p == null || GameScreen.raceMode > 1) {
            return;
        }
        if (r.active) {
            // seven opponents in all: this car and at most six more ahead
            if (r.place < 6) {
                r.place++;
            }
        } else {
            // With the rival already passed, it returns as the last opponent, 3 segments ahead at
            // race pace.
            r.reset();
            r.place = 0;
            r.state = 2;
            r.active = true;
            r.visible = true;
            r.setPosition(p.lap, p.segment, p.segmentPos, 3 * SEG);
            r.z = r.targetZ = laneCenters == null ? 0 : laneCenters[1];
            r.speed = r.racePace(p);
        }
    }

    /** Crash end: traffic near the player and the boss go, spawning resumes. */
    static void resetTraffic() {
        spawnHold = false;
        Vehicle p = GameScreen.player;
        Vehicle[] a = GameScreen.actors;
        for (int i = 0; a != null && p != null && i < a.length; i++) {
            // Traffic within 8 segments either way of the player is removed.
            if (a[i] != null && a[i].active && Math.abs(a[i].gapTo(p)) < 8 * SEG) {
                a[i].active = false;
            }
        }
        if (GameScreen.bossCar != null) {
            GameScreen.bossCar.active = false;
        }
    }

    /** Respawn: the player stands on the road in first gear; nitro waits for the keys' release. */
    static void respawnPlayer() {
        Vehicle p = GameScreen.player;
        if (p == null) {
            return;
        }
        p.mode = 0;
        p.speed = 0;
        p.steering = 0;
        p.roll = 0;
        p.throttle = false;
        p.scraping = false;
        p.viewHeight = 0;
        p.engineSpeed = 0;
        p.lastEngineSpeed = 0;
        if (p.nitroState > 0) {
            p.nitroState = 0;
        }
        // Pulled in to two half widths inside the road edge.
        int limit = GameScreen.roadHalfWidth - 2 * HALF_W;
        if (Math.abs(p.z) > limit) {
            p.z = p.z < 0 ? -limit : limit;
        }
        p.targetZ = nearestLane(p.z);
        gear = 1;
        // A nitro key held through the crash fires nothing until it is released.
        nitroLocked = true;
        laneTime = speedTime = driftTime = 0;
    }

    /** End of the countdown. */
    static void lockNitro() {
        nitroLocked = true;
    }

    // --- drawing --------------------------------------------------------------------------

    /**
     * Projects the car in road slot slot from the slot's start point and direction; false when it
     * is behind the near plane or off the sides.
     */
    boolean isVisibleIn(int slot) {
        // Up to 128 pixels either side of the screen centre at 64.
        return project(slot, 0) && screenX > -64 && screenX < 192;
    }

    private boolean project(int slot, int height) {
        int[] sx = GameScreen.slotCamX;
        if (sx == null || slot < 0 || slot >= sx.length) {
            return false;
        }
        // The slot's start point plus its direction times segmentPos (shifted by 12), with z added
        // sideways and height added upwards.
        int wx = sx[slot] + (GameScreen.slotDirX[slot] * segmentPos >> 12) + z;
        int wy = GameScreen.slotCamY[slot] + (GameScreen.slotDirY[slot] * segmentPos >> 12);
        int wz = GameScreen.slotCamZ[slot] + (GameScreen.slotDirZ[slot] * segmentPos >> 12) + height;
        // Points nearer than NEAR, or behind the camera, are not projected, which also keeps the
        // divisor below at 300 or more.
        if (wy < NEAR) {
            return false;
        }
        // Perspective scale in 4.12: a focal length of 128 at depth 2048 gives 256, so 400 units
        // across lands 25 pixels right of centre, at 89.
        int s = (GameScreen.focalLength << 12) / wy;
        screenX = 64 + (wx * s >> 12);
        screenY = GameScreen.horizonScreenY - (wz * s >> 12);
        if (projectedX == null) {
            projectedX = new int[8];
            projectedY = new int[8];
            projectedZ = new int[8];
            projectedScale = new int[8];
        }
        // Stored by id for bodyWidth and body.
        projectedX[id] = wx;
        projectedY[id] = wy;
        projectedZ[id] = wz;
        projectedScale[id] = s;
        return true;
    }

    /** Player and guest (kinds 0 and 4): shadow, body and lights, even when the slot is full. */
    void draw() {
        if (!active || projectedY == null) {
            return;
        }
        Graphics g = GameScreen.graphics;
        int w = bodyWidth();
        int h = bodyHeight(w);
        g.setColor(0x202020);
        // A 3-pixel shadow strip, one pixel wider than the body on each side.
        g.fillRect(screenX - w / 2 - 1, screenY - 2, w + 2, 3);
        body();
        // Alternates every 4 animation ticks.
        int blink = GameScreen.animTick >> 2 & 1;
        if (kind == 4) {
            g.setColor(blink == 0 ? 0xFF0000 : 0x0040FF);
            // Roof light above the body.
            g.fillRect(screenX - w / 4, screenY - h - 2, w / 2, 3);
        } else if (nitroTime > 0) {
            g.setColor(blink == 0 ? 0xFF8000 : 0xFFFF40);
            // Two exhaust flames either side of the centre while nitro burns.
            g.fillRect(screenX - w / 3, screenY - 1, w / 6 + 1, 3);
            g.fillRect(screenX + w / 6, screenY - 1, w / 6 + 1, 3);
        }
    }

    /** The other cars' bodies, farthest first in each slot. */
    void drawLower() {
        // Player and guest are drawn by draw instead.
        if (!active || kind == 0 || kind == 4 || projectedY == null) {
            return;
        }
        body();
    }

    /** The helicopter, high over the road ahead, drawn before the near road covers it. */
    void drawOverlay() {
        int[] segs = GameScreen.slotNodes;
        if (!active || segs == null) {
            return;
        }
        // The slot counts segments from the first drawn one, wrapped across the loop; only the
        // first 10 slots are used, and the helicopter is projected 900 units up.
        int slot = segment - segs[0];
        if (slot < 0) {
            slot += GameScreen.nodeCount;
        }
        if (slot > 9 || !project(slot, 900)) {
            return;
        }
        Graphics g = GameScreen.graphics;
        int w = bodyWidth();
        body();
        g.setColor(0x202020);
        // The rotor line switches between full and 2/3 width each tick.
        int r = (GameScreen.animTick & 1) == 0 ? w : w * 2 / 3;
        g.drawLine(screenX - r, screenY - bodyHeight(w) - 2, screenX + r, screenY - bodyHeight(w) - 2);
    }

    private int bodyWidth() {
        // Two half widths scaled by the projection, then by scaleX and scale, and at least 2
        // pixels: a scale of 256 gives 140 * 256 >> 12 = 8.
        int w = ((2 * HALF_W * projectedScale[id] >> 12) * scaleX >> 12) * scale >> 12;
        return w < 2 ? 2 : w;
    }

    private int bodyHeight(int w) {
        // 11/20 of the width, corrected by scaleY over scaleX: width 8 gives 4.
        int h = w * 11 * scaleY / (20 * scaleX);
        return h < 1 ? 1 : h;
    }

    // The cached slice when the loader made one, else the sprite near by, else a plain block.
    private void body() {
        Graphics g = GameScreen.graphics;
        // While crashed or spinning, the draw flags flip every 2 ticks.
        int flags = crashed || spinning ? GameScreen.animTick >> 1 & 1 : 0;
        // Sprite scale 640 over depth in 4.12, times scale: depth 640 gives 4096.
        int k = (int) ((640L << 12) / projectedY[id]) * scale >> 12;
        // Ids 0..6 each have a slice; id 7 uses slice 6.
        int slice = id < 7 ? id : 6;
        int[][] cache = GameScreen.sliceData;
        if (cache != null && slice < cache.length && cache[slice] != null) {
            GameScreen.drawCachedSprite(slice, k, screenX, screenY, flags);
            return;
        }
        Sprite[] s = GameScreen.sprites;
        // The sprite is used only when its scale is above 3072 (0.75); farther cars get the block.
        if (k > 3072 && s != null && bank >= 0 && bank < s.length && s[bank] != null) {
            try {
                s[bank].draw(g, 0, screenX, screenY, flags);
                return;
            } catch (Exception e) {
                // art not loaded: fall back to the block below
            }
        }
        int w = bodyWidth();
        int h = bodyHeight(w);
        g.setColor(COLORS[kind < COLORS.length ? kind : 0]);
        g.fillRect(screenX - w / 2, screenY - h, w, h);
        g.setColor(0x101010);
        // Dark window band across the upper body.
        g.fillRect(screenX - w / 3, screenY - h + h / 5, w * 2 / 3, h / 4 + 1);
    }

    /** Draws frame frame of s at x, y cut to the share v of max of its width (a loading bar). */
    static void drawProgress(Sprite s, int frame, int x, int y, int v, int max) {
        Graphics g = GameScreen.graphics;
        if (s == null || g == null || max <= 0) {
            return;
        }
        int[] r = new int[4];
        s.getBounds(r, frame, x, y, 0);
        // Clamped share of the bounds' width: width 100 with v 30 of 120 gives 25.
        int w = (r[2] - r[0]) * Math.min(Math.max(v, 0), max) / max;
        // The clip is saved so the cut does not reach later drawing.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(r[0], r[1], w, r[3] - r[1]);
        s.draw(g, frame, x, y, 0);
        g.setClip(cx, cy, cw, ch);
    }
}
