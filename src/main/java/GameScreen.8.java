import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static final int[] levelScores = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
            240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000,
            800000, 850000, 900000, 950000, 1000000};
    static final int[][] frameTable;
    static final int[][] stageLayouts;
    static final int[][] levelConfig;
    static final int[][] unitTable;
    static final int[] cameraOffsets;
    static boolean paused;
    static int frameDelta;
    static Graphics graphics;
    static byte[] keyStates;
    static boolean firstFrame;
    static long lastFrameTime;
    static int screenState;
    static int previousScreen;
    static int screenTimer;
    static int keyPressedCount;
    static byte loadStep;
    static boolean forceRedraw;
    static boolean assetsLoaded;
    static boolean buffered;
    static boolean needsRepaint;
    static boolean interrupted;
    static int loadProgress;
    static Graphics buffer;
    static Image titleScreenImage;
    static Graphics g;
    static int canvasWidth;
    static int canvasHeight;
    static Sprite titleSprite;
    static Sprite titleAnimSprite;
    static byte[] loadedBytes;
    static int[] menuSelection;
    static boolean menuActive;
    static boolean connected;
    static boolean[] menuDirty;
    static int[] counters;
    static int activeSlot;
    static int currentMenu;
    static byte[] saveState;
    static int gameState;
    static boolean raceFinished;
    static boolean paused2;
    static int[] statistics;
    static boolean demoMode;
    static int[] modifiers;
    static int[][] colorPalettes;
    static short[][] vehicleStats;
    static int nextScreen;
    static boolean exitRequested;
    static boolean hintOn;
    static int[] bonusValues;
    static int distance;
    static int bonusPoints;
    static int boostFactor;
    static int speedRatio;
    static int comboCount;
    static int comboIndex;
    static long raceTime;
    static int displayedSpeed;
    static int boostTarget;
    static int boostCurrent;
    static int boostShown;
    static int boostTimer;
    static int hudScale;
    static int displayedLives;
    static int hudBoost;
    static int bonusDelay;
    static boolean bonusActive;
    static Sprite[] sprites;
    static int messageTimer;
    static int messageId;
    static int pendingMessage;
    static int messageCount;
    static int[] messageQueue;
    static int flashTimer;
    static int flashColor;
    static int flashCount;
    static Sprite[] fonts;
    static int checkpointIndex;
    static int eventTimer;
    static boolean eventActive;
    static byte[] titleImageData;
    static Sprite levelBackground;
    static int cameraPitch;
    static int cameraHeight;
    static int cameraRoll;
    static int cameraVelocityX;
    static int cameraVelocityY;
    static int cameraSegment;
    static int cameraDepth;
    static int cameraLateral;
    static int cameraTilt;
    static int cameraBounce;
    static int curveOffset;
    static int hillOffset;
    static int skyScroll;
    static int horizonY;
    static Image fontImage;
    static Image groundImage;
    static int backgroundScroll;
    static int backgroundBaseY;
    static int backgroundY;
    static int groundScroll;
    static int groundBaseY;
    static int groundY;
    static int cameraZ;
    static int skyColor;
    static int middleColor;
    static int groundColor;
    static int streakColor;
    static int streakColorAlt;
    static int lowerSkyColor;
    static int segmentCount;
    static int defaultLives;
    static boolean defaultBoost;
    static int trafficDensity;
    static int[] visibleSegments;
    static int[] clipLeft;
    static int[] clipWidth;
    static short[] itemFlags;
    static Vehicle[][] lowerObjects;
    static short[] hitListCounts;
    static Vehicle[][] hitLists;
    static int bottomLimit;
    static Vehicle player;
    static Vehicle backCar;
    static boolean boostEnabled;
    static int boostLevel;
    static Vehicle leftCar;
    static Vehicle extraCar;
    static Vehicle rightCar;
    static Vehicle bossCar;
    static Vehicle[] actors;
    static int lives;
    static int livesLost;
    static int entryIndex;
    static int entryCursor;
    static String playerName;
    static int nameLength;
    static long recordTime;
    static int overtakes;
    static int nearMisses;
    static int crashes;
    static boolean autoPlay2;
    static int countdown;
    static boolean timeUp;
    static int[][] randomOffsets;
    static int streakOffset;
    static int frameCounter;
    static boolean bonusShown;
    static int cameraShift;
    static int shakeY;
    static int[] sparkVertices;
    static int[][] sparkFrames;
    static int[] pathPoints;
    static int firstPathPoint;
    static int[][] tempBuffers;

    private static void renderFrame() throws Exception {
        updateTrackPoints();
        clipToStatusBar();
        drawRoad();
        clipToStatusBar();
        int groundHeight = groundImage.getHeight();
        int groundBottom;
        // The ground image is clipped to bottomLimit. groundBottom then bounds both the middle
        // fill and the ground fill below it.
        if ((groundBottom = groundY + groundHeight) > bottomLimit) {
            groundHeight = bottomLimit - groundY;
            groundBottom = bottomLimit;
        }
        updateEffect(true);
        if (clipWidth[10] > 0) {
            clipToStatusBar();
            // A positive shake exposes a strip above row 20 that is filled with sky colour. A
            // negative shake exposes rows below 140 that are filled with the lower sky colour.
            if (shakeY > 0) {
                graphics.setColor(skyColor);
                graphics.fillRect(0 - cameraShift, 20 - shakeY, 128, shakeY);
            } else if (shakeY < 0) {
                graphics.setColor(lowerSkyColor);
                graphics.fillRect(0 - cameraShift, 140, 128, -shakeY);
            }
            graphics.clipRect(clipLeft[10], 20, clipWidth[10], 120);
            int backgroundHeight = fontImage.getHeight();
            int backgroundBottom;
            if ((backgroundBottom = backgroundY + backgroundHeight) > bottomLimit) {
                backgroundHeight = bottomLimit - backgroundY;
                backgroundBottom = bottomLimit;
            }
            if (backgroundY > 20) {
                graphics.setColor(skyColor);
                graphics.fillRect(0 - cameraShift, 20, 128, Math.min(backgroundY, bottomLimit) - 20);
            }
            // If the background ends above the ground's bottom, the gap is filled with
            // middleColor. Otherwise the background is cut at groundBottom.
            if (backgroundBottom < groundBottom) {
                graphics.setColor(middleColor);
                fillClipped(0 - cameraShift, backgroundBottom, 128, groundBottom - backgroundBottom);
            } else {
                backgroundHeight = groundBottom - backgroundY;
            }
            // the scrolling layers wrap around, so each is drawn in two pieces
            if (backgroundHeight > 0) {
                // For a scroll of 30, source columns 0-97 go to x = 30 and source columns 98-127
                // go to x = 0.
                graphics.drawRegion(fontImage, 0, 0, 128 - backgroundScroll, backgroundHeight, 0, backgroundScroll - cameraShift, backgroundY, 0);
                graphics.drawRegion(fontImage, 128 - backgroundScroll, 0, backgroundScroll, backgroundHeight, 0, -cameraShift, backgroundY, 0);
            }
            if (groundHeight > 0) {
                graphics.drawRegion(groundImage, 0, 0, 128 - groundScroll, groundHeight, 0, groundScroll - cameraShift, groundY, 0);
                graphics.drawRegion(groundImage, 128 - groundScroll, 0, groundScroll, groundHeight, 0, -cameraShift, groundY, 0);
            }
            // Rows below the ground image, down to bottomLimit, are filled with groundColor.
            if (groundBottom < bottomLimit) {
                graphics.setColor(groundColor);
                graphics.fillRect(0 - cameraShift, groundBottom, 128, bottomLimit - groundBottom);
            }
        }
        if (!autoPlay2) {
            for (int i2 = 0; i2 < actors.length; i2++) {
                registerActor(actors[i2]);
            }
        }
        // In game states 2 and 3 the boss, back, right and left cars are never registered.
        if (gameState != 2 && gameState != 3) {
            registerActor(bossCar);
        }
        if (gameState != 2 && gameState != 3) {
            registerActor(backCar);
        }
        if (gameState != 2 && gameState != 3) {
            registerActor(rightCar);
        }
        if (gameState != 2 && gameState != 3) {
            registerActor(leftCar);
        }
        registerActor(player);
        // Every actor has been placed into its slot bucket before the road is rendered.
        renderRoad();
        drawEffect(graphics, true);
        if (!autoPlay2 && player.stage > 1) {
            clipToStatusBar();
            intersectClipRect(1, 21, 126, 118);
            // speed streaks: angle and distance per streak, sine table with 2048 steps
            for (int i = 0; i < 5; i++) {
                // Indexing 512 - angle is a quarter turn of the 2048-step table, so x takes the
                // cosine and y the sine of the same angle.
                int x = GameUtil.sinTable[512 - randomOffsets[i][0] & 0x7ff] << 4;
                int y = GameUtil.sinTable[randomOffsets[i][0] & 0x7ff] << 4;
                // The inner end of a streak sits 20 units from the centre and the outer end sits z
                // units out. With cameraZ = 0 and an offset of 40, z is 10, so the outer end can
                // fall inside the inner one.
                int z = (60 - cameraZ + randomOffsets[i][1]) / 10;
                // Angles from 624 to 1416 (of 2048) use streakColor and all other angles use
                // streakColorAlt.
                graphics.setColor(randomOffsets[i][0] >= 624 && randomOffsets[i][0] <= 1416 ? streakColor : streakColorAlt);
                graphics.drawLine(64 + (x * 20 >> 12), 90 + cameraZ + (y * 20 >> 12), 64 + streakOffset + (x * z >> 12),
                        90 + cameraZ + (y * z >> 12));
            }
            if (player.stage > 2) {
                // The spark frame advances every 2 ticks and cycles through 8 frames, so
                // sparkFrames needs at least 8 entries.
                int frame = frameCounter >> 1 & 7;
                int[] indices = sparkFrames[frame];
                for (int i = 0; i < indices.length; i++) {
                    // sparkVertices holds triples: an x offset, a y offset from the player, and a
                    // row measured up from 140.
                    int base = indices[i] * 3;
                    // Sparks shift 15 pixels against each unit of steering.
                    int x1 = sparkVertices[base] + player.screenX - player.steering * 15;
                    int y1 = sparkVertices[base + 1] + player.screenY;
                    int y2 = 140 - sparkVertices[base + 2];
                    // Sparks are projected along the line from the vanishing point (64, 75)
                    // through (x1, y1) down to row y2. With x1 = 34, y1 = 100 and y2 = 120 the
                    // fixed-point steps give 122880 / -25 = -4915, then -4915 * -45 >> 12 = 53, so
                    // x2 = 11. A point on row 75 is drawn straight down, because the division
                    // would have a zero divisor.
                    int x2 = y1 == 75 ? x1 : 64 - ((64 - x1 << 12) / (75 - y1) * (75 - y2) >> 12);
                    graphics.setColor(14600869);
                    graphics.drawLine(x1, y1, x2, y2);
                }
            }
        }
    }

    private static void registerActor(Vehicle actor) {
        if (!actor.active) {
            return;
        }
        int slot;
        // The track is circular, so a negative slot wraps by segmentCount. This assumes actor.x
        // and visibleSegments[0] both lie in 0..segmentCount-1.
        if ((slot = actor.x - visibleSegments[0]) < 0) {
            slot += segmentCount;
        }
        // Slots 0 to 8 always qualify. Slot 9 qualifies only for actors nearer than the camera
        // depth.
        if ((slot < 9 || slot == 9 && actor.depth < cameraDepth) && actor.isVisibleIn(slot)) {
            short count = itemFlags[slot];
            Vehicle[] bucket = lowerObjects[slot];
            int i = 0;
            // When the bucket is full the actor is left out of the draw bucket. Kinds 0 and 4
            // still go into the hit list below.
            if (count < bucket.length) {
                // keep the bucket sorted by depth, farthest first
                while (i < count && bucket[i].depth >= actor.depth) {
                    i++;
                }
                int i2 = count;
                while (i2 > i) {
                    bucket[i2] = bucket[i2 - 1];
                    i2--;
                }
                bucket[i] = actor;
                itemFlags[slot]++;
            }
            if (actor.kind == 0 || actor.kind == 4) {
                hitLists[slot][hitListCounts[slot]] = actor;
                hitListCounts[slot]++;
            }
        }
    }

    private static void startLevel() throws Exception {
        firstPathPoint = pathPoints[0];
        if (firstPathPoint >= 140) {
            GameUtil.random(0, 100);
        }
        initParticles();
        cameraPitch = 128;
        cameraHeight = 1080;
        cameraZ = 0;
        raceFinished = false;
        paused2 = false;
        for (int i = 0; i < 2; i++) {
            actors[i].active = false;
        }
        if (gameState != 2 && gameState != 3) {
            backCar.active = false;
        }
        if (gameState != 2 && gameState != 3) {
            rightCar.active = false;
        }
        if (gameState != 2 && gameState != 3) {
            leftCar.active = false;
        }
        extraCar.active = false;
        if (gameState != 2 && gameState != 3) {
            bossCar.active = false;
        }
        player.setPosition(0, segmentCount - 1, 1023, 0);
        player.roll = 0;
        player.steering = 0;
        player.active = true;
        Vehicle.collisionCount = 0;
        Vehicle.lastCollision = -1;
        cameraVelocityX = 0;
        cameraVelocityY = 0;
        // The camera is placed from the player's first position, before states 2 and 3 move the
        // player to -7168.
        cameraSegment = player.x;
        cameraDepth = player.depth - 640;
        cameraLateral = player.z;
        cameraTilt = 0;
        curveOffset = 0;
        hillOffset = 0;
        // A negative camera depth borrows one segment of 1024 depth units, wrapping segment 0 to
        // segmentCount-1. For example, depth 300 - 640 = -340 becomes 684 in the previous segment.
        if (cameraDepth < 0) {
            cameraDepth += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
        }
        backgroundScroll = 0;
        groundScroll = 0;
        horizonY = 72;
        distance = 0;
        Vehicle.scaleX = 4096;
        Vehicle.scaleY = 4096;
        short baseSpeed;
        // topSpeed adds modifiers[4] as a 4096-based fraction of the base speed. speedRatio is
        // base / top in the same scale. With base 200 and modifier 1024, top is 250 and the ratio
        // is 3276. A zero topSpeed makes the division throw.
        int topSpeed = (baseSpeed = vehicleStats[saveState[0]][3]) + (baseSpeed * modifiers[4] >> 12);
        speedRatio = baseSpeed * 4096 / topSpeed;
        boostFactor = 1024;
        bonusPoints = 0;
        overtakes = 0;
        nearMisses = 0;
        crashes = 0;
        autoPlay2 = false;
        cameraLateral = player.z;
        checkpointIndex = 0;
        comboIndex = -1;
        comboCount = 0;
        boostEnabled = defaultBoost;
        boostLevel = 16384;
        // This must be set before lives is chosen below.
        defaultLives = 7;
        // The first three spawn kinds allow 30 * density / 128 and the rest allow 20 * density /
        // 128, so a density of 128 gives 30 and 20. Both columns start equal.
        for (int i2 = 0; i2 < 7; i2++) {
            if (i2 < 3) {
                Vehicle.spawnLimits[i2][1] = (30 * trafficDensity) >> 7;
            } else {
                Vehicle.spawnLimits[i2][1] = (20 * trafficDensity) >> 7;
            }
            Vehicle.spawnLimits[i2][0] = Vehicle.spawnLimits[i2][1];
        }
        if (!(gameState == 2 || gameState == 3)) {
            Vehicle.spawnTraffic();
        }
        // Lives by state: 5 gets 1, 3 gets 0, 2 gets 3, and any other state gets defaultLives.
        lives = gameState == 5 ? 1 : gameState == 3 ? 0 : gameState == 2 ? 3 : defaultLives;
        initRandomOffsets();
        raceTime = 0L;
        // Statistics are cleared before the state-4 bonus is added, so the 30000 survives in
        // statistics[13].
        for (int i2 = 0; i2 < statistics.length; i2++) {
            statistics[i2] = 0;
        }
        player.stage = 0;
        Vehicle.speedFactor = 1;
        if (gameState == 5) {
            countdown = 20;
        } else if (gameState == 4) {
            bonusPoints = 30000;
            statistics[13] += 30000;
            // This is set before the HUD boost values below are copied from boostFactor.
            boostFactor = 4096;
        } else if (gameState == 3) {
            player.setPosition(0, segmentCount - 1, -7168, 0);
            player.speed = 68266;
            recordTime = 0L;
            player.stage = -1;
        } else if (gameState == 2) {
            player.setPosition(0, segmentCount - 1, -7168, 0);
            player.speed = 68266;
            entryIndex = 0;
            entryCursor = 0;
            playerName = "";
            nameLength = 0;
            player.stage = -1;
        }
        livesLost = 0;
        bonusActive = false;
        bonusDelay = 0;
        messageTimer = 0;
        pendingMessage = -1;
        messageId = -1;
        messageCount = 0;
        for (int i2 = 0; i2 < 1; i2++) {
            messageQueue[i2] = 0;
        }
        flashTimer = 0;
        flashColor = 0;
        flashCount = 0;
        backgroundY = backgroundBaseY;
        groundY = groundBaseY;
        backgroundScroll = 0;
        groundScroll = 0;
        Vehicle.resetAll();
        eventTimer = 0;
        eventActive = false;
        displayedSpeed = 0;
        boostTarget = boostFactor;
        boostShown = boostFactor;
        boostCurrent = boostFactor;
        boostTimer = 0;
        hudScale = 4096;
        displayedLives = lives;
        hudBoost = 1024;
        cameraRoll = 0;
        Vehicle.resetEffects();
        resetShake();
        frameCounter = 0;
        skyScroll = 0;
        cameraBounce = 0;
        Vehicle.bonusCount = 0;
        Vehicle.bonusTimer = 0;
        timeUp = false;
        bonusShown = false;
        // The buffers are released and the array is dropped, so they are not kept across levels.
        if (tempBuffers != null) {
            for (int i2 = 0; i2 < tempBuffers.length; i2++) {
                tempBuffers[i2] = null;
            }
            tempBuffers = null;
        }
    }

    private static void initMenuState() {
        menuSelection = new int[10];
        menuDirty = new boolean[10];
        counters = new int[10];
        menuActive = true;
        bonusValues = new int[5];
    }

    private static void enterMenu(int menuIndex) {
        for (int i = 0; i < 10; i++) {
            menuSelection[i] = 0;
            menuDirty[i] = false;
        }
        activeSlot = 0;
        currentMenu = menuIndex;
        menuActive = true;
    }

    private static void pushMenu(int option) {
        int next;
        // Column option + 3 of menuTable names the next menu, and -1 means go back. Column 0 holds
        // the screen to show.
        if ((next = menuTable[currentMenu][option + 3]) == -1) {
            popMenu();
            return;
        }
        int screen = menuTable[next][0];
        // counters is the back stack, indexed by activeSlot, and has 10 entries. setScreen runs
        // while currentMenu still names the old menu.
        counters[activeSlot] = currentMenu;
        setScreen(screen);
        currentMenu = next;
        activeSlot++;
    }

    private static void popMenu() {
        // At the root menu, back does nothing.
        if (activeSlot > 0) {
            activeSlot--;
            currentMenu = counters[activeSlot];
            menuActive = true;
            setScreen(menuTable[currentMenu][0]);
        }
    }

    private static boolean handleMenuKeys(int slot, int itemCount, int upKey, int downKey, boolean wrap) {
        // A negative key state means pressed. Confirm returns true only while menuActive. A sound
        // failure is ignored, so confirm still goes through.
        if (menuActive && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            if (connected) {
                try {
                    if (!GameUtil.isSoundPlaying(0)) {
                        GameUtil.playSound(7, 0, 1);
                    }
                } catch (Exception ignored) {
                }
            }
            return true;
        }
        // upKey picks which pair of keys moves up: 11/3 or 13/5. downKey picks 12/9 or 14/7.
        // Without wrap the selection stops at either end.
        if ((upKey == 11 || upKey == 3) && (keyStates[11] < 0 || keyStates[3] < 0)) {
            if (menuSelection[slot] == 0) {
                if (wrap) {
                    menuSelection[slot] = itemCount - 1;
                }
            } else {
                menuSelection[slot] = menuSelection[slot] - 1;
            }
            // The page is marked dirty on any press, even when the selection does not change.
            menuDirty[slot] = true;
        }
        if ((upKey == 13 || upKey == 5) && (keyStates[13] < 0 || keyStates[5] < 0)) {
            if (menuSelection[slot] == 0) {
                if (wrap) {
                    menuSelection[slot] = itemCount - 1;
                }
            } else {
                menuSelection[slot] = menuSelection[slot] - 1;
            }
            menuDirty[slot] = true;
        }
        if ((downKey == 12 || downKey == 9) && (keyStates[12] < 0 || keyStates[9] < 0)) {
            if (menuSelection[slot] == itemCount - 1) {
                if (wrap) {
                    menuSelection[slot] = 0;
                }
            } else {
                menuSelection[slot] = menuSelection[slot] + 1;
            }
            menuDirty[slot] = true;
        }
        if ((downKey == 14 || downKey == 7) && (keyStates[14] < 0 || keyStates[7] < 0)) {
            if (menuSelection[slot] == itemCount - 1) {
                if (wrap) {
                    menuSelection[slot] = 0;
                }
            } else {
                menuSelection[slot] = menuSelection[slot] + 1;
            }
            menuDirty[slot] = true;
        }
        return false;
    }

    private static void drawTitleScreen() {
        graphics.setColor(0);
        fillClipped(0, 0, 128, 160);
        titleSprite.palette = 1;
        titleSprite.paint(graphics, 0, 0, 0, 0);
        drawCopyright(false);
    }

    private static void drawTitleAnimation() {
        int frameCount = titleAnimSprite.getFrameCount(0);
        // The animation repeats every 60 ticks. Ticks past the last frame hold frame 0 until the
        // cycle restarts.
        int i = frameCounter % 60;
        titleAnimSprite.paintFrame(graphics, 0, i < frameCount ? i : 0, 5, -8, 0);
    }

    private static void drawCopyright(boolean colorFill) {
        fonts[0].palette = colorFill ? 1 : 0;
        drawString("\u00a9 2008 EXAMPLE GAMES", 0, 64, 147, 17);
    }

    private static void setPendingAction(int type, int prev) {
        nextScreen = prev;
    }

    private static void setNextAction(int type, int next) {
        nextScreen = next;
    }

    private static boolean handleSoftKey(int keyCode) throws Exception {
        boolean handled = false;
        // Code 0 toggles hintOn and code 1 toggles exitRequested, each only on a confirm key. The
        // return value tells whether a toggle happened.
        if (keyCode == 0) {
            if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
                hintOn = !hintOn;
                applyVolume();
                handled = true;
            }
        } else if (keyCode == 1 && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            exitRequested = !exitRequested;
            handled = true;
            saveGame();
        }
        return handled;
    }

    /**
     * Drawing goes to the back buffer until restoreGraphics, so the two calls must be paired. A
     * second restore would leave graphics null.
     */
    private static void swapToBackBuffer() {
        g = graphics;
        graphics = buffer;
    }

    private static void restoreGraphics() {
        graphics = g;
        g = null;
    }

    private static void drawBackgroundImage() {
        graphics.drawImage(titleScreenImage, 0, 0, 0);
    }

    private static boolean ensureSpriteLoaded(int fontId, int paletteIndex) {
        boolean loadedPalette = false;
        Sprite font = sprites[levelConfig[fontId][2]];
        // Images are loaded only when the frame-0 image for that palette is missing. The return
        // value tells whether a load happened.
        if (font.paletteImages == null || font.paletteImages[paletteIndex] == null || font.paletteImages[paletteIndex][0] == null) {
            font.loadImages(paletteIndex, 0, 0, -1);
            loadedPalette = true;
        }
        return loadedPalette;
    }

    private static void releaseSprite(int fontId) {
        Sprite font = sprites[levelConfig[fontId][2]];
        if (font.paletteImages == null) {
            return;
        }
        for (int i = 0; i <= colorPalettes[fontId].length; i++) {
            // Only frame 0 is cleared and the arrays are kept, so ensureSpriteLoaded reloads the
            // images on the next use.
            if (font.paletteImages[i] != null) {
                font.paletteImages[i][0] = null;
            }
        }
    }

    private static boolean updateMenuPage(int slot) {
        // The static part is redrawn into the back buffer only when the page is dirty or a redraw
        // is forced. A forced redraw also resets the selection to 0.
        if (menuDirty[slot] || forceRedraw) {
            if (forceRedraw) {
                menuSelection[slot] = 0;
            }
            forceRedraw = false;
            menuDirty[slot] = false;
            swapToBackBuffer();
            setClipRect(0, 0, 128, 160);
            drawTitleScreen();
            graphics.setColor(0);
            graphics.fillRect(0, 25, 128, 90);
            String yesNo = wrapText(GameUtil.getText(screenState == 34 ? 225 : 5), 2, 108);
            fonts[2].palette = 0;
            measureString(yesNo, 2, 64, 35, 17);
            showMessageIds(2, 1, 0);
            restoreGraphics();
            setClipRect(0, 0, 128, 160);
            menuDirty[slot] = false;
        }
        drawBackgroundImage();
        for (int i = 0; i < 2; i++) {
            fonts[0].palette = menuSelection[slot] == i ? 1 : 0;
            drawTextIndex(i == 1 ? 14 : 13, 0, 54, 87 + (i * 13), 6);
        }
        drawTitleAnimation();
        drawCursor(true, 30, 87 + (menuSelection[slot] * 13) - 3, true);
        // Key 19 selects the first option at once.
        if (keyStates[19] < 0) {
            menuSelection[slot] = 0;
            return true;
        }
        return handleMenuKeys(slot, 2, 11, 12, true);
    }

    private static void loadLevelBackground() throws Exception {
        // A negative saveState[4] uses sprite 53. An already loaded sprite is reused rather than
        // loaded again.
        int index = (saveState[4] >= 0) ? Catalog.entries[saveState[4]][1] : 53;
        if (sprites == null || sprites[index] == null) {
            levelBackground = loadLayer(index, false, 0, -1);
            levelBackground.loadImages(0, 0, -1, -1);
            return;
        }
        levelBackground = sprites[index];
    }

    private static void drawLevelBackdrop() {
        setClipRect(0, 0, 128, 160);
        graphics.setColor(14607345);
        fillClipped(0, 0, 128, 160);
        Sprite background;
        if (levelBackground != null) {
            levelBackground.palette = 0;
            background = levelBackground;
        } else {
            // Without a loaded background, a negative saveState[4] falls back to catalog entry 1.
            byte entry = saveState[4] < 0 ? (byte) 1 : saveState[4];
            int i = Catalog.entries[entry][1];
            sprites[i].palette = 0;
            background = sprites[i];
        }
        background.paint(graphics, 0, 0, 160, 0);
        fonts[0].palette = 0;
        if (titleImageData != null) {
            measureUtf8Bytes(titleImageData, 0, 126, 25, 24);
        }
        drawLoadingBar(64, 15);
    }

    private static void drawLoadingBar(int midX, int y) {
        int left = midX - 50;
        int top = y - 1;
        graphics.setColor(0);
        graphics.drawRect(left - 1, top - 1, 101, 3);
        graphics.setColor(4737096);
        fillClipped(left, top, 100, 2);
        fonts[0].palette = 0;
        drawUtf8Bytes(loadedBytes, 0, 64, (top - 1) - 2, 33);
    }

    private static void drawHealthBar(int symbolCenterX, int symbolTop, int value, int max) {
        int left = symbolCenterX - 50;
        int top = symbolTop - 1;
        if (value > 0) {
            graphics.setColor(16747057);
            // The bar is 100 pixels at full value, so value 3 of max 4 gives 75. max must be
            // nonzero.
            fillClipped(left, top, (value * 100) / max, 2);
        }
    }

    private static void loadTitleImage() {
        titleImageData = null;
        titleImageData = wrapTextBytes(GameUtil.getTextBytes(GameUtil.random(247, 254)), 0, 57);
    }

    private static void requestExit() {
        exitRequested = true;
    }
}
