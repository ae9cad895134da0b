import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

// Main game canvas: runs the frame loop, tracks key states and shows errors raised while drawing.
public final class GameScreen extends GameCanvas implements Runnable {
    public static int listScroll = 0;
    static final int[] menuEntries = {153, 154, 155, 173, 156, 157, 158};
    static final int[] menuEntriesFull = {153, 154, 159, 160, 155, 173, 156, 157, 158};
    static final int[] menuEntriesAlt = {153, 154, 159, 155, 173, 156, 157, 158};
    static final int[] settingsEntries = {15, 23, 28};
    static final int[] pauseMenuEntries = {4, 8, 12, 7, 5, 9, 10};
    static final int[] levelTitleIds = {267, 268, 269, 270, 271, 272, 273, 274, 276, 277, 280, 281, 279, 278};
    static final int[][] menuLayouts = {{16, 10, 1, 7, 14, 9, 16, 10, 11, 13}, {28, 2, 1, 12, 17, 2, 3}, {31, 2, 1, -1},
            {25, 2, 1, 4}, {26, 2, 1, 6, 19}, {32, 2, 1, 6, 1, 2}, {39}, {38}, {0}, {18, 2, 1}, {19, 2, 10},
            {20, 2, 10}, {27, 2, 1, -1}, {17, 10, 1, -1, 8}, {21, 2, 1, 15}, {22, 2, 1, 12, 17, 2, 3}, {23, 2, 10},
            {29, 2, 10, 18, 3}, {30, 2, 10, -1}, {33, 2, 10, 6}, {4, 10, 10, 21}, {6, 10, 10, 0}, {7, 10, 10, 21},
            {8, 10, 10, 0}, {16, 10, 1, 7, 14, 20, 9, 16, 10, 11, 13}, {16, 10, 1, 7, 14, 20, 22, 9, 16, 10, 11, 13}};
    /**
     * Ascending totals from 0 to 1000000: 8000, then steps of 20000 up to 300000, then steps of
     * 50000. There are 31 entries.
     */
    static final int[] rankThresholds = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000,
            200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000,
            700000, 750000, 800000, 850000, 900000, 950000, 1000000};
    static final int[][] raceModeInfo = {
        {215, 5, 276},
        {216, 3, 277},
        {219, 0, 278},
        {217, 2, 279},
        {218, 19, 280},
        {220, 6, 281},
    };
    static final int[][] stageLayouts = {
        {0, 202, 25, 196, 1},
        {3, 205, 25, 196, 1},
        {1, 203, 25, 197, 4},
        {2, 204, 25, 198, 0},
        {4, 206, 25, 199, 3},
        {5, 207, 25, 200, 2},
    };
    /**
     * Holds the number of stageLayouts rows, 6, not a pixel width.
     */
    static final int stageCount = stageLayouts.length;
    static final int[][] carTable = {
        {4, 0, 38, 185, 13, 40, 2, 0},
        {0, 0, 37, 188, 8, 41, 2, 0},
        {5, 0, 41, 193, 3, 37, 1, 65000},
        {6, 0, 40, 190, 10, 43, 1, 105000},
        {7, 0, 43, 189, 4, -1, 0, 10000},
        {2, 0, 36, 192, 12, 36, 0, 350000},
        {8, 0, 42, 187, 9, 42, 0, 135000},
        {3, 0, 39, 191, 2, 39, 0, 240000},
        {1, 0, 35, 194, 6, 38, 0, 600000},
        {9, 0, 44, 186, 4, -1, 0, 25000},
    };
    /**
     * Holds the number of carTable rows, 10. carStates is sized from it, one byte per row.
     */
    static final int carCount = carTable.length;
    static final int[][] resultRows = {
        {302, -1, 0},
        {303, 2, 1},
        {304, 4, 3},
        {305, 6, 5},
        {306, 8, 7},
        {307, 10, 9},
        {308, 12, 11},
        {309, 15, 14},
        {310, -1, 13},
    };
    static final int[] cheatKeys = {3, 2, 7, 9};
    // sprite banks the menus draw: attachments, bets, championships, interface, icons, platform,
    // cursors, makers, item pictures, medal and the experience picture
    static final int[] menuBanks = {8, 30, 31, 32, 33, 34, 45, 46, 48, 49, 50, 51, 52, 53};

    static boolean dialogOpen;
    static int dialogChoice;
    static Graphics graphics = null;
    static long frameTime;
    static byte[] keyStates;
    static byte[] rawKeyStates;
    static byte[] keyMap;
    static volatile boolean suspended = false;
    static long frameStartTime;
    static long frameEndMillis;
    static boolean running = false;
    static int frameCounter = 0;
    static int frameDelta = 0;
    private static long lastTickMillis = 0L;
    private static long frameStartMillis = 0L;
    static long animTime = 0L;

    static int screenState;
    static int previousScreen;
    static int pendingScreen;
    static int pausedScreen;
    static byte screenStep;
    static boolean forceRedraw;
    static volatile boolean resumePending;
    static boolean forceReset;
    static boolean firstFrame;
    static boolean firstFramePending;
    static int frameStep;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static Graphics savedGraphics = null;
    static int languageIndex;
    static int logoTimer;
    static Image logo;
    static Sprite titleSprite;
    static Sprite titleAnimSprite;
    static byte[][] frameBytes;
    static Image[] stageImages;
    static byte[] loadedBytes;
    static boolean dirtyPage;
    static int markerX;
    static int markerY;
    static int altMarkerX;
    static int altMarkerY;
    static int[] selectedItems;
    static boolean menuActive;
    static boolean confirmSound;
    static boolean[] menuDirty;
    static int[] menuStack;
    static int menuDepth;
    static int menuId;
    static byte[] saveState;
    static int raceMode;
    static int[] medalThresholds = new int[3];
    static boolean raceWon;
    static boolean gameOver;
    static int[] raceStats;
    static String creditText;
    static String versionText;
    static int creditCursor;
    static int creditIndex;
    static int creditScroll;
    static int creditPause;
    static boolean demoMode;
    static int demoArea;
    static int[] groupNameIds;
    static int[] groupIconFrames;
    static byte[] groupSizes;
    static int[][] partNameIds;
    static byte[][] equipped;
    static byte[][][] upgradeBytes;
    static byte[] statScales;
    static int[] equippedStats;
    static int[] previewStats;
    static byte[][] equippedParts;
    static byte[] previewParts;
    static int[][] paletteFlags;
    static int[][] carColors;
    static byte[] partFlags;
    static short[][] carStats;
    static int[] settingsLabelWidths;
    static byte menuCount;
    static int firstVisibleRow;
    static int visibleRowCount;
    static int menuCursorY;
    static byte[][][] trackShapes;
    static int[][][] events;
    static int[] animIndexes;
    static int stageAnimFrame;
    static boolean metricUnits;
    static boolean soundOn;
    static int stage;
    static int currentLevel;
    static int bonusPoints;
    static int bonusLevel;
    static int[] summaryCounts;
    static byte[][] bestRanks;
    static int[][] bestResults;
    static int cash;
    static int totalSpent;
    static int nextThresholdIndex;
    static boolean levelUp;
    static boolean showLevelUp;
    static long levelUpTimer;
    static int coins;
    static int raceMoney;
    static int nitroGauge;
    static int speedRatio;
    static int comboTimer;
    static int lastEvent;
    static int eventDistance;
    static long finishTime;
    static int hudDirtyBits;
    static int boostBarValue;
    static int boostBarTarget;
    static int boostBarTrail;
    static int drawnBoostTarget;
    static int drawnBoostTrail;
    static int lastPlace;
    static int needleAngle;
    static int drawnNeedleAngle;
    static int bannerState;
    static boolean snapshotPending;
    static int bannerPointIndex;
    static Image bannerImage;
    static boolean desaturatePending;
    static Sprite[] sprites;
    static int[] pixelBuffer;
    static Image bannerImage2;
    static byte[][] sliceBounds;
    static Image[][] tileImages;
    static int[][] sliceData;
    static int messageTimeLeft;
    static int messageTextId;
    static Image messageImage;
    static Graphics messageGraphics;
    static int messageStep;
    static int floatingSlot;
    static int[] floatingIds;
    static int[] floatingTimers;
    static boolean[] floatingFromRight;
    static int pendingBonus;
    static int pendingBonusTimer;
    static int pendingBonusCount;
    static int respawnTimer;
    static Sprite[] fonts;
    static Sprite gaugeSprite;
    static int hitCount;
    static int slowMotionTimer;
    static boolean slowMotion;
    static short[] charMap;
    static short[][] glyphOffsets;
    static byte[] stageBytes;
    static byte[] loadingTip;
    static Sprite levelBackground;
    static int loadProgress;
    static int loadStep;
    static int focalLength;
    static int cameraHeight;
    static int cameraDepthOffset;
    static int cameraHeading;
    static int cameraPitch;
    static int cameraSegment;
    static int cameraSegmentPos;
    static int cameraLateral;
    static int cameraSideOffset;
    static int eyeHeight;
    static int curveSum;
    static int slopeSum;
    static int cameraEaseTimer;
    static int horizonScreenY;
    static int[] levelOffsets;
    static int[] colorBuffer;
    static Image[] partImages;
    static Image bgImage;
    static Image groundImage;
    static int backgroundScroll;
    static int backgroundBaseY;
    static int backgroundY;
    static int groundScroll;
    static int groundBaseY;
    static int groundLayerY;
    static int backgroundParallax;
    static int groundParallax;
    static int viewOffsetY;
    static int topFillColor;
    static int middleColor;
    static int colorGlow;
    static int groundColor;
    static int fogTint;
    static int fogStartDepth;
    static Image[][] banners;
    static int roadsideColorEven;
    static int roadsideColorOdd;
    static int roadHalfWidth;
    static int tileWidth;
    static int upperStreakColor;
    static int lowerStreakColor;
    static int bottomFillColor;
    static int colorF;
    static byte laneCount;
    static short[] laneWidths;
    static int laneWidth;
    static int firstLaneX;
    static int bitCount;
    static int flagBits;
    static int nodeCount;
    static int[] curveOffsets;
    static int[] nodeSlope;
    static byte[] nodeLaneCuts;
    static int lastRank;
    static int markValue;
    static boolean isActive;
    static int state;
    static int trafficDensity;
    static int chunkCount;
    static byte[] chunkSizes;
    static short[][][] chunkShapes;
    static short[][] chunkPoints;
    static int objectCount;
    static int[] collisionMap;
    static int[][] objectColors;
    static byte[] compressedData;
    static short[][] animFrames;
    static short[][] animFramesAlt;
    static int[] billboardOffsets;
    static int[] gradient;
    static int pickupCount;
    static byte[] billboardIds;
    static short[] billboardX;
    static short[] nodeMarks;
    static byte[] nodeFlags;
    static int[] slotNodes;
    static int[] slotCamX;
    static int[] slotCamY;
    static int[] slotCamZ;
    static int[] slotDirX;
    static int[] slotDirY;
    static int[] slotDirZ;
    static int[] slotScale;
    static int[] slotClipBottom;
    static int[] slotClipX;
    static int[] slotClipWidth;
    static short[] vehicleCounts;
    static Vehicle[][] vehicleGrid;
    static short[] hitListCounts;
    static Vehicle[][] hitLists;
    static int bottomLimit;
    static int[] slotScreenX;
    static int[] slotScreenY;
    static int[] slotScreenWidth;
    static int panelOffset;
    static int frontFaceLevel;
    static int leftFaceLevel;
    static int rightFaceLevel;
    static int panelCount;
    static int extraIndex;
    static int[] panelColors;
    static short[] panelWidths;
    static short[] panelHeights;
    static int surfaceLightEven;
    static int surfaceDarkEven;
    static int surfaceLightOdd;
    static int surfaceDarkOdd;
    static int barrierColor;
    static int barrierWidth;
    static int barX;
    static int barY;
    static int roadColorEven;
    static int roadColorOdd;
    static int[] cameraHeightTargets;
    static int[] focalLengthTargets;
    static int[] viewOffsetTargets;
    static int focusSlot;
    static Vehicle player;
    static Vehicle chaser;
    static boolean transitionPending;
    static int fadeAlpha2;
    static Vehicle bossCar;
    static int bossIndex;
    static Vehicle ambientCar;
    static Vehicle rival;
    static Vehicle guestCar;
    static Vehicle[] actors;
    static int raceRank;
    static int raceTime;
    static int driftHundredths;
    static int driftMillis;
    static String driftMessage;
    static int driftMessageTimer;
    static long penaltySeconds;
    static int phaseTimer;
    static int phase;
    static int phaseEase;
    static int fadeTimer;
    static boolean crashing;
    static int crashSceneTimer;
    static int rivalHeadStart;
    static int lapCount;
    static boolean bonusAwarded;
    static int[][] speedStreaks = new int[5][2];
    static int cheatIndex = 0;
    static int segStep;
    static boolean cheatMode;
    static int animTick;
    static boolean drafting;
    static boolean reloadPending = false;
    static int[] statMaxTotals;
    static final byte[] numberBuffer = new byte[30];
    static int numberStart = 0;
    static int numberEnd = 0;
    static boolean loadDone = false;
    static final int[] pointValues = {5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000,
            30000, 50000};
    static int lastCoins;
    static int bossSpawnTimer;
    static int ambientSpawnTimer;
    /**
     * Character codes in table order, where the first ten are '0' to '9'. Appending keeps the
     * positions of existing entries.
     */
    static final int[] charCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44,
            59, 63, 33, 39, 34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74,
            75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 192, 193, 194, 195, 196, 199, 200, 201, 202,
            203, 204, 205, 206, 207, 209, 210, 211, 212, 213, 214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530,
            531, 532, 533, 513, 534, 535, 536, 537, 538, 539, 540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550,
            551, 552, 553, 554, 555, 556, 557, 558, 559, 304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379};
    static boolean[] doneFlags = null;
    static int shakeDuration;
    static int shakeTimer;
    static int shakeAmpX;
    static int shakeAmpY;
    static int shakeSign;
    static int shakeStrength;
    static int cameraShift = 0;
    static int shakeY = 0;
    static int[] sparkVertices = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2,
            -13, -20, 5, 14, -20, 15};
    static int[][] sparkFrames = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8},
            {0, 1, 2, 3, 6}};
    static int carSlideOffset;
    static int[] markers = new int[GameData.menuLabels.length];
    private static int selectedTab = 0;
    public static boolean statsDirty = false;
    static int tabSlideOffset;
    // Letters reachable from each number key when typing text
    static char[][] keyChars = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
            {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
    static int tapKey;
    static int tapLetter;
    static int tapTimer;
    public static String driverName;
    static int[] pathPoints;
    static int pathCount;
    static int effectLevel;
    /**
     * Packed 0xRRGGBB colours: white, then two paler cyans (0xCCFFFF and 0x99FFFF).
     */
    static final int[] dotColors = {16777215, 13434879, 10092543};
    /**
     * Packed 0xRRGGBB greys: 0xCFCFCF, 0x8F8F8F and 0xBFBFBF.
     */
    static final int[] streakColors = {13619151, 9408399, 12566463};
    /**
     * Parallel particle arrays share one slot index, so all five must keep the same length of 150.
     */
    static int[] particleX = new int[150];
    static int[] particleY = new int[150];
    static byte[] particleColorIndex = new byte[150];
    static byte[] particleVelX = new byte[150];
    static byte[] particleVelY = new byte[150];
    static int effectNode;
    static int lastEffectNode;
    static int groupOffset;
    static int effectMode = 1;
    static int effectDensity;
    static int particleLimit;
    /**
     * Parallel sprite arrays share one slot index, with a capacity of 15.
     */
    static int[] spriteX = new int[15];
    static int[] spriteY = new int[15];
    static short[] spriteIds = new short[15];
    static short[] frameIndex = new short[15];
    static int maxSprites;
    /**
     * Ascending, 30 entries, from 0 to 2000.
     */
    static final int[] levelScoreThresholds = {0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300, 330, 360, 420, 440, 500, 530, 560, 620, 700, 730, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000};
    static final int[] levelTargets = {5, 10, 16, 22, 30};
    /**
     * baseGain, baseBonus, levelGainA, levelGainB and groupIndex each have six rows, the same
     * count as stageLayouts and unlockScores. Adding a row to one means adding it to all.
     */
    static final int[][] baseGain = {
        {30, 20, 10},
        {80, 60, 40},
        {40, 30, 20},
        {60, 40, 20},
        {50, 30, 20},
        {100, 80, 60},
    };
    static final int[][] baseBonus = {
        {45000, 30000, 15000},
        {120000, 90000, 60000},
        {60000, 45000, 30000},
        {90000, 60000, 30000},
        {50000, 30000, 20000},
        {200000, 150000, 90000},
    };
    static final int[][] levelGainA = {
        {60, 90000},
        {60, 90000},
        {80, 150000},
        {80, 150000},
        {80, 150000},
        {100, 200000},
    };
    static final int[][] levelGainB = {
        {20, 30000},
        {20, 30000},
        {30, 45000},
        {0, 0},
        {30, 45000},
        {40, 60000},
    };
    /**
     * The six rows of five use each value of levelScoreThresholds exactly once, 30 in all.
     * cellStates is 6 by 5 to match this shape.
     */
    static final int[][] unlockScores = {
        {0, 10, 30, 100, 240},
        {220, 360, 530, 800, 1000},
        {50, 60, 190, 330, 440},
        {420, 560, 730, 1200, 1600},
        {125, 140, 300, 500, 620},
        {700, 900, 1400, 1800, 2000},
    };
    static final int[] groupIndex = {3, 6, 4, 7, 5, 8};
    static byte[][] cellStates = new byte[stageCount][5];
    static byte[] carStates = new byte[carCount];
    static byte[] buyStates = new byte[GameData.itemCount];
    static byte[][] partStates = new byte[9][4];
    static int[][] eventQueue;
    static int menuPage;
    static int menuScroll;
    static int experience;
    static int experienceGain;
    static int levelProgress;
    static int experienceBarWidth;
    static boolean animating;
    static int scrollY;
    static int[][] listRows;
    static boolean listEndReached;

    GameScreen() {
        super(false);
        // Both key arrays need 20 slots, because mapKey returns 0 to 19 and the key loops walk all
        // 20.
        keyStates = new byte[20];
        rawKeyStates = new byte[20];
        setScreen(1);
        previousScreen = -1;
        pendingScreen = -1;
        pausedScreen = -1;
        screenStep = 0;
        forceRedraw = true;
        this.setFullScreenMode(true);
    }

    @Override
    public final void hideNotify() {
        suspendGame();
    }

    @Override
    public final void showNotify() {
        resumeGame();
    }

    private static void suspendGame() {
        // Setting suspended halts frame work at once. Clearing the keys stops a key that was held
        // when the app lost focus from staying held after it returns.
        suspended = true;
        dialogChoice = 2;
        clearKeys();
        try {
            Strings.stopSound(0);
        } catch (Exception ex) {
        }
    }

    private static void resumeGame() {
        forceRedraw = true;
        resumePending = true;
        clearKeys();
        // Resets the tick base so the first frame after a resume measures from now, not across the
        // whole suspension.
        lastTickMillis = System.currentTimeMillis();
        frameTime = lastTickMillis;
        try {
            // Screens below 43 resume the sound. From 47 up, sound still playing is stopped, and
            // 43 to 46 leave it as it is. Sound errors are ignored so a resume always finishes.
            if (screenState < 43) {
                Strings.resumeSound(0);
            } else if (screenState >= 47 && Strings.isPlaying(0)) {
                Strings.stopSound(0);
            }
        } catch (Exception ex) {
        }
        // Cleared last, so the frame loop restarts only after the timers and key state have been
        // reset.
        suspended = false;
    }

    static void exitGame() {
        screenState = -1;
    }

    @Override
    public final void run() {
        try {
            this.setCommandListener(null);
            running = true;
            // The loop ends only when screenState goes negative, as exitGame does. It also ends on
            // any exception, and either way the MIDlet is then destroyed.
            while (screenState >= 0) {
                // While suspended, the loop keeps spinning but draws nothing, and a resume picks
                // up on the next pass.
                if (!suspended) {
                    frameTime = System.currentTimeMillis();
                    frameStartMillis = System.currentTimeMillis();
                    runFrame(this.getGraphics());
                    frameEndMillis = System.currentTimeMillis();
                    this.flushGraphics();
                    // Busy-waits until 66 ms have passed since the frame started, which caps the
                    // loop at about 15 frames per second. A frame that takes longer than this is
                    // not waited on at all.
                    while (System.currentTimeMillis() - frameTime < 66L) {
                        Thread.yield();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Error text is drawn in red, 0xRRGGBB. The toString output is split across two lines
            // at fixed character positions.
            graphics.setColor(0x00FF0000);
            String line1 = ex.toString().substring(0, 15);
            String line2 = ex.toString().substring(16, ex.toString().length() - 1);
            graphics.drawString(line1, 0, 40, 0);
            graphics.drawString(line2, 0, 60, 0);
            graphics.drawString(String.valueOf(ex.getMessage()), 0, 80, 0);
        }
        GameMIDlet.instance.destroyApp(true);
    }

    @Override
    public final void paint(Graphics graphics) {
        // The emulator's flushGraphics shows the off-screen buffer through paint.
        super.paint(graphics);
    }

    private static void runFrame(Graphics frameGraphics) {
        // Frames run only while running is true. run sets it before the loop starts.
        if (!running) {
            return;
        }
        if (suspended) {
            return;
        }
        // forceReset is true for exactly one frame after each resumePending request, because the
        // request is consumed here.
        forceReset = resumePending;
        resumePending = false;
        frameStartTime = System.currentTimeMillis();
        frameDelta = (int) (frameStartTime - lastTickMillis);
        lastTickMillis = frameStartTime;
        // Clamps the step to 819 ms so a stall, such as a long GC or a slow load, cannot push
        // timers built on frameDelta and animTime forward by a huge jump.
        if (frameDelta > 819) {
            frameDelta = 819;
        }
        animTime += frameDelta;
        frameCounter++;
        try {
            graphics = frameGraphics;
            updateScreen();
        } catch (Exception ex) {
            graphics.setColor(0x00FF0000);
            String message1 = ex.toString().substring(0, 15);
            String message2 = ex.toString().substring(16, ex.toString().length() - 1);
            graphics.drawString(message1, 0, 40, 0);
            graphics.drawString(message2, 0, 60, 0);
            graphics.drawString(String.valueOf(ex.getMessage()), 0, 80, 0);
        }
        long freeMem = Runtime.getRuntime().freeMemory();
        // Forces a collection when free heap drops under 50000 bytes. The check happens after the
        // update, so that frame's garbage counts.
        if (freeMem < 50000L) {
            System.gc();
        }
        // Keys advance after updateScreen, so each update reads the snapshot taken at the end of
        // the previous frame. firstFrame is delayed by one frame in the same way.
        advanceKeys();
        firstFrame = firstFramePending;
        firstFramePending = false;
    }

    @Override
    protected final void keyPressed(int key) {
        byte keyIndex = mapKey(key);
        // A press on a key that is already held is ignored, so a device that resends presses
        // cannot reset its hold count to 1.
        if (rawKeyStates[keyIndex] > 0) {
            return;
        }
        // Only one key counts as held at a time: a new press turns every other held key negative,
        // so it is treated as released on the next snapshot.
        for (int i = 0; i < 20; i++) {
            if (rawKeyStates[i] > 0 && keyIndex != i) {
                rawKeyStates[i] = (byte) (rawKeyStates[i] * -1);
            }
        }
        // A press and release within the same frame leaves -1 here, so the snapshot still shows
        // the key once, as a release.
        rawKeyStates[keyIndex] = 1;
    }

    @Override
    protected final void keyRepeated(int key) {
    }

    @Override
    protected final void keyReleased(int key) {
        byte keyIndex = mapKey(key);
        if (rawKeyStates[keyIndex] > 0) {
            // Only positive (held) entries are negated, so a release never turns an
            // already-released or idle key into a held one.
            rawKeyStates[keyIndex] = (byte) (rawKeyStates[keyIndex] * -1);
        }
    }

    /**
     * Maps device key codes to the 20 state slots. 48 to 57 are the digit keys '0' to '9' and go
     * to slots 1 to 10, 42 ('*') goes to 16 and 35 ('#') to 17. Negative device codes go to 11 to
     * 15 and 18 and 19, and anything else lands in slot 0.
     */
    private static byte mapKey(int key) {
        return switch (key) {
            case -7 -> 19;
            case -6 -> 18;
            case -5 -> 15;
            case -4 -> 14;
            case -3 -> 13;
            case -2 -> 12;
            case -1 -> 11;
            case KEY_POUND -> 17;
            case KEY_STAR -> 16;
            case KEY_NUM0 -> 1;
            case KEY_NUM1 -> 2;
            case KEY_NUM2 -> 3;
            case KEY_NUM3 -> 4;
            case KEY_NUM4 -> 5;
            case KEY_NUM5 -> 6;
            case KEY_NUM6 -> 7;
            case KEY_NUM7 -> 8;
            case KEY_NUM8 -> 9;
            case KEY_NUM9 -> 10;
            default -> 0;
        };
    }

    // Released keys drop to 0; held keys count up to 126, and the soft keys (18, 19) fire only once.
    private static void advanceKeys() {
        for (int i = 0; i < 20; i++) {
            keyStates[i] = rawKeyStates[i];
            if (rawKeyStates[i] != 0) {
                if (rawKeyStates[i] < 0) {
                    rawKeyStates[i] = 0;
                } else if (rawKeyStates[i] < 126) {
                    rawKeyStates[i]++;
                    if (i >= 18) {
                        rawKeyStates[i] = (byte) (rawKeyStates[i] * -1);
                    }
                }
            }
        }
    }

    private static void clearKeys() {
        for (int i = 0; i < 20; i++) {
            keyStates[i] = rawKeyStates[i] = 0;
        }
    }

    private static boolean anyKeyPressed() {
        // Starts at 1 so keys that mapped to slot 0 are never reported. It tests for a negative
        // snapshot, which is a key released in the last advance or a soft key after its first
        // frame.
        for (int i = 1; i < 20; i++) {
            if (keyStates[i] < 0) {
                return true;
            }
        }
        return false;
    }


    private static void setScreen(int screen) {
        previousScreen = screenState;
        screenState = screen;
        screenStep = 0;
        forceRedraw = true;
        firstFramePending = true;
        if (screenState == 12 || screenState == 40) {
            loadProgress = loadStep = 0;
        }
    }

    // switches screens and remembers the screen applyPending() moves to
    static void openScreen(int screen, int nextScreen) {
        setScreen(screen);
        pendingScreen = nextScreen;
    }

    private static void applyPending() {
        setScreen(pendingScreen);
    }

    // switches to last screen
    private static void returnToPrevious() {
        setScreen(previousScreen);
    }

    private static void initGame() throws Exception {
        Vehicle.laneCenters = null;
        slowMotionTimer = 0;
        slowMotion = false;
        raceWon = false;
        gameOver = true;
        sprites = new Sprite[54];
        fonts = new Sprite[3];
        pixelBuffer = new int[10000];
        Sprite.buffer = pixelBuffer;
        saveState = new byte[6];
        equippedParts = new byte[carCount][9];
        raceStats = new int[22];
        initMenuState();
        equippedStats = new int[5];
        languageIndex = -1;
        Strings.setLimits(8, 100);
        confirmSound = false;
        soundOn = false;
        bestRanks = new byte[6][5];
        bestResults = new int[6][5];
        resetProgress();
        dirtyPage = true;
    }

    private static void resetProgress() {
        cash = 0;
        experience = 0;
        experienceGain = 0;
        totalSpent = 0;
        bonusPoints = 0;
        updateLevel();
        saveState[4] = -1;
        saveState[1] = 0;
        saveState[2] = 0;
        saveState[0] = 1;
        saveState[3] = 0;
        saveState[5] = 0;
        for (int i = 0; i < carCount; ++i) {
            for (int j = 0; j < 9; j++) {
                equippedParts[i][j] = 0;
            }
        }
        metricUnits = true;
        cheatIndex = 0;
        cheatMode = false;
        driverName = null;
    }

    // starts a message animation
    static void startMessage(int textId) {
        messageTimeLeft = 0;
        messageStep = 2;
        messageTextId = textId;
    }

    // steps forward in the message-strip animation
    private static void stepMessage() {
        if (messageStep < 0) {
            return;
        }
        switch (messageStep) {
            case 0: {
                messageTimeLeft = 16384;
                break;
            }
            case 1: {
                fonts[2].palette = 0;
                fonts[2].drawText(messageGraphics, Strings.get(messageTextId), 64, 8, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            case 2: {
                messageGraphics.setColor(2244064);
                messageGraphics.fillRect(0, 0, 128, 16);
                messageGraphics.setColor(16777215);
                messageGraphics.drawRect(0, 0, 127, 15);
                break;
            }
        }
        --messageStep;
    }

    // draws the message strip at the given position
    private static void drawMessageStrip(int x, int y) {
        graphics.drawImage(messageImage, x, y, 0);
    }

    // loads the tuning part table
    private static void loadPartTable(int block) throws Exception {
        int group;
        Strings.selectBlock(block);
        statScales = new byte[5];
        for (group = 1; group < 5; ++group) {
            statScales[group] = (byte) Strings.readByte();
        }
        groupNameIds = new int[9];
        groupIconFrames = new int[9];
        groupSizes = new byte[9];
        partNameIds = new int[9][];
        equipped = new byte[9][];
        upgradeBytes = new byte[9][][];
        for (group = 0; group < 9; ++group) {
            groupNameIds[group] = Strings.readInt();
            groupIconFrames[group] = Strings.readByte();
            groupSizes[group] = (byte) Strings.readByte();
            partNameIds[group] = new int[groupSizes[group]];
            upgradeBytes[group] = new byte[groupSizes[group]][5];
            equipped[group] = new byte[groupSizes[group]];
            partNameIds[group][0] = Strings.readInt();
            for (int j = 1; j < groupSizes[group]; ++j) {
                int packed = Strings.readInt();
                partNameIds[group][j] = packed & 0xFFF;
                equipped[group][j] = (byte) Strings.readByte();
                upgradeBytes[group][j][0] = (byte) Strings.readByte();
                // the top bits mark which of the four values are negative
                int signBits = packed >> 12;
                packed = Strings.readInt();
                for (int k = 1; k < 5; ++k) {
                    upgradeBytes[group][j][k] = (byte) (packed >> (k - 1) * 4 & 15);
                    if ((signBits >> k - 1 & 1) != 0) {
                        upgradeBytes[group][j][k] = (byte) (-upgradeBytes[group][j][k]);
                    }
                }
            }
        }
        statMaxTotals = new int[5];
        computeStatMaxima();
    }

    private static void computeStatMaxima() {
        for (int j = 1; j < 5; ++j) {
            for (int i = 0; i < 9; ++i) {
                byte max = upgradeBytes[i][0][j];
                for (int k = 1; k < groupSizes[i]; ++k) {
                    if (max < upgradeBytes[i][k][j]) {
                        max = upgradeBytes[i][k][j];
                    }
                }
                statMaxTotals[j] += max;
            }
        }
    }

    private static void computeStats(int[] stats, byte[] selection) {
        for (int j = 0; j < 5; ++j) {
            stats[j] = 0;
        }
        for (int i = 0; i < 9; ++i) {
            for (int k = 0; k < 5; ++k) {
                stats[k] += upgradeBytes[i][selection[i]][k];
            }
        }
        for (int j = 0; j < 5; ++j) {
            stats[j] = (stats[j] * statScales[j] << 12) / 100;
        }
    }

    private static int scaleStat(int statValue, int statIndex, int[] modifiers) {
        int modifier = modifiers[statIndex];
        if (statIndex == 3) {
            modifier = -modifier;
        }
        return statValue + (statValue * modifier >> 12);
    }

    private static void copySlotState(int car) {
        for (int i = 0; i < 9; ++i) {
            previewParts[i] = equippedParts[car][i];
        }
    }

    private static void applyStats(Vehicle vehicle, int[] modifiers) {
        int i;
        for (i = 0; i < 4; ++i) {
            vehicle.stats[i] = scaleStat(vehicle.stats[i], 1, modifiers);
        }
        vehicle.power = scaleStat(vehicle.power, 3, modifiers);
    }

    private static void cacheSprite(int slot, int bank, int frame) {
        Sprite sprite = sprites[bank];
        int[] rect = new int[4];
        sprite.getBounds(rect, frame, 0, 0, 0);
        int left = rect[0];
        int top = rect[1];
        int width = rect[2] - rect[0];
        int height = rect[3] - rect[1];
        // free up some memory
        System.gc();
        int[] pixels = new int[width * height];
        byte glyphCount = sprite.placementCounts[frame];
        int offset = sprite.frameStart[frame] << 2;
        for (int glyph = 0; glyph < glyphCount; ++glyph) {
            byte glyphId = sprite.placements[offset++];
            int glyphX = sprite.placements[offset++] - left;
            int glyphY = sprite.placements[offset++] - top;
            byte flags = sprite.placements[offset++];
            byte glyphWidth = sprite.moduleWidths[glyphId];
            byte glyphHeight = sprite.moduleHeights[glyphId];
            boolean flipX = (flags & 1) != 0;
            boolean flipY = (flags & 2) != 0;
            if (sprite.rawBlock != null) {
                sprite.drawModule(glyphId, 0);
            } else if (sprite.pages != null && sprite.pages[sprite.palette] != null && sprite.pages[sprite.palette][glyphId] != null) {
                shiftImagePixels(sprite.pages[sprite.palette][glyphId], pixelBuffer, 0, glyphWidth, 0, 0, glyphWidth, glyphHeight);
            }

            int srcIndex = 0;
            int row;
            int rowEnd;
            int rowStep;
            if (flipY) {
                row = glyphHeight - 1;
                rowEnd = -1;
                rowStep = -1;
            } else {
                row = 0;
                rowEnd = glyphHeight;
                rowStep = 1;
            }
            for (; row != rowEnd; row += rowStep) {
                int target = (glyphY + row) * width + glyphX;
                if (!flipX) {
                    int dx = glyphWidth;
                    while (--dx >= 0) {
                        if ((pixelBuffer[srcIndex] & 0xFF000000) != 0) {
                            pixels[target] = pixelBuffer[srcIndex];
                        }
                        ++srcIndex;
                        ++target;
                    }
                    continue;
                }
                srcIndex += glyphWidth - 1;
                for (int column = 0; column < glyphWidth; ++column) {
                    if ((pixelBuffer[srcIndex - column] & 0xFF000000) != 0) {
                        pixels[target] = pixelBuffer[srcIndex - column];
                    }
                    ++target;
                }
                ++srcIndex;
            }
        }
        sliceData[slot] = pixels;
        sliceBounds[slot] = new byte[4];
        sliceBounds[slot][0] = (byte) width;
        sliceBounds[slot][1] = (byte) height;
        sliceBounds[slot][2] = (byte) left;
        sliceBounds[slot][3] = (byte) top;
    }

    static void drawCachedSprite(int slot, int scale, int screenX, int screenY, int flags) {
        int[] imageData = sliceData[slot];
        if (scale > 8192) {
            scale = 8192;
        }
        int srcWidth = sliceBounds[slot][0];
        int srcHeight = sliceBounds[slot][1];
        int srcLeft = sliceBounds[slot][2];
        int srcTop = sliceBounds[slot][3];
        int scaledWidth = srcWidth * scale >> 12;
        int scaledHeight = srcHeight * scale >> 12;
        int scaledLeft = srcLeft * scale >> 12;
        int scaledTop = srcTop * scale >> 12;
        // first column and column step, mirrored when bit 0 is set
        int firstColumn = 0;
        int columnStep = 1;
        if ((flags & 1) == 0) {
            firstColumn = 0;
            columnStep = 1;
        } else {
            firstColumn = scaledWidth - 1;
            columnStep = -1;
        }
        // first row and row step, mirrored when bit 1 is set
        int targetRow = 0;
        int rowStep = 1;
        if ((flags & 2) == 0) {
            targetRow = 0;
            rowStep = 1;
        } else {
            targetRow = scaledHeight - 1;
            rowStep = -1;
        }
        for (int row = 0; row < scaledHeight; ++row) {
            int target = firstColumn;
            for (int column = 0; column < scaledWidth; ++column) {
                int x = ((column - (scaledWidth >> 1)) << 12) / scale + (srcWidth >> 1);
                int y = ((row - (scaledHeight >> 1)) << 12) / scale + (srcHeight >> 1);
                if (x < 0) {
                    x = 0;
                }
                if (x >= srcWidth) {
                    x = srcWidth - 1;
                }
                if (y < 0) {
                    y = 0;
                }
                if (y >= srcHeight) {
                    y = srcHeight - 1;
                }
                pixelBuffer[target + targetRow * scaledWidth] = imageData[x + y * srcWidth];
                target += columnStep;
            }
            targetRow += rowStep;
        }
        screenX += scaledLeft;
        screenY += scaledTop;
        try {
            graphics.drawRGB(pixelBuffer, 0, scaledWidth, screenX, screenY, scaledWidth, scaledHeight, true);
        } catch (Exception e) {
        }
    }

    private static void tintSlice(int slot, int opacity) {
        int[] imageData;
        int dx = (imageData = sliceData[slot]).length;
        opacity &= 255;
        while (--dx >= 0) {
            if ((imageData[dx] & 0xFF000000) != 0) {
                imageData[dx] = imageData[dx] & 0xFFFFFF | opacity << 24;
            }
        }
    }

    private static void fillClipped(int x, int y, int width, int height) {
        int clipRight = graphics.getClipX() + graphics.getClipWidth();
        int clipBottom = graphics.getClipY() + graphics.getClipHeight();
        if ((x >= clipRight) || (x + width < graphics.getClipX()) || (y >= clipBottom) || (y + height < graphics.getClipY())) {
            return;
        }
        int shift;
        if (x < graphics.getClipX()) {
            shift = graphics.getClipX() - x;
            x += shift;
            width -= shift;
        }
        if (x + width >= clipRight) {
            width -= x + width - clipRight;
        }
        if (y < graphics.getClipY()) {
            shift = graphics.getClipY() - y;
            y += shift;
            height -= shift;
        }
        if (y + height >= clipBottom) {
            height -= y + height - clipBottom;
        }
        graphics.fillRect(x, y, width, height);
    }

    static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void formatNumber(int value, int textId, int decimalPlaces) {
        int digits = 0;
        byte isNegative = 0;
        if (value < 0) {
            value = -value;
            isNegative = 1;
        }
        int pos = numberBuffer.length - 1;
        if (textId >= 0) {
            byte[] bytes = Strings.getBytes(textId);
            pos -= bytes.length;
            System.arraycopy(bytes, 0, numberBuffer, pos + 1, bytes.length);
        }
        do {
            ++digits;
            numberBuffer[pos--] = (byte) ((char) (value % 10 + 48));
            value /= 10;
            if (decimalPlaces == digits) {
                numberBuffer[pos--] = 46;
            }
            // texts 312 and 108 group thousands with spaces
            if (value <= 0 || (textId != 312 && textId != 108) || digits % 3 != 0) {
                continue;
            }
            numberBuffer[pos--] = 32;
        } while (pos >= 0 && value > 0);
        if (isNegative != 0 && pos >= 0) {
            numberBuffer[pos--] = 45;
        }
        numberStart = pos + 1;
        numberEnd = numberBuffer.length;
    }

    private static int drawNumber(int value, int textId, int decimalPlaces, int fontSpriteIndex, int x, int y, int textAlignment) {
        formatNumber(value, textId, decimalPlaces);
        Sprite.textStart = numberStart;
        Sprite.textEnd = numberEnd;
        drawUtf8Bytes(numberBuffer, fontSpriteIndex, x, y, textAlignment);
        Sprite.textStart = -1;
        Sprite.textEnd = -1;
        return Sprite.textWidth;
    }

    private static int findLineEnd(String text, int fontSpriteIndex, int startIndex, int maxTextWidth) {
        int pos = startIndex;
        int textLength = text.length();
        boolean inWordReadingMode = true;
        int currentWidth = 0;
        int lastLineEndIndex = pos;
        int wordStartIndex = pos;
        while (currentWidth < maxTextWidth) {
            if (pos == textLength || text.charAt(pos) == '\n') {
                if (inWordReadingMode) {
                    fonts[fontSpriteIndex].measureRange(text, wordStartIndex, pos);
                    currentWidth += Sprite.textWidth;
                }
                if (currentWidth >= maxTextWidth && lastLineEndIndex != startIndex) {
                } else {
                    lastLineEndIndex = pos;
                }
                return lastLineEndIndex;
            }

            if (inWordReadingMode) {
                if (text.charAt(pos) == ' ') {
                    fonts[fontSpriteIndex].measureRange(text, wordStartIndex, pos);
                    currentWidth += Sprite.textWidth;
                    if (currentWidth >= maxTextWidth) {
                        if (lastLineEndIndex == startIndex) {
                            lastLineEndIndex = pos;
                        }
                        return lastLineEndIndex;
                    }

                    lastLineEndIndex = pos;
                    inWordReadingMode = false;
                    continue;
                }

                ++pos;
                continue;
            }

            if (text.charAt(pos) == ' ') {
                currentWidth += fonts[fontSpriteIndex].metrics[3];
                ++pos;
                continue;
            }

            inWordReadingMode = true;
            wordStartIndex = pos;
        }

        return lastLineEndIndex;
    }

    private static byte[] wrapTextBytes(byte[] bytes, int fontSpriteIndex, int maxTextWidth) {
        try {
            String wrappedString = wrapText(new String(bytes, "UTF-8"), fontSpriteIndex, maxTextWidth);
            return wrappedString.getBytes("UTF-8");
        } catch (Exception exception) {
            return null;
        }
    }

    private static String wrapText(String text, int fontSpriteIndex, int maxTextWidth) {
        int startIndex = 0;
        int textLength = text.length();
        String resultString = new String(text);
        while (startIndex < textLength) {
            int newLineIndex = findLineEnd(text, fontSpriteIndex, startIndex, maxTextWidth);
            if (newLineIndex == startIndex && text.charAt(newLineIndex) != '\n') {
                newLineIndex = textLength;
            }
            if (newLineIndex < textLength) {
                resultString = new StringBuffer().append(resultString.substring(0, newLineIndex)).append('\n').append(resultString.substring(newLineIndex + 1)).toString();
            }
            startIndex = newLineIndex + 1;
        }
        return resultString;
    }

    private static void drawTextIndex(int textIndex, int fontSpriteIndex, int textX, int textY, int textAlignment) {
        fonts[fontSpriteIndex].drawText(graphics, Strings.get(textIndex), textX, textY, textAlignment, false);
    }

    private static void drawTextFlagged(int textIndex, int fontSpriteIndex, int textX, int textY, int textAlignment, boolean condition) {
        fonts[fontSpriteIndex].drawText(graphics, Strings.get(textIndex), textX, textY, textAlignment, condition);
    }

    private static void drawString(String text, int fontSpriteIndex, int textX, int textY, int textAlignment) {
        fonts[fontSpriteIndex].drawText(graphics, text, textX, textY, textAlignment, false);
    }

    private static void drawStringFlagged(String text, int fontSpriteIndex, int textX, int textY, int textAlignment, boolean condition) {
        fonts[fontSpriteIndex].drawText(graphics, text, textX, textY, textAlignment, condition);
    }

    private static void drawUtf8Bytes(byte[] bytes, int fontSpriteIndex, int textX, int textY, int textAlignment) {
        try {
            fonts[fontSpriteIndex].drawText(graphics, new String(bytes, "UTF-8"), textX, textY, textAlignment, false);
        } catch (Exception e) {
        }
    }

    private static int measureUtf8Bytes(byte[] bytes, int fontSpriteIndex, int textX, int textY, int textAlignment) {
        try {
            return fonts[fontSpriteIndex].drawTextWidth(graphics, new String(bytes, "UTF-8"), textX, textY, textAlignment);
        } catch (Exception e) {
        }
        return 0;
    }

    private static int measureString(String text, int fontSpriteIndex, int textX, int textY, int textAlignment) {
        return fonts[fontSpriteIndex].drawTextWidth(graphics, text, textX, textY, textAlignment);
    }

    
    /** Loads high scores and options data from the device's record store.
     * @return true if a record of the expected size was found; otherwise defaults
     * are written and false is returned. */
    private static boolean loadGame() throws Exception
    {
        byte[] recordData = null;
        int i = 0, j = 0;
        boolean savedGameExists = false;
        RecordStore rs = RecordStore.openRecordStore("a4", true);
        if (rs.getNumRecords() > 0)
        {
            recordData = rs.getRecord(1); // Read in the record for previously saved high scores/options
        }
        rs.closeRecordStore();
        // A record of any other length counts as no save: the tables are reset and defaults
        // written.
        if (recordData != null && recordData.length == SaveLayout.recordSize)
        {
            // A record of the right size with another version byte keeps every field as it is, yet
            // still reports an existing save.
            if (recordData[0] == 1)
            {
                // Bytes 0 to 5 hold the version, languageIndex, metricUnits, soundOn, stage
                // and dirtyPage. The byte is signed, so values above 127 come back negative.
                languageIndex = recordData[1]; metricUnits = recordData[2] != 0;
                soundOn  = recordData[3] != 0; stage = recordData[4]; dirtyPage = recordData[5] != 0;
                for (i = 0; i < bestRanks.length; i++)
                {
                    // Scores start at byte 36, so the rank rows must total 30 bytes (six rows of
                    // 5). The cars at 156 leave 120 bytes, which is 30 four-byte scores.
                    System.arraycopy(recordData, 6 + i * 5, bestRanks[i], 0, 5);
                }
                for (i = 0; i < bestResults.length; i++)
                {
                    for (j = 0; j < bestResults[i].length; j++)
                    {
                        // Big-endian int, row-major; & 0xFF stops sign extension. For example, row
                        // 1, column 2 with rows of 5 reads bytes 64 to 67.
                        bestResults[i][j] = (recordData[36 + ((i * bestResults[i].length + j) * 4)] & 0xFF) << 24 |
                               (recordData[36 + ((i * bestResults[i].length + j) * 4 + 1)] & 0xFF) << 16 |
                               (recordData[36 + ((i * bestResults[i].length + j) * 4 + 2)] & 0xFF) << 8 |
                               recordData[36 + ((i * bestResults[i].length + j) * 4 + 3)] & 0xFF;
                    }
                }
                for (i = 0; i < carCount; i++)
                {
                    System.arraycopy(recordData, 156 + (i * 9), equippedParts[i], 0, 9);
                }
                System.arraycopy(recordData, SaveLayout.buyStatesOffset, buyStates, 0, SaveLayout.buyStatesLength);
                for (i = 0; i < 9; i++)
                {
                    System.arraycopy(recordData, SaveLayout.checkpointsOffset + i * 4, partStates[i], 0, 4);
                }
                for (i = 0; i < cellStates.length; i++)
                {
                    // Offsets use each row's own length, so all rows must be equal length.
                    System.arraycopy(recordData, SaveLayout.cellStatesOffset + i * cellStates[i].length, cellStates[i], 0, cellStates[i].length);
                }
                System.arraycopy(recordData, SaveLayout.keyDataOffset, carStates, 0, SaveLayout.keyDataLength);
                experience = (recordData[SaveLayout.scoreOffset] & 0xFF) << 24 |
                          (recordData[SaveLayout.scoreOffset + 1] & 0xFF) << 16 |
                          (recordData[SaveLayout.scoreOffset + 2] & 0xFF) << 8 |
                          recordData[SaveLayout.scoreOffset + 3] & 0xFF;
                cash = (recordData[SaveLayout.cashOffset] & 0xFF) << 24 |
                        (recordData[SaveLayout.cashOffset + 1] & 0xFF) << 16 |
                        (recordData[SaveLayout.cashOffset + 2] & 0xFF) << 8 |
                        recordData[SaveLayout.cashOffset + 3] & 0xFF;
                totalSpent = (recordData[SaveLayout.totalSpentOffset] & 0xFF) << 24 |
                              (recordData[SaveLayout.totalSpentOffset + 1] & 0xFF) << 16 |
                              (recordData[SaveLayout.totalSpentOffset + 2] & 0xFF) << 8 |
                              recordData[SaveLayout.totalSpentOffset + 3] & 0xFF;
                bonusPoints = (recordData[SaveLayout.bonusPointsOffset] & 0xFF) << 24 |
                                (recordData[SaveLayout.bonusPointsOffset + 1] & 0xFF) << 16 |
                                (recordData[SaveLayout.bonusPointsOffset + 2] & 0xFF) << 8 |
                                recordData[SaveLayout.bonusPointsOffset + 3] & 0xFF;
                byte[] messageBytes;
                // The length prefix is one signed byte, so stored text must stay within 0 to 127
                // bytes; 0 gives an empty string.
                int strLen = recordData[SaveLayout.messageOffset];
                messageBytes = new byte[strLen];
                System.arraycopy(recordData, SaveLayout.messageOffset + 1, messageBytes, 0, strLen);
                driverName = new String(messageBytes);
                System.arraycopy(recordData, SaveLayout.saveStateOffset, saveState, 0, 6);
            }
            savedGameExists = true;
        }
        else
        {
            clearHighScores();
            saveGame();
        }
        return savedGameExists;
    }

    /** Saves high scores and settings to the record store, overwriting record 1
     * if it exists.
     * @return boolean that is true if overwriting an existing saved game state. */
    private static boolean saveGame() throws Exception
    {
        // A fresh array is all zero, so an unset driverName is stored with length 0.
        byte[] bytes = new byte[SaveLayout.recordSize];
        boolean savedGameExists;
        RecordStore rs = RecordStore.openRecordStore("a4", true);
        // This layout must match loadGame field for field and offset for offset.
        bytes[0] = 1; bytes[1] = (byte)languageIndex; bytes[2] = metricUnits ? (byte)1 : (byte)0; bytes[4] = (byte)stage;
        bytes[3] = soundOn ? (byte)1 : (byte)0; bytes[5] = dirtyPage ? (byte)1 : (byte)0;
        for (int i = 0; i < bestRanks.length; i++)
        {
            System.arraycopy(bestRanks[i], 0, bytes, 6 + i * 5, 5);
        }
        for (int i = 0; i < bestResults.length; i++)
        { for (int j = 0; j < bestResults[i].length; j++)
        {
            bytes[36 + ((i * bestResults[i].length + j) * 4)] = (byte)(bestResults[i][j] >>> 24);
            bytes[36 + ((i * bestResults[i].length + j) * 4 + 1)] = (byte)(bestResults[i][j] >>> 16);
            bytes[36 + ((i * bestResults[i].length + j) * 4 + 2)] = (byte)(bestResults[i][j] >>> 8);
            bytes[36 + ((i * bestResults[i].length + j) * 4 + 3)] = (byte)(bestResults[i][j] & 0xFF);
        } }
        for (int i = 0; i < carCount; i++)
        {
            System.arraycopy(equippedParts[i], 0, bytes, 156 + (i * 9), 9);
        }
        System.arraycopy(buyStates, 0, bytes, SaveLayout.buyStatesOffset, SaveLayout.buyStatesLength);
        for (int i = 0; i < 9; i++)
        {
            System.arraycopy(partStates[i], 0, bytes, SaveLayout.checkpointsOffset + i * 4, 4);
        }
        for (int i = 0; i < cellStates.length; i++)
        {
            System.arraycopy(cellStates[i], 0, bytes, SaveLayout.cellStatesOffset + i * cellStates[i].length, cellStates[i].length);
        }
        System.arraycopy(carStates, 0, bytes, SaveLayout.keyDataOffset, SaveLayout.keyDataLength);
        bytes[SaveLayout.scoreOffset] = (byte)(experience >>> 24); bytes[SaveLayout.scoreOffset + 1] = (byte)(experience >>> 16);
        bytes[SaveLayout.scoreOffset + 2] = (byte)(experience >>> 8); bytes[SaveLayout.scoreOffset + 3] = (byte)(experience & 0xFF);
        bytes[SaveLayout.cashOffset] = (byte)(cash >>> 24); bytes[SaveLayout.cashOffset + 1] = (byte)(cash >>> 16);
        bytes[SaveLayout.cashOffset + 2] = (byte)(cash >>> 8); bytes[SaveLayout.cashOffset + 3] = (byte)(cash & 0xFF);
        bytes[SaveLayout.totalSpentOffset] = (byte)(totalSpent >>> 24); bytes[SaveLayout.totalSpentOffset + 1] = (byte)(totalSpent >>> 16);
        bytes[SaveLayout.totalSpentOffset + 2] = (byte)(totalSpent >>> 8); bytes[SaveLayout.totalSpentOffset + 3] = (byte)(totalSpent & 0xFF);
        bytes[SaveLayout.bonusPointsOffset] = (byte)(bonusPoints >>> 24); bytes[SaveLayout.bonusPointsOffset + 1] = (byte)(bonusPoints >>> 16);
        bytes[SaveLayout.bonusPointsOffset + 2] = (byte)(bonusPoints >>> 8); bytes[SaveLayout.bonusPointsOffset + 3] = (byte)(bonusPoints & 0xFF);
        if (driverName != null && driverName.length() > 0)
        {
            bytes[SaveLayout.messageOffset] = (byte)(driverName.length());
            System.arraycopy(driverName.getBytes(), 0, bytes, SaveLayout.messageOffset + 1, driverName.length());
        }
        System.arraycopy(saveState, 0, bytes, SaveLayout.saveStateOffset, 6);
        if (rs.getNumRecords() > 0)
        {
            rs.setRecord(1, bytes, 0, bytes.length); // Write to persistent storage.
            savedGameExists = true;
        }
        else
        {
            // The bytes were filled before this call, so the added record holds the values from
            // before the clear.
            clearHighScores();
            rs.addRecord(bytes, 0, bytes.length);
            savedGameExists = false;
        }
        rs.closeRecordStore();
        return savedGameExists;
    }

    private static void clearHighScores() throws Exception
    {
        for (int i = 0; i < bestRanks.length; i++)
        {
            for (int j = 0; j < bestRanks[i].length; j++)
            {
                // -1 marks an empty slot. bestResults is walked with bestRanks' dimensions, so both
                // must have the same shape.
                bestRanks[i][j] = -1; bestResults[i][j] = -1;
            }
        }
        resetUnlocks();
    }

    static void startCrash()
    {
        if (!crashing)
        {
            cameraLateral = player.z;
            crashing = true;
            nitroGauge = 0;
            // 14336 is 3.5 in 12-bit fixed point. The crashing flag makes this run once until it
            // is cleared elsewhere.
            crashSceneTimer = 14336;
            Vehicle.resetSpawns();
            player.mode = 1;
            setScreen(48);
        }
    }
    
    /** Applies a reward: adds coins and intensity, then adds the banner value to the
     * score, or deducts it in mode 4 when negative is set. */
    private static void addReward(boolean negative, int bonusId, int coinVal, int nitroGain, 
                                    int sumIndex, int countIndex, boolean fromRightSide)
    {
        int rewVal = pointValues[bonusId];
        coins += coinVal;
        // Gain is nitroGain scaled by speedRatio/4096; for example, nitroGain 512 at 2048 adds
        // 256. The total is capped at 4096.
        nitroGauge += (nitroGain * speedRatio) >> 12;
        if (nitroGauge > 4096)
            nitroGauge = 4096;
        hudDirtyBits |= 0x80000;
        if (raceMode != 4 && raceMode != 5 && raceMode != 3 && raceMode != 2)
            hudDirtyBits |= 4;
        
        // Only in state 4 is a negative reward deducted; it is clamped to raceMoney so the score
        // stops at zero, and raceStats gets the same clamped amount. Elsewhere a negative reward
        // is added like any other.
        if (raceMode == 4 && negative)
        {
            if (rewVal > raceMoney)
                rewVal = raceMoney;
            raceMoney -= rewVal;
            hudDirtyBits |= 0x40;
            raceStats[sumIndex] -= rewVal;
            if (countIndex < 0)
                return;
        }
        else
        {
            boolean hadBonus = ambientCar.active;
            if (fromRightSide)
            {
                // Right-side rewards also pile up in pendingBonus; pendingBonusTimer restarts at 8192
                // (2.0).
                pendingBonus += rewVal;
                pendingBonusCount++;
                pendingBonusTimer = 8192;
            }
            else
            {
                // With ambientCar active, a reward not from the right side is counted twice in
                // raceMoney and once more in raceStats[13].
                if (hadBonus)
                {
                    raceMoney += rewVal;
                    raceStats[13] += rewVal;
                }
                hudDirtyBits |= 0x40;
            }
            raceMoney += rewVal;
            raceStats[sumIndex] += rewVal;
            if (countIndex < 0)
                return;
        }
        raceStats[countIndex]++;
    } // end of addReward()
    
    /** Queues a floating value to be shown on screen. */
    static void addMessage(int id, boolean fromRightSide)
    {
        floatingIds[floatingSlot] = id;
        floatingTimers[floatingSlot] = 4096;
        floatingFromRight[floatingSlot] = fromRightSide;
        floatingSlot++;
        // The index wraps at 1, so slot 0 is reused and a new message replaces the one showing.
        if (floatingSlot == 1) floatingSlot = 0;
    }
    
    /** Displays +X while its counter runs, rising as it counts down. */
    static void drawFloatingScore(int screenX, int screenY)
    {
        int offset;
        for (int i = 0; i < 1; i++)
        {
            if (floatingTimers[i] > 0)
            {
                // The text rises from 0 to 30 pixels as the counter falls from 4096; for example,
                // 2048 gives 15.
                offset = (4096 - floatingTimers[i]) * 30 / 4096;
                fonts[2].spacing = 0;
                String str = "+";
                str += pointValues[floatingIds[i]];
                drawString(str, 2, screenX, screenY - offset, Graphics.TOP | Graphics.HCENTER);
                // The counter is decremented after drawing and may go below zero, which stops the
                // drawing.
                floatingTimers[i] -= frameStep;
            }
        }
    } // end of drawFloatingScore()
    
    /** During gameplay events occur which may give rewards to the player, or do other
     * things.  This method handles these events. */
    static void triggerEvent(int id)
    {
        int progress = 0;
        switch (id)
        {
            case 0:
                addReward(false, 2, 2, 10, 5, 6, false); break;
            case 1:
                addReward(false, 3, 3, 20, 7, 8, false); break;
            case 2:
                addReward(true, 1, 2, 25, 13, -1, false); break;
            case 3:
                if (player.speed > 227555)
                {
                    addReward(false, 3, 3, 512, 11, 12, false);
                }
                break;
            case 4:
                addReward(false, 3, 1, 16, 9, 10, false);
                break;
            case 5:
                if (raceMode == 4)
                    break;
                if (player.speed > 170666)
                {
                    // Progress runs linearly from 0 at speed 170666 to 4096 at 341333 and above;
                    // for example, speed 256000 gives 2048, banner 4+3=7, 2+4=6 coins and
                    // intensity 512+256=768. The shifted difference stays below 2^31.
                    progress = (player.speed >= 341333) ? 4096
                                    : (((player.speed - 170666) << 12)
                                    / 170667);
                    bannerPointIndex = 4 + ((Math.min(Math.max(progress, 0), 4096) * 6) >> 12);
                    addReward(true, bannerPointIndex, 2 + ((Math.min(Math.max(progress, 0), 4096) * 8) >> 12), 512 + ((Math.min(Math.max(progress, 0), 4096) * 512) >> 12), 13, -1, false);
                    snapshotPending = true;
                    cameraSideOffset = 0;
                    bannerState = 16384;
                    setScreen(49);
                }
                break;
            case 6:
                addReward(true, 4, 2, 85, 3, 4, false); break;
            case 7:
            case 12:
                addReward(true, 3, 5, 51, 3, 4, false); 
                break;
            case 8:
            case 10:
            case 14:
                // Ids 8 and 10 pass negative true, and id 14 passes false.
                addReward((id != 14), 5, 5, 256, 3, 4, true); 
                break;
            case 11:
                addReward(true, 5, 5, 256, 3, 4, true);
                break;
            case 13:
                addReward(true, 5, 5, 256, 3, 4, true); 
                break;
            case 15:
                if (player.lap >= 2)
                    return;
                // progress is the distance times 1024/100; for example, 50 gives 512. At
                // lap 2 or more the method returns before the caps and the combo update.
                progress = nodeCount - player.segment + rivalHeadStart;
                progress <<= 10;
                progress /= 100;
                eventDistance = progress;
                break;
            // Case 20 falls through into case 16 after setting bonusAwarded.
            case 20:
                bonusAwarded = true;
            case 16:
                addReward(false, 8, 15, 1536, 1, 2, true); break;
            case 17:
                addReward(true, 9, 20, 2048, 1, 2, true); break;
            case 18:
                addReward(false, 9, 20, 1536, 1, 2, true); break;
            case 19:
                addReward(true, 8, 15, 768, 1, 2, true); break;
        } // end of switch(id)
        
        if (coins > 250)
            coins = 250;
        if (nitroGauge > 4096)
            nitroGauge = 4096;
        // While a combo is running, an event whose id is lower than the current one is dropped
        // here, so only an equal or higher id restarts the combo; ids are kept offset by 73 in
        // lastEvent.
        if (comboTimer > 0 && id + 73 < lastEvent || raceMode == 3 || raceMode == 2)
            return; // don't do anything
        // 0x80 marks that an event replaced a combo still in progress; comboTimer 16384 is 4.0 in
        // the 12-bit fixed point used throughout.
        if (comboTimer > 0)
            hudDirtyBits |= 0x80;
        hudDirtyBits |= 1;
        lastEvent = id + 73;
        comboTimer = 16384;
    } // end of triggerEvent()
    
    /** Starts a timed screen effect. */
    static void startFlash()
    {
        slowMotionTimer = 12288;
        slowMotion = true;
    }
    
    /** Counts hits by vehicles of kind 1 or 3 and flags a redraw. */
    private static void recordHit(Vehicle car)
    {
        if (car.kind == 3 || car.kind == 1)
        {
            hitCount++;
        }
        hudDirtyBits |= 0x10;
    }
    
    /** Determine what event has just occured and trigger it. */
    static void handleCollision(Vehicle car, int contact)
    {
        int eventId;
        if (contact == 0)
        {
            if (raceMode == 4)
            {
                eventId = (car.kind == 3) ? 17 : ((car.lane == 0) ? 20 : 19);
            }
            else
            {
                if (raceMode == 1)
                {
                    // In state 1 the hit is counted even when the kind yields no event.
                    recordHit(car);
                }
                if (car.kind == 3)
                {
                    eventId = 17;
                }
                else
                if (car.kind == 1)
                {
                    eventId = 16;
                }
                else
                {
                    return;
                }
            }
        }
        else
        {
            if (car.kind == 2)
            {
                eventId = (raceMode == 4) ? 12 : 7;
            }
            else
            if (car.kind == 1)
            {
                if (raceMode == 4)
                {
                    eventId = (car.lane == 0) ? 14 : 13;
                }
                else
                {
                    if (contact == 3)
                    {
                        // Event 9 matches no reward case in triggerEvent, so it only touches the
                        // combo state there.
                        eventId = (player.mode > 1) ? 9 : 8;
                    }
                    else
                    {
                        eventId = 10;
                    }
                }
            }
            else
            if (car.kind == 3)
            {
                eventId = 11;
            }
            else
            {
                return;
            }
        }
        triggerEvent(eventId);
    } // end of handleCollision()
    
    /** Advances the spawn timers and spawns vehicles when they run out. */
    private static void updateTimers(int delta) throws Exception
    {
        if (raceMode == 5)
        {
            byte rate = saveState[3];
            if (!bossCar.active)
            {
                bossSpawnTimer += delta;
                if (bossSpawnTimer >= 20 << 10)
                {
                    Vehicle.spawnBoss();
                    bossSpawnTimer = 0;
                }
            }
            if (!ambientCar.active)
            {
                // ambientSpawnTimer advances (rate+1) times per delta; for example, rate 1 halves
                // the wait. Both timers pause while their vehicle is active and keep their count.
                ambientSpawnTimer += delta * (rate + 1);
                if (ambientSpawnTimer >= 40 << 10)
                {
                    Vehicle.spawnAmbient();
                    ambientSpawnTimer = 0;
                }
            }
            if (player.lap >= 2)
            {
                if (!rival.active)
                {
                    transitionPending = isActive;
                }
            }
        }
        else
        if (raceMode == 0 || raceMode == 1)
        {
            // lastCoins is last call's coins, lowered when coins drop, so thresholds 95 and 172
            // fire once per upward crossing. For example, 90 to 100 spawns one boss.
            if (lastCoins > coins)
                lastCoins = coins;
            if (coins >= 95 && lastCoins < 95)
                Vehicle.spawnBoss();
            if (coins >= 172 && lastCoins < 172)
                Vehicle.spawnChase();
            if (coins >= 210)
            {
                // Once full, the timer stays full and the spawn is retried every call until the
                // position check passes.
                if (ambientSpawnTimer >= 20 << 10)
                {
                    if (player.lap < lapCount || player.segment <= nodeCount - 20)
                    {
                        Vehicle.spawnAmbient();
                        ambientSpawnTimer = 0;
                    }
                }
                else
                {
                    ambientSpawnTimer += delta;
                }
            }
            if (coins >= 250 && raceMode != 2 && raceMode != 3)
            {
                // An active boss holds the timer at zero, so the 40<<10 wait restarts after it
                // leaves.
                if (bossCar.active)
                {
                    bossSpawnTimer = 0;
                }
                else
                {
                    if (bossSpawnTimer >= 40 << 10)
                    {
                        Vehicle.spawnBoss();
                        bossSpawnTimer = 0;
                    }
                    else
                    {
                        bossSpawnTimer += delta;
                    }
                }
            }
            lastCoins = coins;
        }
    } // end of updateTimers()
    
    private static int loadVehicle(int block, Vehicle vehicle)
    {
        int bodyBank = -1;
        
        // Any read failure ends the load here, leaving vehicle partly filled and returning -1.
        try
        {
            Strings.openPack("/7");
            Strings.selectBlock(block);
            vehicle.reset(0, 0, 0, 0);
            bodyBank = Strings.readByte();
            vehicle.flagB = Strings.readByte() != 0;
            vehicle.scale = (Strings.readShort() << 12);
            vehicle.shape = Strings.unpack(Strings.readShort(), 8);
            
            for (int i = 0; i < 4; i++)
            {
                // (v<<12)*10/36 scales the value by 10/36 in fixed point; for example, 72 gives
                // 81920 (20.0).
                vehicle.aiSpeeds[i] = (Strings.readShort() << 12) * 10 / 36;
            }
            
            int numPoints = Strings.readByte();
            // Entry 0 is always 0, followed by numPoints read values.
            vehicle.gearSpeeds = new int[numPoints + 1];
            vehicle.gearSpeeds[0] = 0;
            for (int i = 0; i < numPoints; i++)
            {
                vehicle.gearSpeeds[i + 1] = (Strings.readShort() << 12) * 10 / 36;
            }
            
            vehicle.stats = new int[12];
            int topSpeedPercent = Strings.readByte();
            // This is byte/100 in fixed point; for example, 50 gives 2048. A byte up to 255 still
            // fits a short.
            vehicle.stats[0] = (short)(((topSpeedPercent * 10) << 12) / 1000);
            int accelPercent = Strings.readByte();
            vehicle.stats[1] = (short)(((accelPercent * 10) << 12) / 1000);
            vehicle.stats[2] = (short)(Strings.readByte() * 100);
            vehicle.mass = vehicle.stats[2];
            vehicle.stats[4] = (short)Strings.readByte();
            vehicle.stats[5] = (short)Strings.readByte();
            vehicle.stats[6] = (short)Strings.readByte();
            vehicle.stats[7] = (short)Strings.readByte();
            vehicle.stats[8] = (short)Strings.readByte();
            vehicle.stats[9] = (short)(Strings.readByte() * 10);
            vehicle.stats[10] = (short)Strings.readByte();
            vehicle.stats[11] = (short)Strings.readByte();
            if (vehicle.kind == 0)
            {
                // The patterns are shared static data, replaced by every kind-0 load.
                Vehicle.patterns = new byte[6][];
                for (int i = 0; i < 6; i++)
                {
                    int len = Strings.readByte();
                    Vehicle.patterns[i] = new byte[len * 3];
                    if (len > 0)
                        Strings.readBytes(Vehicle.patterns[i], 0, len * 3);
                }
            }
            else
            { // other kinds skip the pattern data
                // The pattern bytes must still be consumed so the slot byte after them is read
                // from the right position.
                for (int i = 0; i < 6; i++)
                {
                    int len = Strings.readByte();
                    Strings.skipBytes(len * 3);
                }
            }
            vehicle.slot = ((byte)Strings.readByte());
        }
        catch (Exception e) { }
        return bodyBank;
    } // end of loadVehicle()


    /**
     * paletteFlags[car] needs room for index 8 and for every index the file names, and
     * carStats[car] needs four values.
     */
    private static void loadCarInfo(int car) throws Exception {
        Strings.selectBlock(carTable[car][0]);
        animIndexes[car] = Strings.readByte();
        Strings.skipBytes(13);
        // A count n is followed by 2n+11 bytes to skip, then six groups of 3-byte records.
        Strings.skipBytes(2 * Strings.readByte() + 11);
        for (int i = 0; i < 6; i++) {
            int patternLength = Strings.readByte();
            Strings.skipBytes(patternLength * 3);
        }
        int colorCount = Strings.readByte();
        carColors[car] = new int[colorCount];

        for (int i = 0; i < colorCount; i++) {
            carColors[car][i] = 0xFF000000 | (Strings.readByte() << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
        }

        partFlags[car] = (byte) Strings.readByte();
        carStats[car][0] = (short) Strings.readShort();
        carStats[car][1] = (short) Strings.readShort();
        carStats[car][2] = (short) Strings.readByte();
        carStats[car][3] = (short) Strings.readByte();
        int flagCount = Strings.readByte();

        for (int i = 0; i < flagCount; i++) {
            int o1 = Strings.readByte();
            paletteFlags[car][o1] = Strings.readShort();
        }

        // Entries 0-8 always get bit 0 even when the file gave no value. Entry 0 is then
        // overwritten, so 5 colours give 31 there whatever was read.
        for (int i = 0; i < 9; i++) {
            paletteFlags[car][i] = paletteFlags[car][i] | 1;
        }

        // one bit set for every colour of the palette
        paletteFlags[car][0] = (1 << colorCount) - 1;
    }

    private static void initTables() {
        charMap = new short[560];
        glyphOffsets = new short[3][4];

        try {
            int i = 0;

            for (i = 0; i < charMap.length; i++) {
                charMap[i] = 0;
            }

            for (i = 0; i < charCodes.length; i++) {
                // Each code must be below 560. The position is cut to a signed byte, so position
                // 130 is stored as -126. Codes not listed map to 0, the same as charCodes[0].
                charMap[charCodes[i]] = (short) (byte) i;
            }

            for (i = 0; i < 3; i++) {
                Strings.selectBlock(1 + i);

                for (int j = 0; j < 4; j++) {
                    glyphOffsets[i][j] = (short) Strings.readShort();
                }
            }
        } catch (Exception e) {
            // a missing resource leaves the tables as they are
        }
    }

    /**
     * slot is 0-2. All slots share charMap and take their own row of glyphOffsets, so initTables
     * must run first.
     */
    private static void loadSprite(int block, int slot) throws Exception {
        fonts[slot] = new Sprite();
        fonts[slot].load(Strings.readBlock(block), 0, 0, -1);
        fonts[slot].charMap = charMap;
        fonts[slot].metrics = glyphOffsets[slot];
    }

    // Font slot from the open pack "/5" with every palette, which the menus and the race draw in.
    private static void loadFont(int slot) throws Exception {
        loadSprite(slot, slot);
        for (int p = 0; p < fonts[slot].pageCount; p++) {
            fonts[slot].loadPage(p, 0, -1, -1);
        }
        fonts[slot].release();
    }

    /**
     * Frees fonts 2, 1 and 0. Fonts 1 and 2 lose every page. Font 0 keeps its page slots and only
     * has the entries of pages past 1 cleared.
     */
    private static void releaseFonts() {
        Sprite s;
        if ((s = fonts[2]) != null) {
            if (s.pages != null) {
                for (int i = 0; i < s.pageCount; i++) {
                    if (s.pages[i] != null) {
                        for (int j = 0; j < s.pages[i].length; j++) {
                            s.pages[i][j] = null;
                        }

                        s.pages[i] = null;
                    }
                }
            }

            s.release();
        }

        if ((s = fonts[1]) != null) {
            if (s.pages != null) {
                for (int i = 0; i < s.pageCount; i++) {
                    if (s.pages[i] != null) {
                        for (int j = 0; j < s.pages[i].length; j++) {
                            s.pages[i][j] = null;
                        }

                        s.pages[i] = null;
                    }
                }
            }

            s.release();
        }

        if ((s = fonts[0]) != null) {
            if (s.pages != null) {
                // the first two pages of the main font stay loaded
                for (int i = 0; i < s.pageCount; i++) {
                    if (i != 1 && i != 0 && s.pages[i] != null) {
                        for (int j = 0; j < s.pages[i].length; j++) {
                            s.pages[i][j] = null;
                        }
                    }
                }
            }

            s.release();
        }
    }

    /**
     * Reads block blockIndex of resource "/2": one record per slot, of which only the record for
     * slot is kept, then the shared level settings. Fields come strictly in file order, so every
     * read or skip must stay in place even when its value is unused.
     */
    private static void loadTrack(int blockIndex, int slot) {
        try {
            Strings.openPack("/2");
            Strings.selectBlock(blockIndex);
            int slotCount = Strings.readByte();
            int channelCount = 0;

            int b;
            int j;
            // Each record has 7 skipped bytes, a channel count, 38 skipped bytes, a byte count of
            // path points, then a short count of 2-byte values. Records of other slots are skipped
            // by the same sizes.
            for (int i = 0; i < slotCount; i++) {
                Strings.skipBytes(7);
                if (i == slot) {
                    channelCount = Strings.readByte();
                } else {
                    Strings.readByte();
                }

                Strings.skipBytes(38);
                b = Strings.readByte();
                if (i == slot) {
                    pathCount = b;
                    pathPoints = new int[pathCount * 3];

                    for (j = 0; j < pathCount; j++) {
                        pathPoints[j * 3 + 0] = Strings.readShort();
                        // A point is a short, a byte and a short, which is 5 bytes, matching the
                        // skip for other slots.
                        pathPoints[j * 3 + 1] = Strings.readByte();
                        pathPoints[j * 3 + 2] = Strings.readShort();
                    }
                } else {
                    Strings.skipBytes(5 * b);
                }

                b = Strings.readShort();
                if (i == slot) {
                    nodeMarks = new short[b];

                    for (j = 0; j < b; j++) {
                        nodeMarks[j] = (short) Strings.readShort();
                    }
                } else {
                    Strings.skipBytes(b * 2);
                }
            }

            levelOffsets = new int[7];
            levelOffsets[0] = Strings.readByte();
            levelOffsets[1] = Strings.readByte();
            backgroundBaseY = Strings.readByte();
            groundBaseY = Strings.readByte();
            backgroundParallax = Strings.readByte();
            groundParallax = Strings.readByte();
            // colours are stored as three bytes and made opaque
            int red;
            red = Strings.readByte();
            topFillColor = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            middleColor = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            colorGlow = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            groundColor = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            fogTint = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            fogStartDepth = Strings.readShort();
            levelOffsets[2] = Strings.readByte();
            levelOffsets[3] = Strings.readByte();
            levelOffsets[4] = Strings.readShort();
            levelOffsets[5] = Strings.readShort();
            levelOffsets[6] = Strings.readShort();
            red = Strings.readByte();
            roadsideColorEven = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            roadsideColorOdd = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            Strings.readByte();
            Strings.readByte();
            Strings.readByte();
            roadHalfWidth = Strings.readShort();
            tileWidth = Strings.readShort();
            red = Strings.readByte();
            upperStreakColor = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            lowerStreakColor = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            byte b2;
            // Bits 4-6 give the scale (0-7) and the low four bits the flags, so 0x35 gives scale 3
            // and flags 5. A scale of 0 makes the next division throw, and every later field keeps
            // its old value.
            laneCount = (byte) (((b2 = (byte) Strings.readByte()) & 112) >> 4);
            flagBits = (byte) (b2 & 15);
            laneWidth = roadHalfWidth * 2 / laneCount;
            // Example: roadHalfWidth 90 and scale 3 give laneWidth 60 and firstLaneX -90 + 30 = -60.
            firstLaneX = -(laneWidth * laneCount) / 2 + laneWidth / 2;
            bitCount = 0;

            // Counts the set flags among the lowest laneCount bits, so flags 5 with scale 3 gives
            // 2.
            for (int i = 0; i < laneCount; i++) {
                if ((flagBits >> i & 1) == 1) {
                    ++bitCount;
                }
            }

            red = Strings.readByte();
            bottomFillColor = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            colorF = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            markValue = Strings.readByte();
            // 255 in the file means "none" and is kept as -1.
            if (markValue == 255) {
                markValue = -1;
            }

            red = Strings.readByte();
            surfaceLightEven = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            surfaceDarkEven = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            surfaceLightOdd = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            surfaceDarkOdd = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            barrierColor = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);

            barY = Strings.readShort();
            barX = Strings.readShort();
            barrierWidth = Strings.readShort();

            red = Strings.readByte();
            roadColorEven = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            roadColorOdd = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);

             panelOffset = Strings.readShort();
            frontFaceLevel = Strings.readByte();
            leftFaceLevel = Strings.readByte();
            rightFaceLevel = Strings.readByte();
            panelCount = Strings.readByte();
            // A zero count clears the arrays so values from an earlier level are not left behind.
            if (panelCount != 0) {
                panelColors = new int[panelCount];
                panelWidths = new short[panelCount];
                panelHeights = new short[panelCount];

                for (int i = 0; i < panelCount; i++) {
                    red = Strings.readByte();
                    panelColors[i] = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
                    panelWidths[i] = (short) Strings.readShort();
                    panelHeights[i] = (short) Strings.readShort();
                }
            } else {
                panelColors = null;
                panelWidths = null;
                panelHeights = null;
            }

            int animCount;
            // A zero count leaves the anim arrays empty, so releaseTiles caches no entry of an
            // earlier level.
            if ((animCount = Strings.readShort()) > 0) {
                billboardOffsets = new int[animCount];
                gradient = new int[animCount];
                animFrames = new short[animCount][];
                animFramesAlt = new short[animCount][];

                for (int i = 0; i < animCount; i++) {
                    // 255 marks an unused entry
                    int bank;
                    if ((bank = Strings.readByte()) == 255) {
                        bank = -1;
                    }

                    int frame;
                    if ((frame = Strings.readByte()) == 255) {
                        frame = -1;
                    }

                    int altBank;
                    if ((altBank = Strings.readByte()) == 255) {
                        altBank = -1;
                    }

                    int altFrame;
                    if ((altFrame = Strings.readByte()) == 255) {
                        altFrame = -1;
                    }

                    // A pair exists only when both bytes are set. Otherwise the entry stays null,
                    // and readers must check for it.
                    if (bank >= 0 && frame >= 0) {
                        animFrames[i] = new short[2];
                        animFrames[i][0] = (short) bank;
                        animFrames[i][1] = (short) frame;
                    }

                    if (altBank >= 0 && altFrame >= 0) {
                        animFramesAlt[i] = new short[3];
                        animFramesAlt[i][0] = (short) altBank;
                        animFramesAlt[i][1] = (short) altFrame;
                        animFramesAlt[i][2] = 0;
                    }

                    billboardOffsets[i] = Strings.readShort();
                    gradient[i] = Strings.readShort();
                }
            } else {
                animFrames = new short[0][];
                animFramesAlt = new short[0][];
            }

            if ((chunkCount = Strings.readShort()) > 0) {
                chunkSizes = new byte[chunkCount];
                chunkShapes = new short[chunkCount][][];
                chunkPoints = new short[chunkCount][];

                for (int i = 0; i < chunkCount; i++) {
                    if ((b = Strings.readByte()) > 0) {
                        chunkPoints[i] = new short[b * 2];

                        for (j = 0; j < chunkPoints[i].length; j++) {
                            chunkPoints[i][j] = (short) Strings.readShort();
                        }
                    }

                    chunkSizes[i] = (byte) Strings.readByte();
                    chunkShapes[i] = new short[chunkSizes[i]][];

                    for (j = 0; j < chunkSizes[i]; j++) {
                        // the first value is the shape type, which sets how many values follow
                        byte shapeType;
                        // Type 0 holds three bytes (array of 4), types 1 and 3 hold four shorts
                        // (5), and type 2 holds six shorts (7). Other types read nothing and leave
                        // the entry null.
                        if ((shapeType = (byte) Strings.readByte()) == 0) {
                            chunkShapes[i][j] = new short[4];
                            chunkShapes[i][j][0] = shapeType;
                            chunkShapes[i][j][1] = (short) Strings.readByte();
                            chunkShapes[i][j][2] = (short) Strings.readByte();
                            chunkShapes[i][j][3] = (short) Strings.readByte();
                        } else {
                            if (shapeType == 1 || shapeType == 3) {
                                chunkShapes[i][j] = new short[5];
                                chunkShapes[i][j][0] = shapeType;
                                chunkShapes[i][j][1] = (short) Strings.readShort();
                                chunkShapes[i][j][2] = (short) Strings.readShort();
                                chunkShapes[i][j][3] = (short) Strings.readShort();
                                chunkShapes[i][j][4] = (short) Strings.readShort();
                            } else if (shapeType == 2) {
                                chunkShapes[i][j] = new short[7];
                                chunkShapes[i][j][0] = shapeType;
                                chunkShapes[i][j][1] = (short) Strings.readShort();
                                chunkShapes[i][j][2] = (short) Strings.readShort();
                                chunkShapes[i][j][3] = (short) Strings.readShort();
                                chunkShapes[i][j][4] = (short) Strings.readShort();
                                chunkShapes[i][j][5] = (short) Strings.readShort();
                                chunkShapes[i][j][6] = (short) Strings.readShort();
                            }
                        }
                    }
                }
            }

            if ((objectCount = Strings.readShort()) > 0) {
                collisionMap = new int[objectCount];
                compressedData = new byte[objectCount];
                objectColors = new int[objectCount][2];

                for (int i = 0; i < objectCount; i++) {
                    collisionMap[i] = Strings.readShort();
                    compressedData[i] = (byte) Strings.readByte();

                    for (j = 0; j < 2; j++) {
                        red = Strings.readByte();
                        objectColors[i][j] = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
                    }
                }
            }

            if ((pickupCount = Strings.readShort()) > 0) {
                billboardIds = new byte[pickupCount];
                billboardX = new short[pickupCount];

                for (int i = 0; i < pickupCount; i++) {
                    billboardIds[i] = (byte) Strings.readByte();
                    billboardX[i] = (short) Strings.readShort();
                }
            }

            Vehicle.loopPositions = new int[8][];

            for (int i = 0; i < 8; i++) {
                Vehicle.loopPositions[i] = new int[2];
            }

            Strings.readByte();

            // Skips the channel lists ahead of the node list. nodeCount is only a scratch count
            // here and ends up holding the node count.
            for (int i = 0; i < channelCount; i++) {
                nodeCount = Strings.readShort();
                Strings.skipBytes(nodeCount * 5);
            }

            nodeCount = Strings.readShort();
            curveOffsets = new int[nodeCount];
            nodeSlope = new int[nodeCount];
            nodeLaneCuts = new byte[nodeCount];

            for (int i = 0; i < nodeCount; i++) {
                // two signed 5-bit angles and a 6-bit value packed in one short
                int val;
                int n;
                // Each 5-bit field becomes -16..15 and is scaled by 2048/360. A field of 29
                // becomes -3 and then -6144/360 = -17, and 15 becomes 85.
                if ((n = (val = Strings.readShort()) >> 11 & 31) > 15) {
                    n -= 32;
                }

                curveOffsets[i] = (n << 11) / 360;
                if ((n = val >> 6 & 31) > 15) {
                    n -= 32;
                }

                nodeSlope[i] = (n << 11) / 360;
                nodeLaneCuts[i] = (byte) (val & 63);
            }

            // nodeMarks needs at least nodeCount entries. Zero entries take the value from the file.
            for (int i = 0; i < nodeCount; i++) {
                short baseMark = (short) Strings.readShort();
                if (nodeMarks[i] == 0) {
                    nodeMarks[i] = baseMark;
                }

                // Top four bits equal to 4 mark a pickup reference. The low 11 bits index
                // billboardIds, whose unsigned id picks an anim entry. In game states 4 and 5 the
                // reference is cleared unless that entry's second value is 1; an unused entry has
                // none.
                if ((nodeMarks[i] & '\uf000') == 16384) {
                    int pickup = billboardIds[nodeMarks[i] & 2047] & 255;
                    short idx = animFrames[pickup] == null ? -1 : animFrames[pickup][1];
                    if ((raceMode == 5 || raceMode == 4) && idx != 1) {
                        nodeMarks[i] = 0;
                    }
                }
            }

            nodeFlags = new byte[nodeCount];

            for (int i = 0; i < nodeCount; i++) {
                nodeFlags[i] = (byte) Strings.readByte();
            }

            // Ten fixed slots come first, then one per anim entry; releaseTiles caches entry i at
            // 10 + i.
            sliceData = new int[10 + animCount][];
            sliceBounds = new byte[10 + animCount][];
            isActive = raceMode != 5 && raceMode != 2 && raceMode != 3;
            state = 0;
            cameraHeightTargets = new int[4];
            cameraHeightTargets[0] = 280;
            cameraHeightTargets[1] = 280;
            cameraHeightTargets[2] = 260;
            cameraHeightTargets[3] = 250;
            focalLengthTargets = new int[4];
            focalLengthTargets[0] = 128;
            focalLengthTargets[1] = 128;
            focalLengthTargets[2] = 120;
            focalLengthTargets[3] = 115;
            viewOffsetTargets = new int[4];
            viewOffsetTargets[0] = 0;
            viewOffsetTargets[1] = 0;
            viewOffsetTargets[2] = 10;
            viewOffsetTargets[3] = 20;
            // The block is closed only when the whole read succeeds.
            Strings.closeStream();
        } catch (Exception e) {
            // a broken level block leaves the remaining values unchanged
        }
    }

    /**
     * With cacheFrames, each anim entry's frame is cached into slot 10 + i and its bank dropped.
     * Without it, the banks in use are only marked in doneFlags.
     */
    private static void releaseTiles(boolean cacheFrames) {
        int i;
        for (i = 0; i < animFrames.length; i++) {
            if (animFrames[i] != null) {
                int bank = animFrames[i][0];
                int frame = animFrames[i][1];
                if (cacheFrames) {
                    cacheSprite(10 + i, bank, frame);
                } else {
                    markDone(bank);
                }

                if (animFramesAlt[i] != null && (frame = animFramesAlt[i][0]) >= 0 && !cacheFrames) {
                    markDone(frame);
                }
            }
        }

        // Banks are dropped only after every entry is cached, so entries sharing a bank still find
        // it loaded.
        if (cacheFrames) {
            for (i = 0; i < animFrames.length; i++) {
                if (animFrames[i] != null) {
                    unloadBank(animFrames[i][0]);
                }

                Sprite s;
                // The sprite of every alt entry must be loaded here, because its sheet is read
                // without a null check.
                if (animFramesAlt[i] != null && (s = sprites[animFramesAlt[i][0]]).rawBlock != null) {
                    s.loadPage(0, 0, -1, -1);
                    s.release();
                }
            }
        }

        System.gc();
    }

    /**
     * Builds banners[i] from part i. levelOffsets[5] and [6] are the fade bounds and
     * levelOffsets[4] is the row divisor.
     */
    private static void buildRoadRows(int part) throws Exception {
        shiftImagePixels(partImages[part], colorBuffer, 0, 64, 0, 0, 64, 16);
        // The part image is dropped and collected before the 125 images are created, so both are
        // not held at once.
        partImages[part] = null;
        System.gc();
        buildGradientImages(colorBuffer, banners[part], 22, 518, colorGlow, groundColor, levelOffsets[5], levelOffsets[6], levelOffsets[4]);
    }

    // builds one image row for every fourth width, fading to wideTint past wideFadeStart and to
    // narrowTint below narrowFadeStart
    private static void buildGradientImages(int[] src, Image[] out, int start, int end, int wideTint, int narrowTint, int narrowFadeStart, int wideFadeStart, int divisor) {
        int index = 0;

        // With the widths buildRoadRows passes, 22, 26 up to 518, this makes 125 images. out needs
        // 125 slots and pixelBuffer at least 518 values.
        for (int dist = start; dist <= end; dist += 4) {
            int blend = 0;
            int tint = 0;
            if (dist >= wideFadeStart) {
                // The subtraction binds before the shift, so blend rises from 0 at wideFadeStart to
                // 256 at end.
                blend = (dist - wideFadeStart << 8) / (end - wideFadeStart);
                tint = wideTint;
            } else if (dist <= narrowFadeStart) {
                // Numerator and denominator are both negative here, so blend rises from 0 at
                // narrowFadeStart to 256 at start. Widths between narrowFadeStart and wideFadeStart
                // keep blend 0 and are not tinted.
                blend = (dist - narrowFadeStart << 8) / (start - narrowFadeStart);
                tint = narrowTint;
            }

            // The source row depends on the inverse of the width. For dist 100 and divisor 256,
            // 2560*15/256 = 150, which wraps to row 6.
            int fixed = 256000 / dist;
            int fx0 = fixed * 15 / divisor;
            int row = fx0 % 16;
            fillBlendedRow(src, pixelBuffer, dist, row, 1, tint, blend);
            // createRGBImage makes an immutable image, so pixelBuffer is refilled for the next
            // width.
            out[index++] = Image.createRGBImage(pixelBuffer, dist, 1, false);
        }
    }

    // stretches rows of a 64-pixel wide source to the given width, mirrored around the centre
    private static void fillBlendedRow(int[] sourceRows, int[] outRow, int width, int rowIndex, int rowCount, int tint, int blend) {
        // In 8.8 fixed point the step is 128 source pixels divided by width, so the width/2
        // computed pixels sweep the whole 64-pixel row. For width 22 the step is 1489, and 11
        // pixels reach 16379, just under 64 << 8.
        int step = 32768 / width;

        for (int t = 0; t < rowCount; t++) {
            int h;
            // Wraps the row number into 0-15, the 16 rows of the source.
            for (h = rowIndex + t; h >= 16; h -= 16) {
            }

            int pos = 64 * h << 8;
            int rowStart = t * width;

            for (int k = 0; k < width >> 1; k++) {
                int base = sourceRows[pos >> 8];
                // The last pixel of a row is not interpolated, so it never mixes with the first
                // pixel of the next row.
                if (((pos >> 8) + 1) % 64 != 0) {
                    base = blendColor(sourceRows[(pos >> 8) + 1], base, pos & 255);
                }

                int shaded = blendColor(tint, base, blend);
                outRow[rowStart + k] = shaded;
                outRow[rowStart + (width - k - 1)] = shaded;
                pos += step;
            }
        }
    }

    /**
     * Mixes two colours channel by channel, weighting cFront by t out of 256. A t of 0 or less
     * returns cBack and 256 or more returns cFront, alpha included; in between the result is
     * always opaque. Example: t 128, front red 255 and back red 0 give (255*128)>>8 = 127.
     */
    private static int blendColor(int cFront, int cBack, int t) {
        int mask = 16711680;
        int result = -1 << 24;

        if (t <= 0) {
            return cBack;
        } else if (t >= 256) {
            return cFront;
        } else {
            for (; mask > 0; mask >>= 8) {
                // The red product can pass the int range and wrap, but the sum of both terms stays
                // below 2^32, so after the shift the mask keeps exactly the right eight bits and
                // drops the sign bits that >> brings in.
                result |= (cFront & mask) * t + (cBack & mask) * (256 - t) >> 8 & mask;
            }

            return result;
        }
    }

    private static void markDone(int n) {
        doneFlags[n] = true;
    }

    /**
     * With autoCommit every page is loaded at once and then released. i is reused as the page
     * counter once the block is read.
     */
    private static Sprite loadLayer(int i, boolean autoCommit, int tileCols, int drawMode) throws Exception {
        Sprite s;
        (s = new Sprite()).load(Strings.readBlock(i), 0, tileCols, drawMode);
        if (autoCommit) {
            for (i = 0; i < s.pageCount; ++i) {
                s.loadPage(i, tileCols, drawMode, -1);
            }

            s.release();
        }

        return s;
    }

    private static void loadBank(int n, boolean autoCommit) throws Exception {
        sprites[n] = loadLayer(n, autoCommit, 0, -1);
    }

    private static void unloadBank(int n) {
        sprites[n] = null;
    }


    // Drops the level's data and sprites so the garbage collector can reclaim them.
    private static void releaseGameData() throws Exception {
        levelOffsets = null;
        bannerImage = null;
        Strings.clearChannel(0);
        Strings.unloadMedia(0);
        // The resource index depends on saveState[5], so this must run before that byte changes.
        Strings.unloadResource((2 + saveState[5]));
        Strings.unloadResource(5);
        Strings.unloadResource(6);
        Strings.unloadResource(7);
        slotNodes = null;
        slotCamX = null;
        slotCamY = null;
        slotCamZ = null;
        slotDirX = null;
        slotDirY = null;
        slotDirZ = null;
        slotScale = null;
        slotClipBottom = null;
        slotClipX = null;
        slotClipWidth = null;
        vehicleCounts = null;
        hitListCounts = null;
        pathPoints = null;
        // Inner arrays are cleared one by one so that another reference to the outer array cannot
        // keep them alive.
        if (vehicleGrid != null) {
            for (int i = 0; i < vehicleGrid.length; i++) {
                vehicleGrid[i] = null;
            }
            vehicleGrid = null;
        }
        if (hitLists != null) {
            for (int i = 0; i < hitLists.length; i++) {
                hitLists[i] = null;
            }
            hitLists = null;
        }
        slotScreenX = null;
        slotScreenY = null;
        slotScreenWidth = null;
        bgImage = null;
        groundImage = null;
        curveOffsets = null;
        nodeSlope = null;
        nodeLaneCuts = null;
        panelColors = null;
        panelWidths = null;
        panelHeights = null;
        billboardOffsets = null;
        gradient = null;
        laneWidths = null;
        if (animFrames != null) {
            for (int i = 0; i < animFrames.length; i++) {
                animFrames[i] = null;
            }
            animFrames = null;
        }
        if (animFramesAlt != null) {
            for (int i = 0; i < animFramesAlt.length; i++) {
                animFramesAlt[i] = null;
            }
            animFramesAlt = null;
        }
        billboardIds = null;
        billboardX = null;
        nodeMarks = null;
        nodeFlags = null;
        if (banners != null) {
            for (int i = 0; i < banners.length; i++) {
                if (banners[i] != null) {
                    for (int j = 0; j < banners[i].length; j++) {
                        banners[i][j] = null;
                    }
                }
                banners[i] = null;
            }
            banners = null;
        }
        chunkSizes = null;
        chunkPoints = null;
        if (chunkShapes != null) {
            for (int i = 0; i < chunkShapes.length; i++) {
                if (chunkShapes[i] != null) {
                    for (int j = 0; j < chunkShapes[i].length; j++) {
                        chunkShapes[i][j] = null;
                    }
                    chunkShapes[i] = null;
                }
            }
            chunkShapes = null;
        }
        cameraHeightTargets = null;
        focalLengthTargets = null;
        viewOffsetTargets = null;
        Vehicle.projectedX = null;
        Vehicle.projectedY = null;
        Vehicle.projectedZ = null;
        Vehicle.projectedScale = null;
        Vehicle.sortOrder = null;
        gaugeSprite = null;
        // Each vehicle is released before its reference is dropped.
        if (player != null) {
            player.release();
            player = null;
        }
        if (guestCar != null) {
            guestCar.release();
            guestCar = null;
        }
        if (ambientCar != null) {
            ambientCar.release();
            ambientCar = null;
        }
        if (bossCar != null) {
            bossCar.release();
            bossCar = null;
        }
        if (chaser != null) {
            chaser.release();
            chaser = null;
        }
        if (rival != null) {
            rival.release();
            rival = null;
        }
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].release();
                    actors[i] = null;
                }
            }
            actors = null;
        }
        if (Vehicle.frameOffsets != null) {
            for (int i = 0; i < Vehicle.frameOffsets.length; i++) {
                Vehicle.frameOffsets[i] = null;
            }
            Vehicle.frameOffsets = null;
        }
        floatingIds = null;
        floatingTimers = null;
        floatingFromRight = null;
        if (sliceBounds != null) {
            for (int i = 0; i < sliceBounds.length; i++) {
                sliceBounds[i] = null;
            }
            sliceBounds = null;
        }
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
        if (sliceData != null) {
            for (int i = 0; i < sliceData.length; i++) {
                sliceData[i] = null;
            }
            sliceData = null;
        }
        messageImage = null;
        messageGraphics = null;
        Vehicle.imageCache = null;
        Vehicle.maskCache = null;
        Strings.clearCache();
        // A negative mode byte is treated as mode 1, so the track table index below is never
        // negative.
        byte item = ((saveState[4] < 0) ? 1 : saveState[4]);
        int keptBank = GameData.items[(item & 0xFF)][1];
        // keeps only the bank that the current track needs
        for (int i = 0; i < sprites.length; i++) {
            if (i != keptBank) {
                unloadBank(i);
            }
        }
        collisionMap = null;
        compressedData = null;
        objectColors = null;
        Vehicle.modelData = null;
        releaseFonts();
        // Runs only after every reference above has been dropped, so the collection can reclaim
        // the whole level.
        System.gc();
    }

    // Starts a screen shake unless a stronger one is still running.
    static void startShake(int duration, int ampX, int ampY, int strength) {
        // A new shake replaces the current one when nothing is running or when its strength is at
        // least the current strength. A weaker request during a shake is dropped.
        if (shakeTimer <= 0 || shakeStrength <= strength) {
            shakeDuration = duration;
            shakeAmpX = ampX;
            shakeAmpY = ampY;
            shakeStrength = strength;
            shakeSign = 1;
            shakeTimer = duration;
        }
    }

    private static void resetShake() {
        shakeTimer = 0;
        moveView(0, 0);
    }

    /**
     * No shake is applied while slowMotion or crashing is set.
     */
    private static void updateShake(int elapsed) throws Exception {
        if (slowMotion) {
            return;
        }
        if (crashing) {
            return;
        }
        if (shakeTimer > 0) {
            // amplitude fades out linearly over the shake's duration, alternating direction each frame
            int scale = (shakeTimer * shakeStrength << 12) / shakeDuration;
            // With timer 200, duration 400 and strength 1, the scale is 2048, so the view moves by
            // half of ampX and ampY.
            moveView((shakeAmpX * scale >> 12) * shakeSign, (shakeAmpY * scale >> 12) * shakeSign);
            // Flipping the sign makes consecutive frames jump to opposite sides instead of
            // drifting one way.
            shakeSign = -shakeSign;
            shakeTimer -= elapsed;
            if (shakeTimer <= 0) {
                // Returns the view to (0, 0) when the shake ends so no offset is left behind.
                moveView(0, 0);
            }
        }
    }

    /**
     * Graphics.translate is relative, so only the difference from the offset already applied is
     * passed on; cameraShift and shakeY always hold the applied offset. Going from (3, -2) back to
     * (0, 0) translates by (-3, 2).
     */
    private static void moveView(int x, int y) {
        graphics.translate(x - cameraShift, y - shakeY);
        cameraShift = x;
        shakeY = y;
    }

    private static void clipToPlayArea() {
        // This clips to y=20..140, the area between the top and bottom bars.
        setClipRect(0, 20, 128, 120);
    }

    /**
     * Subtracting the applied offset keeps the clip at fixed screen coordinates while the view is
     * shaken.
     */
    private static void setClipRect(int x, int y, int width, int height) {
        graphics.setClip(x - cameraShift, y - shakeY, width, height);
    }

    /**
     * Same offset correction as setClipRect, so the intersection is in unshaken screen
     * coordinates.
     */
    private static void intersectClipRect(int x, int y, int width, int height) {
        graphics.clipRect(x - cameraShift, y - shakeY, width, height);
    }

    /**
     * Needs player and fonts[2] to be set, since both are used on every path.
     */
    private static void drawHud() throws Exception {
        // Undoes any shake offset first, so the HUD below is laid out in unshaken coordinates.
        moveView(0, 0);
        // This overlay is shown only in mode 0 and only until phaseEase reaches 3276.
        if (phaseEase < 3276 && saveState[4] == 0) {
            if (boostBarValue < boostBarTarget) {
                fonts[2].palette = 0;
                drawString(wrapText(Strings.get(94), 2, 108), 2, 64, 50, Graphics.TOP | Graphics.HCENTER);
            }
            // The bar moves from y=58 to y=128 as phaseEase rises to 3276. At 1638 it sits at 93.
            int barY = 58 + 70 * phaseEase / 3276;
            sprites[GameData.items[0][1]].draw(graphics, 0, barY, 160, 0);
        }
        if (fadeTimer > 0) {
            gaugeSprite.draw(graphics, 20, 64, 80, 0);
        }
        if (crashing) {
            paintTransition();
            drawBottomBar();
        } else {
            if (slowMotion) {
                setClipRect(0, 0, 128, 160);
                // While slowMotion is set, only the event text is drawn. drawnBoostTrail and
                // drawnBoostTarget are reset to 4096 and 0.
                drawMessage(Strings.getBytes(lastEvent), 144, Graphics.TOP | Graphics.HCENTER);
                drawnBoostTrail = 4096;
                drawnBoostTarget = 0;
            } else {
                // HUD parts are redrawn on different frames of a six-frame cycle
                int cycleBit = 1 << frameCounter % 6;
                setClipRect(0, 0, 128, 160);
                if (forceRedraw) {
                    drawnBoostTrail = 4096;
                    drawnBoostTarget = 0;
                    // Bit 0x40 lies in every group mask below (0x42, 0x44, 0x48, 0x50, 0x60), so a
                    // forced redraw refreshes all groups in this frame.
                    cycleBit |= 0x40;
                    graphics.setColor(topFillColor);
                    fillClipped(0, 0, 128, 20);
                    graphics.setColor(bottomFillColor);
                    fillClipped(0, 140, 128, 20);
                    if (raceMode == 0 || raceMode == 1) {
                        fonts[2].palette = 0;
                        fonts[2].draw(graphics, 134, 72, 10, 0);
                    }
                    drawBottomBar();
                    // Modes 2 and 3 mark the 0x800, 0x1000 and 0x2000 timed sections. The other
                    // modes mark 0x10 and 0x20 instead. The 0x8, 0x40, 0x80 and 0x10000 bits are
                    // marked in both cases.
                    if (raceMode == 3 || raceMode == 2) {
                        hudDirtyBits |= 80072;
                    } else {
                        hudDirtyBits |= 65784;
                    }
                    if (raceMode != 4) {
                        if (raceMode != 5) {
                            if (raceMode != 3 && raceMode != 2) {
                                hudDirtyBits |= 4;
                            }
                        }
                    }
                    if (comboTimer > 0) {
                        if (raceMode != 3) {
                            if (raceMode != 2) {
                                hudDirtyBits |= 1;
                            }
                        }
                    }
                    if ((hudDirtyBits & 0x10) != 0) {
                        fonts[2].palette = 0;
                        drawString("/", 2, 20, 1, Graphics.TOP | Graphics.HCENTER);
                    }
                    fonts[2].palette = 0;
                    int j;
                    int k;
                    if (raceMode == 2) {
                        j = 3;
                        k = 9;
                    } else {
                        if (raceMode != 3) {
                            j = 40;
                            k = 46;
                        } else {
                            j = 3;
                            k = 9;
                        }
                    }
                    drawTextIndex(23, 2, j, 1, Graphics.TOP | Graphics.LEFT);
                    drawString(new StringBuffer().append("/").append(lapCount).toString(), 2, k, 10, Graphics.TOP | Graphics.LEFT);
                }
                if ((hudDirtyBits != 0)) {
                    graphics.setColor(topFillColor);
                    // Each mask holds one cycle bit plus 0x40. These parts are redrawn only on
                    // their own frame of the six, or on a forced redraw.
                    if ((cycleBit & 0x42) != 0) {
                        int l;
                        if ((hudDirtyBits & 0x2) != 0) {
                            fonts[2].palette = 0;
                            fonts[2].draw(graphics, 134, 72, 10, 0);
                            hudDirtyBits &= 0xFFFFFFFD;
                        }
                        if ((hudDirtyBits & 0x4) != 0) {
                            // The bar is 55 px wide when coins is 250. With 125 coins the clip is
                            // 27 px wide, starting at x=72.
                            l = coins * 55 / 250;
                            if (l > 0) {
                                setClipRect(72, 0, l, 20);
                                fonts[2].palette = 1;
                                fonts[2].draw(graphics, 134, 72, 10, 0);
                                setClipRect(0, 0, 128, 160);
                                fonts[2].palette = 0;
                            }
                            hudDirtyBits &= 0xFFFFFFFB;
                        }
                    }
                    if ((hudDirtyBits & 0x8) != 0) {
                        if ((cycleBit & 0x44) != 0) {
                            // The place is clamped to 1..lapCount before it is shown.
                            int l = Math.min(Math.max(player.place, 1), lapCount);
                            fonts[2].palette = 0;
                            int j = 46;
                            if (raceMode == 3) {
                                j = 9;
                            } else {
                                if (raceMode != 2) {
                                    j = 46;
                                } else {
                                    j = 9;
                                }
                            }
                            // The HUD is not cleared every frame, so the digit box is blanked
                            // before the new number is drawn over it.
                            fillClipped(j - 7, 10, 7, 7);
                            drawString(new StringBuffer().append("").append(l).toString(), 2, j, 10, Graphics.TOP | Graphics.RIGHT);
                            hudDirtyBits &= 0xFFFFFFF7;
                        }
                    }
                    if ((hudDirtyBits & 0x10) != 0) {
                        if (raceMode != 3) {
                            if (raceMode != 2) {
                                if ((cycleBit & 0x48) != 0) {
                                    int l;
                                    fillClipped(0, 0, 14, 15);
                                    if (raceMode == 1) {
                                        l = hitCount;
                                        fonts[2].palette = 0;
                                    } else {
                                        l = raceRank + 1;
                                        if (raceRank < 3) {
                                            fonts[2].palette = 1;
                                        } else {
                                            fonts[2].palette = 0;
                                        }
                                    }
                                    fonts[2].draw(graphics, 135 + l, 0, 0, 0);
                                    hudDirtyBits &= 0xFFFFFFEF;
                                }
                            }
                        }
                    }
                    if ((hudDirtyBits & 0x20) != 0) {
                        if (raceMode != 3) {
                            if (raceMode != 2) {
                                if ((cycleBit & 0x48) != 0) {
                                    int l;
                                    // Shown one-based. In mode 1 the value shown is medalThresholds[0]
                                    // itself.
                                    l = raceMode != 1 ? lastRank : medalThresholds[0] - 1;
                                    fillClipped(23, 1, 8, 7);
                                    fonts[2].palette = 0;
                                    drawString(new StringBuffer().append("").append(l + 1).toString(), 2, 23, 1, Graphics.TOP | Graphics.LEFT);
                                    hudDirtyBits &= 0xFFFFFFDF;
                                }
                            }
                        }
                    }
                    if ((hudDirtyBits & 0x40) != 0) {
                        if ((cycleBit & 0x50) != 0) {
                            fillClipped(83, 0, 45, 9);
                            fonts[2].palette = 1;
                            drawNumber(raceMoney, 108, 0, 2, 128, 0, Graphics.TOP | Graphics.RIGHT);
                            hudDirtyBits &= 0xFFFFFFBF;
                            fonts[2].palette = 0;
                        }
                    }
                    if ((hudDirtyBits & 0x200) != 0) {
                        hudDirtyBits &= 0xFFFFFDFF;
                    }
                    if ((hudDirtyBits & 0x400) != 0) {
                        fillClipped(0, 24, 0, -2);
                        hudDirtyBits &= 0xFFFFFBFF;
                    }
                    if ((hudDirtyBits & 0x80) != 0) {
                        fillClipped((raceMode != 4 && raceMode != 5) ? 0 : 0, 24, 128, -2);
                        hudDirtyBits &= 0xFFFFFF7F;
                    }
                    if ((hudDirtyBits & 0x1) != 0) {
                        if (lastEvent != -1) {
                            String line = Strings.get(lastEvent);
                            fonts[2].measureRange(line, 0, line.length());
                            if (lastEvent == 88) {
                                int l = eventDistance;
                                if (!metricUnits) {
                                    // Scales the value by 1000/914. For example, 914 becomes 1000.
                                    // This happens only when metricUnits is false.
                                    l = l * 1000 / 914;
                                }
                                formatNumber(l, metricUnits ? 106 : 107, 0);
                                // The glyphs of the formatted digits, held in numberBuffer between
                                // numberStart and numberEnd, are cached before the line is drawn.
                                fonts[2].measureRange(new String(numberBuffer, "UTF-8"), numberStart, numberEnd);
                                Sprite.textStart = numberStart;
                                Sprite.textEnd = numberEnd;
                                line = new StringBuffer().append(line).append(new String(numberBuffer, numberStart, numberEnd - numberStart, "UTF-8")).toString();
                                Sprite.textStart = -1;
                                Sprite.textEnd = -1;
                            }
                            drawString(wrapText(line, 2, 128), 2, 64, 24, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                    if (player.state != -1) {
                        if ((hudDirtyBits & 0x800) != 0) {
                            if (raceMode == 3) {
                                int medal;
                                medal = raceRank;
                                medal = (medal > 2) ? 2 : medal;
                                fonts[2].palette = 2;
                                drawTextIndex(66 + medal, 2, 59, 1, Graphics.TOP | Graphics.HCENTER);
                                drawString(formatTime(medalThresholds[medal], 11), 2, 59, 10, Graphics.TOP | Graphics.HCENTER);
                            } else {
                                if (raceMode == 2) {
                                    int medal;
                                    medal = raceRank;
                                    // Mode 2 shifts the rank down by one before clamping. Ranks 0
                                    // and 1 map to 0, rank 2 maps to 1, and rank 4 maps to 2.
                                    medal = ((medal > 0) ? (medal - 1) : medal);
                                    medal = (medal > 2) ? 2 : medal;
                                    fonts[2].palette = 2;
                                    drawTextIndex(66 + medal, 2, 59, 1, Graphics.TOP | Graphics.HCENTER);
                                    // Mode 2 reads the limits in reverse order, while mode 3 reads
                                    // them forward.
                                    drawString(formatTime(medalThresholds[2 - medal], 11), 2, 59, 10, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                            hudDirtyBits &= 0xFFFFF7FF;
                        }
                        if ((hudDirtyBits & 0x1000) != 0) {
                            fonts[2].palette = 3;
                            if (raceMode == 3) {
                                drawTextIndex(47, 2, 1, 25, Graphics.TOP | Graphics.LEFT);
                                fonts[2].palette = 2;
                                drawTextIndex(69, 2, 124, 25, Graphics.TOP | Graphics.RIGHT);
                            } else {
                                if (raceMode == 2) {
                                    drawTextIndex(48, 2, 1, 25, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            fonts[2].palette = 3;
                            drawString(formatTime(raceTime, 11), 2, 30, 35, Graphics.TOP | Graphics.HCENTER);
                        }
                        if ((hudDirtyBits & 0x2000) != 0) {
                            if (raceMode == 3) {
                                if (penaltySeconds > 0L) {
                                    drawString(new StringBuffer().append("+").append(penaltySeconds).append(".0 S").toString(), 2, 124, 35, Graphics.TOP | Graphics.RIGHT);
                                } else {
                                    drawString("0.0 S", 2, 124, 35, Graphics.TOP | Graphics.RIGHT);
                                }
                            } else {
                                if (raceMode == 2) {
                                    if (driftMillis > 0) {
                                        fonts[2].palette = 0;
                                        drawString(new StringBuffer().append("").append(driftHundredths).toString(), 2, 64, 64, Graphics.TOP | Graphics.HCENTER);
                                    }
                                    if (driftMessage != null) {
                                        if (driftMessageTimer > 0) {
                                            fonts[2].palette = 1;
                                            drawString(driftMessage, 2, 64, 96, Graphics.TOP | Graphics.HCENTER);
                                            // The drift message is drawn for driftMessageTimer more
                                            // frames only, counting down by one per frame.
                                            driftMessageTimer -= 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if ((hudDirtyBits & 0x10000) != 0) {
                        if ((cycleBit & 0x60) != 0) {
                            drawSpeedometer();
                            hudDirtyBits &= 0xFFFEFFFF;
                        }
                    }
                }
                drawGauges();
                setClipRect(0, 0, 128, 160);
                if ((raceMode == 0 || raceMode == 1) && coins == 250) {
                    if (screenState == 47 || screenState == 48 || screenState == 49 || screenState == 51) {
                        // When the gauge is full, these screens alternate its palette every 8
                        // animation frames so it blinks.
                        fonts[2].palette = animTick >> 3 & 0x1;
                    }
                    fonts[2].draw(graphics, 134, 72, 10, 0);
                }
                fonts[2].palette = 0;
                if (messageTimeLeft > 0) {
                    // messageTimeLeft counts down by the frame step until it reaches zero or below.
                    messageTimeLeft -= frameStep;
                    drawMessageStrip(0, 46);
                }
            }
        }
        // Three result rows are drawn 10 px apart starting at y=16. Modes 1 and 2 list medalThresholds
        // from index 2 down to 0, and mode 3 lists them from 0 up to 2.
        if (player.state == -1) {
            fonts[2].palette = 0;
            drawTextIndex(49, 2, 64, 1, Graphics.TOP | Graphics.HCENTER);
            int j = 16;
            String limitText = "";
            if (raceMode == 4) {
                fonts[2].palette = 1;
            } else {
                for (int k = 0; k < 3; k++) {
                    fonts[2].palette = 1;
                    drawTextIndex(66 + k, 2, 59, j, Graphics.TOP | Graphics.RIGHT);
                    if (raceMode != 1) {
                        if (raceMode == 2) {
                            limitText = formatTime(medalThresholds[(2 - k)], 11);
                        }
                        else if (raceMode == 3) {
                            limitText = formatTime(medalThresholds[k], 11);
                        }
                    }
                    else {
                        limitText = new StringBuffer().append("").append(medalThresholds[(2 - k)]).append(" ").toString();
                    }
                    drawString(limitText, 2, 69, j, Graphics.TOP | Graphics.LEFT);
                    j += 10;
                }
            }
        }
    }

    /**
     * Needs Vehicle.gear to be at least 1 and the two tunedGearSpeeds around it to differ, since
     * their gap is a divisor.
     */
    private static void updateRevNeedle(int elapsed) {
        needleAngle = 1024;
        int gearLow = player.tunedGearSpeeds[(Vehicle.gear - 1)];
        int gearHigh = player.tunedGearSpeeds[Vehicle.gear];
        // Progress through the current segment is scaled to 0..512 and capped at 768. Halfway
        // gives 256, so needleAngle becomes 1280. needleAngle stays within 1024..1792.
        int needleSweep = (player.engineSpeed - gearLow) * 512 / (gearHigh - gearLow);
        if (needleSweep > 768) {
            needleSweep = 768;
        } else {
            if (needleSweep < 0) {
                needleSweep = 0;
            }
        }
        needleAngle += needleSweep;
        if (player.engineSpeed != player.lastEngineSpeed) {
            // This eases from drawnNeedleAngle toward the new value, with a weight of elapsed*5/4096
            // capped at 1. With elapsed 100 the weight is 500/4096, about 12%. Bit 4 of animTick
            // adds a flicker of 16.
            needleAngle = (drawnNeedleAngle + (Math.min(Math.max(elapsed * 5, 0), 4096) * ((needleAngle & 0x7FF) - drawnNeedleAngle) >> 12) + (animTick & 0x10));
        }
    }

    private static void paintTransition() {
        int lineLength = 0;
        // elapsed is the time since the transition began, counted up from crashSceneTimer's 14336
        // start.
        int elapsed = 14336 - crashSceneTimer;
        setClipRect(0, 0, 128, 160);
        int topHeight;
        int bottomHeight;
        // During the first 2048 units the black bars grow from 0 to 20 px. At elapsed=1024 they are 10
        // px. Afterwards the line grows from 0 to 91 px over the next 1638 units.
        if (elapsed < 2048) {
            topHeight = 20 * elapsed / 2048;
            bottomHeight = 20 * elapsed / 2048;
        } else {
            topHeight = 20;
            bottomHeight = 20;
            if (elapsed < 3686) {
                lineLength = 91 * (elapsed - 2048) / 1638;
            } else {
                lineLength = 91;
            }
        }
        int mode = saveState[4];
        if (mode == 1) {
            fonts[2].palette = 0;
            drawString(wrapText(Strings.get(95), 2, 88), 2, 84, 60, Graphics.TOP | Graphics.HCENTER);
            sprites[GameData.items[mode][1]].draw(graphics, 0, -20, 160, 0);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, topHeight);
        // The bottom bar starts at 160 minus its height, so it grows upward from the screen's
        // bottom edge.
        graphics.fillRect(0, 160 - bottomHeight, 128, 160);
        sprites[29].draw(graphics, 0, 0, topHeight - 20, 0);
        graphics.setColor(7704471);
        graphics.drawLine(128, 10, 128 - lineLength, 10);
        fonts[0].palette = 0;
        // The title moves with the top bar, sitting 20 - topHeight px higher while the bar grows.
        drawTextIndex(70, 0, 69, 12 - (20 - topHeight), Graphics.TOP | Graphics.HCENTER);
        if (screenState != 43) {
            fonts[0].palette = 1;
            drawString(wrapText(Strings.get(72), 0, 118), 0, 69, 145 + (20 - bottomHeight), Graphics.TOP | Graphics.HCENTER);
        }
        // The progress bar is drawn only between 2048 and 3686. After that a looping frame
        // animation takes its place.
        if (elapsed > 2048) {
            if (elapsed < 3686) {
                Vehicle.drawProgress(sprites[29], 0, 0, 140, (elapsed - 2048), 1638);
            } else {
                int frameCount = sprites[29].getFrameCount(1);
                sprites[29].draw(graphics, 1, animTick % frameCount, 0, 140, 0);
            }
        }
    }


  private static void drawMessage(byte[] text, int textY, int textAlignment)
  {
    graphics.setColor(0);
    // Clears the top and bottom 20-pixel bands of the 128x160 screen before text is placed.
    fillClipped(0, 0, 128, 20);
    fillClipped(0, 140, 128, 20);
    if(text != null && screenState != 43)
      drawUtf8Bytes(wrapTextBytes(text, 2, 118), 2, 64, textY, textAlignment);
    drawBottomBar();
  }

  private static void drawGauges()
  {
    // Redraws only when a value changed since the last frame. drawnBoostTrail and drawnBoostTarget
    // cache the values that were drawn.
    if(drawnBoostTrail != boostBarTrail || drawnBoostTarget != boostBarTarget)
    {
      // Gauge values map as value * 42 >> 12 + 8, so 0..4096 spans x 8..50. For example, 2048 maps
      // to 29.
      int clipX = (Math.min(drawnBoostTarget, boostBarTarget) * 42 >> 12) + 8;
      setClipRect(clipX, 148, 50, 8);
      gaugeSprite.draw(graphics, 6, 8, 156, 0);

      int valueX = (boostBarValue * 42 >> 12) + 8 + 5;
      int targetX = (boostBarTarget * 42 >> 12) + 8 + 5;
      int smoothedX = (boostBarTrail * 42 >> 12) + 8 + 5;
      for(int row = 0; row < 5; row++)
      {
        graphics.setColor(GameData.gaugeColors[0][row]);
        // Five rows, each shifted one pixel left, give the bar a slanted edge.
        graphics.drawLine(valueX - row, 149 + row, 55 - row, 149 + row);
        if(boostBarValue != boostBarTrail)
        {
          graphics.setColor(GameData.gaugeColors[1][row]);
          graphics.drawLine(smoothedX - row, 149 + row, valueX - row, 149 + row);
        }
        if(boostBarValue != boostBarTarget)
        {
          graphics.setColor(GameData.gaugeColors[2][row]);
          graphics.drawLine(targetX - row, 149 + row, valueX - row, 149 + row);
        }
      }

      drawnBoostTrail = boostBarTrail;
      drawnBoostTarget = boostBarTarget;
    }
  }

  private static int drawDialog(int lineCount, int color, int rightTextId, int leftTextId)
  {
    // Height is 13 per line plus margins, centred in the 160-pixel screen. For example, lineCount
    // 2 gives height 53 and top 53.
    int height = 13 * (lineCount + 1) + 14;

    int top = (160 - height) / 2;
    graphics.setColor(color);
    fillClipped(0, top, 128, height);

    int barX;
    int barY;
    int barW;
    int barH;
    if(crashing)
    {
      barX = 0;
      barY = 140;
      barW = 128;
      barH = 20;
    } else
    {
      barX = 0;
      barY = 148;
      barW = 128;
      barH = 12;
    }
    fillClipped(barX, barY, barW, barH);

    String rightText = null;
    String leftText = null;
    // A failed string lookup leaves that message null instead of aborting the draw.
    try
    {
      if(leftTextId >= 0)
        leftText = Strings.get(leftTextId);
      if(rightTextId >= 0)
        rightText = Strings.get(rightTextId);
    }
    catch(Exception ignored)
    { }
    drawSoftKeyLabels(rightText, leftText, 0);
    return top;
  }

  private static void drawBottomBar()
  {
    sprites[46].draw(graphics, 6, 0, 160, 0);
  }

  private static void drawSpeedometer()
  {
    if(!forceRedraw)
      setClipRect(74, 148, 42, 12);

    gaugeSprite.draw(graphics, 7, 126, 160, 0);
    if(raceMode == 4)
      gaugeSprite.draw(graphics, 8, 126, 160, 0);

    fonts[0].palette = 0;

    drawTextIndex(metricUnits ? 25 : 26, 0, 101, 154, Graphics.TOP | Graphics.LEFT);

    fonts[2].palette = 0;

    drawNumber(toDisplaySpeed(player.speed), -1, 0, 2, 95, 149, Graphics.TOP | Graphics.RIGHT);
    drawString("" + Vehicle.gear, 0, 110, 148, Graphics.TOP | Graphics.RIGHT);

    // needle end point on the dial
    int needleX = 108 + (Strings.cosTable[needleAngle & 2047] * 6 >> 12);
    // Needle radius is 6 pixels around 108,157. The cosine gives x and the sine gives y.
    int needleY = 157 + (Strings.cosTable[512 - needleAngle & 2047] * 6 >> 12);

    graphics.setColor(0);
    graphics.drawLine(108, 159, needleX, needleY);
    graphics.drawLine(110, 157, needleX, needleY);
    graphics.setColor(0x921E00);
    graphics.drawLine(108, 157, needleX, needleY);
    graphics.drawLine(108, 158, needleX, needleY);
    graphics.drawLine(109, 157, needleX, needleY);
    graphics.drawLine(109, 158, needleX, needleY);
    // Records the needle angle that was drawn.
    drawnNeedleAngle = needleAngle;

    setClipRect(0, 0, 128, 160);
  }

  // Projects the next 10 track segments from the camera into screen space.
  private static void updateTrackPoints() throws Exception
  {
    int endX = 0;
    int endY = 0;
    int endZ = 0;
    int idx = cameraSegment;
    int heading = cameraHeading;

    int pitch = nodeSlope[idx] - cameraPitch;

    int pxcam = -cameraLateral;

    int pycam = -cameraSegmentPos;

    // Height offset is segmentPos times the sine of the slope at the player's node. If the camera
    // node differs, a fixed 1024-weight sine term for that node is added.
    int heightOffset = player.segmentPos * Strings.cosTable[512 - (nodeSlope[player.segment] - cameraPitch) & 2047] >> 12;

    if(player.segment != cameraSegment)
      heightOffset += Strings.cosTable[512 - (nodeSlope[cameraSegment] - cameraPitch) & 2047] << 10 >> 12;

    int pz = -cameraHeight - (heightOffset + eyeHeight);

    int fullWidth = roadHalfWidth << 1;

    int dirY = 0;
    int j;
    for(j = 0; j < 10; j++)
    {
      vehicleCounts[j] = 0;
      hitListCounts[j] = 0;
      // The table holds the cosine in 2048 steps per turn. Indexing it with 512 - angle gives the
      // sine.
      int dirX = -Strings.cosTable[512 - heading & 2047];
      dirY = Strings.cosTable[heading & 2047] * Strings.cosTable[pitch & 2047] >> 12;

      short dirZ = Strings.cosTable[512 - pitch & 2047];
      slotNodes[j] = idx;
      slotCamX[j] = pxcam;
      slotCamY[j] = pycam;
      slotCamZ[j] = pz;

      slotDirX[j] = dirX;
      slotDirY[j] = dirY;
      slotDirZ[j] = dirZ;

      int xoff = pxcam - roadHalfWidth;
      int yoff = pycam;
      int zoff = pz;
      // Each segment advances by a quarter of its 12-bit unit direction vector.
      pxcam += dirX >> 2;
      pycam += dirY >> 2;
      pz += dirZ >> 2;

      endX = pxcam - roadHalfWidth;
      endY = pycam;
      endZ = pz;

      slotScreenWidth[j] = 0;
      slotScale[j] = 0;

      if(endY >= 500)
      {
        // clip the segment start to the near plane
        if(yoff < 500)
        {
          xoff = (endX - xoff) * (500 - yoff) / (endY - yoff) + xoff;
          zoff = (endZ - zoff) * (500 - yoff) / (endY - yoff) + zoff;
          yoff = 500;
        }
        // Scale is 12-bit fixed point. Projected sizes are value * scale >> 12.
        int scale = (focalLength << 12) / yoff;

        int screenY = horizonScreenY - (zoff * scale >> 12);

        int screenX = 64 + (xoff * scale >> 12);

        int screenWidth = fullWidth * scale >> 12;
        // The clamp to 22..518 keeps drawRoad's image index (width - 22) >> 2 within 0..124.
        if(screenWidth < 22)
        {
          screenX += screenWidth - 22 >> 1;
          screenWidth = 22;
        } else
        if(screenWidth > 518)
        {
          int excess = screenWidth - 518;
          // When the width is clamped at 518, the left edge moves by half the excess plus a share
          // set by cameraLateral / (2 * roadHalfWidth), which keeps the road under the camera.
          screenX += (excess >> 1) + excess * cameraLateral / (roadHalfWidth << 1);
          screenWidth = 518;
        }

        slotScreenX[j] = screenX;
        slotScreenY[j] = screenY;
        slotScreenWidth[j] = screenWidth;
        slotScale[j] = scale;
      }

      // The track is a loop of nodeCount nodes, so the index wraps to 0.
      if(++idx >= nodeCount)
        idx = 0;

      heading += curveOffsets[idx];
      pitch = nodeSlope[idx] - cameraPitch;
    }

    // Index 10 is written after the loop, so every per-segment array needs at least 11 entries. A
    // zero width marks a point as not visible, and drawRoad skips any pair touching one.
    slotScreenWidth[j] = 0;
    slotScale[j] = 0;

    if(endY >= 500 && dirY > 0)
    {
      int scale = (focalLength << 12) / endY;

      int screenY = horizonScreenY - (endZ * scale >> 12);

      int screenX = 64 + (endX * scale >> 12);

      int screenWidth = fullWidth * scale >> 12;

      slotCamX[j] = pxcam;
      slotCamY[j] = pycam;
      slotCamZ[j] = pz;
      if(screenWidth < 22)
      {
        screenX += screenWidth - 22 >> 1;
        screenWidth = 22;
      }

      slotScreenX[j] = screenX;
      slotScreenY[j] = screenY;
      slotScreenWidth[j] = screenWidth;
      slotScale[j] = scale;
    }
  }

  private static void drawRoad()
  {
    int prevLeftCut = 0;
    int prevRightCut = 0;
    int leftObjectX = 0;
    int rightObjectX = 0;
    boolean sideFlagsRead = false;
    boolean leftSide = false;
    boolean rightSide = false;
    int idx = cameraSegment;

    bottomLimit = 140;

    int clipBottom = 140;
    int spanLeft = 0 - cameraShift;
    int spanWidth = 128;
    int spanRight = spanLeft + 128;
    graphics.setColor(0xff0000);
    clipToPlayArea();

    for(int n = 0; n < 10; n++)
    {
      boolean leftDone = false;
      boolean rightDone = false;

      if(slotScreenWidth[n] != 0 && slotScreenWidth[n + 1] != 0)
      {
        slotClipBottom[n] = clipBottom;
        slotClipX[n] = spanLeft;
        slotClipWidth[n] = spanWidth;

        int ax0 = slotScreenX[n];
        int az0 = slotScreenY[n];
        int aw0 = slotScreenWidth[n];
        int ax = slotScreenX[n + 1];
        int az = slotScreenY[n + 1];
        int aw = slotScreenWidth[n + 1];
        int leftCut = nodeLaneCuts[idx] >> 2 & 3;
        int rightCut = nodeLaneCuts[idx] >> 4 & 3;

        int left0;
        int left1;
        int width0;
        int width1;

        // Bits 2-3 and 4-5 of nodeLaneCuts cut leftCut and rightCut parts of width / laneCount from
        // the left and right. For example, width 100, laneCount 4 and leftCut = 1 give left + 25
        // and width 75. When the cuts add up to laneCount or more, the road collapses to its
        // centre.
        if(leftCut <= 0 && rightCut <= 0)
        {
          left0 = ax0;
          left1 = ax;
          width0 = aw0;
          width1 = aw;
        } else if(leftCut + rightCut >= laneCount)
        {
          left0 = ax0 + (aw0 >> 1);
          left1 = ax + (aw >> 1);
          width0 = 0;
          width1 = 0;
        } else
        {
          int nearPart = aw0 / laneCount;
          int farPart = aw / laneCount;
          int cut0 = nearPart * leftCut;
          int cut1 = farPart * leftCut;
          left0 = ax0 + cut0;
          width0 = aw0 - (cut0 + nearPart * rightCut);
          left1 = ax + cut1;
          width1 = aw - (cut1 + farPart * rightCut);
        }
        // A change in the cuts starts a new run, so the side flags are read again from the nodeFlags
        // byte.
        if(leftCut != prevLeftCut || rightCut != prevRightCut)
          sideFlagsRead = false;
        prevLeftCut = leftCut;
        prevRightCut = rightCut;

        byte flags = nodeFlags[idx];

        if(az0 >= 20 && az <= 140)
        {
          int intensity = 0;
          if(slotCamY[n] > fogStartDepth)
          {
            // Fog weight runs from 0 at fogStartDepth to 256 at depth 10240. For example,
            // fogStartDepth 2048 and depth 6144 give 4096 * 256 / 8192 = 128.
            intensity = (slotCamY[n] - fogStartDepth << 8) / (10240 - fogStartDepth);
          }

          // crossroad segment: fill the road out to the screen edges
          if((flags & 0xc0) == 128)
          {
            if(!sideFlagsRead)
            {
              leftSide = (flags & 1) != 0;
              rightSide = (flags & 2) != 0;
            }
            int roadCol = (idx & 1) == 0 ? roadColorEven : roadColorOdd;
            roadCol = blendColor(fogTint, roadCol, intensity);
            graphics.setColor(roadCol);

            if(leftSide)
            {
              int xa;
              int xb;
              if(left0 < left1)
              {
                xa = left0;
                xb = left1;
              } else
              {
                xa = left1;
                xb = left0;
                if(left0 > spanLeft)
                {
                  slotClipWidth[n] += slotClipX[n] - xb;
                  slotClipX[n] = xb;
                }
              }
              if(xb > spanRight)
                xb = spanRight;
              if(xb > spanLeft)
              {
                if(!sideFlagsRead || n == 0)
                  xa = 0 - cameraShift;
                if(xa < spanLeft)
                  xa = spanLeft;
                graphics.fillRect(xa, 20, xb - xa, bottomLimit - 20);
                spanWidth += spanLeft - xb;
                spanLeft = xb;
              }
              leftDone = true;
            }

            if(rightSide)
            {
              int xb = left0 + width0;
              int xa;
              if((xa = left1 + width1) > xb)
              {
                int tmp = xb;
                xb = xa;
                xa = tmp;
                if(tmp < spanRight)
                  slotClipWidth[n] = xa - slotClipX[n];
              }
              if(xa < spanLeft)
                xa = spanLeft;
              if(xa < spanRight)
              {
                if(!sideFlagsRead || n == 0)
                  xb = 128 - cameraShift;
                if(xb > spanRight)
                  xb = spanRight;
                graphics.fillRect(xa, 20, xb - xa, bottomLimit - 20);
                spanWidth = xa - spanLeft;
              }
              rightDone = true;
            }

            sideFlagsRead = true;
          }

          spanRight = spanLeft + spanWidth;

          // When the near end projects above the far end, nothing is filled. Only the clip bottom
          // for later segments is lowered.
          if(az0 < az)
          {
            if(az0 < clipBottom)
              clipBottom = az0 + 1;
            slotClipBottom[n] = clipBottom;
          } else if(az0 >= az)
          {
            int ny = az0;
            // Segments are drawn near to far. Rows at or below bottomLimit already belong to a
            // nearer segment, so drawing starts above them.
            if(az0 >= bottomLimit)
              ny = bottomLimit - 1;
            else if(ny >= 140)
              ny = 139;
            if(az < 20)
              az = 20;
            if((ny >= az) && (slotClipWidth[n] > 0))
            {
              int roadsideColor = (idx & 1) == 0 ? roadsideColorEven : roadsideColorOdd;
              roadsideColor = blendColor(groundColor, roadsideColor, intensity);
              // roadside object segment
              if((flags & 0xc0) == 64)
              {
                int objectType = flags & 0xf;
                int objectColor = objectColors[objectType][idx & 1];
                objectColor = blendColor(fogTint, objectColor, intensity);
                int objectSize = collisionMap[objectType];

                if(!sideFlagsRead)
                {
                  leftSide = false;
                  rightSide = false;
                  byte objectSides = compressedData[objectType];
                  int nearSize = objectSize * slotScale[n] >> 12;
                  if((objectSides & 1) != 0)
                  {
                    leftObjectX = left0 - nearSize;
                    leftSide = true;
                  }
                  if((objectSides & 2) != 0)
                  {
                    rightObjectX = left0 + width0 + nearSize;
                    rightSide = true;
                  }
                  sideFlagsRead = true;
                }
                int farSize = objectSize * slotScale[n + 1] >> 12;
                int leftBound = 0;
                if(leftSide)
                {
                  int prevL = leftObjectX;
                  leftObjectX = left1 - farSize;
                  fillRoadLeft(prevL, leftObjectX, left0 + 2, left1 + 2, az0, az, spanLeft, roadsideColor, objectColor);
                  leftDone = true;
                  leftBound = Math.max(left0, left1);
                }
                if(rightSide)
                {
                  int prevR = rightObjectX;
                  rightObjectX = left1 + width1 + farSize;
                  fillRoadRight(prevR, rightObjectX, left0 + width0 - 2, left1 + width1 - 2, az0, az, leftBound, spanRight, roadsideColor, objectColor);
                  rightDone = true;
                }
              }
              if(!leftDone)
              {
                int edgeX = Math.min(Math.max(left0, left1) + 2, spanRight);
                if(spanLeft < edgeX)
                {
                  graphics.setColor(roadsideColor);
                  graphics.fillRect(spanLeft, az, edgeX - spanLeft, az0 - az);
                }
              }
              if(!rightDone)
              {
                int edgeX = Math.max(Math.min(left0 + width0, left1 + width1) - 2, spanLeft);
                if(spanRight > edgeX)
                {
                  graphics.setColor(roadsideColor);
                  graphics.fillRect(edgeX, az, spanRight - edgeX, az0 - az);
                }
              }
              // The row span az - az0 - 1 is at most -1 here because az0 >= az, so the divisor is
              // never zero. Left edge and width are stepped in 16.16 fixed point from the near row
              // upward.
              int dLeft = (ax - ax0 << 16) / (az - az0 - 1);
              int dW = (aw - aw0 << 16) / (az - az0 - 1);
              int rowLeftFixed = (ax0 << 16) + (ny - az0) * dLeft;
              int rowWidthFixed = (aw0 << 16) + (ny - az0) * dW;
              if((leftCut + rightCut) < laneCount)
              {
                // road surface, one scanline at a time
                Image[] roadImages = banners[idx & 1];
                for(; ny >= az; ny--)
                {
                  int rowWidth = rowWidthFixed >> 16;
                  // One pre-scaled road image per 4 pixels of width, starting at 22. For example,
                  // width 60 gives index (60 - 22) >> 2 = 9. Widths below 22 would give a negative
                  // index.
                  int imageIndex = rowWidth - 22 >> 2;
                  int imgwidth = roadImages[imageIndex].getWidth();
                  int imgleft = (rowLeftFixed >> 16) - (imgwidth - rowWidth >> 1);
                  int widthcut = laneWidths[imageIndex] * leftCut;
                  imgleft += widthcut;
                  imgwidth -= widthcut + (laneWidths[imageIndex] * rightCut);
                  // The row is cropped to this segment's clip span. widthcut moves the source x by
                  // the same amount so the texture stays aligned.
                  if(imgleft < slotClipX[n])
                  {
                    imgwidth += imgleft - slotClipX[n];
                    widthcut -= imgleft - slotClipX[n];
                    imgleft = slotClipX[n];
                  }
                  int overflow = slotClipX[n] + slotClipWidth[n] - (imgleft + imgwidth);
                  if(overflow < 0)
                    imgwidth += overflow;
                  if(imgwidth > 0)
                    graphics.drawRegion(roadImages[imageIndex], widthcut, 0, imgwidth, 1, 0, imgleft, ny, Graphics.TOP | Graphics.LEFT);
                  rowLeftFixed -= dLeft;
                  rowWidthFixed -= dW;
                }
                bottomLimit = ny + 1;
              } else
                bottomLimit = az;
            }
          }
        }

        if(++idx >= nodeCount)
          idx = 0;

        // Bit 0x20 ends a run, so the next segment reads its side flags afresh.
        if((flags & 0x20) != 0)
          sideFlagsRead = false;
      } else if(++idx >= nodeCount)
        idx = 0;
    }

    // Slot 10 keeps the horizontal span left after the farthest segment.
    slotClipX[10] = spanLeft;
    slotClipWidth[10] = spanWidth;
  }


	/**
	 * Order matters here. The drafting flag is read before any vehicle moves. Vehicles are moved
	 * before bounds and collisions are checked. The camera is derived from the player's final
	 * position for the frame. Modes 2 and 3 skip the chase, rival and boss vehicles entirely.
	 */
	private static void updateGame(int dt) throws Exception {
		// Set when the curve keeps its direction over the next 8 segments
		drafting = false;
		if (curveOffsets[player.segment] != 0) {
			boolean signMismatch = false;
			for (int i = 1; i <= 8; i++) {
				int here = curveOffsets[player.segment];
				int ahead = curveOffsets[(player.segment + i) % nodeCount];
				// A zero or opposite-signed curvature on any of the next 8 segments clears
				// drafting. The index wraps by nodeCount, so the look-ahead crosses the lap start.
				if (here * ahead <= 0) {
					signMismatch = true;
					break;
				}
			}
			if (!signMismatch) {
				drafting = true;
			}
		}

		// Advance player physics
		player.updatePlayer(dt);

		player.move(dt);

		// Advance other vehicles (skipped in modes 2 and 3)
		if (raceMode != 2 && raceMode != 3) {
			chaser.updateChase(dt);
			chaser.move(dt);
		}
		if (raceMode != 2 && raceMode != 3) {
			rival.updateRival(dt);
			rival.move(dt);
		}
		if (raceMode != 2 && raceMode != 3) {
			bossCar.updateBoss(dt);
			bossCar.move(dt);
		}
		ambientCar.updateAmbient(dt);
		for (int j = 0; j < actors.length; j++) {
			actors[j].updateActor(dt);
		}

		// Collision checks between player and other vehicles
		player.recordPosition();

		// Collisions run only while the player is not crashed. The rival and the boss refresh
		// their bounds just before colliding.
		if (!player.crashed) {
			for (int j = 0; j < actors.length; j++) {
				if (actors[j].active) {
					actors[j].collide();
				}
			}
			if (raceMode != 2 && raceMode != 3 && rival.active) {
				rival.recordPosition();
				rival.collide();
			}
			if (raceMode != 2 && raceMode != 3 && chaser.active) {
				chaser.collide();
			}
		}

		if (raceMode != 2 && raceMode != 3) {
			guestCar.updateGuest(dt);
		}
		if (raceMode != 2 && raceMode != 3 && !player.crashed && bossCar.active) {
			bossCar.recordPosition();
			bossCar.collide();
		}

		// --- Rank calculation per mode ---
		if (!gameOver) {
			if (raceMode == 5) {
				// Compare the player's progress to the rival
				if (!rival.active) {
					// With the rival inactive, rank is 0 only if it has nothing remaining.
					// Otherwise the player is rank 1 whenever the rival's distance to the player
					// is above -100.
					raceRank = (rival.remaining() <= 0) ? 0 : 1;
				} else if (rival.distanceTo(player) > -100) {
					raceRank = 1;
				} else {
					raceRank = 0;
				}
			} else if (raceMode == 2) {

				// Count down the rank as raceTime passes the limits
				if (raceRank > 0) {
					// One step per frame at most. raceRank 3 checks medalThresholds[0], 2 checks [1]
					// and 1 checks [2].
					if (raceTime >= medalThresholds[3 - raceRank]) {
						raceRank--;
						if (lastPlace != raceRank) {
							forceRedraw = true;
						}
						if (raceRank < 0) {
							raceRank = 0;
						}
					}
				}
			} else if (raceMode == 3) {
				// Compare the elapsed value against rank thresholds
				long totalTime = raceTime + penaltySeconds * 1000L;
				if (totalTime >= medalThresholds[2]) {
					raceRank = 3;
				} else {
					for (int k = 0; k < 3; k++) {
						if (totalTime <= medalThresholds[k]) {
							raceRank = k;
							break;
						}
					}
				}
				if (lastPlace != raceRank) {
					forceRedraw = true;
				}
			} else {
				// Default: rank by player position relative to opponent
				raceRank = rival.place;
				if (rival.active && rival.distanceTo(player) > -100) {
					raceRank++;
				}
			}

		}

		// Update stats display text when rank changes
		if (lastPlace != raceRank) {
			// The stats bit is set only outside modes 1, 2 and 3, but lastPlace is always updated.
			// So the change is seen only once.
			if (raceMode != 1 && raceMode != 3 && raceMode != 2 ) {
				hudDirtyBits |= 16;
			}lastPlace = raceRank;
		}



		// Camera height: smooth toward the player's view height using the time step
		horizonScreenY = 72 + (viewOffsetY >> 1);
		cameraSideOffset = 0;
		// Each frame closes a fraction min(max(5*dt,0),4096)/4096 of the gap. For example, dt=100
		// closes 500/4096 (about 12%). The clamp stops negative steps and overshoot on long
		// frames.
		eyeHeight += ((Math.min(Math.max(5 * dt, 0), 4096) * (player.viewHeight - eyeHeight)) >> 12);

		// Derive camera look-direction from player's current curvature
		cameraSegment = player.segment;
		// The camera trails the player by 640+cameraDepthOffset units in 1024-unit segments.
		// Example: segmentPos 300 with offset 0 gives -340, which becomes 684 in the previous
		// segment. Only one segment is borrowed, so the gap must not exceed 1024+segmentPos.
		cameraSegmentPos = player.segmentPos - (640 + cameraDepthOffset);
		if (cameraSegmentPos < 0) {
			cameraSegmentPos += Vehicle.SEG;
			cameraSegment--;
			if (cameraSegment < 0)
				cameraSegment += nodeCount;
			cameraHeading = -(curveOffsets[player.segment] * player.segmentPos) >> 10;
			cameraLateral = player.z;
			// Angles use 2048 steps per turn and are masked into 0..2047. Reading 512-heading is a
			// quarter turn ahead of heading.
			cameraLateral -= (((Strings.cosTable[(512 - cameraHeading) & 2047] << 10) >> 12));
			cameraLateral -= ((Strings.cosTable[(512 - (cameraHeading + curveOffsets[player.segment])) & 2047] * player.segmentPos) >> 12);
		} else {
			cameraHeading = ((curveOffsets[player.segment] * (Vehicle.SEG - player.segmentPos)) >> 10);
			cameraLateral = player.z - ((Strings.cosTable[(512 - cameraHeading) & 2047] * player.segmentPos) >> 12);
		}
		if (!snapshotPending)
			cameraLateral += cameraSideOffset;

		// Elevation follows the camera segment at 3*dt/4096 per frame, slower than eye height.
		cameraPitch += ((Math.min(Math.max(3 * dt, 0), 4096) * (nodeSlope[cameraSegment] - cameraPitch)) >> 12);

		// Background scroll offsets (wrapped into 128 pixels)
		int scrollStep = (curveOffsets[player.segment] * player.segmentPos) >> 10;
		int scrollX = (curveSum + scrollStep);
		// The &2047 wrap keeps the value in 0..2047 even when scrollX is negative. Then *128>>11
		// maps it to 0..127, so 1024 becomes 64.
		backgroundScroll = (128 * (((scrollX << 7) / backgroundParallax) & 2047)) >> 11;
		groundScroll = (128 * (((scrollX << 7) / groundParallax) & 2047)) >> 11;

		// Hill-offset scroll (from track data, scaled via sine table)
		int hillStep = (nodeSlope[player.segment] * player.segmentPos) >> 10;
		int hillScroll = (slopeSum + hillStep);
		int backgroundPitch = (((Strings.cosTable[(512 - cameraPitch) & 2047] << 13) / backgroundParallax) >> 12) + viewOffsetY;
		int groundPitch = (((Strings.cosTable[(512 - cameraPitch) & 2047] << 13) / groundParallax) >> 12) + viewOffsetY;
		backgroundY = backgroundBaseY + (hillScroll << 2) / backgroundParallax + backgroundPitch;
		groundLayerY = groundBaseY + (hillScroll << 2) / groundParallax + groundPitch;

		updateShake(dt);
		updateTimers(dt);

		// Mode 5 progress tracking
		if (raceMode == 5) {
			// Fires only on the frame the player's state changes to 2.
			if (player.state == 2 && player.state != player.lastState) {
				placeRival();
			}
			if (!rival.active && rival.remaining() > 0) {
				// Fires on every frame the player spends on a segment whose index is a multiple of
				// 50, not just once.
				if (player.segment % 50 == 0) {
					triggerEvent(15);
				}
			}
		}
	}

	/**
	 * Slots are drawn from 9 down to 0 so nearer slots paint over farther ones. The clip is reset
	 * and narrowed for each slot, starting below y=20.
	 */
	private static void renderRoad() throws Exception {
		int lx0 = 0, rx0 = 0, cy0 = 0;
		boolean hasFarStrip = false;

		segStep = (slotCamX[3] - slotCamX[0]) / 10;
		for (int i = 9; i >= 0; i--) {

			clipToPlayArea();
			graphics.clipRect(slotClipX[i], 20, slotClipWidth[i], slotClipBottom[i] - 20);

			int segIndex = slotNodes[i];
			int slotX = slotCamX[i];
			int slotDepth = slotCamY[i];
			int slotHeight = slotCamZ[i];
			int nearScale = slotScale[i];

			// Fog amount: 0 = no fog, up to 256
			int fogAlpha = (slotDepth > fogStartDepth) ? ((slotDepth - fogStartDepth) << 8) / (10240 - fogStartDepth) : 0;

			// Checkered banner over segment 0
			if (segIndex == 0 && slotDepth > 500) {
				int farY = slotHeight + 800;
				int nearY = slotHeight + 500;
				int lx = slotScreenX[i];
				int width = slotScreenWidth[i];
				int rx = lx + width;
				int farYp = horizonScreenY - ((farY * nearScale) >> 12);
				int nearYp = horizonScreenY - ((nearY * nearScale) >> 12);
				for (int row = 0; row < 2; row++) {
					boolean flip = (row & 1) != 0;
					for (int col = 0; col < 8; col++) {
						int c = flip ? 0xFFFFFF : 0x000000;
						graphics.setColor(c);
						fillClipped(lx + (((rx - lx) * col) >> 3), farYp + (((nearYp - farYp) * row) >> 1),
								((rx - lx) >> 3) + 1, ((nearYp - farYp) >> 1) + 1);
						flip = !flip;
					}
				}
				graphics.setColor(0);
				graphics.drawLine(lx, farYp, lx, slotScreenY[i]);
				graphics.drawLine(rx, farYp, rx, slotScreenY[i]);
			}

			// Ambient car at slot 2
			if (ambientCar.active && i == 2) {
				ambientCar.drawOverlay();
			}

			byte flags = nodeFlags[segIndex];
			// Road surface
			if (flags != 0 && (flags & 0xC0) == 0xC0) {
				int lx, rx, cy;
				// The nearest slot always spans the full 128-pixel width, offset by the shake,
				// with its top at y=20.
				if (i == 0) {
					lx = 0 - cameraShift;
					rx = 128 - cameraShift;
					cy = 20;
				} else {
					lx = slotScreenX[i];
					rx = lx + slotScreenWidth[i];
					cy = horizonScreenY - (((slotHeight + barY) * nearScale) >> 12);
				}

				if (hasFarStrip) {
					int dark, light;
					// Segment parity alternates the two colour pairs, which gives the road its
					// stripes.
					if ((segIndex & 1) == 0) {
						light = surfaceLightEven;
						dark = surfaceDarkEven;
					} else {
						light = surfaceLightOdd;
						dark = surfaceDarkOdd;
					}
					if (fogAlpha > 0) {
						light = blendColor(fogTint, light, fogAlpha);
						dark = blendColor(fogTint, dark, fogAlpha);
					}
					int hbTop = slotScreenY[i + 1];
					graphics.setColor(dark);
					fillClipped(lx, cy, rx - lx, cy0 - cy);
					graphics.setColor(light);
					int hbBot = slotScreenY[i];
					drawTriangle(lx, cy, lx, hbBot, lx0, cy0);
					drawTriangle(lx0, cy0, lx, hbBot, lx0, hbTop);
					drawTriangle(rx, cy, rx, hbBot, rx0, cy0);
					drawTriangle(rx0, cy0, rx, hbBot, rx0, hbTop);
				}
				lx0 = lx;
				rx0 = rx;
				cy0 = cy;
				hasFarStrip = true;

				// Barriers
				if ((flags & 0x10) != 0) {
					int xOff = ((rx - lx) * barrierWidth) >> 10;
					int barY = slotScreenY[i];
					int barTop = cy - (barY - cy) * barX / barY;
					int barColor = barrierColor;

					if (fogAlpha > 0) {
						barColor = blendColor(fogTint, barColor, fogAlpha);
					}
					graphics.setColor(barColor);
					fillClipped(lx - xOff, barTop, xOff, barY - barTop);
					fillClipped(rx, barTop, xOff, barY - barTop);
					fillClipped(lx, barTop, rx - lx, cy - barTop);
					// Clearing hasFarStrip stops the next nearer slot from joining its road strip
					// across a barrier.
					hasFarStrip = false;
				} // end barriers
			} // end road surface

			// Segment decorations
			short poly;
			// Decorations are skipped when they are too close to the camera (depth 500 or less).
			if ((poly = nodeMarks[segIndex]) != 0 && slotDepth > 500) {
				// Polygon shapes
				if ((poly & 0xF000) == 0x3000 && i != 0 && i < 15) {
					boolean mirrored = (poly & 0x800) != 0;
					int shape = poly & 0x7FF;
					int partColor = 0;
					// Part type 0 sets the colour from t[1..3] as R, G, B, so it must come before
					// the parts it colours; without one the colour stays black. Type 1 is a
					// rectangle, 2 a triangle and 3 a line. In types 2 and 3, bits 14 and up of a
					// y value add a slot offset and the low 13 bits hold y. Example: 0x4000+100
					// means slot i+1, y 100.
					for (int j = 0; j < chunkSizes[shape]; j++) {
						short[] t = chunkShapes[shape][j];
						if (t[0] == 0) {
							partColor = t[3] + (t[2] << 8) + (t[1] << 16);
							if (fogAlpha != 0) {
								partColor = blendColor(fogTint, partColor, fogAlpha);
							}
						} else if (t[0] == 1) {
							int tx0, tx1;
							// Mirrored shapes negate x about the segment anchor.
							if (mirrored) {
								tx1 = -t[1] + slotX;
								tx0 = tx1 - t[3];
							} else {
								tx0 = t[1] + slotX;
								tx1 = tx0 + t[3];
							}
							int ty0 = t[2] + slotHeight;
							int ty1 = ty0 + t[4];

							// Screen x is 64 + x*scale/4096. Example: x 100 at scale 2048 gives
							// 114.
							int sx0 = 64 + ((tx0 * nearScale) >> 12);
							int sx1 = 64 + ((tx1 * nearScale) >> 12);
							int sy0 = horizonScreenY - ((ty1 * nearScale) >> 12);
							int sy1 = horizonScreenY - ((ty0 * nearScale) >> 12);
							graphics.setColor(partColor);
							fillClipped(sx0, sy0, sx1 - sx0, sy1 - sy0);
						} else if (t[0] == 2) {
							int c0 = i + (t[2] >> 14);
							int c1 = i + (t[4] >> 14);
							int c2 = i + (t[6] >> 14);
							if (c0 >= 10 || c1 >= 10 || c2 >= 10) {
								// out of range
							} else {
								int dO0, dO1, dO2, dS0, dS1, dS2;
								int ty0, ty1, ty2, tx0, tx1, tx2;
								dS0 = slotScale[c0];
								dS1 = slotScale[c1];
								dS2 = slotScale[c2];
								if (dS0 != 0 && dS1 != 0 && dS2 != 0) {
									dO0 = slotCamZ[c0];
									dO1 = slotCamZ[c1];
									dO2 = slotCamZ[c2];
									ty0 = (t[2] & 8191) + dO0;
									ty1 = (t[4] & 8191) + dO1;
									ty2 = (t[6] & 8191) + dO2;
									if (mirrored) {
										tx0 = slotCamX[c0] - t[1];
										tx1 = slotCamX[c1] - t[3];
										tx2 = slotCamX[c2] - t[5];
									} else {
										tx0 = slotCamX[c0] + t[1];
										tx1 = slotCamX[c1] + t[3];
										tx2 = slotCamX[c2] + t[5];
									}
									int sx0 = 64 + ((tx0 * dS0) >> 12);
									int sx1 = 64 + ((tx1 * dS1) >> 12);
									int sx2 = 64 + ((tx2 * dS2) >> 12);
									int sy0 = horizonScreenY - ((ty0 * dS0) >> 12);
									int sy1 = horizonScreenY - ((ty1 * dS1) >> 12);
									int sy2 = horizonScreenY - ((ty2 * dS2) >> 12);
									graphics.setColor(partColor);
									drawTriangle(sx0, sy0, sx1, sy1, sx2, sy2);
								}
							}
						} else if (t[0] == 3) {
							int c0 = i + (t[2] >> 14);
							int c1 = i + (t[4] >> 14);
							if (c0 > 10 || c1 > 10) {
								// out of range
							} else {
								int dS0, dS1;
								int dO0, dO1;
								int ty0, ty1, tx0, tx1;

								dS0 = slotScale[c0];
								dS1 = slotScale[c1];

								if (dS0 != 0 && dS1 != 0) {
									dO0 = slotCamZ[c0];
									dO1 = slotCamZ[c1];
									ty0 = (t[2] & 8191) + dO0;
									ty1 = (t[4] & 8191) + dO1;
									if (mirrored) {
										tx0 = slotCamX[c0] - t[1];
										tx1 = -t[3];
									} else {
										tx0 = slotCamX[c0] + t[1];
										tx1 = t[3];
									}
									tx1 += slotCamX[c1];
									int sx0 = 64 + ((tx0 * dS0) >> 12);
									int sx1 = 64 + ((tx1 * dS1) >> 12);
									int sy0 = horizonScreenY - ((ty0 * dS0) >> 12);
									int sy1 = horizonScreenY - ((ty1 * dS1) >> 12);
									graphics.setColor(partColor);
									graphics.drawLine(sx0, sy0, sx1, sy1);
								}
							}
						}
					} // end part loop
				}

				// Side panels
				if ((poly & 0xF000) == 0x2000) {
					// continue also skips drawing this slot's vehicles. The side panel needs slot
					// i+1, which slot 9 lacks.
					if (i >= 9)
						continue;

					boolean mirrored = (poly & 0x800) != 0;
					int item = poly & 0x7FF;
					int itemL = roadHalfWidth + panelOffset;
					int itemW = panelWidths[item];
					if (mirrored)
						itemL = -itemL - itemW;
					int itemR = itemL + itemW;
					int itemLx = 64 + (((slotX + itemL) * nearScale) >> 12);
					int itemRx = 64 + (((slotX + itemR) * nearScale) >> 12);
					int itemBy = horizonScreenY - (((slotHeight + panelHeights[item]) * nearScale) >> 12);
					int itemTy = horizonScreenY - ((slotHeight * nearScale) >> 12);
					int farScale = slotScale[i + 1];
					int farHeight = slotCamZ[i + 1];
					int itemBy2 = horizonScreenY - (((farHeight + panelHeights[item]) * farScale) >> 12);
					int itemTy2 = horizonScreenY - ((farHeight * farScale) >> 12);
					int itemColor = blendColor(panelColors[item], 0, frontFaceLevel);
					if (fogAlpha != 0)
						itemColor = blendColor(fogTint, itemColor, fogAlpha);
					graphics.setColor(itemColor);
					fillClipped(itemLx, itemBy, itemRx - itemLx, itemTy - itemBy);

					itemR = 64 + (((slotCamX[i + 1] + itemR) * farScale) >> 12);
					itemL = 64 + (((slotCamX[i + 1] + itemL) * farScale) >> 12);

					// If the far edge projects to the right of the near edge, the right face shows,
					// blended toward white by rightFaceLevel. Otherwise the left face shows,
					// blended toward black by leftFaceLevel.
					if (itemR > itemRx) {
						itemColor = blendColor(panelColors[item], 0xFFFFFF, rightFaceLevel);
						if (fogAlpha != 0) {
							itemColor = blendColor(fogTint, itemColor, fogAlpha);
						}
						graphics.setColor(itemColor);
						drawTriangle(itemRx, itemBy, itemR, itemBy2, itemRx, itemTy);
						drawTriangle(itemR, itemBy2, itemRx, itemTy, itemR, itemTy2);
					} else {
						itemColor = blendColor(panelColors[item], 0, leftFaceLevel);
						if (fogAlpha != 0) {
							itemColor = blendColor(fogTint, itemColor, fogAlpha);
						}
						graphics.setColor(itemColor);
						drawTriangle(itemL, itemBy2, itemLx, itemBy, itemL, itemTy2);
						drawTriangle(itemLx, itemBy, itemL, itemTy2, itemLx, itemTy);
					}
				} // end side panels

				// Billboard sprite
				if ((poly & 0xF000) == 0x1000) {
					boolean mirrored = (poly & 0x800) != 0;
					int card = poly & 0x7FF;
					int cardOffsetX = billboardX[card];
					int imgIdx = billboardIds[card] & 0xFF;
					int cardX = slotX + cardOffsetX;
					int cardY = slotHeight + billboardOffsets[imgIdx];
					// Full size (4096) at the camera trail distance, shrinking with depth.
					// Example: offset 0 and slotDepth 1280 give 2048. slotDepth is above 500 here, so
					// there is no division by zero.
					int scale = Math.min(4096, ((640 + cameraDepthOffset) << 12) / slotDepth);
					int tx0 = 64 + ((cardX * nearScale) >> 12);
					int ty0 = horizonScreenY - ((cardY * nearScale) >> 12);
					drawCachedSprite(10 + imgIdx, scale, tx0, ty0, mirrored ? 1 : 0);
				} // end billboard
			} // end segment decorations
			
			if (i <= 12) {
				Vehicle[] hitList = hitLists[i];
				int hitLen = hitListCounts[i];
				for (int j = 0; j < hitLen; j++)
					hitList[j].draw();
				Vehicle[] objList = vehicleGrid[i];
				int objLen = vehicleCounts[i];
				for (int j = 0; j < objLen; j++)
					objList[j].drawLower();
			}
		} // end slot loop

		// Restores the status-bar clip for the callers.
		clipToPlayArea();

	}

	/**
	 * Fills a segment side clipped to leftBound. When the near corner is left of the bound, its y
	 * is interpolated along the edge to the bound. Returns early when both far corners lie at or
	 * left of the bound.
	 */
	private static void fillRoadLeft(int nearX, int farX, int nearEdgeX, int farEdgeX,

			int nearY, int farY, int leftBound, int backColor, int faceColor) {
		int ly0 = nearY;
		int cx, cy, tipX;
		if (farX > nearX) {
			if (nearX < leftBound) {
				ly0 = farY + (nearY - farY) * (leftBound - farX) / (nearX - farX) + 1;
				nearX = leftBound;
			}
			cx = nearX;
			cy = farY;
			tipX = farX;
		} else {
			if (farX < leftBound)
				farX = leftBound;
			cx = farX;
			cy = nearY;
			tipX = nearX;
		}
		int maxX = Math.max(nearEdgeX, farEdgeX);
		if (maxX <= leftBound)
			return;
		if (maxX > tipX) {
			graphics.setColor(backColor);
			graphics.fillRect(cx, farY, maxX - cx, nearY - farY);
		}
		graphics.setColor(faceColor);
		if (tipX > leftBound)
			graphics.fillTriangle(nearX, ly0, farX, farY, cx, cy);
		if (cx > leftBound)
			graphics.fillRect(leftBound, farY, cx - leftBound, nearY - farY);
	}

	/**
	 * Mirror of fillRoadLeft, clipped to rightBound. The back panel is also clamped to leftBound.
	 */
	private static void fillRoadRight(int nearX, int farX, int nearEdgeX, int farEdgeX,

			int nearY, int farY, int leftBound, int rightBound, int backColor, int faceColor) {
		int ly0 = nearY;
		int cx, cy, tipX;
		if (farX < nearX) {
			if (nearX > rightBound) {
				ly0 = farY + (nearY - farY) * (rightBound - farX) / (nearX - farX) + 1;
				nearX = rightBound;
			}
			cx = nearX;
			tipX = farX;
			cy = farY;
		} else {
			if (farX > rightBound)
				farX = rightBound;
			cx = farX;
			tipX = nearX;
			cy = nearY;
		}
		int minX = Math.min(nearEdgeX, farEdgeX);
		if (minX >= rightBound)
			return;
		// Far panel background colour
		if (minX < tipX) {
			graphics.setColor(backColor);
			if (minX < leftBound) {
				minX = leftBound;
			}
			graphics.fillRect(minX, farY, cx - minX, nearY - farY);
		}
		graphics.setColor(faceColor);
		// Near face of track segment
		if (tipX < rightBound)
			graphics.fillTriangle(nearX, ly0, farX, farY, cx, cy);
		// Extension to the right bound
		if (cx < rightBound)
			graphics.fillRect(cx, farY, rightBound - cx, nearY - farY);
	}


    private static void renderFrame() throws Exception {
        updateTrackPoints();
        clipToPlayArea();
        drawRoad();
        clipToPlayArea();
        int groundHeight = groundImage.getHeight();
        int groundBottom;
        // The ground image is clipped to bottomLimit. groundBottom then bounds both the middle
        // fill and the ground fill below it.
        if ((groundBottom = groundLayerY + groundHeight) > bottomLimit) {
            groundHeight = bottomLimit - groundLayerY;
            groundBottom = bottomLimit;
        }
        updateEffect(true);
        if (slotClipWidth[10] > 0) {
            clipToPlayArea();
            // A positive shake exposes a strip above row 20 that is filled with sky colour. A
            // negative shake exposes rows below 140 that are filled with the lower sky colour.
            if (shakeY > 0) {
                graphics.setColor(topFillColor);
                graphics.fillRect(0 - cameraShift, 20 - shakeY, 128, shakeY);
            } else if (shakeY < 0) {
                graphics.setColor(bottomFillColor);
                graphics.fillRect(0 - cameraShift, 140, 128, -shakeY);
            }
            graphics.clipRect(slotClipX[10], 20, slotClipWidth[10], 120);
            int backgroundHeight = bgImage.getHeight();
            int backgroundBottom;
            if ((backgroundBottom = backgroundY + backgroundHeight) > bottomLimit) {
                backgroundHeight = bottomLimit - backgroundY;
                backgroundBottom = bottomLimit;
            }
            if (backgroundY > 20) {
                graphics.setColor(topFillColor);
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
                graphics.drawRegion(bgImage, 0, 0, 128 - backgroundScroll, backgroundHeight, 0, backgroundScroll - cameraShift, backgroundY, 0);
                graphics.drawRegion(bgImage, 128 - backgroundScroll, 0, backgroundScroll, backgroundHeight, 0, -cameraShift, backgroundY, 0);
            }
            if (groundHeight > 0) {
                graphics.drawRegion(groundImage, 0, 0, 128 - groundScroll, groundHeight, 0, groundScroll - cameraShift, groundLayerY, 0);
                graphics.drawRegion(groundImage, 128 - groundScroll, 0, groundScroll, groundHeight, 0, -cameraShift, groundLayerY, 0);
            }
            // Rows below the ground image, down to bottomLimit, are filled with groundColor.
            if (groundBottom < bottomLimit) {
                graphics.setColor(groundColor);
                graphics.fillRect(0 - cameraShift, groundBottom, 128, bottomLimit - groundBottom);
            }
        }
        if (!crashing) {
            for (int i = 0; i < actors.length; i++) {
                registerActor(actors[i]);
            }
        }
        // In raceMode 2 and 3 the bossCar, guestCar, rival and chaser cars are never registered.
        if (raceMode != 2 && raceMode != 3) {
            registerActor(guestCar);
        }
        if (raceMode != 2 && raceMode != 3) {
            registerActor(chaser);
        }
        if (raceMode != 2 && raceMode != 3) {
            registerActor(rival);
        }
        if (raceMode != 2 && raceMode != 3) {
            registerActor(bossCar);
        }
        registerActor(player);
        // Every actor has been placed into its slot bucket before the road is rendered.
        renderRoad();
        drawEffect(graphics, true);
        if (!crashing && player.nitroState > 1) {
            clipToPlayArea();
            intersectClipRect(1, 21, 126, 118);
            // speed streaks: angle and distance per streak, sine table with 2048 steps
            for (int i = 0; i < 5; i++) {
                // Indexing 512 - angle is a quarter turn of the 2048-step cosine table, so x takes
                // the sine and y the cosine of the same angle.
                int x = Strings.cosTable[512 - speedStreaks[i][0] & 0x7ff] << 4;
                int y = Strings.cosTable[speedStreaks[i][0] & 0x7ff] << 4;
                // The inner end of a streak sits 20 units from the centre and the outer end sits z
                // units out. With viewOffsetY = 0 and an offset of 40, z is 10, so the outer end can
                // fall inside the inner one.
                int z = (60 - viewOffsetY + speedStreaks[i][1]) / 10;
                // Angles from 624 to 1416 (of 2048) use upperStreakColor and all other angles use
                // lowerStreakColor.
                graphics.setColor(speedStreaks[i][0] >= 624 && speedStreaks[i][0] <= 1416 ? upperStreakColor : lowerStreakColor);
                graphics.drawLine(64 + (x * 20 >> 12), 90 + viewOffsetY + (y * 20 >> 12), 64 + segStep + (x * z >> 12),
                        90 + viewOffsetY + (y * z >> 12));
            }
            if (player.nitroState > 2) {
                // The spark frame advances every 2 ticks and cycles through 8 frames, so
                // sparkFrames needs at least 8 entries.
                int frame = animTick >> 1 & 7;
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
        // The track is circular, so a negative slot wraps by nodeCount. This assumes actor.segment
        // and slotNodes[0] both lie in 0..nodeCount-1.
        if ((slot = actor.segment - slotNodes[0]) < 0) {
            slot += nodeCount;
        }
        // Slots 0 to 8 always qualify. Slot 9 qualifies only for actors nearer than the camera
        // depth.
        if ((slot < 9 || slot == 9 && actor.segmentPos < cameraSegmentPos) && actor.isVisibleIn(slot)) {
            short count = vehicleCounts[slot];
            Vehicle[] bucket = vehicleGrid[slot];
            int i = 0;
            // When the bucket is full the actor is left out of the draw bucket. Kinds 0 and 4
            // still go into the hit list below.
            if (count < bucket.length) {
                // keep the bucket sorted by depth, farthest first
                while (i < count && bucket[i].segmentPos >= actor.segmentPos) {
                    i++;
                }
                int j = count;
                while (j > i) {
                    bucket[j] = bucket[j - 1];
                    j--;
                }
                bucket[i] = actor;
                vehicleCounts[slot]++;
            }
            if (actor.kind == 0 || actor.kind == 4) {
                hitLists[slot][hitListCounts[slot]] = actor;
                hitListCounts[slot]++;
            }
        }
    }

    private static void startLevel() throws Exception {
        effectLevel = pathPoints[0];
        if (effectLevel >= 140) {
            Strings.random(0, 100);
        }
        initParticles();
        focalLength = 128;
        cameraHeight = 1080;
        viewOffsetY = 0;
        raceWon = false;
        gameOver = false;
        for (int i = 0; i < actors.length; i++) {
            actors[i].active = false;
        }
        if (raceMode != 2 && raceMode != 3) {
            chaser.active = false;
        }
        if (raceMode != 2 && raceMode != 3) {
            rival.active = false;
        }
        if (raceMode != 2 && raceMode != 3) {
            bossCar.active = false;
        }
        ambientCar.active = false;
        if (raceMode != 2 && raceMode != 3) {
            guestCar.active = false;
        }
        player.setPosition(0, nodeCount - 1, 1023, 0);
        player.roll = 0;
        player.steering = 0;
        player.active = true;
        Vehicle.collisionCount = 0;
        Vehicle.lastCollision = -1;
        cameraHeading = 0;
        cameraPitch = 0;
        // The camera is placed from the player's first position, before states 2 and 3 move the
        // player to -7168.
        cameraSegment = player.segment;
        cameraSegmentPos = player.segmentPos - 640;
        cameraLateral = player.z;
        cameraSideOffset = 0;
        curveSum = 0;
        slopeSum = 0;
        // A negative camera depth borrows one segment of 1024 depth units, wrapping segment 0 to
        // nodeCount-1. For example, depth 300 - 640 = -340 becomes 684 in the previous segment.
        if (cameraSegmentPos < 0) {
            cameraSegmentPos += Vehicle.SEG;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += nodeCount;
            }
        }
        backgroundScroll = 0;
        groundScroll = 0;
        horizonScreenY = 72;
        coins = 0;
        Vehicle.scaleX = 4096;
        Vehicle.scaleY = 4096;
        short baseSpeed;
        // topSpeed adds equippedStats[4] as a 4096-based fraction of the base speed. speedRatio is
        // base / top in the same scale. With base 200 and modifier 1024, top is 250 and the ratio
        // is 3276. A zero topSpeed makes the division throw.
        int topSpeed = (baseSpeed = carStats[saveState[0]][3]) + (baseSpeed * equippedStats[4] >> 12);
        speedRatio = baseSpeed * 4096 / topSpeed;
        nitroGauge = 1024;
        raceMoney = 0;
        phaseTimer = 0;
        phase = 0;
        phaseEase = 0;
        crashing = false;
        cameraLateral = player.z;
        hitCount = 0;
        lastEvent = -1;
        comboTimer = 0;
        transitionPending = isActive;
        fadeAlpha2 = 16384;
        // This must be set before raceRank is chosen below.
        lastRank = 7;
        // The first three spawn kinds allow 30 * density / 128 and the rest allow 20 * density /
        // 128, so a density of 128 gives 30 and 20. Both columns start equal.
        for (int i = 0; i < Vehicle.spawnLimits.length; i++) {
            if (i < 3) {
                Vehicle.spawnLimits[i][1] = (30 * trafficDensity) >> 7;
            } else {
                Vehicle.spawnLimits[i][1] = (20 * trafficDensity) >> 7;
            }
            Vehicle.spawnLimits[i][0] = Vehicle.spawnLimits[i][1];
        }
        if (!(raceMode == 2 || raceMode == 3)) {
            Vehicle.spawnTraffic();
        }
        // raceRank by state: 5 gets 1, 3 gets 0, 2 gets 3, and any other state gets lastRank.
        raceRank = raceMode == 5 ? 1 : raceMode == 3 ? 0 : raceMode == 2 ? 3 : lastRank;
        randomizeStreaks();
        finishTime = 0L;
        // Statistics are cleared before the state-4 bonus is added, so the 30000 survives in
        // raceStats[13].
        for (int i = 0; i < raceStats.length; i++) {
            raceStats[i] = 0;
        }
        player.nitroState = 0;
        Vehicle.speedFactor = 1;
        if (raceMode == 5) {
            rivalHeadStart = 20;
        } else if (raceMode == 4) {
            raceMoney = 30000;
            raceStats[13] += 30000;
            // This is set before the HUD boost values below are copied from nitroGauge.
            nitroGauge = 4096;
        } else if (raceMode == 3) {
            player.setPosition(0, nodeCount - 1, -7168, 0);
            player.speed = 68266;
            penaltySeconds = 0L;
            player.nitroState = -1;
        } else if (raceMode == 2) {
            player.setPosition(0, nodeCount - 1, -7168, 0);
            player.speed = 68266;
            driftHundredths = 0;
            driftMillis = 0;
            driftMessage = "";
            driftMessageTimer = 0;
            player.nitroState = -1;
        }
        raceTime = 0;
        snapshotPending = false;
        bannerState = 0;
        messageTimeLeft = 0;
        messageStep = -1;
        messageTextId = -1;
        floatingSlot = 0;
        for (int i = 0; i < floatingIds.length; i++) {
            floatingIds[i] = 0;
        }
        pendingBonus = 0;
        pendingBonusTimer = 0;
        pendingBonusCount = 0;
        backgroundY = backgroundBaseY;
        groundLayerY = groundBaseY;
        backgroundScroll = 0;
        groundScroll = 0;
        Vehicle.resetAll();
        slowMotionTimer = 0;
        slowMotion = false;
        hudDirtyBits = 0;
        boostBarValue = nitroGauge;
        boostBarTrail = nitroGauge;
        boostBarTarget = nitroGauge;
        drawnBoostTarget = 0;
        drawnBoostTrail = 4096;
        lastPlace = raceRank;
        needleAngle = 1024;
        cameraDepthOffset = 0;
        Vehicle.resetEffects();
        resetShake();
        animTick = 0;
        cameraEaseTimer = 0;
        eyeHeight = 0;
        Vehicle.nearMissCount = 0;
        Vehicle.nearMissTimer = 0;
        bonusAwarded = false;
        drafting = false;
        // The buffers are released and the array is dropped, so they are not kept across levels.
        if (eventQueue != null) {
            for (int i = 0; i < eventQueue.length; i++) {
                eventQueue[i] = null;
            }
            eventQueue = null;
        }
    }

    private static void initMenuState() {
        selectedItems = new int[10];
        menuDirty = new boolean[10];
        menuStack = new int[10];
        menuActive = true;
        summaryCounts = new int[5];
        settingsLabelWidths = new int[settingsEntries.length];
    }

    private static void enterMenu(int menuIndex) {
        for (int i = 0; i < 10; i++) {
            selectedItems[i] = 0;
            menuDirty[i] = false;
        }
        menuDepth = 0;
        menuId = menuIndex;
        menuActive = true;
    }

    private static void pushMenu(int option) {
        int next;
        // Column option + 3 of menuLayouts names the next menu, and -1 means go back. Column 0 holds
        // the screen to show.
        if ((next = menuLayouts[menuId][option + 3]) == -1) {
            popMenu();
            return;
        }
        int screen = menuLayouts[next][0];
        // menuStack is the back stack, indexed by menuDepth, and has 10 entries. setScreen runs
        // while menuId still names the old menu.
        menuStack[menuDepth] = menuId;
        setScreen(screen);
        menuId = next;
        menuDepth++;
    }

    private static void popMenu() {
        // At the root menu, back does nothing.
        if (menuDepth > 0) {
            menuDepth--;
            menuId = menuStack[menuDepth];
            menuActive = true;
            setScreen(menuLayouts[menuId][0]);
        }
    }

    private static boolean handleMenuKeys(int slot, int itemCount, int upKey, int downKey, boolean wrap) {
        // A negative key state means pressed. Confirm returns true only while menuActive. A sound
        // failure is ignored, so confirm still goes through.
        if (menuActive && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            if (confirmSound) {
                try {
                    if (!Strings.isPlaying(0)) {
                        Strings.playSound(7, 0, 1);
                    }
                } catch (Exception ignored) {
                }
            }
            return true;
        }
        // upKey picks which pair of keys moves up: 11/3 or 13/5. downKey picks 12/9 or 14/7.
        // Without wrap the selection stops at either end.
        if ((upKey == 11 || upKey == 3) && (keyStates[11] < 0 || keyStates[3] < 0)) {
            if (selectedItems[slot] == 0) {
                if (wrap) {
                    selectedItems[slot] = itemCount - 1;
                }
            } else {
                selectedItems[slot] = selectedItems[slot] - 1;
            }
            // The page is marked dirty on any press, even when the selection does not change.
            menuDirty[slot] = true;
        }
        if ((upKey == 13 || upKey == 5) && (keyStates[13] < 0 || keyStates[5] < 0)) {
            if (selectedItems[slot] == 0) {
                if (wrap) {
                    selectedItems[slot] = itemCount - 1;
                }
            } else {
                selectedItems[slot] = selectedItems[slot] - 1;
            }
            menuDirty[slot] = true;
        }
        if ((downKey == 12 || downKey == 9) && (keyStates[12] < 0 || keyStates[9] < 0)) {
            if (selectedItems[slot] == itemCount - 1) {
                if (wrap) {
                    selectedItems[slot] = 0;
                }
            } else {
                selectedItems[slot] = selectedItems[slot] + 1;
            }
            menuDirty[slot] = true;
        }
        if ((downKey == 14 || downKey == 7) && (keyStates[14] < 0 || keyStates[7] < 0)) {
            if (selectedItems[slot] == itemCount - 1) {
                if (wrap) {
                    selectedItems[slot] = 0;
                }
            } else {
                selectedItems[slot] = selectedItems[slot] + 1;
            }
            menuDirty[slot] = true;
        }
        return false;
    }

    private static void drawTitleScreen() {
        graphics.setColor(0);
        fillClipped(0, 0, 128, 160);
        titleSprite.palette = 1;
        titleSprite.draw(graphics, 0, 0, 0, 0);
        drawCopyright(false);
    }

    private static void drawTitleAnimation() {
        int frames = titleAnimSprite.getFrameCount(0);
        // The animation repeats every 60 ticks. Ticks past the last frame hold frame 0 until the
        // cycle restarts.
        int i = animTick % 60;
        titleAnimSprite.draw(graphics, 0, i < frames ? i : 0, 5, -8, 0);
    }

    private static void drawCopyright(boolean colorFill) {
        fonts[0].palette = colorFill ? 1 : 0;
        drawString("\u00a9 2008 EXAMPLE GAMES", 0, 64, 147, Graphics.TOP | Graphics.HCENTER);
    }

    private static void initCursor(int x, int y) {
        menuCursorY = y;
    }

    private static void updateCursor(int x, int y) {
        menuCursorY = y;
    }

    private static boolean toggleSetting(int setting) throws Exception {
        boolean handled = false;
        // Code 0 toggles soundOn and code 1 toggles metricUnits, each only on a confirm key. The
        // return value tells whether a toggle happened.
        if (setting == 0) {
            if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
                soundOn = !soundOn;
                applyVolume();
                handled = true;
            }
        } else if (setting == 1 && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            metricUnits = !metricUnits;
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
        savedGraphics = graphics;
        graphics = bufferGraphics;
    }

    private static void restoreGraphics() {
        graphics = savedGraphics;
        savedGraphics = null;
    }

    private static void drawBackgroundImage() {
        graphics.drawImage(bufferImage, 0, 0, 0);
    }

    private static boolean ensureSpriteLoaded(int car, int palette) {
        boolean loadedPalette = false;
        Sprite body = sprites[carTable[car][2]];
        // Images are loaded only when the frame-0 image for that palette is missing. The return
        // value tells whether a load happened.
        if (body.pages == null || body.pages[palette] == null || body.pages[palette][0] == null) {
            body.loadPage(palette, 0, 0, -1);
            loadedPalette = true;
        }
        return loadedPalette;
    }

    private static void releaseSprite(int car) {
        Sprite body = sprites[carTable[car][2]];
        if (body.pages == null) {
            return;
        }
        for (int i = 0; i <= carColors[car].length; i++) {
            // Only frame 0 is cleared and the arrays are kept, so ensureSpriteLoaded reloads the
            // images on the next use.
            if (body.pages[i] != null) {
                body.pages[i][0] = null;
            }
        }
    }

    private static boolean updateConfirmPage(int slot) {
        // The static part is redrawn into the back buffer only when the page is dirty or a redraw
        // is forced. A forced redraw also resets the selection to 0.
        if (menuDirty[slot] || forceRedraw) {
            if (forceRedraw) {
                selectedItems[slot] = 0;
            }
            forceRedraw = false;
            menuDirty[slot] = false;
            swapToBackBuffer();
            setClipRect(0, 0, 128, 160);
            drawTitleScreen();
            graphics.setColor(0);
            graphics.fillRect(0, 25, 128, 90);
            String prompt = wrapText(Strings.get(screenState == 34 ? 225 : 5), 2, 108);
            fonts[2].palette = 0;
            measureString(prompt, 2, 64, 35, Graphics.TOP | Graphics.HCENTER);
            drawSoftKeyIds(2, 1, 0);
            restoreGraphics();
            setClipRect(0, 0, 128, 160);
            menuDirty[slot] = false;
        }
        drawBackgroundImage();
        for (int i = 0; i < 2; i++) {
            fonts[0].palette = selectedItems[slot] == i ? 1 : 0;
            drawTextIndex(i == 1 ? 14 : 13, 0, 54, 87 + (i * 13), Graphics.VCENTER | Graphics.LEFT);
        }
        drawTitleAnimation();
        drawCursor(true, 30, 87 + (selectedItems[slot] * 13) - 3, true);
        // Key 19 selects the first option at once.
        if (keyStates[19] < 0) {
            selectedItems[slot] = 0;
            return true;
        }
        return handleMenuKeys(slot, 2, 11, 12, true);
    }

    private static void loadLevelBackground() throws Exception {
        // A negative saveState[4] uses sprite 53. An already loaded sprite is reused rather than
        // loaded again.
        int index = (saveState[4] >= 0) ? GameData.items[saveState[4]][1] : 53;
        if (sprites == null || sprites[index] == null) {
            levelBackground = loadLayer(index, false, 0, -1);
            levelBackground.loadPage(0, 0, -1, -1);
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
            byte entry = saveState[4] < 0 ? 1 : saveState[4];
            int i = GameData.items[entry][1];
            sprites[i].palette = 0;
            background = sprites[i];
        }
        background.draw(graphics, 0, 0, 160, 0);
        fonts[0].palette = 0;
        if (loadingTip != null) {
            measureUtf8Bytes(loadingTip, 0, 126, 25, Graphics.TOP | Graphics.RIGHT);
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
        drawUtf8Bytes(loadedBytes, 0, 64, (top - 1) - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private static void drawLoadingProgress(int midX, int y, int value, int max) {
        int left = midX - 50;
        int top = y - 1;
        if (value > 0) {
            graphics.setColor(16747057);
            // The bar is 100 pixels at full value, so value 3 of max 4 gives 75. max must be
            // nonzero.
            fillClipped(left, top, (value * 100) / max, 2);
        }
    }

    private static void pickLoadingTip() {
        loadingTip = null;
        loadingTip = wrapTextBytes(Strings.getBytes(Strings.random(247, 254)), 0, 57);
    }

    private static void setMetricUnits() {
        metricUnits = true;
    }

    // Runs at boot once the add-on module knows the display: the saved game brings back the sound
    // and unit settings before the sound prompt is shown. The driver level is not saved; it
    // follows from the loaded experience.
    private static void restoreProgress() throws Exception {
        loadGame();
        updateLevel();
    }

    /**
     * One step of loading the menus per call, from pack "/5" (sprites), "/7" (car records), "/6"
     * (events, part groups) and "/4" (championship pictures). loadStep is the step and loadProgress
     * the count drawLoadingProgress shows out of 39; both start at 0. Returns true when all is loaded.
     */
    private static boolean loadMenuStep() throws Exception {
        int step = loadStep++;
        loadProgress++;
        if (step == 0) {
            Strings.openPack("/5");
        } else if (step <= 3) {
            // a race or freeMenuResources released the fonts
            loadFont(step - 1);
        } else if (step < 4 + menuBanks.length) {
            if (sprites[menuBanks[step - 4]] == null) {
                loadBank(menuBanks[step - 4], true);
            }
        } else if (step < 14 + menuBanks.length) {
            // car bodies keep their data: the dealer builds a colour's pages when it is shown
            if (sprites[carTable[step - 4 - menuBanks.length][2]] == null) {
                loadBank(carTable[step - 4 - menuBanks.length][2], false);
            }
        } else if (step == 14 + menuBanks.length) {
            titleSprite = loadLayer(55, true, 0, -1);
            titleAnimSprite = loadLayer(56, true, 0, -1);
            Strings.closePack();
        } else if (step == 15 + menuBanks.length) {
            Strings.openPack("/7");
            animIndexes = new int[carCount];
            carColors = new int[carCount][];
            partFlags = new byte[carCount];
            carStats = new short[carCount][4];
            paletteFlags = new int[carCount][9];
            for (int i = 0; i < carCount; i++) {
                loadCarInfo(i);
            }
            Strings.closePack();
        } else if (step == 16 + menuBanks.length) {
            Strings.openPack("/6");
            loadPartTable(0);
            loadEvents(1);
            Strings.closePack();
            previewParts = new byte[9];
            previewStats = new int[5];
            copySlotState(saveState[0]);
        } else if (step == 17 + menuBanks.length) {
            Strings.openPack("/4");
            stageImages = new Image[stageCount];
            for (int i = 0; i < stageCount; i++) {
                stageImages[i] = Strings.loadImage(1 + i);
            }
            Strings.closePack();
        } else {
            loadProgress = 39;
            return true;
        }
        return false;
    }

    // Reads the events of every championship from the block: a u8 count, then per event ten ints
    // (type first) and the 32 bytes of its track outline.
    private static void loadEvents(int block) throws Exception {
        Strings.selectBlock(block);
        events = new int[stageCount][][];
        trackShapes = new byte[stageCount][][];
        for (int area = 0; area < stageCount; area++) {
            int count = Strings.readByte();
            events[area] = new int[count][10];
            trackShapes[area] = new byte[count][32];
            for (int event = 0; event < count; event++) {
                for (int i = 0; i < 10; i++) {
                    events[area][event][i] = Strings.readInt();
                }
                Strings.readBytes(trackShapes[area][event], 0, 32);
            }
        }
    }

    // Drops what loadMenuStep loaded; the bank behind levelBackground stays for the loading screens.
    private static void freeMenuResources() {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != levelBackground) {
                unloadBank(i);
            }
        }
        titleSprite = null;
        titleAnimSprite = null;
        stageImages = null;
        releaseFonts();
        System.gc();
    }

    // After a finished career race, before its prize screen: the race prize joins the race money.
    private static void addRacePrize() {
        updateIncome();
    }

    // The wager belongs to the race it was placed on; the next duel asks again.
    private static void clearBet() {
        saveState[3] = 0;
    }

/*-----------------------------------------------------------------------------------------------------------------------------------*/
/*												R E N D E R I N G																	 */
/*-----------------------------------------------------------------------------------------------------------------------------------*/
	private static void drawDetailPanel(Graphics g, String title, int iconFrame, int backgroundFrame, int footerY, String rightLabel, String leftLabel, boolean footerBar, boolean showProgress) throws Exception
	{
		// A negative frame index skips the drawing.
		if ( backgroundFrame >= 0 )
		{
			sprites[32].draw( graphics, backgroundFrame, 64, 0, 0 );
		}
		// Body Fill
		graphics.setColor( 0 );
		graphics.fillRect( 0, 18, 128, ( footerY -18 ) );
		// Triangle of Bridge
		graphics.setColor( 0x183038 );
		// Shades the lower-left half of the body; the footer and header are drawn afterwards on
		// top.
		graphics.fillTriangle( 0, 18, 0, footerY, 128, footerY );
		// Footer
		sprites[32].draw( graphics, 3, 64, footerY, 0 );
		// Header
		sprites[32].draw( graphics, 1, 64, 0, 0 );
		fonts[ 2 ].palette = 2;
		drawString( title, 2, 80, 12, Graphics.VCENTER | Graphics.HCENTER );
		if ( iconFrame >= 0 )
		{
			sprites[32].draw( graphics, iconFrame, 10, 10, 0 );
		}
		if ( footerBar )
		{
			sprites[32].draw( graphics, 0, 64, footerY - 3, 0 );
		}
		if ( showProgress )
		{
			// Score Bar
			sprites[32].draw( graphics, 2, 64, 153, 0 );
			// Calculate progress of current level
			int id = currentLevel < levelScoreThresholds.length ? currentLevel : levelScoreThresholds.length - 1;
			// Needs currentLevel >= 1, since id-1 reads the previous threshold. Example:
			// thresholds 60 and 100 with experience 80 give 128*20/40 = 64, half the bar.
			int targetWidth = 128*( experience - levelScoreThresholds[id-1] ) / ( levelScoreThresholds[id] - levelScoreThresholds[id-1] );
			// Draw bar frame and content
			graphics.setColor( 0x74929a );
			graphics.fillRect( 0, 138, 128, 4 );
			graphics.setColor( 0 );
			graphics.fillRect( 1, 139, 126, 2 );
			graphics.setColor( 0x64dee8 );
			// The inner bar starts at x=1, so it is drawn 2 pixels narrower than
			// experienceBarWidth. With a width of zero or less, MIDP draws nothing.
			graphics.fillRect( 1, 139, experienceBarWidth - 2, 2 );
			// While experienceBarWidth still trails the target width, an animated marker is drawn
			// at the bar's current end.
			if ( experienceBarWidth < targetWidth && animating )
			{
				int w = sprites[32].getFrameCount( 0 );
				sprites[32].draw( graphics, 0, ( animTick % w ), experienceBarWidth, 139, 0 );
			}
			// Tick marks at x = 21, 42, 63, 84 and 105 split the 128-pixel bar into six parts.
			for ( id = 1; id < 6; ++id )
			{
				g.setColor( 0x74929a );
				g.fillRect( id*21, 139, 1, 2 );
			}
			fonts[ 2 ].palette = 0;
			drawString( Strings.get(175), 2, 111, 143, Graphics.TOP | Graphics.RIGHT );
			drawString( String.valueOf( currentLevel ), 2, 113, 143, Graphics.TOP | Graphics.LEFT );
			fonts[1].palette = 1;
			drawString( formatMoney( cash ), 1, 1, 145, Graphics.TOP | Graphics.LEFT );
		}
		drawSoftKeys( rightLabel, leftLabel );
	}

	/**
	 * Returns 0 while the dialog stays open. It returns 2 on Back or when a type 1 dialog is
	 * confirmed, otherwise the chosen option (1 or 2). Any nonzero result clears dialogOpen.
	 */
	private static int drawConfirmDialog( String title, int dialogType, int top, int width, int height ) {
		int nFontIndex = 1;
		// Dialog Background
		graphics.setColor( 0xffffff );
		// Centers the box on the 128-pixel screen. For example, width 124 gives x = 2.
		graphics.fillRect( (128 - width)>>1, top, width, height );
		graphics.setColor( 0 );
		graphics.fillRect( ( (128 - width)>>1 ) + 1, top + 1, width - 2, height - 2 );
		// Dialog Title
		fonts[ nFontIndex ].palette = 0;
		drawString( title, nFontIndex, 64, top+5, Graphics.TOP | Graphics.HCENTER );
		int nTextY = top + height - 30;
		int nIconY = nTextY;
		fonts[ nFontIndex ].palette = 0;
		if ( dialogType == 0 ) {
			nTextY += 7;
			nIconY += 7;
			drawTextIndex( 14, nFontIndex, 64, nTextY, Graphics.TOP | Graphics.HCENTER );
			nTextY += 11;
			drawTextIndex( 13, nFontIndex, 64, nTextY, Graphics.TOP | Graphics.HCENTER );
			// Moves the bullet down 11 pixels per option, so choice 1 sits on the first line and
			// choice 2 on the second.
			nIconY += ( dialogChoice-1 ) * 11;
		}
		else if ( dialogType == 1 ) {
			nTextY += 2;
			nIconY += 2;
			drawTextIndex( 0, nFontIndex, 64, nTextY, Graphics.TOP | Graphics.HCENTER );
		}
		// Bullet
		sprites[46].draw( graphics, 7, 30, nIconY, 0 );
		// A negative key state counts as pressed.
		if ( keyStates[19] < 0 ) { // Back
			dialogOpen = false;
			return 2;
		}
		else if ( keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0 ) { // Not confirmed yet
			// Since && binds before ||, keys 11 and 3 toggle only a type 0 dialog, while keys 12
			// and 9 toggle any type.
			if ( dialogType == 0 && ( keyStates[11] < 0 || keyStates[3] < 0 ) || keyStates[12] < 0 || keyStates[9] < 0 ) {
				// Flips the choice between 1 and 2 (3-1=2, 3-2=1).
				dialogChoice = 3 - dialogChoice;
			}
            return 0;
		}
		
		// Confirm
		dialogOpen = false;
		if ( dialogType == 1 ) {
			return 2;
		}
		else {
			return dialogChoice;
		}
	}
	/*-----------------------------------------------------------------------------------------------------------------------------------*/
	/*												S C R E E N 	D R A W E R 														 */
	/*-----------------------------------------------------------------------------------------------------------------------------------*/
	private static void drawSoftKeyIds( int rightTextId, int leftTextId, int palette ) {
		// A negative id means no text. Exceptions from lookup or drawing are swallowed, so the
		// message is simply not drawn.
		try {
			drawSoftKeyLabels( rightTextId < 0? null : Strings.get(rightTextId), leftTextId < 0? null : Strings.get(leftTextId), palette );
		}
		catch( Exception e ) {
		}
	}

	private static void drawSoftKeys( String rightLabel, String leftLabel ) {
		drawSoftKeyLabels( rightLabel, leftLabel, 0 );
	}

	private static void drawSoftKeyLabels(String rightLabel, String leftLabel, int palette){

        // The third argument is used as the font palette, not a delay.
        fonts[0].palette = palette;

        if (rightLabel != null) {
            sprites[46].draw(graphics, 4, 128, 160, 0);
            drawString(rightLabel, 0, 128 - 9, 160 - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }


        if (leftLabel != null) {
            sprites[46].draw(graphics, 5, 0, 160, 0);
            drawString(leftLabel, 0, 0 + 9, 160 - 1, Graphics.BOTTOM | Graphics.LEFT);

        }

    }

	private static void drawCursor( boolean pointsRight, int x, int y, boolean blinking )
	{
		int frameId = 0;
		if ( !pointsRight ) {
			frameId = 2;
		}
		if ( blinking )
		{
			// Blinks with a period of 8 frames. pointsRight uses frames 0/1, otherwise frames
			// 2/3.
			frameId = (frameCounter%8) < 4 ? 2 : 3;
			if ( pointsRight ) {
				frameId = (frameCounter%8 ) < 4 ? 0 : 1;
			}
		}
        sprites[46].draw( graphics, frameId, x, y, 0 );
	}

	/**
	 * Rebuilds the five counters: ranks 0, 1 and 2, carStates entries equal to 2, and nonzero shop
	 * states. Ranks outside 0..2 are not counted, and summaryCounts needs at least 5 slots.
	 */
	private static void countSummaryTotals()
	{
		int i;
		for ( i = 0; i < summaryCounts.length; ++i ) {
			summaryCounts[ i ] = 0;
		}
		// Rating Distribution
		for ( i = 0; i < bestRanks.length; ++i ) {
			for ( int k = 0; k < bestRanks[i].length; ++k ) {
				if ( bestRanks[i][k] == 0 ) {
					++summaryCounts[0];
				}
				else if ( bestRanks[i][k] == 1 ) {
					++summaryCounts[1];
				}
				else if ( bestRanks[i][k] == 2 ) {
					++summaryCounts[2];
				}
			}
		}
		// Found Items
		for ( i = 0; i < carStates.length; ++i ) {
			if ( carStates[i] == 2 ) {
				++summaryCounts[3];
			}
		}
		// Items in Shop
		for ( i = 0; i < buyStates.length; ++i ) {
			if ( buyStates[i] != 0 ) {
				++summaryCounts[4];
			}
		}
	}

	private static void updateCareerMenu() throws Exception
	{
		int nY;
		
		byte car = saveState[0];
		if ( firstFrame ) {
			selectedItems[menuDepth] = 0;
		}
		// Static content is redrawn only on the first frame or after a change. Blinking stars and
		// the cursor are drawn on every frame.
		if ( firstFrame || menuDirty[menuDepth] ) {
			swapToBackBuffer();
			if ( firstFrame ) {
				// Markers for entries with new content
				for ( int i = 0; i < markers.length; ++i ) {
					// Marker values: -1 means none, 0 means pending until the label width is
					// known, and > 0 means the star's x position.
					markers[i] = -1;
				}
				// Entry 0 is skipped here and in the partStates scan; the shop scan starts at 0.
				for ( int j = 1; j < carStates.length; ++j ) {
					if ( carStates[j] == 1 ) {
						markers[0] = 0;
						break;
					}
				}
				for ( int j = 0; j < partStates.length; ++j ) {
					for ( int i = 1; i < partStates[j].length; ++i ) {
						if ( partStates[j][i] == 1 ) {
							markers[1] = 0;
							// Only leaves the inner loop; later rows just set the same marker
							// again.
							break;
						}
					}
				}
				for ( int j = 0; j < buyStates.length; ++j ) {
					if ( buyStates[j] == 1 ) {
						markers[2] = 0;
						break;
					}
				}
				drawDetailPanel( graphics, new StringBuffer().append(Strings.get(162)).append("\n").toString(), 14, 12, 65, Strings.get(2), Strings.get(1), false, true );
				fonts[ 2 ].palette = 2;
				fonts[ 2 ].drawText( graphics, driverName, 80, 11, Graphics.HCENTER );

				int iconFrame = carTable[ car ][ 4 ];
				int bodySprite = carTable[ car ][ 2 ];
				// the menu loading leaves the car banks without pages, and the dealer releases them
				ensureSpriteLoaded( car, equippedParts[car][ 0 ] );
				sprites[ bodySprite ].palette = equippedParts[car][ 0 ];
				sprites[ bodySprite ].draw( graphics, 0, 90, 60, 0 );
				sprites[ 48 ].draw( graphics, iconFrame, 30, 40, 0 );
				if ( carTable[ car ][ 5 ] > 0 ) {
					int offsetY = sprites[ bodySprite ].offsetY( 0, 0 );
                	int offsetX = sprites[ bodySprite ].offsetX( 0, 0 );
                	sprites[8].palette = equippedParts[car][1];
                	sprites[8].draw( graphics, carTable[ car ][ 5 ], 90 + offsetX, 60 + offsetY, 0 );
				}
			}
			byte item = saveState[4];
			if ( item >= 0 )
			{
				// Map background
				int itemSprite = GameData.items[ item ][1];
				// Clips the map above y=138 so it stays off the bar area; the next call restores
				// the full 128x160 clip.
				setClipRect( 0, 0, 128, 138 );
				sprites[ itemSprite ].palette = 0;
				sprites[ itemSprite ].draw( graphics, 0, -16, 176, 0 );
				setClipRect( 0, 0, 128, 160 );
			}
			nY = 75;
			// Menu entries with their icons
			for ( int i = 0; i < GameData.menuLabels.length; ++i )
			{
				int palette = 0;
				if ( selectedItems[ menuDepth ] == i ) {
					palette = 2;
				}
				fonts[2].palette = palette;
				drawTextIndex( GameData.menuLabels[i], 2, 45, nY, Graphics.VCENTER | Graphics.LEFT );
				if ( markers[i] == 0 )
				{
					// Puts the star 1 pixel past the label just drawn, using the width measured by
					// the last text draw.
					markers[i] = 45 + Sprite.textWidth + 1;
				}
				sprites[32].draw( graphics, GameData.menuIcons[i], 33, nY, 0 );
				nY += 15;
			}
			menuDirty[menuDepth] = false;
			restoreGraphics();
		}
		drawBackgroundImage();
		// Blinking star markers behind the labels
		for ( int m = 0; m < GameData.menuLabels.length; ++m )
		{
			if ( markers[m] > 0 && frameCounter % 10 < 5 )
			{
				sprites[32].draw( graphics, 27, markers[m], 75 + m * 15 - 4, 0 );
			}
		}
		// The cursor y follows the same 75 + 15*i rows as the labels.
		drawCursor( true, 5, 75 + selectedItems[menuDepth]*15 + 0, true );
		if ( handleMenuKeys( menuDepth, GameData.menuLabels.length, 11, 12, true ) )
		{
			pushMenu( selectedItems[ menuDepth ] );
		}
		if ( keyStates[19] < 0 ) { // previous screen
			popMenu();
		}
	}

	private static void drawSummaryScreen() throws Exception
	{
		int nY;
		if ( firstFrame )
		{
			countSummaryTotals();
			swapToBackBuffer();
			drawDetailPanel( graphics, Strings.get(173), 14, 12, 0, Strings.get(2), null, false, true );
			if ( driverName != null ) {
				fonts[ 2 ].palette = 2;
				drawString( driverName, 2, 64, 35, Graphics.TOP | Graphics.HCENTER );
			}
			fonts[1].palette = 0;
			drawTextIndex( 288, 1, 64, 50, Graphics.TOP | Graphics.HCENTER );
			fonts[2].palette = 3;
			drawTextIndex( 289 + nextThresholdIndex, 2, 64, 23, Graphics.TOP | Graphics.HCENTER );
			fonts[1].palette = 0;
			// Score title
			drawStringFlagged( Strings.get(176), 1, 85, 70, Graphics.TOP | Graphics.RIGHT, false );
			drawStringFlagged( new StringBuffer()
				.append( String.valueOf( bonusPoints ) )
				.append( "%" )
				.toString(), 1, 90, 70, Graphics.TOP | Graphics.LEFT, false );
			nY = 86;
			// Draw Summary
			fonts[ 0 ].palette = 0;
			fonts[1].palette = 0;
			for ( int i = 0; i < GameData.summaryLabels.length; ++i )
			{
				drawStringFlagged( Strings.get( GameData.summaryLabels[i] ), 1, 85, nY, Graphics.TOP | Graphics.RIGHT, false );
				String countText = String.valueOf( summaryCounts[i] );
				// Row 3 is shown out of carCount and row 4 out of 3.
				if ( i == 3 )
				{
					countText = new StringBuffer()
						.append( countText )
						.append( "/" )
						.append( carCount )
						.toString();
				}
				else if ( i == 4 )
				{
					countText = new StringBuffer()
						.append( countText )
						.append( "/3" )
						.toString();
				}
				drawStringFlagged( countText, 1, 90, nY, Graphics.TOP | Graphics.LEFT, false );
				nY += 10;
			}
			restoreGraphics();
		}
		drawBackgroundImage();
		if ( keyStates[19] < 0 )
		{
			popMenu();
		}
	}

	private static void updatePartsMenu() throws Exception
	{
		int nDistance;
		byte car = saveState[ 0 ];
		int nOffset = 107;
		byte partCount = groupSizes[ selectedTab ];
		drawStatsPage( selectedTab );
		if ( menuDirty[menuDepth] || firstFrame )
		{
			// Menu Selection
			if ( firstFrame )
			{
				selectedItems[ menuDepth ] = equippedParts[ car ][ selectedTab ];
			}
			graphics.setColor( 0xffffff );
			graphics.fillRect( 1, 104, 126, 35 );
			graphics.setColor( 0 );
			graphics.fillRect( 2, 105, 124, 33 );
			if ( selectedTab == 0 )
			{
				// Color swatches
				for ( int j = 0; j < carColors[car].length; ++j )
				{
					if ( j == selectedItems[ menuDepth ] )
					{
						graphics.setColor( 0x54d7ff );
						graphics.fillRect( 16, nOffset - 1, 7, 9 );
					}
					graphics.setColor( carColors[car][j] );
					graphics.fillRect( 17, nOffset, 5, 7 );
					nOffset += 8;
				}
			}
			else
			{
				for ( int j = 0; j < partCount; ++j )
				{
					// Palette 1 marks the cursor row and palette 2 the equipped row.
					fonts[ 0 ].palette = j == selectedItems[ menuDepth ] ? 1 : 
						equippedParts[ car ][ selectedTab ] == j ? 2 : 0;

					String text = j == 0 ? Strings.get( 238 ) : 
							new StringBuffer()
								.append( Strings.get( partNameIds[selectedTab][j] ) )
								.append( " " )
								.append( j )
								.toString();

					drawString( text, 0, 23, nOffset, Graphics.TOP | Graphics.LEFT );
					if ( partStates[ selectedTab ][ j ] == 1 ) {
						text = formatMoney(upgradeBytes[selectedTab][j][0] * 1000);
						drawString( text, 0, 125, nOffset, Graphics.TOP | Graphics.RIGHT );
					}
					nOffset += 8;
				}
			}
			restoreGraphics();
			menuDirty[menuDepth] = false;
		}
		drawBackgroundImage();
		// Player Stats
		short[] baseStats = carStats[saveState[0]];
		computeStats( previewStats, previewParts );
		computeStats( equippedStats, equippedParts[saveState[0]] );
		int rowY = 55;
		nOffset = 0;
		while ( nOffset < 4 )
		{
			fonts[0].palette = 1;
			// equippedStats comes from the equipped choices and previewStats from the previewed
			// previewParts. The preview value is printed, and it is recolored when it differs from
			// the equipped value.
			int previous = scaleStat( baseStats[nOffset], 1 + ( nOffset ), equippedStats );
			int current = scaleStat( baseStats[nOffset], 1 + ( nOffset ), previewStats );
			drawStatBar( previous, current, nOffset, 50, rowY );
			if ( nOffset == 0 )
			{
				int unitStringId = metricUnits ? 18 : 19;
				// Without metricUnits the value is scaled by 1000/1609. For example, 3218 shows
				// as 2000.
				int unitValue = metricUnits ? current : 1000 * current / 1609;
				drawString( new StringBuffer()
					.append( unitValue )
					.append( " " )
					.append( Strings.get( unitStringId ) )
					.toString(), 0, 90, rowY, Graphics.TOP | Graphics.LEFT );
					if ( previous != current ) {
						fonts[0].palette = previous < current ? 3 : 4;
						drawString( new StringBuffer()
							.append( unitValue )
							.append( "" )
							.toString(), 0, 90, rowY, Graphics.TOP | Graphics.LEFT );
					}
			}
			else if ( nOffset == 2 )
			{
				// Shows one decimal place, so 57 becomes "5.7".
				String str = new StringBuffer()
					.append( current/10 )
					.append( "." )
					.append( current%10 )
					.toString();
				drawString( new StringBuffer()
					.append( str )
					.append( " " )
					.append( Strings.get( nOffset + 19 ) )
					.toString(), 0, 90, rowY, Graphics.TOP | Graphics.LEFT );
					if ( previous != current ) {
						// For this stat the colors are swapped: a lower active value uses palette
						// 4 here but palette 3 for the other stats.
						fonts[0].palette = previous < current ? 4 : 3;
						drawString( str, 0, 90, rowY, Graphics.TOP | Graphics.LEFT );
					}
			}
			else
			{
				drawString( new StringBuffer()
					.append( current )
					.append( " " )
					.append( Strings.get( nOffset + 19 ) )
					.toString(), 0, 90, rowY, Graphics.TOP | Graphics.LEFT );
					if ( previous != current ) {
						fonts[0].palette = previous < current ? 3 : 4;
						drawString( new StringBuffer()
							.append( current )
							.append( "" )
							.toString(), 0, 90, rowY, Graphics.TOP | Graphics.LEFT );
					}
			}
			rowY += 9;
			++nOffset;
		}
		if ( dialogOpen )
		{
			String text = "";
			int nDialogType = 1;
			nOffset = selectedItems[ menuDepth ];
			// Costs are stored in thousands, so a cost of 5 means 5000.
			int nPrice = upgradeBytes[ selectedTab ][ nOffset ][ 0 ] * 1000;
			if ( partStates[ selectedTab ][ nOffset ] == 1 )
			{
				// Without enough cash the dialog is type 1, which only returns 0 or 2, so the
				// purchase branch can never run.
				if ( cash < nPrice )
				{
					text = Strings.get(11);
				}
				else
				{
					nDialogType = 0;
					text = Strings.get(6);
				}
			}
			int nSelection = drawConfirmDialog( text, nDialogType, 84, 124, 65 );
			// The price appears only in the two-choice dialog, which is shown when cash covers it.
			if ( nDialogType == 0 ) {
				fonts[1].palette = 3;
				drawStringFlagged( formatMoney( nPrice ), 1, 64, 99, Graphics.TOP | Graphics.HCENTER, false );
			}
			// partStates value 1 becomes 2 only after a confirmed purchase. Cash and total spent
			// change together before saving.
			if ( nSelection == 1 ) // Purchase Cost & Unlock Item
			{
				try {
					partStates[ selectedTab ][ nOffset ] = 2;
					cash -= nPrice;
					totalSpent += nPrice;
					saveGame();
					menuDirty[ menuDepth ] = true;
					statsDirty = true;
				}
				catch ( Exception e ) {
				}
			}
		}
		else
		{
			nOffset = 107;
			for ( int i = 0; i < partCount; ++i )
			{
				nDistance = 0;
				// nDistance is still 0 here, so the blink shifts only the bullet's x, not the
				// row's y.
				int nEntryY = nOffset + i * 8 + nDistance;
				if ( selectedItems[ menuDepth ] == i )
				{
					nDistance = frameCounter % 10 < 5 ? 0 : -2;
					sprites[46].draw( graphics, 7, 5 + nDistance, nEntryY, 0 );
				}
				if ( i > 0 && selectedTab > 1 )
				{
					if ( partStates[ selectedTab ][ i ] == 0 )
					{
						sprites[ 32 ].draw( graphics, 23, 9, nEntryY, 0 );
					}
					else if ( partStates[ selectedTab ][ i ] == 1 && frameCounter % 10 < 5 )
					{
						sprites[ 32 ].draw( graphics, 27, 9, nEntryY, 0 );
					}
				}
				if ( partStates[ selectedTab ][ selectedItems[ menuDepth ] ] == 0 )
				{
					graphics.setColor( 0xffffff );
					graphics.fillRect( 0, 153, 64, 7 );
				}
			}
			nDistance = selectedTab == 0 ? carColors[car].length : groupSizes[ selectedTab ];
			if ( handleMenuKeys( menuDepth, nDistance, 11, 12, true ) )
			{
				// Rows past the first with state 1 open the purchase dialog. Other rows are
				// equipped only when their state is nonzero.
				if ( selectedTab != 0 && selectedItems[ menuDepth ] > 0 && partStates[ selectedTab ][ selectedItems[ menuDepth ] ] == 1 )
				{
					dialogOpen = true;
					dialogChoice = 1;
				}
				else if ( partStates[ selectedTab ][ selectedItems[ menuDepth ] ] != 0 )
				{
					equippedParts[ car ][ selectedTab ] = ( byte )selectedItems[ menuDepth ];
					pushMenu( 0 );
					saveGame();
				}
			}
			if ( keyStates[ 11 ] < 0 || keyStates[ 3 ] < 0 || keyStates[ 12 ] < 0 || keyStates[ 9 ] < 0 )
			{
				// Any navigation key copies the highlighted row into previewParts, so the stat panel
				// previews it before it is chosen.
				previewParts[ selectedTab ] = ( byte )selectedItems[ menuDepth ];
			}
			if ( keyStates[19] < 0 ) { // previous screen
				// Going back drops the preview and puts the cursor on the equipped entry again.
				selectedItems[menuDepth] = equippedParts[car][selectedTab];
				popMenu();
			}
		}
	}

	private static void updateTuningMenu() throws Exception
	{
		int currentSel;
		int priorSelection;
		if ( firstFrame ) // init section
		{
			// Screen 22 always starts at the first entry; other screens reopen on the last used
			// tab.
			selectedItems[ menuDepth ] = previousScreen == 22 ? 0 : selectedTab;
			copySlotState( saveState[0] );
		}
		byte car = saveState[0];
		drawStatsPage( selectedItems[menuDepth] );
		drawCursor( false, 20, 108 + 6, true );
		drawCursor( true, 108, 108 + 6, true );
		// One entry more than groupIconFrames; the extra last entry opens menu 1 instead of a tab.
		if ( handleMenuKeys( menuDepth, groupIconFrames.length + 1, 13, 14, true ) )
		{
			int option;
			if ( selectedItems[ menuDepth ] != groupIconFrames.length ) {
				option = 0;
				selectedTab = selectedItems[ menuDepth ];
			}
			else {
				option = 1;
				selectedTab = 0;
			}
			pushMenu( option );
		}
		if ( keyStates[ 13 ] >= 0 && keyStates[ 5 ] >= 0 )
		{
			if ( keyStates[ 14 ] < 0 || keyStates[ 7 ] < 0 ) // Next Tab
			{
				// The slide offset starts at ±18 and eases back to 0 by 3 per frame, which takes 6
				// frames.
				tabSlideOffset = 18;
				if ( selectedItems[ menuDepth ] != groupIconFrames.length )
				{
					currentSel = selectedItems[ menuDepth ];
					// Adding the tab count before % keeps the result non-negative, so tab 0 wraps
					// to the last tab.
					priorSelection = ( currentSel + groupIconFrames.length - 1 ) % groupIconFrames.length;
					// skip tab 1 when there is no attached item
					if ( carTable[ car ][ 5 ] < 0 && currentSel == 1 )
					{
						// When carTable[..][5] is negative, tab 1 is skipped in the direction
						// of travel.
						selectedItems[ menuDepth ] = ( selectedItems[ menuDepth ] + 1 ) % groupIconFrames.length;
						currentSel = selectedItems[ menuDepth ];
					}
					// Resets the preview for both the new and the previous tab to their equipped
					// values.
					previewParts[ currentSel ] = equippedParts[ car ][ currentSel ];
					previewParts[ priorSelection ] = equippedParts[ car ][ priorSelection ];
				}
			}
		}
		else // Prev Tab
		{
			tabSlideOffset = -18;
			if ( selectedItems[ menuDepth ] != groupIconFrames.length )
			{
				currentSel = selectedItems[ menuDepth ];
				priorSelection = ( currentSel + 1 ) % groupIconFrames.length;
				// skip tab 1 when there is no attached item
				if ( carTable[ car ][ 5 ] < 0 && currentSel == 1 )
				{
					selectedItems[ menuDepth ] = ( selectedItems[ menuDepth ] + groupIconFrames.length - 1 ) % groupIconFrames.length;
					currentSel = selectedItems[ menuDepth ];
				}
				previewParts[ currentSel ] = equippedParts[ car ][ currentSel ];
				previewParts[ priorSelection ] = equippedParts[ car ][ priorSelection ];
			}
		}
		if ( tabSlideOffset > 0 )
		{
			tabSlideOffset -= 3;
			if ( tabSlideOffset < 0 )
			{
				tabSlideOffset = 0;
			}
		}
		else if ( tabSlideOffset < 0 )
		{
			tabSlideOffset += 3;
			if ( tabSlideOffset > 0 )
			{
				tabSlideOffset = 0;
			}
		}
		// Previous Screen
		if ( keyStates[19] < 0 ) {
			popMenu();
		}
	}


  private static void drawStatsPage(int startIndex) throws Exception {
    int car = saveState[0];

    if (firstFrame || statsDirty) {
      swapToBackBuffer();

      tabSlideOffset = 0;

      drawDetailPanel(graphics, Strings.get(168), 15, 12, 90, Strings.get(2), Strings.get(1), false, true);

      int iconFrame = carTable[car][4];
      sprites[48].draw(graphics, iconFrame, 30, 30, 0);
      
      short[] baseStats = carStats[saveState[0]];
      // previewStats follows previewParts and equippedStats follows the saved equipment of the current
      // entry. Below, they serve as the current and previous figures.
      computeStats(previewStats, previewParts);
      computeStats(equippedStats, equippedParts[saveState[0]]);

      int startY = 55;
      for(int stat = 0; stat < GameData.statTextIds.length; ++stat) {
        fonts[0].palette = 1;
        drawTextIndex(GameData.statTextIds[stat], 0, 45, startY, Graphics.TOP | Graphics.RIGHT);
        sprites[32].draw(graphics, 24, 50, startY, 0);
        
        if (screenState == 29) {
          int previous = scaleStat(baseStats[stat], 1 + stat, equippedStats);
          int current = scaleStat(baseStats[stat], 1 + stat, previewStats);
          drawStatBar(previous, current, stat, 50, startY);
          
          if (stat == 0) {
            // Speed is shown either in metric units or converted to miles
            int unitStringId = metricUnits ? 18 : 19;
            // The miles conversion truncates, so 160 becomes 160 * 1000 / 1609 = 99.
            int unitValue = metricUnits ? current : (current * 1000 / 1609);
            drawString(new StringBuffer().append(unitValue).append(" ").append(Strings.get(unitStringId)).toString(), 0, 90, startY, Graphics.TOP | Graphics.LEFT);
            if (previous != current) {
              fonts[0].palette = (previous < current) ? 3 : 4;
              // Only the number is redrawn over the same spot in palette 3 or 4, leaving the unit
              // in the default palette.
              drawString(new StringBuffer().append(unitValue).append("").toString(), 0, 90, startY, Graphics.TOP | Graphics.LEFT);
            }
          } else if (stat == 2) {
            // Stat 2 is held in tenths, so 35 is shown as 3.5.
            String tempStr = new StringBuffer().append(current / 10).append(".").append(current % 10).toString();
            drawString(new StringBuffer().append(tempStr).append(" ").append(Strings.get(stat + 19)).toString(), 0, 90, startY, Graphics.TOP | Graphics.LEFT);
            if (previous != current) {
              // The colours are reversed for stat 2 because a drop is the improvement there,
              // matching drawStatBar.
              fonts[0].palette = (previous < current) ? 4 : 3;
              drawString(tempStr, 0, 90, startY, Graphics.TOP | Graphics.LEFT);
            }
          } else {
            drawString(new StringBuffer().append(current).append(" ").append(Strings.get(stat + 19)).toString(), 0, 90, startY, Graphics.TOP | Graphics.LEFT);
            if (previous != current) {
              fonts[0].palette = (previous < current) ? 3 : 4;
              drawString(new StringBuffer().append(current).append("").toString(), 0, 90, startY, Graphics.TOP | Graphics.LEFT);
            }
          }
        }
        startY += 9;
      }

      restoreGraphics();
    }

    if ((menuDirty[menuDepth] && screenState == 30) || firstFrame) {
      swapToBackBuffer();
      int bodySprite = carTable[car][2];
      ensureSpriteLoaded(car, previewParts[0]);
      sprites[bodySprite].palette = previewParts[0];
      sprites[bodySprite].draw(graphics, 0, 90, 50, 0);
      if (carTable[car][5] > 0) {
        int offsetY = sprites[bodySprite].offsetY(0, 0);
        int offsetX = sprites[bodySprite].offsetX(0, 0);
        sprites[8].palette = previewParts[1];

        sprites[8].draw(graphics, carTable[car][5], 90 + offsetX, 50 + offsetY, 0);
      }

      restoreGraphics();
    }

    // In state 30 with a change, the strip is drawn after swapToBackBuffer. Otherwise the stored
    // back buffer is shown first and the strip is drawn over it on each call.
    if (screenState == 30 && (menuDirty[menuDepth] || firstFrame)) {
      swapToBackBuffer();
    } else {
      drawBackgroundImage();
    }

    if (screenState != 30 || firstFrame || statsDirty) {
      int itemCount = groupIconFrames.length + 1;
      int itemX = 30 + tabSlideOffset;

      int endIndex = startIndex + 5;
      for(int index = startIndex; index < endIndex; ++index) {
        // This wraps the index into 0..itemCount-1, so -1 with six items gives 5. The strip
        // scrolls round past either end.
        int item = (itemCount + index) % itemCount;
        // With a negative value in column 5, item 1 is hidden, and endIndex grows so five icons
        // are still drawn.
        if (carTable[car][5] < 0 && item == 1) {
          ++endIndex;
        } else {
          // The last item is the extra entry counted by the +1 above and has no group value.
          if (item == itemCount - 1) {
            sprites[34].palette = 0;
            sprites[34].draw(graphics, 18, itemX, 111, 0);
          } else {
            int iconFrame = groupIconFrames[item];
            // Only the selected item uses palette 0, and only while the strip is not sliding.
            sprites[34].palette = (startIndex == item && tabSlideOffset == 0) ? 0 : 1;
            sprites[34].draw(graphics, iconFrame, itemX, 111, 0);
            if (item > 1) {
              // Blink a marker over groups that hold something new
              for(int cell = 1; cell < partStates[item].length; ++cell) {
                // The marker blinks 5 frames on and 5 off, and only in state 29. Cell 0 is not
                // checked.
                if (partStates[item][cell] == 1 && frameCounter % 10 < 5 && screenState == 29) {
                  sprites[32].draw(graphics, 27, itemX - 4, 105, 0);
                  break;
                }
              }
            }
          }

          itemX += 18;
        }
      }

      fonts[2].palette = 0;
      if (startIndex != itemCount - 1) {
        drawString(Strings.get(groupNameIds[startIndex]), 2, 8, 94, Graphics.TOP | Graphics.LEFT);
        if (startIndex != 0) {
          fonts[1].palette = 0;
          drawStringFlagged(Strings.get(partNameIds[startIndex][equippedParts[car][startIndex]]), 1, 8, 129, Graphics.TOP | Graphics.LEFT, false);
          if (equippedParts[car][startIndex] > 0) {
            // Sprite.textWidth is the width of the string just drawn, so the number lands right after
            // the name.
            drawStringFlagged(new StringBuffer().append(" ").append(equippedParts[car][startIndex]).toString(), 1, 8 + Sprite.textWidth, 129, Graphics.TOP | Graphics.LEFT, false);
          }
        }
      } else {
        drawTextIndex(174, 2, 8, 94, Graphics.TOP | Graphics.LEFT);
      }
    }

    // statsDirty is consumed on every call, while the dirty flag is only cleared in state 29.
    statsDirty = false;
    if (screenState == 29) {
      menuDirty[menuDepth] = false;
    }
  }

  /**
   * previous is the previous figure and current the current one, as drawStatsPage passes them. The
   * span between them is coloured by whether the change helps. For stat 2 a lower value counts as
   * better, so the colours swap. Beyond the larger value, up to 34 pixels, the bar is light grey.
   */
  private static void drawStatBar(int previous, int current, int statIndex, int x, int y) {
    short[] baseStats = carStats[saveState[0]];
    // The full bar length is the base stat raised by statMaxTotals percent per raw level. Base 200
    // with 10 and 5 gives 200 * 150 / 100 = 300, so a value of 150 fills 17 of the 34 pixels.
    // maxStat must be non-zero.
    int maxStat = baseStats[statIndex] * (100 + statMaxTotals[statIndex + 1] * statScales[statIndex + 1]) / 100;
    int lowEnd;
    int highEnd;
    int barColor;
    if (previous < current) {
      lowEnd = 34 * previous / maxStat;
      highEnd = 34 * current / maxStat;
      barColor = (statIndex == 2) ? 16711680 : 51200;
    } else {
      lowEnd = 34 * current / maxStat;
      highEnd = 34 * previous / maxStat;
      barColor = (statIndex == 2) ? 51200 : 16711680;
    }

    int lowX = x + lowEnd;
    int highX = x + highEnd;
    int endX = x + 34;

    // Two slanted lines give the bar its depth
    for(int row = 1; row < 3; ++row) {
      // Row 1 is shifted 2 pixels right and row 2 one pixel, which gives the slant.
      int slant = 3 - row;
      if (highX < endX) {
        graphics.setColor(15790320);
        graphics.drawLine(highX + slant, y + row, endX + slant, y + row);
      }

      if (lowEnd < highEnd) {
        graphics.setColor(barColor);
        graphics.drawLine(lowX + slant, y + row, highX + slant, y + row);
      }
    }

  }

  private static void updateEventMenu() throws Exception {
    if (firstFrame) {
      // Screen 33 opens with option 4 selected.
      selectedItems[menuDepth] = (previousScreen == 33) ? 4 : 0;
    }

    drawEventSelect(selectedItems[menuDepth]);
    drawCursor(false, 22, 50, true);
    drawCursor(true, 106, 50, true);
    byte area = saveState[1];
    int requiredCar = groupIndex[area];
    if (dialogOpen) {
      drawConfirmDialog(Strings.get(3), 1, 40, 126, 90);
      short lineHeight = fonts[0].metrics[2];
      fonts[0].palette = 1;
      // The positions below depend on the height measured for the first text, so it must be
      // measured first. The entry name sits one line below it and the second text three lines
      // below.
      int textHeight = measureString(wrapText(Strings.getLong(9), 0, 121), 0, 64, 58, Graphics.TOP | Graphics.HCENTER);
      measureString(wrapText(Strings.getLong(10), 0, 121), 0, 64, 58 + textHeight + lineHeight * 3, Graphics.TOP | Graphics.HCENTER);
      int textY = 58 + textHeight + lineHeight;
      fonts[0].palette = 1;
      drawString(wrapText(Strings.getLong(carTable[requiredCar][3]), 0, 121), 0, 64, textY, Graphics.TOP | Graphics.HCENTER);
    } else {
      if (handleMenuKeys(menuDepth, events[saveState[1]].length, 13, 14, true) && cellStates[saveState[1]][selectedItems[menuDepth]] != 0) {
        // Option 4 needs the equipped entry to match groupIndex for this group. Otherwise a dialog
        // names the required entry.
        if (saveState[0] != requiredCar && selectedItems[menuDepth] == 4) {
          dialogOpen = true;
          dialogChoice = 1;
        } else {
          saveState[2] = (byte) selectedItems[menuDepth];
          pushMenu((events[saveState[1]][selectedItems[menuDepth]][0] == 5) ? 1 : 0);
          // Setting the cell to 2 clears the value 1 that updateStageMenu uses for its blinking
          // marker.
          cellStates[saveState[1]][saveState[2]] = 2;
        }
      }

      if (keyStates[19] < 0) {
        popMenu();
      }
    }

  }

  private static void updateItemMenu() throws Exception {
    if (firstFrame || menuDirty[menuDepth]) {
      if (firstFrame) {
        // A negative saved item means none has been chosen, so the screen starts at 0.
        selectedItems[menuDepth] = (saveState[4] < 0) ? 0 : saveState[4];
      }

      swapToBackBuffer();
      sprites[45].draw(graphics, 0, 64, 58, 0);
      int itemSprite = GameData.items[selectedItems[menuDepth]][1];
      int itemX = 64 - (sprites[itemSprite].getFrameWidth(0) >> 1);
      sprites[itemSprite].palette = 0;
      if (buyStates[selectedItems[menuDepth]] == 0) {
        sprites[itemSprite].palette = 1;
      }

      // The item sprite is limited to the top 138 rows, then the full 128x160 area is restored.
      setClipRect(0, 0, 128, 138);
      sprites[itemSprite].draw(graphics, 0, itemX, 165, 0);
      setClipRect(0, 0, 128, 160);
      drawDetailPanel(graphics, Strings.get(167), 13, -1, 58, Strings.get(2), buyStates[selectedItems[menuDepth]] == 0 ? null : Strings.get(1), true, true);
      fonts[2].palette = 0;
      drawTextIndex(GameData.items[selectedItems[menuDepth]][0], 2, 64, 56, Graphics.TOP | Graphics.HCENTER);
      fonts[0].palette = 1;
      String text;
      int textId;
      if (buyStates[selectedItems[menuDepth]] == 0) {
        textId = GameData.items[selectedItems[menuDepth]][3];
        text = wrapText(new StringBuffer().append(Strings.get(254)).append(textId).toString(), 0, 128);
        measureString(text, 0, 64, 38, Graphics.VCENTER | Graphics.HCENTER);
      } else {
        textId = GameData.items[selectedItems[menuDepth]][2];
        text = wrapText(Strings.getLong(textId), 0, 128);
        measureString(text, 0, 64, 38, Graphics.VCENTER | Graphics.HCENTER);
      }

      menuDirty[menuDepth] = false;
      restoreGraphics();
    }

    drawBackgroundImage();
    drawCursor(false, 22, 58, true);
    drawCursor(true, 106, 58, true);
    if (handleMenuKeys(menuDepth, GameData.items.length, 13, 14, true)) {
      int item = selectedItems[menuDepth];
      // Items with buyStates 0 cannot be chosen. Choosing any other item saves and leaves the
      // screen.
      if (buyStates[item] != 0) {
        saveState[4] = (byte) item;
        buyStates[item] = 2;

        saveGame();
        popMenu();
      }
    }

    if (keyStates[19] < 0) {
      popMenu();
    }

  }

  private static void drawPurchaseScreen() throws Exception {
    // cars here is the number of entries, not an index.
    int cars = carTable.length;
    int selection = selectedItems[menuDepth];
    
    if (firstFrame || menuDirty[menuDepth] || reloadPending) {
      if (reloadPending) {
        reloadPending = false;
      }
      
      if (firstFrame) {
        selectedItems[menuDepth] = saveState[0];
        selectedItems[menuDepth + 1] = equippedParts[selectedItems[menuDepth]][0];
        carSlideOffset = 0;
        selection = selectedItems[menuDepth];
      }
      
      int palette = carColors[selection].length;
      // An entry with carStates 0 uses the palette index equal to its palette count, one past the
      // selectable colours.
      if (carStates[selectedItems[menuDepth]] != 0) {
        palette = selectedItems[menuDepth + 1];
      }
      
      ensureSpriteLoaded(selection, palette);
      swapToBackBuffer();
      sprites[45].draw(graphics, 0, 64, 65, 0);

      graphics.setColor(7893088);

      drawDetailPanel(graphics, Strings.get(164), 7, -1, 70, Strings.get(2), carStates[selection] == 0 ? null : Strings.get(1), true, true);
      
      short[] stats = carStats[selectedItems[menuDepth]];
      fonts[1].palette = 1;

      if (carStates[selection] == 0) {
        measureString(Strings.getLong(7), 1, 64, 24, Graphics.TOP | Graphics.HCENTER);
        measureString(wrapText(Strings.getLong(8), 1, 128), 1, 64, 46, Graphics.TOP | Graphics.HCENTER);

        // Name of the stage that unlocks this entry
        int stageName = stageLayouts[0][1];
        // This finds the first stage whose groupIndex value is one below selection, falling back
        // to stage 0's name.
        for(int area = 0; area < groupIndex.length; ++area) {
          if (groupIndex[area] + 1 == selection) {
            stageName = stageLayouts[area][1];
            break;
          }
        }
        fonts[1].palette = 3;
        drawTextIndex(stageName, 1, 64, 36, Graphics.TOP | Graphics.HCENTER);
      } else {
        int lineY = 22;
        for(int statIndex = 0; statIndex < GameData.statTextIds.length; ++statIndex) {
          drawStringFlagged(new StringBuffer().append(Strings.get(GameData.statTextIds[statIndex])).append(":").toString(), 1, 64, lineY, Graphics.TOP | Graphics.RIGHT, false);
          short value = stats[statIndex];
          String text;
          int unitStringId;
          if (statIndex == 0) {
            unitStringId = metricUnits ? 18 : 19;
            // The miles conversion truncates, as on the stats page, so 160 shows as 99.
            int unitValue = metricUnits ? value : (value * 1000 / 1609);
            text = new StringBuffer().append(unitValue).append(" ").toString();
          } else {
            if (statIndex == 2) {
              String decimal = new StringBuffer().append(value / 10).append(".").append(value % 10).toString();
              text = new StringBuffer().append(decimal).append(" ").toString();
            } else {
              text = new StringBuffer().append(value).append(" ").toString();
            }
            unitStringId = statIndex + 19;
          }

          text = new StringBuffer().append(text).append(Strings.get(unitStringId)).toString();
          drawStringFlagged(text, 1, 69, lineY, Graphics.TOP | Graphics.LEFT, false);
          lineY += 12;
        }
      }

      sprites[48].draw(graphics, carTable[selectedItems[menuDepth]][4], 20, 110, 0);

      // Subtraction binds tighter than the shift, so this is (128 - (8 * cars - 3)) / 2. It
      // centres level markers that are 5 pixels wide with 3-pixel gaps: ten entries span 77 pixels
      // and start at 25.
      int positionLeft = 128 - (8 * cars - 3) >> 1;
      for(int car = 0; car < cars; ++car) {
        int markerColor = 5211028;
        // These locals hide the static markerX and markerY.
        int markerX = positionLeft;
        int markerY = 70;
        int markerSize = 5;
        // The equipped entry takes priority over the selection. Either one is drawn 7 pixels wide,
        // shifted one pixel up and left.
        if (car == saveState[0]) {
          markerColor = 16776960;
          --markerX;
          --markerY;
          markerSize += 2;
        } else if (car == selection) {
          markerColor = 5560319;
          --markerX;
          --markerY;
          markerSize += 2;
        } else if (carStates[car] == 0) {
          markerColor = 6448486;
        }

        graphics.setColor(markerColor);
        graphics.fillRect(markerX, markerY, markerSize, markerSize);
        positionLeft += 8;
      }

      menuDirty[menuDepth] = false;
      restoreGraphics();
    }

    // Slot menuDepth + 1 holds the colour choice. Its dirty flag is cleared each frame so it only
    // reports a change made in this call.
    menuDirty[menuDepth + 1] = false;
    drawBackgroundImage();
    drawCursor(false, 22, 70, !dialogOpen);
    drawCursor(true, 106, 70, !dialogOpen);
    
    int spriteX = 64 + carSlideOffset;
    int shown = selectedItems[menuDepth];
    
    int bodySprite = carTable[shown][2];
    int palette = carColors[shown].length;
    if (carStates[shown] != 0) {
      palette = selectedItems[menuDepth + 1];
    }
    
    sprites[bodySprite].palette = palette;
    sprites[bodySprite].draw(graphics, 0, spriteX, 137, 0);

    fonts[2].palette = 0;
    String description = Strings.getLong(carTable[selectedItems[menuDepth]][3]);
    description = wrapText(description, 2, 128);

    measureString(description, 2, 64, 85, Graphics.TOP | Graphics.HCENTER);
    // Slide the vehicle back to the centre after a change
    if (carSlideOffset < 0) {
      carSlideOffset += 16;
      if (carSlideOffset > 0) {
        carSlideOffset = 0;
      }
    } else if (carSlideOffset > 0) {
      carSlideOffset -= 16;
      if (carSlideOffset < 0) {
        carSlideOffset = 0;
      }
    }

    // Labels, price and swatches appear, and colour keys are read, only once the slide has
    // stopped.
    if (carSlideOffset == 0) {
      if (carStates[selectedItems[menuDepth]] == 0) {
        fonts[2].palette = 0;
        drawString(Strings.get(224), 2, 64, 120, Graphics.TOP | Graphics.HCENTER);
      } else if (carStates[selectedItems[menuDepth]] == 1) {
        if (frameCounter % 15 < 10) {
          fonts[0].palette = 1;
          drawTextIndex(295, 0, 64, 116, Graphics.TOP | Graphics.HCENTER);
        }

        fonts[2].palette = 3;
        drawString(new StringBuffer().append(carTable[selectedItems[menuDepth]][7]).append(" $").toString(), 2, 64, 125, Graphics.TOP | Graphics.HCENTER);
      } else {
        int swatchY = 90;
        for(int color = 0; color < carColors[selectedItems[menuDepth]].length; ++color) {
          if (color == selectedItems[menuDepth + 1]) {
            graphics.setColor(5560319);
            graphics.fillRect(118, swatchY - 2, 10, 10);
          }

          graphics.setColor(carColors[selectedItems[menuDepth]][color]);
          graphics.fillRect(120, swatchY, 6, 6);
          swatchY += 10;
        }
      }
    }

    if (dialogOpen) {
      int item = selectedItems[menuDepth];
      int price = carTable[item][7];
      String prompt = Strings.get(6);
      int dialogStyle = 0;
      // With too little cash the dialog switches to message 11 in style 1, and the price is not
      // drawn.
      if (cash < price) {
        prompt = wrapText(Strings.get(11), 1, 124);
        dialogStyle = 1;
      }

      int choice = drawConfirmDialog(prompt, dialogStyle, 75, 124, 65);
      if (choice == 1) {
        // carStates, cash and totalSpent change before saveGame. If saveGame throws, the exception
        // is dropped, the in-memory changes stay, and reloadPending is not set.
        try {
          carStates[item] = 2;
          cash -= price;
          totalSpent += price;
          saveGame();
          reloadPending = true;
        } catch (Exception e) {
        }
      }

      if (cash >= price) {
        fonts[1].palette = 3;
        drawStringFlagged(formatMoney(price), 1, 64, 90, Graphics.TOP | Graphics.HCENTER, false);
      }
    } else {
      // An entry with carStates 0 cannot be picked. Value 1 opens the purchase dialog, and any other
      // value equips the entry with the chosen colour.
      if (handleMenuKeys(menuDepth, carTable.length, 13, 14, true) && carStates[selectedItems[menuDepth]] != 0) {
        if (carStates[selectedItems[menuDepth]] == 1) {
          dialogOpen = true;
          dialogChoice = 1;
        } else {
          saveState[0] = (byte) selectedItems[menuDepth];
          equippedParts[selectedItems[menuDepth]][0] = (byte) selectedItems[menuDepth + 1];
          saveGame();
          pushMenu(0);
        }
      } else if (carSlideOffset == 0 && carStates[selectedItems[menuDepth]] == 2 && handleMenuKeys(menuDepth + 1, carColors[selectedItems[menuDepth]].length, 11, 12, true)) {
        equippedParts[selectedItems[menuDepth]][0] = (byte) selectedItems[menuDepth + 1];
        saveGame();
      }

      if (menuDirty[menuDepth]) {
        // A new entry slides in from 116 pixels to the right. At 16 per frame it settles after 8
        // frames (116, 100, ... 4, 0).
        carSlideOffset = 116;
        selectedItems[menuDepth + 1] = equippedParts[selectedItems[menuDepth]][0];
      }

      if (menuDirty[menuDepth] || menuDirty[menuDepth + 1]) {
        // selection still holds the entry from the start of this call, so the previous sprite is
        // the one released. A new entry is loaded by the redraw block on the next call.
        releaseSprite(selection);
        if (menuDirty[menuDepth + 1]) {
          ensureSpriteLoaded(selection, selectedItems[menuDepth + 1]);
        }
      }

      if (keyStates[19] < 0) {
        releaseSprite(selection);
        popMenu();
      }

    }
  }

  private static void updateStageMenu() throws Exception {
    if (firstFrame || menuDirty[menuDepth + 1]) {
      if (firstFrame) {
        menuDirty[menuDepth] = true;
  
        // Screen 26 opens on the saved stage, and others open on stage 0.
        selectedItems[menuDepth] = (previousScreen == 26) ? saveState[1] : 0;
      }

      swapToBackBuffer();
      drawDetailPanel(graphics, Strings.get(163), 6, 12, 70, Strings.get(2), (cellStates[selectedItems[menuDepth]][0] == 0) ? null : Strings.get(1), true, true);

      sprites[32].draw(graphics, 8, 64, 20, 0);
      fonts[2].palette = 0;
      drawTextIndex(stageLayouts[selectedItems[menuDepth]][1], 2, 64, 68, Graphics.TOP | Graphics.HCENTER);

      sprites[33].draw(graphics, stageLayouts[selectedItems[menuDepth]][4], 20, 104, 0);

      fonts[1].palette = 0;
      drawString(Strings.get(195), 1, 63, 85, Graphics.TOP | Graphics.RIGHT);
      fonts[1].palette = 2;
      drawTextIndex(stageLayouts[selectedItems[menuDepth]][3], 1, 63, 94, Graphics.TOP | Graphics.RIGHT);
      graphics.drawImage(stageImages[selectedItems[menuDepth]], 65, 85, 0);
      if (cellStates[selectedItems[menuDepth]][0] == 0) {
        graphics.setColor(0);
        graphics.fillRect(112, 108, sprites[32].getFrameWidth(23) + 6, sprites[32].getFrameHeight(23) + 2);
        sprites[32].draw(graphics, 23, 115, 109, 0);
        fonts[0].palette = 0;
        fonts[1].palette = 0;
        drawString(new StringBuffer().append(Strings.get(254)).append(levelForScore(unlockScores[selectedItems[menuDepth]][0])).toString(), 0, 64, 125, Graphics.TOP | Graphics.HCENTER);
      }

      restoreGraphics();
      menuDirty[menuDepth + 1] = false;
    }

    // A new stage restarts its animation, which plays once and holds on its last frame.
    if (menuDirty[menuDepth]) {
      stageAnimFrame = 0;
    }

    menuDirty[menuDepth] = false;
    drawBackgroundImage();
    drawCursor(false, 22, 70, true);
    drawCursor(true, 106, 70, true);

    for(int stage = 0; stage < stageCount; ++stage) {
      if (stage != selectedItems[menuDepth]) {
        int markX = 64 + sprites[32].offsetX(8, stage);
        int markY = 20 + sprites[32].offsetY(8, stage);
        boolean hasNew = false;

        for(int cell = 0; cell < cellStates[stage].length; ++cell) {
          if (cellStates[stage][cell] == 1) {
            hasNew = true;
            break;
          }
        }

        // Other stages show an animated marker if any cell is 1, a static one if cell 0 is
        // non-zero, and nothing otherwise.
        if (hasNew) {
          int frames = sprites[32].getFrameCount(2);
          sprites[32].draw(graphics, 2, animTick % frames, markX, markY, 0);
        } else if (cellStates[stage][0] != 0) {
          sprites[32].draw(graphics, 37, markX, markY, 0);
        }
      }
    }

    int anim = selectedItems[menuDepth];
    int frames = sprites[31].getFrameCount(anim);
    int lockedPalette = ((cellStates[selectedItems[menuDepth]][0] == 0) ? 1 : 0);
    sprites[31].palette = lockedPalette;
    sprites[31].draw(graphics, anim, stageAnimFrame, 64, 20, 0);
    if (stageAnimFrame < frames - 1) {
      ++stageAnimFrame;
    }

    // A stage can only be entered when its cell 0 is non-zero.
    if (handleMenuKeys(menuDepth, stageLayouts.length, 13, 14, true) && cellStates[selectedItems[menuDepth]][0] != 0) {
      saveState[1] = (byte) selectedItems[menuDepth];
      pushMenu(0);
    }

    // These keys force a full redraw on the next call. System.gc() only asks the VM to collect.
    if (keyStates[13] < 0 || keyStates[5] < 0 || keyStates[14] < 0 || keyStates[7] < 0) {
      menuDirty[menuDepth + 1] = true;
      System.gc();
    }

    if (keyStates[19] < 0) {
      popMenu();
    }

  }


    /**
     * The background is built once when firstFrame is set; later frames restore it and draw the
     * cursor and marks on top.
     */
    private static void updateMainMenu() throws Exception {
        // keys pressed in the cheat code's order toggle cheat mode
        // Only the next key of the sequence advances; any other key restarts from the beginning.
        if (keyStates[cheatKeys[cheatIndex]] < 0) {
            cheatIndex++;
        } else if (anyKeyPressed()) {
            cheatIndex = 0;
        }
        if (cheatIndex == cheatKeys.length) {
            cheatIndex = 0;
            cheatMode = !cheatMode;
        }
        // Holding key 4 sets cash again on every frame.
        if (cheatMode && keyStates[4] < 0) {
            cash = 99999999;
            forceRedraw = true;
            unlockAll();
        }
        // The second unlock alone does not change the list; it needs the first as well.
        int[] items = Unlocks.isSecondUnlocked() && Unlocks.isFirstUnlocked() ? menuEntriesFull : Unlocks.isFirstUnlocked() ? menuEntriesAlt : menuEntries;
        if (firstFrame) {
            demoMode = false;
            firstVisibleRow = 0;
            // None of the three lists is longer than nine, so every entry fits.
            visibleRowCount = items.length > 9 ? 9 : items.length;
            enterMenu(Unlocks.isSecondUnlocked() && Unlocks.isFirstUnlocked() ? 25 : Unlocks.isFirstUnlocked() ? 24 : 0);
            initCursor(21, 35 + (selectedItems[0] - firstVisibleRow) * 13);
            screenStep = 0;
            swapToBackBuffer();
            setClipRect(0, 0, 128, 160);
            drawTitleScreen();
            fonts[2].palette = 0;
            for (int item = firstVisibleRow; item < firstVisibleRow + visibleRowCount; item++) {
                int y = 35 + (item - firstVisibleRow) * 13;
                int palette;
                if (items[item] != 159 && items[item] != 160) {
                    palette = 0;
                } else {
                    palette = 2;
                }
                fonts[2].palette = palette;
                drawTextFlagged(items[item], 2, 21, y, Graphics.VCENTER | Graphics.LEFT, false);
                if (items[item] == 159) {
                    // This is read right after this entry's drawTextFlagged, so the mark sits one
                    // pixel past its text and 4 pixels above the row.
                    markerX = 21 + Sprite.textWidth + 1;
                    markerY = y - 4;
                } else if (items[item] == 160) {
                    altMarkerX = 21 + Sprite.textWidth + 1;
                    altMarkerY = y - 4;
                }
            }
            menuDirty[menuDepth] = false;
            restoreGraphics();
        }
        setClipRect(0, 0, 128, 160);
        updateCursor(21, 35 + (selectedItems[0] - firstVisibleRow) * 13);
        drawBackgroundImage();
        // blinking marks beside newly unlocked entries
        if (Unlocks.isFirstUnlocked() && frameCounter % 10 < 5) {
            if (!Unlocks.isFirstSeen()) {
                sprites[32].draw(graphics, 27, markerX, markerY, 0);
            }
            if (Unlocks.isSecondUnlocked() && !Unlocks.isSecondSeen()) {
                sprites[32].draw(graphics, 27, altMarkerX, altMarkerY, 0);
            }
        }
        drawTitleAnimation();
        drawCursor(true, 1, menuCursorY - 3, true);
        // pushMenu gets the index into items, not the string id.
        if (handleMenuKeys(0, items.length, 11, 12, true)) {
            pushMenu(selectedItems[0]);
        }
        if (firstVisibleRow > 0) {
            sprites[46].draw(graphics, 6, 64, 25, 2);
        }
        if (firstVisibleRow + visibleRowCount < items.length) {
            sprites[46].draw(graphics, 6, 64, 157, 0);
        }
        // This runs after handleMenuKeys has moved the selection. Keys 12 or 9 scroll down once
        // the selection passes the bottom row; the else branch handles 11 or 3.
        if (keyStates[11] >= 0 && keyStates[3] >= 0) {
            if (keyStates[12] < 0 || keyStates[9] < 0) {
                if (selectedItems[0] >= firstVisibleRow + visibleRowCount && firstVisibleRow + visibleRowCount < items.length) {
                    firstVisibleRow++;
                }
                // The selection wrapped to the first entry, so jump back to the top.
                if (selectedItems[0] == 0) {
                    firstVisibleRow = 0;
                }
            }
        } else {
            if (selectedItems[0] < firstVisibleRow && firstVisibleRow > 0) {
                firstVisibleRow--;
            }
            // The selection wrapped to the last entry, so show the last page.
            if (selectedItems[0] == items.length - 1) {
                firstVisibleRow = items.length - visibleRowCount;
            }
        }
        drawSoftKeys(null, Strings.get(1));
        if (cheatMode) {
            fonts[2].palette = 2;
            drawString("CHEAT MODE", 2, 32, 10, 18);
        }
    }

    /**
     * The selection is an index into GameData.prices.
     */
    private static void updateBetMenu() throws Exception {
        byte area = saveState[1];
        byte event = saveState[2];
        if (firstFrame) {
            selectedItems[menuDepth] = 0;
            drawEventSelect(event);
            sprites[32].draw(graphics, 3, 64, 40, 2);
            graphics.setColor(0);
            graphics.fillRect(0, 40, 128, 64);
            graphics.setColor(1585208);
            graphics.fillTriangle(0, 40, 0, 104, 128, 104);
            sprites[32].draw(graphics, 3, 64, 104, 0);
            sprites[32].draw(graphics, 25, 64, 48, 0);
            int x = 15;
            // Each bet sits at x = 15 + 33 * index, the same x the marker uses below.
            for (int bet = 0; bet < GameData.prices.length; bet++) {
                int palette;
                // Bets the player cannot afford are drawn with palette 1.
                if (cash < GameData.prices[bet]) {
                    palette = 1;
                } else {
                    palette = 0;
                }
                sprites[30].palette = palette;
                sprites[30].draw(graphics, bet, x, 65, 0);
                x += 33;
            }
            sprites[32].draw(graphics, 0, 64, 101, 0);
            drawSoftKeys(Strings.get(2), Strings.get(1));
            restoreGraphics();
            menuDirty[menuDepth] = false;
        }
        drawBackgroundImage();
        fonts[1].palette = 1;
        fonts[0].palette = 1;
        drawString(formatMoney(GameData.prices[selectedItems[menuDepth]]), 1, 64, 104, Graphics.TOP | Graphics.HCENTER);
        sprites[32].draw(graphics, 26, 33 * selectedItems[menuDepth] + 15, 48, 0);
        drawCursor(false, 22, 104, true);
        drawCursor(true, 106, 104, true);
        if (handleMenuKeys(0, GameData.prices.length, 13, 14, true)) {
            saveState[3] = (byte) selectedItems[menuDepth];
            cash -= GameData.prices[selectedItems[menuDepth]];
            // Status 1 is the blinking new event; the first bet on it turns it into 2.
            if (cellStates[area][event] == 1) {
                cellStates[area][event] = 2;
            }
            pushMenu(0);
        }
        // skip over bets the player cannot afford
        if ((keyStates[13] < 0 || keyStates[5] < 0) && cash >= GameData.prices[selectedItems[menuDepth]]) {
            int previous;
            // Adding length - 1 instead of subtracting 1 keeps Java's remainder non-negative. The
            // walk stops when it returns to the start, so the selection stays put if nothing else
            // is affordable. With four prices and selection 0 it checks 3, 2, then 1.
            for (int bet = selectedItems[menuDepth]; (previous = (bet + GameData.prices.length - 1) % GameData.prices.length) != selectedItems[menuDepth]; bet = previous) {
                if (cash >= GameData.prices[previous]) {
                    selectedItems[menuDepth] = previous;
                    menuDirty[menuDepth] = true;
                    break;
                }
            }
        } else if ((keyStates[14] < 0 || keyStates[7] < 0) && cash >= GameData.prices[selectedItems[menuDepth]]) {
            int next;
            for (int bet = selectedItems[menuDepth]; (next = (bet + 1) % GameData.prices.length) != selectedItems[menuDepth]; bet = next) {
                if (cash >= GameData.prices[next]) {
                    selectedItems[menuDepth] = next;
                    menuDirty[menuDepth] = true;
                    break;
                }
            }
        }
        if (keyStates[19] < 0) {
            popMenu();
        }
    }

    /**
     * The frame is rebuilt only on init or on a redraw request; the icons and text are redrawn on
     * every call.
     */
    private static void drawEventSelect(int selected) throws Exception {
        byte area = saveState[1];
        if (firstFrame || menuDirty[menuDepth]) {
            swapToBackBuffer();
            drawDetailPanel(graphics, Strings.get(165), 4, 12, 50, Strings.get(2), cellStates[area][selected] == 0 ? null : Strings.get(1), true, true);
            sprites[32].draw(graphics, 9, 64, 20, 0);
            // No item chosen (a negative index) falls back to item 1.
            byte item = saveState[4] < 0 ? 1 : saveState[4];
            int itemSprite = GameData.items[item][1];
            sprites[itemSprite].palette = 0;
            // The item picture is clipped to the top 138 rows.
            setClipRect(0, 0, 128, 138);
            sprites[itemSprite].draw(graphics, 0, 0, 155, 0);
            setClipRect(0, 0, 128, 160);
            menuDirty[menuDepth] = false;
            restoreGraphics();
        }
        // State 33 starts a fresh background instead of restoring the saved one.
        if (screenState == 33) {
            swapToBackBuffer();
        } else {
            drawBackgroundImage();
        }
        int x = 14;
        for (int eventIndex = 0; eventIndex < events[area].length; eventIndex++) {
            int type = events[area][eventIndex][0];
            Sprite sprite;
            int frame;
            // Status 0 is locked and shows frame 11 instead of the type icon.
            if (cellStates[area][eventIndex] == 0) {
                sprite = sprites[32];
                frame = 11;
            } else {
                int iconPalette;
                if (selected == eventIndex) {
                    iconPalette = 0;
                } else {
                    iconPalette = 1;
                }
                sprites[34].palette = iconPalette;
                sprite = sprites[34];
                frame = raceModeInfo[type][1];
            }
            sprite.draw(graphics, frame, x, 20, 0);
            if (selected == eventIndex) {
                sprites[32].draw(graphics, 10, x, 20, 0);
            }
            // Status 1 events blink a mark, 5 frames on and 5 off.
            if (cellStates[area][eventIndex] == 1 && frameCounter % 10 < 5) {
                sprites[32].draw(graphics, 27, x - 6, 36, 0);
            }
            x += 25;
        }
        int selectedType = events[area][selected][0];
        int titleId = cellStates[area][selected] == 0 ? 224 : raceModeInfo[selectedType][0];
        fonts[2].palette = 0;
        drawTextIndex(titleId, 2, 64, 48, Graphics.TOP | Graphics.HCENTER);
        // Details and the preview are drawn only for unlocked events outside state 33.
        if (cellStates[area][selected] != 0 && screenState != 33) {
            if (menuActive) {
                // track outline projected in perspective, rotating over time
                int prevX = 0;
                int prevY = 0;
                byte[] shape = trackShapes[saveState[1]][selectedItems[menuDepth]];
                for (int segment = 0; segment <= 32; segment++) {
                    // Shift binds looser than +, so this is (time step + segment) * 64. Thirty-two
                    // segments of 64 cover the 2048 table entries exactly once, and each 128 units
                    // of animTime turns the outline by 64 entries, a full turn every 4096 units.
                    int angle = (int) (animTime >> 7) + segment << 6;
                    // Segment 32 wraps back to point 0, so the last line closes the outline.
                    int point = segment & 0x1f;
                    // The low five bits are a radius in 12-bit fixed point where 12 maps to 1.0: a
                    // radius of 12 gives 4096.
                    int radius = ((shape[point] & 0x1f) << 12) / 12;
                    // The signed byte shifted right by 5 gives -4..3. Subtracting one and scaling
                    // gives steps of 512, e.g. top bits 2 become 512.
                    int height = (shape[point] >> 5) - 1 << 12 >> 3;
                    int sideOffset = radius * Strings.cosTable[angle & 0x7ff] >> 12;
                    // 512 is a quarter of the 2048-entry cosine table, so this reads the sine of
                    // the angle.
                    int depth = radius * Strings.cosTable[512 - angle & 0x7ff] >> 12;
                    int elevation = height + (depth >> 2);
                    // This is 2^26 divided by (depth + 8.0). A radius of at most 31/12 keeps the
                    // divisor above about 22000, so it never reaches zero; depth 0 gives 2048.
                    int perspective = 67108864 / (depth + 32768);
                    // At depth 0 a side offset of 4096 lands 8 pixels from x 90 (2048 * 4096 * 16
                    // >> 24).
                    int screenX = 90 + (perspective * sideOffset * 16 >> 12 >> 12);
                    int screenY = 90 - (perspective * elevation * 16 >> 12 >> 12);
                    if (segment > 0) {
                        // Nearer points are brighter, from half (2048) to full (4096); depth 0
                        // gives 2048 + 1024 = 3072.
                        int brightness = 2048 + (Math.min(Math.max(perspective * perspective << 1 >> 12, 0), 4096) * 2048 >> 12);
                        // Scales a base colour of 251, 210, 45 per channel by the brightness.
                        graphics.setColor((251 * brightness >> 12 << 16) + (210 * brightness >> 12 << 8) + (45 * brightness >> 12));
                        graphics.drawLine(prevX, prevY, screenX, screenY);
                        // The two offset copies make the outline two pixels thick.
                        graphics.drawLine(prevX, prevY + 1, screenX, screenY + 1);
                        graphics.drawLine(prevX + 1, prevY, screenX + 1, screenY);
                    }
                    prevX = screenX;
                    prevY = screenY;
                }
            }
            fonts[1].palette = 0;
            drawStringFlagged(new StringBuffer().append(events[area][selected][3]).append(Strings.get(221)).toString(), 1, 95, 105, Graphics.TOP | Graphics.HCENTER, false);
            if (bestResults[area][selected] != -1) {
                fonts[0].palette = 4;
                drawString(Strings.get(222), 0, 89, 117, Graphics.TOP | Graphics.HCENTER);
                fonts[0].palette = 0;
                String result = null;
                // Type 0 shows a medal name, type 1 a count, and types 2 to 5 a time; any other
                // type shows no result line.
                if (events[area][selected][0] == 0) {
                    result = Strings.get(263 + bestRanks[area][selected]);
                } else if (events[area][selected][0] != 4 && events[area][selected][0] != 3 && events[area][selected][0] != 2 && events[area][selected][0] != 5) {
                    if (events[area][selected][0] == 1) {
                        result = new StringBuffer().append("").append(bestResults[area][selected]).append(" ").append(Strings.get(266)).toString();
                    }
                } else {
                    // Flags 11 give minutes, seconds and hundredths.
                    result = formatTime(bestResults[area][selected], 11);
                }
                if (result != null) {
                    drawString(result, 0, 89, 129, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else {
            String lockedText = new StringBuffer().append(Strings.get(254)).append(levelForScore(unlockScores[area][selected])).toString();
            fonts[0].palette = 0;
            drawString(wrapText(lockedText, 0, 70), 0, 93, 80, Graphics.TOP | Graphics.HCENTER);
        }
        fonts[2].palette = 0;
        drawTextIndex(stageLayouts[area][1], 2, 80, 65, Graphics.TOP | Graphics.HCENTER);
        // A medal of -1 means none is drawn.
        if (bestRanks[area][selected] != -1) {
            int width = sprites[50].getFrameWidth(0);
            int offset;
            // The offset cycles over width + 20 ticks; the last 20 are held at 0, which gives a
            // pause.
            if ((offset = animTick % (width + 20)) >= width) {
                offset = 0;
            }
            sprites[50].palette = bestRanks[area][selected];
            sprites[50].draw(graphics, 0, offset, 124, 137, 0);
        }
    }

    // flags: 1 minutes, 2 seconds, 4 milliseconds, 8 hundredths, 16 tenths
    private static String formatTime(long millis, int flags) {
        // With flags 11 (1 + 2 + 8), 83450 becomes "01:23.45".
        int minutes = (int) (millis / 60000L);
        int seconds = (int) (millis % 60000L / 1000L);
        int totalSeconds = (int) (millis / 1000L);
        int totalHundredths = (int) millis / 10;
        int totalTenths = (int) millis / 100;
        int millisPart = (int) (millis % 1000L);
        int hundredthsPart = (int) (millis % 1000L) / 10;
        int tenthsPart = (int) (millis % 1000L) / 100;
        String text = "";
        StringBuffer buffer;
        // Flags 0 prints the raw millisecond count.
        if (flags == 0) {
            buffer = new StringBuffer().append(text).append(millis);
        } else {
            if ((flags & 1) != 0) {
                text = new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).toString();
            }
            if ((flags & 2) != 0) {
                StringBuffer part;
                int value;
                // Without minutes the seconds are the total, e.g. 83450 gives "83".
                if ((flags & 1) != 0) {
                    part = new StringBuffer().append(text).append(":").append(seconds < 10 ? "0" : "");
                    value = seconds;
                } else {
                    part = new StringBuffer().append("");
                    value = totalSeconds;
                }
                text = part.append(value).toString();
            }
            StringBuffer part;
            int value;
            if ((flags & 4) != 0) {
                // Milliseconds without seconds print the whole count and drop any minutes text.
                if ((flags & 2) == 0) {
                    buffer = new StringBuffer().append("").append(millis);
                } else {
                    part = new StringBuffer().append(text).append(".").append(millisPart < 10 ? "00" : millisPart < 100 ? "0" : "");
                    value = millisPart;
                    buffer = part.append(value);
                }
            } else {
                if ((flags & 8) != 0) {
                    if ((flags & 2) != 0) {
                        part = new StringBuffer().append(text).append(".").append(hundredthsPart < 10 ? "0" : "");
                        value = hundredthsPart;
                    } else {
                        part = new StringBuffer().append("");
                        value = totalHundredths;
                    }
                } else {
                    // With no fraction flag the result has no decimal part.
                    if ((flags & 0x10) == 0) {
                        return text;
                    }
                    if ((flags & 2) != 0) {
                        part = new StringBuffer().append(text).append(".");
                        value = tenthsPart;
                    } else {
                        part = new StringBuffer().append("");
                        value = totalTenths;
                    }
                }
                buffer = part.append(value);
            }
        }
        return buffer.toString();
    }

    // groups the digits in threes and appends the currency sign
    private static String formatMoney(int amount) {
        // For example, 1234567 becomes "1 234 567 $".
        String sign = amount < 0 ? "-" : "";
        int abs = Math.abs(amount);
        String digits = "";
        int rest = abs;
        int count = 0;
        // Each pass peels the lowest digit; the leading digits stay in rest and are printed first.
        while (rest >= 10) {
            int digit = rest % 10;
            digits = new StringBuffer().append(digit).append(count % 3 == 0 && rest != abs ? " " : "").append(digits).toString();
            rest /= 10;
            count++;
        }
        return new StringBuffer().append(sign).append(rest).append(count % 3 == 0 && rest != abs ? " " : "").append(digits)
                .append(" $").toString();
    }

    /**
     * Prize rows count up in order, then the total and the continue prompt appear.
     */
    private static void updateResults() throws Exception {
        if (firstFrame) {
            listScroll = 0;
            listEndReached = false;
            levelUpTimer = 0L;
            listRows[0][0] = 0;
            // Each row's shown value starts at 0, and its target comes from raceStats through
            // resultRows[row][2].
            for (int row = 1; row < resultRows.length; row++) {
                listRows[row][0] = 0;
                listRows[row][1] = raceStats[resultRows[row][2]];
            }
            swapToBackBuffer();
            drawDetailPanel(graphics, Strings.get(172), 16, 12, 40, null, Strings.get(0), false, false);
            int titleId = 262;
            if (raceWon) {
                titleId = 261;
                // No placing is shown for modes 1, 4 and 5. Places 1 and 2 use palette 0, the rest
                // palette 1.
                if (raceMode != 4 && raceMode != 5 && raceMode != 1) {
                    int place = raceRank;
                    int palette = 1;
                    if (place == 1 || place == 2) {
                        palette = 0;
                    }
                    fonts[2].palette = palette;
                    drawTextIndex(298 + place, 2, 126, 29, Graphics.TOP | Graphics.RIGHT);
                }
            }
            fonts[2].palette = 2;
            drawString(Strings.get(titleId), 2, 2, 24, Graphics.TOP | Graphics.LEFT);
            restoreGraphics();
        }
        drawBackgroundImage();
        fonts[1].palette = 0;
        fonts[2].palette = 3;
        // Row 9 is shown only in mode 5 after a win.
        int rowCount = raceMode == 5 ? 10 : 9;
        for (int row = 0; row < 10; row++) {
            if (row != 9 || raceMode == 5 && raceWon) {
                // Nine rows are visible, 10 pixels apart.
                if (row >= listScroll && row - listScroll < 9) {
                    drawTextFlagged(302 + row, 1, 3, 50 + (row - listScroll) * 10, Graphics.TOP | Graphics.LEFT, false);
                    drawString(new StringBuffer().append(listRows[row][0]).append("$").toString(), 2, 125, 50 + (row - listScroll) * 10, Graphics.TOP | Graphics.RIGHT);
                }
                // While counting, the list scrolls by one row when counting reaches the ninth
                // visible slot. The scroll is capped at rowCount - 9, so 0 or 1.
                if (row - listScroll >= 8 && !listEndReached) {
                    listScroll++;
                    if (listScroll > rowCount - 9) {
                        listScroll = rowCount - 9;
                    }
                    if (row != rowCount - 1) {
                        break;
                    }
                }
                // rows count up one after another
                if (!advance(listRows[row], listRows[row][1] / 20)) {
                    break;
                }
            }
            // Reaching index 9 means no earlier row stopped the loop.
            if (row == 9) {
                listEndReached = true;
            }
        }
        if (listEndReached) {
            fonts[2].palette = 2;
            drawString(Strings.get(228), 2, 5, 144, Graphics.TOP | Graphics.LEFT);
            drawString(formatMoney(raceMoney), 2, 123, 144, Graphics.TOP | Graphics.RIGHT);
        }
        if (listEndReached) {
            if (keyStates[11] >= 0 && keyStates[3] >= 0) {
                if (keyStates[12] < 0 || keyStates[9] < 0) {
                    listScroll++;
                    if (listScroll > rowCount - 9) {
                        listScroll = rowCount - 9;
                    }
                }
            } else if (listScroll > 0) {
                listScroll--;
            }
            if (listScroll > 0) {
                sprites[46].draw(graphics, 6, 64, 43, 2);
            }
            if (listScroll + 9 < rowCount) {
                sprites[46].draw(graphics, 6, 64, 143, 0);
            }
        }
        // The first press skips the count-up; a press after that leaves the screen.
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            if (listEndReached) {
                addRaceExperience();
                // State 36 shows new unlocks; otherwise state 37 starts with the unlock counters
                // cleared.
                if (experienceGain > 0) {
                    // 36's level-up banner is for a level that this gain passes, which its bar
                    // sets as it fills; what an earlier level-up or the boot left is cleared.
                    showLevelUp = false;
                    setScreen(36);
                    return;
                }
                setScreen(37);
                menuPage = 0;
                menuScroll = 0;
                return;
            }
            // skip the count-up and show the final values
            for (int row = 0; row < listRows.length; row++) {
                advance(listRows[row], 0);
            }
            listEndReached = true;
        }
    }


    private static void updateExperience() throws Exception {
        int iconOffsetX = saveState[4] == 2 ? 35 : 0;
        if (firstFrame || levelUp) {
            levelUp = false;
            swapToBackBuffer();
            levelUpTimer = 0;
            scrollY = 0;
            animating = true;

            drawDetailPanel(graphics, Strings.get(172), 16, 12, 50, null, Strings.get(0), false, true);

            if (saveState[4] != 2) {
                if (raceMode != 4 && raceMode != 5 && raceMode != 1) {
                    int rank = raceRank;
                    int palette = 1;
                    if (rank == 1 || rank == 2) {
                        palette = 0;
                    }
                    fonts[2].palette = palette;
                    drawTextIndex(298 + rank, 2, 126, 29, Graphics.TOP | Graphics.RIGHT);
                }
                fonts[1].palette = 0;
                drawString(Strings.get(261), 1, 2, 24, Graphics.TOP | Graphics.LEFT);
            } else {
                fonts[0].palette = 0;
                String content = wrapText(Strings.getLong(287), 0, 128);
                measureString(content, 0, 64, 25, Graphics.TOP | Graphics.HCENTER);
                setClipRect(0, 0, 128, 138);
                sprites[52].palette = 0;
                sprites[52].draw(graphics, 0, scrollY, 152, 0);

                setClipRect(0, 0, 128, 160);
            }

            fonts[1].palette = 0;
            drawTextIndex(285, 1, iconOffsetX == 0 ? 64 : 126, 64, Graphics.TOP | (iconOffsetX == 0 ? Graphics.HCENTER : Graphics.RIGHT));

            // score digits; the hundreds digit is only drawn when non-zero
            int hundreds = experienceGain / 100;
            // Digits are drawn as frame 135 + digit of fonts[2]. For example, 347 gives 3, 4 and
            // 7.
            int tens = (experienceGain % 100) / 10;
            int ones = experienceGain % 10;

            int hundredsWidth = fonts[2].getFrameWidth(135 + hundreds);
            int tensWidth = fonts[2].getFrameWidth(135 + tens);
            int onesWidth = fonts[2].getFrameWidth(135 + ones);

            fonts[2].palette = 1;

            int digitsX;

            if (hundreds > 0) {
                // Centres the three digits plus two 2-pixel gaps. With three 6-pixel digits: (128
                // - 22) >> 1 = 53, plus iconOffsetX.
                digitsX = ((128 - (hundredsWidth + tensWidth + onesWidth + 4)) >> 1) + iconOffsetX;
                fonts[2].draw(graphics, 135 + hundreds, digitsX, 76, 0);
            } else {
                digitsX = ((128 - (tensWidth + onesWidth + 2)) >> 1) + iconOffsetX;
                // -2 cancels the +2 gap below, so the tens digit starts exactly at digitsX when
                // the hundreds digit is skipped.
                hundredsWidth = -2;
            }
            int tensX = digitsX + hundredsWidth + 2;
            int onesX = tensX + tensWidth + 2;
            fonts[2].draw(graphics, 135 + tens, tensX, 76, 0);
            fonts[2].draw(graphics, 135 + ones, onesX, 76, 0);
            drawString("+", 2, digitsX - 2, 80, Graphics.TOP | Graphics.RIGHT);
            restoreGraphics();
        }

        drawBackgroundImage();

        // Clamped to 29 so the upper threshold index stays bounded. currentLevel must be at least
        // 1, because levelClamped - 1 is used as an index.
        int levelClamped = currentLevel < levelScoreThresholds.length ? currentLevel : levelScoreThresholds.length - 1;
        // Bar fill target in pixels, as the fraction of the way from the previous threshold to the
        // next. With thresholds 60 and 100 and experience 80: 128 * 20 / 40 = 64.
        int targetWidth = 128 * (experience - levelScoreThresholds[levelClamped - 1]) / (levelScoreThresholds[levelClamped] - levelScoreThresholds[levelClamped - 1]);
        graphics.setColor(0x74929A);
        graphics.fillRect(0, 138, 128, 4);
        graphics.setColor(0x000000);
        graphics.fillRect(1, 139, 126, 2);
        graphics.setColor(0x64DEE8);
        graphics.fillRect(1, 139, experienceBarWidth - 2, 2);

        // The spark marks the bar tip only while the bar is still growing.
        if (experienceBarWidth < targetWidth && animating) {
            int frameCount = sprites[32].getFrameCount(0);
            sprites[32].draw(graphics, 0, animTick % frameCount, experienceBarWidth, 139, 0);
        }

        // Tick marks at x 21, 42, 63, 84 and 105 split the bar into six.
        for (int i = 1; i < 6; i++) {
            graphics.setColor(0x74929A);
            graphics.fillRect(i * 21, 139, 1, 2);
        }

        fonts[0].palette = 0;
        int progress = levelScoreThresholds[levelClamped - 1] + levelProgress;
        int max = levelScoreThresholds[levelClamped];
        measureString(Strings.get(285) + ":\n" + progress + "/" + max, 0, 126, 130, Graphics.BOTTOM | Graphics.RIGHT);

        if (animating) {
            if (advanceProgress()) {
                if (showLevelUp) {
                    animating = false;
                    // levelUpTimer is the level-up banner countdown. frameStep is
                    // subtracted from it each frame, and any negative value ends the screen.
                    levelUpTimer = 12288L;
                }
            }
        } else if (levelUpTimer > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 48, 128, 56);

            fonts[1].palette = 0;
            drawTextIndex(286, 1, 64, 56, Graphics.TOP | Graphics.HCENTER);
            // Two-digit levels place the tens digit ending at x 62 and the ones digit from x 66,
            // around the centre.
            if (currentLevel >= 10) {
                int digitFrame = 135 + currentLevel / 10;
                int digitWidth = fonts[2].getFrameWidth(digitFrame);
                int digitX = 64 - digitWidth - 2;
                fonts[2].draw(graphics, digitFrame, digitX, 68, 0);
                int onesFrame = 135 + currentLevel % 10;
                fonts[2].draw(graphics, onesFrame, 66, 68, 0);
            } else {
                int digitFrame = 135 + currentLevel;
                int digitWidth = fonts[2].getFrameWidth(digitFrame);
                int digitX = (128 - digitWidth) >> 1;
                fonts[2].draw(graphics, digitFrame, digitX, 68, 0);
            }
            levelUpTimer -= frameStep;
            // Forces an exact zero to -1. At 0 neither the banner branch (> 0) nor the exit check
            // (< 0) would run, and the screen would never leave.
            if (levelUpTimer == 0) {
                levelUpTimer = -1;
            }
        }

        // Confirm completes the progress at once. If the banner applies it is shown, and a second
        // press during the banner exits.
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            updateLevel();
            advanceProgress();
            if (animating || (saveState[4] == 2 && scrollY < -7)) {
                scrollY = -7;

                animating = false;
                levelUpTimer = showLevelUp ? 12288L : -1;
            } else if (levelUpTimer > 0) {
                levelUpTimer = -1;
            }
        }
        // Unlocks are checked before saving so the save includes them. Menu paging is reset for
        // the next screen.
        if (levelUpTimer < 0) {
            checkUnlocks();

            saveGame();

            setScreen(37);
            menuPage = 0;
            menuScroll = 0;
        }
    }

    private static void showMainMenu() throws Exception {
        if (Strings.soundStates[0] < 7) {
            Strings.initSound();
        }
        setScreen(16);

        if (demoMode) {
            return;
        }
        // 25 when the feature is supported and enabled, 24 when only supported, otherwise 0.
        enterMenu(Unlocks.isFirstUnlocked() && Unlocks.isSecondUnlocked() ? 25 : Unlocks.isFirstUnlocked() ? 24 : 0);
        pushMenu(1);
    }

    private static void updateUnlockPages() throws Exception {

        if (eventQueue == null) {
            showMainMenu();
            return;
        }
        // An empty page is skipped by advancing one page per frame. Page 4 is the last, so running
        // out there returns to the main menu.
        if (eventQueue[menuPage] == null) {
            if (menuPage == 4) {
                showMainMenu();
                return;
            }

            menuPage++;
            menuScroll = 0;
            return;
        }

        drawDetailPanel(graphics, Strings.get(245), 16, 12, 50, null, Strings.get(183), false, true);

        fonts[2].palette = 0;
        drawString(Strings.get(255), 2, 64, 25, Graphics.TOP | Graphics.HCENTER);
        String pageHeading = wrapText(Strings.get(256 + menuPage), 2, 128);
        measureString(pageHeading, 2, 64, 40, Graphics.TOP | Graphics.HCENTER);

        String title = null;
        int titleX = 0;
        int titleY = 0;
        int titleAnchor = 0;
        int bank = 0;
        int frame = 0;
        int imgW = 0;
        int imgX = 0;
        int imgY = 0;
        int visibleCount = 0;
        int entryCount = 0;
        for (int i = 0; i < eventQueue[menuPage].length; i++) {
            // -1 ends a page's row list early.
            if (eventQueue[menuPage][i] == -1) {
                break;
            }
            // only three rows are visible at a time
            if (i >= menuScroll && i < menuScroll + 3) {
                Image img = null;
                // Each row entry packs a category in the high 16 bits and a row in the low 16.
                // 0x00030002 gives category 3, row 2.
                int cat = eventQueue[menuPage][i] >> 16;
                int row = eventQueue[menuPage][i] & 0xFFFF;
                if (menuPage == 0) {
                    titleX = 64;
                    img = stageImages[row];
                    title = Strings.get(stageLayouts[row][1]);
                    titleY = 60;
                    titleAnchor = Graphics.TOP | Graphics.HCENTER;
                    if (img != null) {
                        imgW = img.getWidth();
                    }
                    imgX = 128 - imgW;
                    imgX >>= 1;
                    imgY = 76;
                } else if (menuPage == 1) {
                    titleX = 40;
                    title = Strings.get(stageLayouts[cat][1]) + "\n" + Strings.get(raceModeInfo[row][0]);
                    titleY = 60 + visibleCount * 24;
                    titleAnchor = Graphics.TOP | Graphics.LEFT;
                    bank = 34;
                    frame = raceModeInfo[row][1];
                    imgX = 20;

                    imgY = titleY - 1;
                } else if (menuPage == 2) {
                    titleX = 64;
                    title = Strings.get(carTable[row][3]);
                    titleY = 55;
                    titleAnchor = Graphics.TOP | Graphics.HCENTER;
                    bank = carTable[row][2];
                    frame = 0;
                    imgX = 64;
                    imgY = 160 - 50;
                } else if (menuPage == 3) {
                    titleX = 40;
                    title = Strings.get(groupNameIds[cat]) + "\n" + Strings.get(partNameIds[cat][row]) + " " + row;
                    titleY = 60 + visibleCount * 24;
                    titleAnchor = Graphics.TOP | Graphics.LEFT;
                    bank = 34;
                    frame = groupIconFrames[cat];
                    imgX = 20;

                    imgY = titleY + 0;
                } else if (menuPage == 4) {
                    titleX = 64;
                    title = Strings.get(GameData.items[row][0]);
                    titleY = 55;
                    titleAnchor = Graphics.TOP | Graphics.HCENTER;
                    bank = GameData.items[row][1];
                    frame = 0;

                    imgW = sprites[bank].getFrameWidth(0);
                    imgX = 128 - imgW;
                    imgX >>= 1;
                    imgY = 160;
                }
                fonts[1].palette = 0;
                // titleX is the x position, titleY the y position and titleAnchor the anchor. Pages
                // 1 and 3 stack visible rows 24 pixels apart from y 60.
                drawString(title, 1, titleX, titleY, titleAnchor);
                setClipRect(0, 0, 128, 160);
                if (img != null) {
                    graphics.drawImage(img, imgX, imgY, 0);
                } else {
                    // Sprites are clipped to y 138 so they stop above the bottom bar.
                    setClipRect(0, 0, 128, 138);
                    sprites[bank].draw(graphics, frame, imgX, imgY, 0);
                }
                setClipRect(0, 0, 128, 160);
                visibleCount++;
            }
            // entryCount counts every entry up to the terminator, not just the visible ones, so it
            // bounds scrolling.
            entryCount++;
        }

        if (menuScroll > 0) {
            sprites[46].draw(graphics, 6, 64, 54, 2);
        }
        if (menuScroll + 3 < entryCount) {
            sprites[46].draw(graphics, 6, 64, 137, 0);
        }

        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            if (menuPage == 4) {
                showMainMenu();
            } else {
                menuPage++;
                menuScroll = 0;
            }
        }
        // Scrolling keeps menuScroll within 0..entryCount - 3, which keeps three rows on screen.
        if (keyStates[11] < 0 || keyStates[3] < 0) {
            if (menuScroll > 0) {
                menuScroll--;
            }
        } else if (keyStates[12] < 0 || keyStates[9] < 0) {
            if (menuScroll + 3 < entryCount) {
                menuScroll++;
            }
        }
    }

    private static void handleNameInput() throws Exception {
        if (firstFrame) {
            tapKey = -1;
            tapLetter = -1;
            tapTimer = 0;

            // Only shows the entry screen when there is no name yet. With a name already set it
            // leaves at once, pushing menu 0 from screen 16 and popping otherwise.
            if (driverName == null || driverName.length() <= 0) {
                driverName = new String();
                swapToBackBuffer();
                sprites[32].draw(graphics, 12, 64, 0, 0);

                fonts[1].palette = 0;
                drawString(Strings.get(170), 1, 64, 45, Graphics.TOP | Graphics.HCENTER);

                sprites[32].draw(graphics, 28, 64, 60, 0);

                fonts[1].palette = 0;
                String content = wrapText(Strings.get(297), 1, 118);
                measureString(content, 1, 64, 96, Graphics.TOP | Graphics.HCENTER);
                restoreGraphics();
            } else {
                if (previousScreen == 16) {
                    pushMenu(0);
                } else {
                    popMenu();
                }
                return;
            }
        }

        drawBackgroundImage();

        if (driverName.length() > 0) {
            fonts[1].measureRange(driverName, 0, driverName.length());
            fonts[1].palette = 0;
            int nameX = (128 - Sprite.textWidth) >> 1;
            String withoutLast = driverName.substring(0, driverName.length() - 1);
            // the letter still being chosen blinks
            if (tapTimer > 0 && (frameCounter % 10) < 5) {
                if (withoutLast.length() > 0) {
                    drawString(withoutLast, 2, nameX, 58, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                drawString(driverName, 2, nameX, 58, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawSoftKeys(Strings.get(2), driverName.length() > 0 ? Strings.get(1) : null);

        if (tapTimer > 0) {
            tapTimer--;
        }

        // A failed save is ignored so the menu still advances.
        if (keyStates[18] < 0 && driverName.length() > 0) {
            try {
                saveGame();
            } catch (Exception ex) {
            }
            pushMenu(0);
        }

        // multi-tap entry: pressing the same key again in time cycles through its letters
        for (int i = 0; i < keyChars.length; i++) {
            if (keyStates[2 + i] < 0) {
                // Same key again while the timer runs: the last letter is replaced by the next one
                // in that key's set, wrapping around. At 8 characters a different key changes
                // nothing, so the name never exceeds 8.
                if (i == tapKey && tapTimer > 0) {
                    tapLetter = (tapLetter + 1) % keyChars[tapKey].length;
                    driverName = driverName.substring(0, driverName.length() - 1);
                } else if (driverName.length() < 8) {
                    tapKey = i;
                    tapLetter = 0;
                }
                if (driverName.length() < 8) {
                    driverName = driverName + keyChars[tapKey][tapLetter];
                    tapTimer = 27;
                }
                // Only the first pressed key is handled each frame.
                break;
            }
        }

        // Deletes the last character unless key 5 is also held. The timer is cleared so the next
        // press starts a new letter.
        if (keyStates[13] < 0 && keyStates[5] >= 0 && driverName.length() > 0) {
            driverName = driverName.substring(0, driverName.length() - 1);
            tapTimer = 0;
        }

        if (keyStates[19] < 0) {
            popMenu();
            // Clearing the name means the next visit starts entry from scratch.
            driverName = null;
        }
    }

    private static void resetParticle(int i) {
        spriteIds[i] = (short) Strings.random(0, 2);
        spriteX[i] = Strings.random(-(roadHalfWidth + 300), (roadHalfWidth + 300));
        spriteY[i] = Strings.random(0, 1024);
        frameIndex[i] = 0;
    }

    private static void spawnParticle(int i) {
        if (effectMode == 1) {
            particleX[i] = Strings.random(-800, 800);
            particleY[i] = Strings.random(120, 1400);
            // horizontal drift is never zero
            particleVelX[i] = 0;
            while (particleVelX[i] == 0) {
                particleVelX[i] = (byte) Strings.random(-2, 2);
            }
            particleVelY[i] = (byte) Strings.random(1, 4);
            particleColorIndex[i] = (byte) Strings.random(0, dotColors.length - 1);
        } else if (effectMode == 2) {
            int k = 1;
            if (player.speed > 341333) {
                k = 3;
            } else if (player.speed > 227555) {
                k = 2;
            }

            particleX[i] = Strings.random(0, 128);
            particleY[i] = Strings.random(-100, 20);
            int shift = particleX[i] - 64;
            // Streaks fan out from the centre, faster at higher speed. x = 128 with k = 3 gives 64
            // * 3 / 42 = 4, and x = 0 gives -4.
            particleVelX[i] = (byte) (shift * k / 42);
            particleVelY[i] = 13;
            particleColorIndex[i] = (byte) Strings.random(0, streakColors.length - 1);
        }
    }

    private static void spawnParticleGroup(int group) {
        // Starts are multiples of 15 below 135, so indices stay within 0..134. effectDensity / 4
        // of each 15-slot group is filled: 4 gives 15, 2 gives 7, 1 gives 3.
        int start = ((group + groupOffset) * 15) % 135;

        for (int i = 0; i < 15; i++) {
            if (i < effectDensity * 15 / 4) {
                spawnParticle(start + i);
            }
        }
    }

    private static void initParticles() {
        effectMode = 0;
        effectNode = cameraSegment;
        lastEffectNode = cameraSegment;
        groupOffset = 0;

        for (int i = 0; i < 10; i++) {
            spawnParticleGroup(i);
        }

        for (int i = 0; i < spriteIds.length; i++) {
            resetParticle(i);
        }
    }

    private static void updateEffect(boolean update) {
        if (!update) {
            return;
        }

        effectNode = cameraSegment;
        // groupOffset rotates 0..9 once per change of cameraSegment, and the group at that
        // offset is refilled.
        if (effectNode != lastEffectNode) {
            groupOffset++;
            groupOffset %= 10;
            lastEffectNode = effectNode;
            spawnParticleGroup(9);
        }
        effectMode = 0;

        int levelId = demoMode ? demoArea : saveState[1];
        int trackBlock = stageLayouts[levelId][0];
        // Level type 3 always uses the dot effect at full density, skipping the path lookup.
        if (trackBlock == 3) {
            effectMode = 1;
            effectDensity = 4;
            return;
        }

        if (player.lap > 0 && player.lap <= lapCount) {
            // Position folded into one linear coordinate, lap * nodeCount + segment. Path points are
            // stored as triples, with the first value the one interpolated.
            int playerPos = player.lap * nodeCount + (player.segment);

            // interpolate the track value between the two path points around the player
            for (int i = 0; i < pathCount - 1; i++) {
                int startValue = pathPoints[3 * i + 0];
                int py1 = pathPoints[3 * i + 1];
                int pz1 = pathPoints[3 * i + 2];
                int startPos = py1 * nodeCount + pz1;
                int endValue = pathPoints[3 * (i + 1) + 0];
                int py2 = pathPoints[3 * (i + 1) + 1];
                int pz2 = pathPoints[3 * (i + 1) + 2];
                int endPos = py2 * nodeCount + pz2;

                if (playerPos >= startPos && playerPos <= endPos) {
                    // Linear interpolation. With startPos 0, endPos 100, startValue 100, endValue
                    // 200 and playerPos 50, the value is 150.
                    effectLevel = (playerPos - startPos) * (endValue - startValue) / (endPos - startPos) + startValue;
                    if (effectLevel >= 140) {
                        Strings.random(0, 100);
                    }
                    // 155 and above enables streaks, and 200 and above makes them denser.
                    if (effectLevel >= 155) {
                        effectMode = 2;

                        if (effectLevel >= 200) {
                            effectDensity = Strings.random(3, 4);
                        } else {
                            effectDensity = Strings.random(1, 2);
                        }
                    } else {
                        effectMode = 0;
                    }
                    break;
                }
            }
        }
        // effectDensity indexes the limit tables, so it must stay a valid index for them.
        particleLimit = GameData.particleLimits[effectDensity];
        maxSprites = GameData.spriteLimits[effectDensity];
    }

    private static void drawEffect(Graphics g, boolean update) {
        if (effectMode == 0 || effectDensity == 0) {
            return;
        }
        clipToPlayArea();

        if (effectMode == 1) {
            int dotSize = 5;
            for (int i = 0; i < 10; i++) {
                // dots get one pixel smaller every two segments, never below one
                if (i % 2 == 0) {
                    if (--dotSize <= 0) {
                        dotSize = 1;
                    }
                }
                int segment = slotNodes[i];
                int layer = slotCamZ[i];
                int y1 = slotScale[i];
                int x1 = slotScreenX[i];
                int y2 = slotScreenWidth[i];
                // Segments whose palette byte has both top bits set get no dots.
                if ((nodeFlags[segment] & 0xC0) != 0xC0) {
                    int start = ((i + groupOffset) * 15) % 135;
                    for (int j = 0; j < 15; j++) {
                        int index = start + j;
                        int midX = x1 + (y2 >> 1);
                        // Positions are fixed-point with 12 fractional bits, so >> 12 converts
                        // back to pixels.
                        int x2 = (x1 + roadHalfWidth + laneWidth + particleX[index] * y1) >> 12;
                        int dx = midX + x2;
                        // Dots that fall to y 0 or leave the screen are respawned, but only within
                        // the current density. Slots beyond it are skipped.
                        if (particleY[index] <= 0 || dx <= 0 || dx >= 128) {
                            if (j >= effectDensity * 15 / 4) {
                                continue;
                            }
                            spawnParticle(index);
                            x2 = (x1 + roadHalfWidth + laneWidth + particleX[index] * y1) >> 12;
                            dx = midX + x2;
                        }
                        int y3 = layer + particleY[index] + eyeHeight;
                        int y4 = (y3 * y1) >> 12;
                        int dy = horizonScreenY - y4;
                        if (update) {
                            if (!(effectMode == 2 && player.speed > 50)) {
                                particleX[index] += particleVelX[index] * 5;
                            }
                            particleY[index] -= particleVelY[index] * 5;
                        }
                        // Dots landing exactly on the segment centre or the horizon are not drawn,
                        // nor off-screen ones.
                        if (dx != x1 + (y2 >> 1) && dy != horizonScreenY && dx >= 0 && dy >= 0 && dx <= 128 && dy <= 160) {
                            g.setColor(dotColors[particleColorIndex[index]]);
                            g.fillRect(dx, dy, dotSize, dotSize);
                        }
                    }
                }
            }
        } else if (effectMode == 2) {
            // The streak effect is suppressed when the first segment's palette byte has both top
            // bits set.
            if ((nodeFlags[slotNodes[0]] & 0xC0) == 0xC0) {
                return;
            }

            for (int i = 0; i < particleLimit; i++) {
                if (i < particleLimit && particleY[i] > 20) {
                    g.setColor(streakColors[particleColorIndex[i]]);
                    int streakLength = Strings.random(15, 20) - particleVelX[i];
                    g.drawLine(particleX[i], particleY[i], particleX[i] + particleVelX[i], particleY[i] + streakLength);
                }

                if (update) {
                    particleX[i] += particleVelX[i];
                    // Streaks accelerate downwards by 2 each frame and respawn once off the sides
                    // or below y 140.
                    particleVelY[i] += 2;
                    particleY[i] += particleVelY[i];
                    if (particleX[i] < 0 || particleX[i] > 128 || particleY[i] > 140) {
                        spawnParticle(i);
                    }
                }
                if (i < maxSprites) {
                    int index = spriteIds[i];
                    int z1 = (slotDirY[index] * spriteY[i]) >> 12;
                    int z2 = z1 + slotCamY[index];
                    // project onto the screen only when in front of the camera
                    if (z2 > 0) {
                        int x1 = ((slotDirX[index] * spriteY[i]) >> 12) + spriteX[i] + slotCamX[index];
                        int x2 = x1 * focalLength / z2;
                        int x3 = x2 + 64;
                        int y1 = ((slotDirZ[index] * spriteY[i]) >> 12) + slotCamZ[index];
                        int y2 = y1 * focalLength / z2;
                        int y3 = horizonScreenY - y2;
                        Vehicle.effectSprite.draw(graphics, 2, frameIndex[i], x3, y3, 0);
                        if (update) {
                            frameIndex[i]++;
                            // Each sprite shows frames 0 and 1, then is re-placed at random.
                            if (frameIndex[i] == 2) {
                                resetParticle(i);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * One frame of the screen state machine. In several states screenStep serves as a step counter
     * within the state. frameStep is set first and is the step every timer below uses; case 47 may
     * cut it for slow motion.
     */
    private static void updateScreen() throws Exception
    {
        // duration of the last frame in 4.12 fixed point; a reset frame uses a fixed 1/15 s step
        frameStep = forceReset ? 4096/15 : (frameDelta << 12) / 1000;

        // States 47 and up are in-race. Pausing stores the state in pausedScreen so that case 42 can
        // return to it.
        if(screenState >= 47 && (forceReset || keyStates[18] < 0))
        {
            Strings.stopSound(0);
            pausedScreen = screenState;
            setScreen(43);
            clearKeys();
        }

        switch (screenState) {
            case 0:
                // screenStep is a step counter here. It clears the screen and starts sound, then
                // syncs saved data, then waits for sound channel 0 to stop.
                if(screenStep == 0)
                {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0,0,128,160);

                    if(Strings.soundStates[0] < 7)
                        Strings.initSound();
                    screenStep++;
                } else if (screenStep == 1)
                {
                    saveGame();
                    screenStep++;
                } else if (screenStep == 2)
                {
                    if(!Strings.isPlaying(0))
                        screenStep++;
                } else if(!loadDone)
                {
                    setScreen(-1);
                }
                break;
            case 1:
                graphics.setColor(0x000000);
                graphics.fillRect(0,0,128,160);

                // Loading runs only when screenStep is 1, so the pass before it shows just the
                // black fill.
                if(screenStep == 1)
                {
                    initGame();
                    Strings.openPack("/4");
                    logo = Strings.loadImage(0);
                    Strings.closePack();
                    logoTimer = 0;
                    setScreen(2);
                }
                screenStep++;
                break;
            case 2:
                setClipRect(0, 0, 128, 160);
                graphics.setColor(0xFFFFFF);
                fillClipped(0, 0, 128, 160);

                // Subtraction binds before >>, so a 100-pixel-wide logo is placed at x 14.
                graphics.drawImage(logo, 128 - logo.getWidth() >> 1, 160 - logo.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);

                // one loading step per frame while the logo is shown
                switch(loadProgress)
                {
                    case 1:
                        Device.init(GameMIDlet.instance, GameMIDlet.display, 128, 160);
                        restoreProgress();
                        break;
                    case 2:
                        // Each pack stays open until the step that closes it, so these steps must
                        // keep their order. /1 serves steps 3 and 4, /3 serves step 6, and /5
                        // serves steps 9 to 11.
                        Strings.openPack("/1");
                        break;
                    case 3:
                        Strings.loadSounds(0,-1,-1);
                        break;
                    case 4:
                        initTables();
                        Strings.closePack();
                        break;
                    case 5:
                        Strings.openPack("/3");
                        break;
                    case 6:
                        Strings.loadTextPack(2);
                        Strings.closePack();
                        break;
                    case 7:
                        bufferImage = Image.createImage(128, 160);
                        bufferGraphics = bufferImage.getGraphics();
                        break;
                    case 8:
                        Strings.openPack("/5");
                        break;
                    case 9:
                        loadSprite(0, 0);
                        fonts[0].loadPage(0, 0, -1, -1);
                        fonts[0].release();
                        break;
                    case 10:
                        loadSprite(2, 2);
                        fonts[2].loadPage(2, 0, -1, -1);
                        fonts[2].loadPage(0, 0, -1, -1);
                        fonts[2].release();
                        break;
                    case 11:
                        loadLevelBackground();
                        break;
                    default:
                        break;
                }

                logoTimer += frameStep;

                if(loadProgress <= 13)
                    loadProgress++;
                else
                {
                    // loadProgress stops after 14. The logo then stays until logoTimer passes 8192, 2
                    // s after case 1 set it to 0.
                    if(logoTimer > 8192)
                    {
                        languageIndex = 0;
                        // Language 0 reads its text from entry 2.
                        loadedBytes = Strings.getBytes(2+languageIndex);
                        openScreen(12,14);
                        logo = null;
                    }
                }

                break;
            case 4:
            case 7:
            {
                // keyMap turns key indices into codes for the Device key dialog; entries not set
                // stay 0.
                keyMap = new byte[20];
                keyMap[0] = 0;
                keyMap[7] = 24;
                keyMap[9] = 32;
                keyMap[11] = 21;
                keyMap[12] = 32;
                keyMap[13] = 23;
                keyMap[14] = 24;
                keyMap[15] = 25;
                keyMap[16] = 0;
                keyMap[18] = 25;
                keyMap[19] = 26;
                keyMap[5] = 23;
                keyMap[6] = 25;
                keyMap[3] = 21;
                String profileName = Strings.get(161);

                freeMenuResources();

                int keyScreen;
                if (screenState == 4)
                {
                    Device.startKeySelect(profileName, 0);
                    keyScreen = 6;
                } else
                {
                    Device.startKeyAssign(profileName, 0);
                    keyScreen = 8;
                }
                setScreen(keyScreen);
                break;
            }
            case 6:
            case 8:
            {
                byte currKey = 0;

                // When several keys are down, the highest index wins.
                for(int i = 0; i!=keyMap.length;i++)
                {
                    if(keyStates[i] < 0)
                    {
                        currKey = keyMap[i];
                    }
                }

                Device.paint(graphics);

                boolean dialogClosed = Device.handleKey(currKey);

                if(dialogClosed)
                {
                    // handleKey returning true ends the dialog; keyMap is dropped before going
                    // back.
                    keyMap = null;
                    openScreen(12, 16);
                }

                break;
            }
            case 12:
                if(forceReset)
                {
                    loadStep = 0;
                    Strings.closePack();
                    freeMenuResources();
                    titleSprite = null;
                    System.gc();
                    screenStep = 0;
                }

                // With the background still loaded, the load step is skipped.
                if(screenStep == 0)
                {
                    if(levelBackground == null)
                    {
                        screenStep = 1;
                    } else {
                        drawLevelBackdrop();
                        screenStep = 2;
                    }

                } else if(screenStep == 1)
                {
                    if(levelBackground == null)
                    {
                        Strings.openPack("/5");
                        loadLevelBackground();
                        Strings.closePack();
                    }
                    drawLevelBackdrop();
                    loadStep = 0;
                    screenStep++;
                } else if(screenStep == 2 )
                {
                    // forceRedraw drops the background and restarts the progress count from 0.
                    if(forceRedraw)
                    {
                        levelBackground = null;
                        System.gc();
                        loadProgress = 0;
                        loadStep = 0;
                        forceRedraw = false;
                    }
                    drawLoadingProgress(64, 15, loadProgress, 39);
                    if(loadMenuStep())
                    {
                        // Back from a race, the prize is paid, the bet cleared and the game saved
                        // before the sound plays.
                        if(pendingScreen == 35)
                        {
                            addRacePrize();
                            clearBet();
                            saveGame();
                            Strings.playSound(1,0,1);
                        } else if(pendingScreen != 14 && pendingScreen != 18)
                        {
                            Strings.playSound(0,0,1);
                        }

                        if(pendingScreen != 14)
                            confirmSound = true;
                        clearKeys();
                        applyPending();
                    }
                }
                break;
            case 13:
                titleSprite = null;
                drawLevelBackdrop();

                // With screenStep 0 this waits for channel 0 to stop; the next step frees the menu
                // resources.
                if(screenStep == 1)
                {
                    freeMenuResources();
                    applyPending();
                } else {
                    if(!Strings.isPlaying(0))
                        screenStep++;
                }
                break;
            case 14:
                if(firstFrame || forceReset)
                {
                    selectedItems[0] = 0;
                }
                graphics.setColor(0xDEE3F1);
                fillClipped(0, 0, 128, 160);
                fonts[2].palette = 0;
                drawUtf8Bytes(wrapTextBytes(Strings.getBytes(12),2,128),2,64,50,Graphics.VCENTER | Graphics.HCENTER);
                for(int i=0;i < 2;i++)
                {
                    final int itemY = 80+i*15;
                    if(i == selectedItems[0])
                    {
                        sprites[32].draw(graphics,0,64,itemY - 6,0);
                        fonts[1].palette = 1;
                    } else
                        fonts[1].palette = 0;

                    drawTextFlagged(13+i,1,54,itemY,Graphics.VCENTER | Graphics.LEFT,false);

                }
                drawSoftKeyIds(-1,1,0);
                drawCursor(true, 7, 80 + selectedItems[0] * 15 - 3, true);

                if (handleMenuKeys(0, 2, 11, 12, true)) {
                    // The second option turns the sound on; the choice reaches the volume and is
                    // saved at once.
                    soundOn = selectedItems[0] == 1;
                    applyVolume();
                    saveGame();
                    Strings.playSound(0, 0, 1);
                    confirmSound = true;
                    setScreen(15);
                }
                break;
            case 15:
                if(forceRedraw)
                {
                    forceRedraw = false;
                    swapToBackBuffer();
                    drawTitleScreen();
                    restoreGraphics();
                }
                setClipRect(0,0,128,160);
                drawBackgroundImage();
                // blinking prompt
                if((animTime & 511L) <= 255L)
                {
                    // Visible while the low 9 bits of animTime are 0 to 255, half of every 512.
                    fonts[0].palette = 1;
                    drawTextIndex(4,0,64,140,Graphics.BOTTOM | Graphics.HCENTER);
                }
                drawCopyright(true);
                drawTitleAnimation();
                if (anyKeyPressed()) setScreen(16);
                break;
            case 16:
                updateMainMenu();
                break;
            case 17:
                if(updateConfirmPage(1))
                {
                    pushMenu(selectedItems[1]);
                }
                break;
            case 18:
                if(firstFrame)
                {
                    // Coming back from the reset confirmation in 34 puts the selection on its
                    // item, 2.
                    selectedItems[1] = (previousScreen == 34 ? 2 : 0);
                    if(Strings.soundStates[0] == 0)
                        Strings.stopSound(0);
                    menuCount = (byte) settingsEntries.length;

                    swapToBackBuffer();
                    setClipRect(0,0,128,160);
                    drawTitleScreen();

                    graphics.setColor(0x000000);
                    graphics.fillRect(0,35,128,80);

                    fonts[2].palette = 0;
                    drawTextIndex(155,2,34,60,Graphics.VCENTER | Graphics.HCENTER);
                    drawSoftKeys(Strings.get(2), Strings.get(1));
                    restoreGraphics();
                    forceRedraw = false;
                    menuDirty[1] = true;
                }

                drawBackgroundImage();
                // Labels are drawn first so their widths are known; the second loop places each
                // value after its label. Item 2 has no value.
                for(int i=0;i < menuCount;i++)
                {
                    if(selectedItems[1] == i)
                    {
                        fonts[0].palette = 1;
                    } else
                    {
                        fonts[0].palette = 0;
                        fonts[1].palette = 0;
                    }
                    drawTextIndex(settingsEntries[i],0,27,75+13*i,Graphics.VCENTER | Graphics.LEFT);
                    settingsLabelWidths[i] = Sprite.textWidth+fonts[0].metrics[3];
                }
                for(int i=0;i < menuCount;i++)
                {
                    if(selectedItems[1] == i)
                    {
                        fonts[0].palette = 1;
                    } else
                    {
                        fonts[0].palette = 0;
                        fonts[1].palette = 0;
                    }
                    int valueTextId = -1;

                    if(i == 0)
                    {
                        valueTextId = soundOn ? 16 : 17;
                    } else if(i == 1)
                    {
                        valueTextId = metricUnits ? 18 : 19;
                    }

                    if(valueTextId != -1)
                    {
                        drawUtf8Bytes(Strings.getBytes(valueTextId), 0, 27+settingsLabelWidths[i], 75 + 13 * i, Graphics.VCENTER | Graphics.LEFT);
                    }
                }
                drawTitleAnimation();

                drawCursor(true, 6, 75 + selectedItems[1] * 13 - 3, true);

                menuDirty[1] = toggleSetting(selectedItems[1]);

                // Item 2 opens the reset confirmation.
                if (handleMenuKeys(1, menuCount, 11, 12, true) && selectedItems[1] == 2)
                {
                    setScreen(34);
                }

                if (keyStates[19] < 0)
                {
                    Strings.playSound(0,0,1);
                    popMenu();
                }

                break;

            case 19:
            {
                if(forceRedraw)
                {
                    if(firstFrame)
                    {
                        selectedItems[0] = 0;
                        if(Strings.soundStates[0] == 0)
                            Strings.stopSound(0);
                    }
                    menuDirty[0] = true;
                    forceRedraw = false;
                    setClipRect(0, 0, 128, 160);
                    menuActive = false;
                }

                if (menuDirty[0]) {
                    swapToBackBuffer();
                    setClipRect(0, 0, 128, 160);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);

                    drawDetailPanel(graphics, Strings.get(156), 32, -1, 0, Strings.get(2), null, false, false);

                    fonts[0].palette = 1;
                    drawUtf8Bytes(wrapTextBytes(Strings.getBytes(levelTitleIds[selectedItems[0]]), 0, 86), 0, 64, 74, Graphics.VCENTER | Graphics.HCENTER);

                    // Reads "1/14" for the first level.
                    String levelValue = "" + (selectedItems[0]+1) + "/" + levelTitleIds.length;
                    drawString(levelValue,0,64,128,Graphics.TOP | Graphics.HCENTER);

                    restoreGraphics();
                    menuDirty[0] = false;
                }

                drawBackgroundImage();

                //left arrow
                if(selectedItems[0] != 0) {
                    drawCursor(false, 20, 75, true);
                }
                //right arrow
                if(selectedItems[0] != levelTitleIds.length-1) {
                    drawCursor(true, 108, 75, true);
                }

                handleMenuKeys(0, levelTitleIds.length, 13, 14, false);

                if(keyStates[19] < 0) {
                    menuActive = true;
                    popMenu();
                    Strings.playSound(0,0,1);
                }

                break;
            }
            case 20:
            {
                // scrolling credits; the text is drawn line by line into the back buffer
                if(forceRedraw)
                {
                    setClipRect(0, 0, 128, 160);
                    graphics.setColor(0);
                    fillClipped(0, 0, 128, 160);
                    drawDetailPanel(graphics, Strings.get(157), 33, -1, 0, Strings.get(2), null, false, false);
                    forceRedraw = false;
                    if(firstFrame)
                    {
                        swapToBackBuffer();
                        setClipRect(0, 0, 128, 160);
                        graphics.setColor(0);
                        fillClipped(0, 0, 128, 160);
                        restoreGraphics();
                        creditScroll = -1;
                        creditIndex = 30;
                        creditCursor = 0;
                        creditText = Strings.get(creditIndex);
                        creditPause = 0;
                        if(Strings.soundStates[0] == 0)
                            Strings.stopSound(0);
                        // Read from the application descriptor, with a fallback when absent or
                        // empty, so string 31 always gets something appended.
                        versionText = GameMIDlet.instance.getAppProperty("MIDlet-Version");
                        if(versionText == null || versionText.length() == 0)
                            versionText = "0.0.0";
                    }
                }
                // Advances one row per frame and wraps at 160, the height of bufferImage. line is
                // the 10-pixel text row that scroll falls in, 16 rows in all.
                int scroll = (creditScroll + 1) % 160;
                int line = scroll / 10;
                if(creditPause > 0)
                {
                    swapToBackBuffer();
                    // From string 140 on, 39 frames pass with no text while 39 rows hold a picture
                    // block. It is drawn once, at the first of those frames, and then scrolls into
                    // view as creditPause counts down.
                    if(creditPause == 39)
                    {
                        fillClipped(0, scroll, 128, 39);
                        // Putting the cursor past the end makes the first row after the pause
                        // fetch the next string.
                        creditCursor = creditText.length() + 1;
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(29, scroll, 70, 25);
                        sprites[48].draw(graphics, 14, 64, scroll + fonts[0].metrics[1], 0);
                        // wrap the part that runs past the bottom to the top of the buffer
                        if(scroll + creditPause > 160)
                        {
                            int overflow = 160 - scroll - fonts[0].metrics[1];
                            graphics.setColor(0);
                            fillClipped(0, 0, 128, 39 - overflow);
                            graphics.setColor(0xFFFFFF);
                            fillClipped(29, 0, 70, 25 - overflow);
                            sprites[48].draw(graphics, 14, 64, -overflow, 0);
                        }
                        graphics.setColor(0);
                    }
                    restoreGraphics();
                    creditPause--;
                } else if(creditScroll / 10 != line)
                {
                    // Strings 30 to 151 are shown in turn, and 31 gets the version appended. After
                    // 151 each row stays blank while creditIndex keeps counting, and at 168 it
                    // restarts from 30. That is 16 blank rows, 160 pixels or one full buffer, so
                    // the screen is empty before the loop starts again.
                    if(creditCursor >= creditText.length())
                    {
                        creditIndex++;
                        if(creditIndex <= 151)
                        {
                            creditText = null;
                            String text = Strings.get(creditIndex);
                            if(creditIndex == 31)
                            {
                                text = text + versionText;
                            } else if(creditIndex == 140)
                            {
                                creditPause = 39;
                            }
                            creditText = text;
                            creditCursor = 0;
                        } else if(creditIndex > 167)
                        {
                            creditScroll = -1;
                            creditIndex = 30;
                            creditCursor = 0;
                            creditText = Strings.get(creditIndex);
                        }
                    }
                    swapToBackBuffer();
                    int lineY = line * 10;
                    fillClipped(0, lineY, 128, 10);
                    // Nothing is drawn for an empty string, past id 151 or during a picture pause,
                    // so those rows stay cleared.
                    if(creditText.length() != 0 && creditIndex <= 151 && creditPause == 0)
                    {
                        int start;
                        // Leading spaces are skipped so a row never starts with one. findLineEnd
                        // gives the index where the row ends. The draw below covers start up to
                        // that index through Sprite.textStart and textEnd, which go back
                        // to -1 afterwards.
                        for(start = creditCursor; start < creditText.length() && creditText.charAt(start) == ' '; start++) {}
                        creditCursor = findLineEnd(creditText, 1, start, 128);
                        Sprite.textStart = start;
                        Sprite.textEnd = creditCursor;
                        fonts[1].palette = 1;
                        fonts[0].palette = 1;
                        // lines starting with this mark are headings
                        if(creditText.charAt(0) == '\u00a5')
                        {
                            fonts[0].palette = 4;
                            fonts[1].palette = 3;
                            // When the row begins at the heading mark, the range starts one
                            // character later so the mark is left out.
                            if(Sprite.textStart == 0)
                                Sprite.textStart++;
                        }
                        drawString(creditText, 0, 64, lineY + fonts[0].metrics[1], Graphics.TOP | Graphics.HCENTER);
                        Sprite.textStart = -1;
                        Sprite.textEnd = -1;
                        // Steps over the character the row broke at.
                        creditCursor++;
                    }
                    restoreGraphics();
                }
                creditScroll = scroll;
                if(scroll < 115)
                {
                    // The back buffer is a 160-row ring and scroll is the row last reached. The
                    // window is y 20 to 134. At scroll 100 this blit shows rows 145 to 159 at y 20
                    // to 34, and the next one shows rows 0 to 99 at y 35 to 134. Rows scroll to
                    // scroll+44 stay hidden, which is where the newest text row is written.
                    setClipRect(0, 20, 128, 115 - scroll);
                    graphics.drawImage(bufferImage, 0, 20 - scroll - 45, 0);
                }
                int visible = Math.min(scroll, 115);
                setClipRect(0, 135 - visible, 128, visible);
                graphics.drawImage(bufferImage, 0, 135 - scroll, 0);
                if(keyStates[19] < 0)
                {
                    versionText = null;
                    popMenu();
                    Strings.playSound(0, 0, 1);
                }
                break;
            }
            case 21:
                handleNameInput();
                break;
            case 22:
                updateCareerMenu();
                break;
            case 23:
                drawSummaryScreen();
                break;
            case 25:
                updateStageMenu();
                break;
            case 26:
                updateEventMenu();
                break;
            case 27:
                drawPurchaseScreen();
                break;
            case 29:
                updateTuningMenu();
                break;
            case 30:
                updatePartsMenu();
                break;
            case 31:
                updateItemMenu();
                break;
            case 33:
                updateBetMenu();
                break;
            case 34:
                if(updateConfirmPage(2))
                {
                    // Only answer 1 clears progress, records and unlocks; either answer returns to
                    // 18.
                    if(selectedItems[2] == 1)
                    {
                        resetProgress();
                        clearHighScores();
                        resetUnlocks();
                        saveGame();
                        saveGame();
                    }
                    setScreen(18);
                }
                break;
            case 35:
                updateResults();
                break;
            case 36:
                updateExperience();
                break;
            case 37:
                updateUnlockPages();
                break;
            case 38:
            {
                // pick a random unlocked level
                demoMode = true;

                menuCount = 0;
                for (int i=0;i < cellStates.length;i++)
                {
                    if(cellStates[i][0] != 0)
                    menuCount++;
                }
                // Takes the n-th entry whose first byte is non-zero; levelId ends one past it,
                // hence the -1 below. At least one such entry must exist, and n must not exceed
                // the count, or the scan runs off the end of cellStates.
                int n = Strings.random(0, menuCount)+1;
                int levelId = 0;
                while (n > 0)
                {
                    if (cellStates[levelId][0] != 0)
                        n--;
                    levelId++;
                }
                demoArea = (byte) (levelId-1);

                setScreen(39);

                break;
            }
            case 39:
            {
                // demoMode uses the random pick with game 0; otherwise saveState[1] and [2]
                // give the course and the game.
                int courseId = (demoMode ? demoArea : saveState[1]);
                byte gameId = demoMode ? 0 : saveState[2];

                if(Strings.soundStates[0] == 0 || !Strings.isPlaying(0)) {
                    Strings.stopSound(0);
                    Strings.playSound(7, 0, 1);
                }
                // Rotates 0, 1, 2 with each race; cases 42 and 50 play music 2 + this value.
                saveState[5] = (byte)((saveState[5] + 1) % 3);

                // Per-level row: [0] is raceMode and [5] trafficDensity. [6] to [8] are the
                // thresholds copied into medalThresholds, and [9] the limit player.lap is checked
                // against.
                raceMode = events[courseId][gameId][0];
                medalThresholds[0] = events[courseId][gameId][6];
                medalThresholds[1] = events[courseId][gameId][7];
                medalThresholds[2] = events[courseId][gameId][8];
                lapCount = events[courseId][gameId][9];

                stageBytes = Strings.getBytes(raceModeInfo[raceMode][2]);

                trafficDensity = events[courseId][gameId][5];
                initStage();
                drawLevelBackdrop();
                loadStep = 0;
                openScreen(13,40);
                break;
            }
            case 40:
                if(forceReset)
                {
                    screenStep = 0;
                    loadStep = 0;
                    Strings.closePack();
                    releaseGameData();
                    System.gc();
                }
                if(screenStep == 0)
                {
                    if(loadStep == 0)
                    {
                        drawLevelBackdrop();
                        screenStep++;
                        loadStep = 0;
                    }
                } else
                {
                    if(forceRedraw)
                    {
                        System.gc();
                        loadStep = 0;
                        loadProgress = 0;
                        forceRedraw = false;
                    }
                    drawLoadingProgress(64, 15, loadProgress, 28);
                    if(loadStageStep())
                    {
                        setScreen(50);
                    }
                }
                break;
            case 41:
                drawLevelBackdrop();

                if(screenStep == 1)
                {
                    releaseGameData();
                    stageBytes = null;
                    // A finished race not started by demoMode goes to level info in 35. Otherwise
                    // it goes back to 16 with slot, row and menuStack[0] reset.
                    if(gameOver && !demoMode)
                    {
                        openScreen(12,35);
                    } else {
                        openScreen(12,16);
                        menuDepth = 0;
                        menuId = 0;
                        menuStack[0] = 0;
                    }
                } else
                {
                     if(!Strings.isPlaying(0))
                        screenStep++;
                }

                break;
            case 42:
            {
                if(forceReset)
                {
                    setScreen(43);
                    clearKeys();
                    break;
                }

                boolean soundDone = true;

                // finishTime counts 4.12 time after the finish. Between 0 and 20480 (5 s) the result
                // jingle 5 or 6 is due instead of race music 2 + saveState[5].
                if(finishTime > 0L && finishTime < 20480L)
                {
                    Strings.prepareSound(raceWon ? 5 : 6, 0);
                } else
                {
                    if(!gameOver)
                        Strings.prepareSound(2 + saveState[5], 0);
                }
                if(!Strings.isPlaying(0)) {
                    if(finishTime > 0L && finishTime < 20480L)
                    {
                        soundDone = Strings.playSound((raceWon ? 5 : 6), 0, 1);
                    } else {
                        if(!gameOver)
                            soundDone = Strings.playSound(2 + saveState[5], 0, 0);
                    }
                }

                // The pause ends only when playSound reports true, or at once when nothing had to
                // be started.
                if(soundDone)
                {
                    setScreen(pausedScreen);
                    clearKeys();
                }

                break;
            }
            case 43:
                updatePauseMenu();
                break;
            case 44:
                if(forceRedraw)
                {
                    renderFrame();
                    drawHud();
                    selectedItems[1] = 0;
                    menuDirty[1] = true;
                    forceRedraw = false;
                }

                if (menuDirty[1]) {
                    setClipRect(0, 0, 128, 160);
                    int lY = drawDialog(4, 0, 2, 1);

                    lY+= 13;

                    if(selectedItems[0] == 5 || selectedItems[0] == 6 || selectedItems[0] == 1)
                    {
                        fonts[2].palette = 0;
                        drawTextIndex(pauseMenuEntries[selectedItems[0]],2,64,lY,Graphics.VCENTER | Graphics.HCENTER);
                    }

                    lY+=19;
                    fonts[0].palette = 1;
                    drawTextIndex(18,0,64,lY,Graphics.VCENTER | Graphics.HCENTER);

                    lY+=19;
                    for (int i=0;i<2;i++)
                    {
                        if (i == selectedItems[1])
                            {sprites[46].draw(graphics,0,30,(lY - 2) + 13 * i,0);fonts[0].palette = 1;}
                        else
                            fonts[0].palette = 0;
                        drawTextIndex((i == 0 ? 19 : 20),0,64,lY+ 13 * i,Graphics.VCENTER | Graphics.HCENTER);
                    }

                    menuDirty[1] = false;
                }

                if (keyStates[19] < 0) {
                    setScreen(43);
                    break;
                }

                confirmSound = (selectedItems[0] != 1 || selectedItems[1] == 0);

                if(handleMenuKeys(1, 2, 11, 12, true))
                {
                    confirmSound = true;
                    // Answer 0 goes back to the pause menu. Otherwise selectedItems[0] decides: 5
                    // leaves to 41, 6 goes to state 0, and 1 restarts the level.
                    if (selectedItems[1] == 0) {
                        setScreen(43);
                    }else
                    {
                        raceWon = gameOver = false;
                        if(selectedItems[0] == 5)
                        {
                            setScreen(41);
                        } else if (selectedItems[0] == 6)
                        {
                            setScreen(0);
                        } else  if (selectedItems[0] == 1)
                        {
                            startLevel();
                            setScreen(50);
                        }
                    }
                }
                break;
            case 45:
                if(forceRedraw)
                {
                    Strings.stopSound(0);
                    renderFrame();
                    drawHud();
                    // Defaults to the second answer, which restarts the level; the first leaves to
                    // 41.
                    selectedItems[1] = 1;
                    menuDirty[1] = true;
                    forceRedraw = false;
                }

                if (menuDirty[1]) {
                    setClipRect(0, 0, 128, 160);
                    int lY = drawDialog(3, 0, -1, 1);

                    lY+= 13;
                    drawUtf8Bytes(wrapTextBytes(Strings.getBytes(24), 2, 128), 2, 64, lY, Graphics.VCENTER | Graphics.HCENTER);

                    lY+=19;
                    for (int i=0;i<2;i++)
                    {
                        if (i == selectedItems[1])
                            {sprites[46].draw(graphics,0,30,(lY - 2) + 13 * i,0);fonts[0].palette = 1;}
                        else
                            fonts[0].palette = 0;
                        drawTextIndex((i == 0 ? 19 : 20),0,64,lY+ 13 * i,Graphics.VCENTER | Graphics.HCENTER);
                    }

                    menuDirty[1] = false;
                }

                confirmSound = selectedItems[1] == 0;

                if(handleMenuKeys(1, 2, 11, 12, true))
                {
                    confirmSound = true;
                    if (selectedItems[1] == 0) {
                        setScreen(41);
                    } else
                    {
                        startLevel();
                        setScreen(50);
                    }
                }
                break;
            case 46:
            {
                if (forceRedraw) {
                    if (firstFrame) {
                        selectedItems[1] = 0;
                    }
                    renderFrame();
                    drawHud();
                    menuDirty[1] = true;
                    forceRedraw = false;
                }

                if (menuDirty[1]) {
                    // Page 0 shows string 21 and page 1 the stage text loaded in case 39.
                    byte[] pageText = (selectedItems[1] == 0) ? Strings.getBytes(21) : stageBytes;

                    pageText = wrapTextBytes(pageText, 0, 103);
                    int lineCount = 1;
                    for (int i = 0; i < pageText.length; i++) {
                        if (pageText[i] == 10) {
                            lineCount++;
                        }
                    }

                    renderFrame();
                    // forceRedraw is raised only around drawHud, so nothing after it sees the flag
                    // set.
                    forceRedraw = true;
                    drawHud();
                    forceRedraw = false;
                    setClipRect(0, 0, 128, 160);

                    drawDialog(lineCount + 1, 0, 2, -1);
                    graphics.setColor(0x000000);
                    fillClipped(0,0,128,148);

                    fonts[2].palette = 0;
                    drawTextIndex(pauseMenuEntries[selectedItems[0]],2,64,10,Graphics.VCENTER | Graphics.HCENTER);

                    int lY = 10;
                    // The offset grows with half the line count: 3 lines give 10 + 19 + 13 = 42.
                    lY += 13 * lineCount / 2 + 13;
                    fonts[0].palette = 1;
                    drawUtf8Bytes(pageText, 0, 64, lY, Graphics.VCENTER | Graphics.HCENTER);

                    menuDirty[1] = false;
                }

                // bouncing page arrows
                int bouncePhase = frameCounter % 6 - 3;
                int arrowHeight = sprites[46].getFrameHeight(7);
                int w = sprites[46].getFrameWidth(7);
                int bounceOffset = (bouncePhase > 0? bouncePhase : -bouncePhase);

                graphics.setColor(0x000000);

                if (selectedItems[1] >= 1)
                {
                    graphics.fillRect(0, (80 - arrowHeight), w << 1, 3 * arrowHeight);
                    sprites[46].draw(graphics, 7, 12 - bounceOffset, 80, 1);
                }

                if(selectedItems[1]<1)
                {
                    graphics.fillRect((128 - 2 * w), (80 - arrowHeight), w << 1, 3 * arrowHeight);
                    sprites[46].draw(graphics, 7, 116 + bounceOffset, 80, 0);
                }
                // Pages run from 0 to 1. Keys 13 or 5 step back and keys 14 or 7 step forward.
                if ((keyStates[13] < 0 || keyStates[5] < 0) && selectedItems[1] >= 1)
                {
                    selectedItems[1]--;
                    menuDirty[1] = true;
                }
                if ((keyStates[14] < 0 || keyStates[7] < 0) && selectedItems[1] < 1)
                {
                    selectedItems[1]++;
                    menuDirty[1] = true;
                }
                if (keyStates[19] < 0) {
                    returnToPrevious();
                }
                break;
            }
            case 47:
            {
                if(cheatMode)
                {
                    // finish the race at once with a random result
                    if (keyStates[10] < 0)
                    {
                        // A lap past lapCount makes the gameOver test below end the race this
                        // frame.
                        player.lap = lapCount+1;
                        if(raceMode == 0 || raceMode == 3 || raceMode == 2)
                        {
                            raceRank = (byte)Strings.random(0, 3);
                        } else
                        {
                            if(raceMode == 5)
                            {
                                raceRank = 0;
                            } else if(raceMode == 1)
                            {
                                raceRank = 0;
                                hitCount = medalThresholds[Strings.random(0, 3)];
                            } else if(raceMode == 4)
                            {
                                bonusAwarded = true;
                                raceRank = 0;
                            }
                        }
                    }

                    // finish the race at once with the worst result
                    if (keyStates[8] < 0)
                    {
                        player.lap = lapCount+1;
                        if(raceMode == 0 || raceMode == 3 || raceMode == 2)
                        {
                            raceRank = 4;
                        } else
                        {
                            if(raceMode == 5)
                            {
                                raceRank = 1;
                            } else if(raceMode == 1)
                            {
                                hitCount = 0;
                            } else if(raceMode == 4)
                            {
                                Vehicle.targetHits[0][0] = Vehicle.targetHits[0][1];
                            }
                        }
                    }
                }
                // The race ends when the lap passes lapCount. In raceMode 4 it also ends once
                // slow motion is over with bonusAwarded set, and in raceMode 1 when hitCount
                // reaches medalThresholds[0].
                gameOver = (player.lap > lapCount || (raceMode == 4 && slowMotionTimer <= 0 && bonusAwarded) || (raceMode == 1 && hitCount >= medalThresholds[0]));

                if(!gameOver)
                {
                    // raceTime adds real milliseconds, not the slowed frameStep, and only
                    // in raceMode 3 to 5 before the end.
                    if(player.cameraMode != -1 && (raceMode == 3 || raceMode == 4 || raceMode == 5))
                        raceTime += frameDelta;
                }
                if(fadeTimer >= 0)
                    fadeTimer -= frameStep;

                // slow motion while the timer runs
                if(slowMotionTimer > 0)
                {
                    slowMotionTimer -= frameStep;
                    if(slowMotionTimer > 0 && !gameOver)
                    {
                        // slowMotionTimer has already lost a full frame, but everything after this
                        // line, updateRace included, sees a third of the step: 273 becomes 91.
                        frameStep /= 3;
                        slowMotion = true;
                    } else
                    {
                        slowMotionTimer = 0;
                        forceRedraw = true;
                        slowMotion = false;
                    }
                }
                updateRace();

                if (pendingBonusTimer > 0) {
                    pendingBonusTimer -= frameStep;
                    if (pendingBonusTimer <= 0) {
                        int i = 0;
                        boolean hasBonus = ambientCar.active;

                        // Picks the first stop not below pendingBonus, or the last stop if all are
                        // below. The score is topped up to that stop, and the whole stop is added
                        // again when ambientCar is active. With stops 100 and 200 and 150 pending,
                        // 50 is added, or 250 with the bonus. Above the last stop the difference
                        // is negative and lowers the score.
                        while ((pendingBonus > pointValues[i]) && (i < pointValues.length - 1)) {
                            i++;
                        }

                        raceMoney += pointValues[i] - pendingBonus;
                        raceStats[13] += pointValues[i] - pendingBonus;

                        if (hasBonus) {
                            raceMoney += pointValues[i];
                            raceStats[13] += pointValues[i];
                        }

                        hudDirtyBits |= 0x40;
                        addMessage(i, hasBonus);

                        pendingBonusCount = 0;
                        pendingBonus = 0;
                    }
                }

                // The combo only counts down outside slow motion. When it runs out, flag 0x80 is
                // set and bit 1 cleared.
                if (!slowMotion) {
                    if (comboTimer > 0) {
                        comboTimer -= frameStep;
                        if (comboTimer <= 0) {
                            hudDirtyBits |= 0x80;
                            hudDirtyBits &= ~1;
                        }
                    }
                }

                if (cameraDepthOffset > 0) {
                    // Decays by 200 per second of 4.12 time; at 273 per frame that is 13, and it
                    // stops at 0.
                    cameraDepthOffset -= (200 * frameStep) >> 12;
                    if (cameraDepthOffset < 0) {
                        cameraDepthOffset = 0;
                    }
                }

                updateGame(frameStep);

                if(desaturatePending)
                {
                    desaturate(bannerImage,4096);
                    desaturatePending = false;
                }

                updateRevNeedle(frameStep);

                stepMessage();
                int gap;

                if(gameOver)
                {
                    boostBarValue = nitroGauge;
                    boostBarTarget = nitroGauge;
                    boostBarTrail = boostBarValue;
                }
                else if (!slowMotion && Vehicle.nitroTime <= 0) {
                    if (boostBarValue != nitroGauge) {
                        boostBarValue = nitroGauge;
                    } else {
                        boostBarTarget = boostBarValue;
                    }
                    boostBarTrail = boostBarValue;
                }
                else {
                    boostBarValue = nitroGauge;

                    if (slowMotion) {

                        // Closes the gap by frameStep/slowMotionTimer of it, so boostBarTarget meets
                        // boostBarValue just as slowMotionTimer runs out. In this case slowMotion is
                        // only set true together with slowMotionTimer > 0, and the division relies on
                        // that.
                        if ((gap = boostBarValue - boostBarTarget) > 0) {
                            boostBarTarget += (gap * frameStep) / slowMotionTimer;
                        }
                        if (boostBarTarget > boostBarValue) {
                            boostBarTarget = boostBarValue;
                        }
                    } else {
                        boostBarTarget = boostBarValue;
                    }

                    if (Vehicle.nitroTime <= 0) {
                        boostBarTrail = boostBarValue;

                    } else {
                        // boostBarTrail falls toward boostBarValue at a rate that would close the
                        // current gap over Vehicle.nitroTime, and it never drops below
                        // boostBarValue.
                        if ((gap = boostBarTrail - boostBarValue) > 0) {
                            gap = (gap << 12) / Vehicle.nitroTime;
                            boostBarTrail -= (gap * frameStep) >> 12;
                        }
                        if (boostBarTrail < boostBarValue) {
                            boostBarTrail = boostBarValue;
                        }
                    }
                }

                renderFrame();
                drawHud();

                // banner sliding in and out
                if (bannerState > 0)
                {
                    bannerState -= frameStep;
                    drawTrackHud();
                    int slideX = 0;
                    int dropY = 0;

                    // bannerState counts down. Above 12288 the banner drops in from up to 82 pixels
                    // above, and below 4096 it slides out up to 30 pixels to the right. At 14336
                    // dropY is 41; at 2048 slideX is 15.
                    if(bannerState < 4096)
                    {
                        slideX = ((4096 - bannerState)*30) / 4096;
                    } else if(bannerState > 12288)
                    {
                        dropY =  ((bannerState - 12288)*82) / 4096;
                    }

                    graphics.setColor(0xffffff);
                    fillClipped(98 + slideX, 38 - dropY, bannerImage.getWidth() + 4, 64);

                    graphics.drawImage(bannerImage, 100 + slideX, 40 - dropY, Graphics.TOP | Graphics.LEFT);
                    fillClipped(98 + slideX,38 - dropY + 60 + 4,74,12);
                    drawNumber(pointValues[bannerPointIndex],108,0,2,135 + slideX,112 - dropY,Graphics.BOTTOM | Graphics.HCENTER);
                }

                // camera moving towards the target of the current camera mode
                if(cameraEaseTimer > 0) {
                    cameraEaseTimer -= frameStep;
                    if(cameraEaseTimer < 0)
                        cameraEaseTimer = 0;
                    // Each frame keeps cameraEaseTimer/6144 of the remaining gap to the target of
                    // player.cameraMode, so the move ends when cameraEaseTimer reaches 0.
                    // cameraMode indexes the target arrays, so it must be 0 or above while
                    // cameraEaseTimer runs.
                    cameraHeight = cameraHeightTargets[player.cameraMode]+( (cameraHeight - cameraHeightTargets[player.cameraMode])* cameraEaseTimer)/6144;
                    focalLength = focalLengthTargets[player.cameraMode]+( (focalLength - focalLengthTargets[player.cameraMode])* cameraEaseTimer)/6144;
                    viewOffsetY = viewOffsetTargets[player.cameraMode]+( (viewOffsetY - viewOffsetTargets[player.cameraMode])* cameraEaseTimer)/6144;
                }

                if(gameOver)
                {
                    raceWon = false;
                    // raceWon is the win flag. raceMode 5 needs rank 0 and
                    // raceMode 1 needs hitCount of at least medalThresholds[2]. raceMode 0 needs rank
                    // 2 or better, raceMode 2 and 3 need a rank below 3, and raceMode 4 needs
                    // bonusAwarded.
                    if(raceMode == 5)
                    {
                        raceWon = (raceRank == 0);
                    } else if(raceMode == 1) {
                        raceWon = (hitCount >= medalThresholds[2]);
                    } else
                    {
                        if(raceMode == 0)
                            raceWon = (raceRank <= 2);
                        else if(raceMode == 4)
                            raceWon = bonusAwarded;
                        else if(raceMode == 3)
                        {
                            // penaltySeconds is added as seconds turned into milliseconds, then zeroed
                            // so it counts only once.
                            raceTime = (int) (raceTime + penaltySeconds * 1000L);
                            penaltySeconds = 0L;
                            raceWon = (raceRank < 3);
                        }
                        else if(raceMode == 2)
                            raceWon = (raceRank < 3);
                    }
                    drawTrackHud();

                    if(raceWon && raceMode != 4) {
                        int rank = raceRank;

                        byte courseId = saveState[1];

                        // A raceMode 5 win unlocks the entry after groupIndex[courseId] only
                        // once, because carStates marks it and bonusPoints are not given twice.
                        if(raceMode == 5 && carStates[groupIndex[courseId]+1] == 0) {
                            carStates[groupIndex[courseId]+1] = 1;
                            queueUnlock(2, groupIndex[courseId]+1);
                            bonusPoints+=2;
                        }

                        // Thresholds are checked from [0] down and the first one reached wins. [0]
                        // is the highest bar and gives rank 0.
                        if(raceMode == 1)
                        {
                            if(hitCount >= medalThresholds[0])
                            {
                                rank = 0;
                            } else if(hitCount >= medalThresholds[1])
                            {
                                rank = 1;
                            } else if(hitCount >= medalThresholds[2])
                            {
                                rank = 2;
                            }

                        }

                        // rank is 0 to 2 on every path here, giving frames 19, 18 and 17.
                        gaugeSprite.draw(graphics, 17+(2-rank), 64, 83, 0);
                    }
                    graphics.setColor(0);
                    // Eight dark lines from y 78 to 92 behind the result text.
                    for(int s = 78; s < 93; s+= 2) {
                        graphics.drawLine(0, s, 128, s);
                    }

                    if(raceMode == 4 || !raceWon)
                    {
                        int resultTextId = 62;
                        if(!raceWon)
                            resultTextId = 63;

                        drawTextIndex(resultTextId,2,64,85,Graphics.VCENTER | Graphics.HCENTER);
                    }

                    if (player.speed == 0) {
                        if (raceMode != 1) {
                            if (raceMode == 4 && raceWon) {
                                if (animTick % 4 < 2) {
                                    drawNumber(raceMoney,108,0,2,64,40,Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                        }
                        // finishTime is 0 only on the first finished frame, so the jingle starts
                        // once. finishTime then grows by frameStep each frame until the result is
                        // accepted.
                        if (finishTime == 0L) {
                            Strings.playSound(raceWon ? 5 : 6, 0, 1);
                        }
                        // && binds before ||. This waits until the jingle has stopped after more
                        // than 20480 (5 s), or 40960 (10 s) at most.
                        if (!Strings.isPlaying(0) && finishTime > 20480L || finishTime > 40960L) {
                            Strings.stopSound(0);
                            if (!raceWon && !demoMode) {
                                setScreen(45);
                                break;
                            }
                            if(frameCounter % 16 < 8) {
                                fonts[2].palette = 0;
                                drawString(Strings.get(65),2,64,116,Graphics.TOP | Graphics.HCENTER);
                            }
                            // Stays on the result until key 15 or key 6 reads negative.
                            if (keyStates[15] >= 0 && keyStates[6] >= 0) {
                                break;
                            }

                            // Records are skipped when demoMode is set, as after the random pick
                            // in case 38.
                            if (!demoMode) {
                                byte courseId = saveState[1];
                                byte gameId = saveState[2];
                                int bestRecord = bestResults[courseId][gameId];
                                if (raceMode == 0 || raceMode == 4 || raceMode == 3 || raceMode == 5) {
                                    // -1 means no record. raceMode 0, 3, 4 and 5 keep the lowest
                                    // raceTime, raceMode 2 the highest, and raceMode 1
                                    // the highest hitCount.
                                    if (bestRecord == -1 || raceTime < bestRecord) {
                                        bestResults[courseId][gameId] = raceTime;
                                    }
                                } else if (raceMode == 2) {
                                    if (bestRecord == -1 || raceTime > bestRecord) {
                                        bestResults[courseId][gameId] = raceTime;
                                    }
                                } else if (raceMode == 1) {
                                    if (bestRecord == -1 || hitCount > bestRecord) {
                                        bestResults[courseId][gameId] = hitCount;
                                    }
                                }

                                if (raceMode == 5) {
                                    raceMoney += GameData.betPrizes[saveState[3]] * 2;
                                    listRows[9][1] = GameData.betPrizes[saveState[3]] * 2;
                                } else if (raceMode == 1) {
                                    if (hitCount >= medalThresholds[0]) {
                                        raceRank = 0;
                                    } else if (hitCount >= medalThresholds[1]) {
                                        raceRank = 1;
                                    } else if (hitCount >= medalThresholds[2]) {
                                        raceRank = 2;
                                    }

                                }

                                raceStats[16] = raceMoney;

                                // The first result for this course and game adds 2 bonusPoints.
                                // After that, a lower raceRank replaces the stored one.
                                if (bestRanks[courseId][gameId] == -1) {
                                    bonusPoints+=2;
                                    bestRanks[courseId][gameId] = (byte) raceRank;
                                } else if (bestRanks[courseId][gameId] > (byte) raceRank) {
                                    bestRanks[courseId][gameId] = (byte) raceRank;
                                }
                                // cash is capped at eight digits.
                                if(cash > 99999999)
                                    cash = 99999999;
                            }
                            setScreen(41);
                            break;
                        } else {
                            finishTime += frameStep;
                        }
                    }
                }
                forceRedraw = false;
                if((frameCounter & 0x07) == 0) {
                }

                break;
            }
            case 48:
                updateCrash();
                renderFrame();
                drawHud();
                crashSceneTimer -= frameStep;
                if(crashSceneTimer <= 0) {
                    keyStates[15] = 0;
                    coins = 0;
                    Vehicle.resetTraffic();
                    Vehicle.resetEffects();

                    guestCar.active = false;
                    crashing = false;

                    respawnTimer = 819;
                    openScreen(51,47);
                    // The penalty is 1 when saveState[4] is 1, else half of raceMoney rounded
                    // down, so 301 loses 150. The same amount comes off raceStats[14], and
                    // raceStats[15] counts each pass.
                    int penalty = (saveState[4] == 1? 1 : raceMoney/2);
                    raceMoney -= penalty;
                    raceStats[14] -= penalty;
                    raceStats[15]++;
                }
                break;
            case 49:
            {
                // render the scene into the banner image
                Graphics screenGraphics = graphics;

                graphics.setColor(0xffffff);
                setClipRect(0,0,128,160);

                fillClipped(0,0,128,160);
                graphics = bannerImage.getGraphics();

                // Shifts the scene so that the part around x 64 ending at y 140 lands in
                // bannerImage. The shift is undone before the number is drawn at the image's top
                // left. graphics must go back to screenGraphics, since all other drawing uses it.
                graphics.translate(- (64 - bannerImage.getWidth()/2), - (140 - bannerImage.getHeight()));
                renderFrame();
                graphics.translate(64 -bannerImage.getWidth()/2, 140 -bannerImage.getHeight());
                drawNumber(toDisplaySpeed(player.speed), (metricUnits ? 25 : 26),0,2,0,0,Graphics.TOP | Graphics.LEFT);
                graphics = screenGraphics;
                // Makes case 47 grey the image once on its next frame.
                desaturatePending = true;
                snapshotPending = false;
                setScreen(47);

                break;
            }
            case 50:
            {
                // race start countdown
                boolean boost;

                // phaseTimer only runs from phase 3 on; phases 0 to 2 take one frame each.
                if(phase >= 3)
                    phaseTimer += frameStep;

                // The boost lasts while boostTimer is positive; otherwise the timer is held at 0.
                if (Vehicle.boostTimer > 0)
                {
                    Vehicle.boostTimer -= frameStep;
                    boost = true;
                } else
                {
                    Vehicle.boostTimer = 0;
                    boost = false;
                }

                player.accelerate(frameStep, 10240, 6, boost);
                int iconId = -1;
                fadeTimer = 0;
                player.z = 200;
                int progress;
                switch (phase) {
                    case 0:
                        fadeTimer = 0;
                        phase++;
                        needleAngle = 1024;
                        break;
                    case 1:
                        if(Strings.isPlaying(0))
                            Strings.stopSound(0);
                        Strings.playSound(2 + saveState[5], 0, 0);

                        phase++;
                        break;
                    case 2:
                        phase++;
                        phaseTimer = 0;
                        break;
                    case 3:
                        // camera zooms in
                        cameraHeight = 280;
                        // Quadratic ease-out over 6144 (1.5 s), giving cameraHeight = 280 + 800·(1 −
                        // t)². At the start it is 1080, at phaseTimer 3072 it is 480, and from 1.5
                        // s on it stays 280.
                        progress = (phaseTimer << 12) / 6144;
                        if (progress > 4096)
                            progress = 4096;
                        progress = 4096 - progress;
                        progress = (progress * progress) >> 12;
                        cameraHeight += (800 * progress) >> 12;
                        if (cameraHeight < 280)
                            cameraHeight = 280;

                        if (player.cameraMode != -1) {
                            player.cameraMode = 0;
                        }

                        if (phaseTimer > 6144) {
                            if (saveState[4] == 0) {
                                boostBarTarget = 4096;
                                nitroGauge = 4096;
                            }
                            phaseTimer = 0;
                            phase++;
                        }
                        break;
                    case 4:
                        cameraHeight = 280;
                        // phaseEase needs 3276 at half speed, about 1.6 s. While boostBarValue is
                        // still climbing, phaseTimer is held at 0, so the 2457 (0.6 s) wait starts
                        // only after it reaches boostBarTarget.
                        if (phaseEase < 3276) {
                            if (boostBarValue < boostBarTarget) {
                                phaseTimer = 0;
                                boostBarValue += frameStep >> 1;
                                if (boostBarValue > boostBarTarget) {
                                    boostBarValue = boostBarTarget;
                                }
                                boostBarTrail = boostBarValue;
                            }
                            phaseEase += frameStep >> 1;
                        } else if (phaseTimer > 2457) {
                            phaseTimer = 0;
                            // raceMode 2 and 3 skip the countdown icons and go straight to phase
                            // 8.
                            if(raceMode == 2 || raceMode == 3)
                                phase = 8;
                            else
                                phase++;
                        }
                        break;
                    case 5:
                        cameraHeight = 280;
                        // Phases 5, 6 and 7 show icons 9, 8 and 7 for 2457 (0.6 s) each. The next
                        // icon is set on the switching frame, so no frame goes without one.
                        iconId = 9;
                        if (phaseTimer > 2457) {
                            phaseTimer = 0;
                            phase++;
                            iconId = 8;
                        }
                        break;
                        case 7:
                            if (player.cameraMode != -1)
                                player.cameraMode = 1;
                            iconId = 7;
                            if (phaseTimer > 2457) {
                                phaseTimer = 0;
                                phase++;
                                iconId = -1;
                            }
                            break;
                        case 6:
                            iconId = 8;
                            cameraHeight = 280;
                            if (phaseTimer > 2457) {
                                phaseTimer = 0;
                                phase++;
                                if (player.cameraMode != -1)
                                    player.cameraMode = 1;
                                iconId = 7;
                            }
                            break;
                        case 8:
                        iconId = -1;
                            if(raceMode == 1 || raceMode == 5 || raceMode == 0)
                                player.speed = 0;
                            fadeTimer = 3000;
                            // The difference is shifted before dividing. The window 2048 to 4096
                            // is drawnNeedleAngle 1280 to 1536.
                            progress = (drawnNeedleAngle-1024 << 12)/512;

                            if (progress >= 2048 && progress <= 4096)
                            {
                                nitroGauge = 4096;
                                hudDirtyBits |= 0x80000;
                            }
                            Vehicle.lockNitro();
                            setScreen(47);
                            hudDirtyBits |= 1 << 18;
                            break;
                        default:
                            break;
                }

                if(raceMode == 2 || raceMode == 3){
                    updateGame(frameStep);
                }

                renderFrame();
                drawHud();
                drawTrackHud();

                // countdown icon fades out and grows in
                if(iconId != -1)
                {
                    // Alpha holds 255 until phaseTimer 1638 (0.4 s), then falls linearly to 1 at
                    // 2457; at 2048 it is 127. The difference is shifted here as well.
                    tintSlice(iconId,Math.min(Math.max((phaseTimer > 1638 ? (2457 - phaseTimer << 8) / 819 : 255), 1), 255));
                    // Scale grows from 341 to 4096 over the first 1638, then stays at 4096.
                    drawCachedSprite(iconId,(phaseTimer < 1638 ? 341 + (phaseTimer * 3755) / 1638 : 4096),64,80, 0);
                }
                // Eases needleAngle toward 1024 when none of these keys is down, and toward 1792
                // otherwise. Each frame it moves min(3·frameStep, 4096)/4096 of the gap; at 273
                // per frame that is 819/4096, about a fifth.
                if (keyStates[15] <= 0 && keyStates[11] <= 0 && keyStates[6] <= 0 && keyStates[3] <= 0) {
                    needleAngle += Math.min(Math.max((frameStep * 3), 0), 4096) * (1024 - needleAngle) >> 12;
                } else {
                    // A key state of exactly 1 re-arms the boost for 3276 (0.8 s).
                    if(keyStates[15] == 1 || keyStates[11] == 1 || keyStates[6] == 1 || keyStates[3] == 1)
                        Vehicle.boostTimer = 3276;
                    player.holdThrottle(frameStep);
                    needleAngle += Math.min(Math.max((frameStep * 3), 0), 4096) * (1792 - needleAngle) >> 12;
                }

                break;
            }
            case 51:
                graphics.setColor(0x000000);
                setClipRect(0,0,128,160);
                graphics.fillRect(0,0,128,160);

                respawnTimer -= frameStep;
                // respawnTimer comes from case 48 as 819, about 0.2 s of black screen before the
                // respawn.
                if (respawnTimer < 0) {
                    player.setPosition(player.lap, player.segment, player.segmentPos, 0);
                    // move the player off segments flagged 0x8000
                    while ((nodeMarks[player.segment] & 0xf000) == 0x8000) {
                        player.advance(Vehicle.SEG);
                    }
                    cameraLateral = player.z;
                    player.crashed = false;
                    player.spinning = false;

                    player.crashTimer = 0;
                    Vehicle.nitroTime = 0;
                    Vehicle.takedownId = -1;
                    Vehicle.respawnPlayer();
                    // The rival is only reset outside raceMode 2 and 3. It is placed on the
                    // player's lap and segment with 9216 as the last argument, where the player
                    // gets 0.
                    if(raceMode != 2 && raceMode != 3 && rival.active) {
                        rival.setPosition(player.lap,player.segment,player.segmentPos, 9216);
                        rival.speed = 0;
                        rival.z = 0;
                        rival.steering = 0;
                        rival.reset();
                    }

                    // In raceMode 5, a respawn before lap 2 adds 30 to rivalHeadStart.
                    if(raceMode == 5 && player.lap < 2) {
                        rivalHeadStart += 30;
                        triggerEvent(15);
                    }
                    if(raceMode != 2 && raceMode != 3) {
                        chaser.active = false;
                    }

                    fadeAlpha2 = 16384;
                    clearKeys();
                    applyPending();
                }
                break;
            default:
                break;
        }
        animTick++;
    }


    private static void updatePauseMenu() throws Exception {
        // A full redraw returns the selection to the first item. selectedItems[1] holds the
        // previous selection for the partial repaint below.
        if (forceRedraw) {
            if (forceReset || firstFrame || firstFramePending) {
                selectedItems[1] = 0;
                selectedItems[0] = 0;
            }
            menuDirty[0] = true;
        }
        if (forceRedraw) {
            if (forceReset || firstFrame) {
                renderFrame();
                drawHud();
            }
            setClipRect(0, 0, 128, 160);
            fonts[0].palette = 1;
            int y = drawDialog(7, 0, 2, 1);
            y += 13;
            fonts[2].palette = 0;
            drawTextIndex(3, 2, 64, y, Graphics.VCENTER | Graphics.HCENTER);
            y += 13;
            for (int i = 0; i < pauseMenuEntries.length; i++) {
                drawPauseMenuItem(y, i);
                y += 13;
            }
            forceRedraw = false;
            menuDirty[0] = false;
        } else if (menuDirty[0]) {
            graphics.setColor(0);
            graphics.fillRect(0, 21, 32, 118);
            // Set when an option is toggled. Its row is cleared first because the appended setting
            // text may change length.
            if (menuDirty[1]) {
                graphics.fillRect(32, 41 + selectedItems[0] * 13, 96, 13);
            }
            drawTextIndex(3, 2, 64, 34, Graphics.VCENTER | Graphics.HCENTER);
            drawPauseMenuItem(47 + selectedItems[0] * 13, selectedItems[0]);
            if (selectedItems[0] != selectedItems[1]) {
                drawPauseMenuItem(47 + selectedItems[1] * 13, selectedItems[1]);
            }
            menuDirty[0] = false;
        }
        if (selectedItems[0] == 2) {
            menuDirty[0] = toggleSetting(0);
        } else if (selectedItems[0] == 3) {
            menuDirty[0] = toggleSetting(1);
        }
        confirmSound = selectedItems[0] != 0;
        // This is recorded before key handling so the next frame can repaint the row that lost the
        // selection.
        selectedItems[1] = selectedItems[0];
        if (handleMenuKeys(0, pauseMenuEntries.length, 11, 12, true)) {
            switch (selectedItems[0]) {
                case 0:
                    confirmSound = true;
                    setScreen(42);
                    break;
                case 1:
                    setScreen(44);
                    break;
                case 2:
                case 3:
                    menuDirty[1] = true;
                    break;
                case 4:
                    setScreen(46);
                    break;
                case 5:
                    setScreen(44);
                    break;
                case 6:
                    setScreen(44);
                    break;
                default:
                    break;
            }
        }
        // A negative key state sends the menu back to screen 42.
        if (keyStates[19] < 0) {
            setScreen(42);
        }
    }

    private static void drawPauseMenuItem(int y, int menuIndex) {
        int palette;
        if (selectedItems[0] == menuIndex) {
            sprites[46].draw(graphics, 0, 12, y - 2, 0);
            palette = 1;
        } else {
            palette = 0;
        }
        fonts[0].palette = palette;
        int optionText = -1;
        // Entries 2 and 3 show their current setting after the label.
        if (menuIndex == 2) {
            optionText = soundOn ? 14 : 13;
        } else if (menuIndex == 3) {
            optionText = metricUnits ? 25 : 26;
        }
        if (optionText == -1) {
            drawTextIndex(pauseMenuEntries[menuIndex], 0, 32, y, Graphics.VCENTER | Graphics.LEFT);
        } else {
            drawString(new StringBuffer().append(Strings.get(pauseMenuEntries[menuIndex])).append(Strings.get(optionText)).toString(), 0, 32, y, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    private static void applyVolume() throws Exception {
        Strings.setVolume(0, soundOn ? 100 : 0);
    }

    private static void placeRival() {
        rival.visible = true;
        rival.place(player, rivalHeadStart << 10);
        rival.state = 2;
        rival.targetZ = player.targetZ;
        transitionPending = false;
    }

    // Reads a region into the buffer, then moves each row to its place in a buffer of the given
    // scan length
    static void shiftImagePixels(Image image, int[] buffer, int offset, int scanLength, int x, int y, int width, int height) {
        image.getRGB(buffer, 0, width, x, y, width, height);
        int rowShift = scanLength - width;
        // n starts one step past the last row. For row r it becomes r * (scanLength - width) +
        // offset, which puts that row at r * scanLength + offset. Example: width 10, scanLength
        // 16, offset 0, height 3 puts row 2 at 32.
        int n = rowShift * height + offset;
        // A zero here means scanLength equals width and offset is 0, so the rows are already in
        // place.
        if (n == 0) {
            return;
        }
        // Rows and their pixels move last first, so a move within a row reads no pixel that it
        // has already overwritten.
        for (int row = height - 1; row >= 0; row--) {
            n -= rowShift;
            for (int col = width - 1; col >= 0; col--) {
                int src = row * width + col;
                int dst = row * width + n + col;
                int pixel = buffer[src];
                // Clearing the source leaves zeros in the gaps between the spaced-out rows; it
                // comes first, so a row that is already in place keeps its pixels.
                buffer[src] = 0;
                buffer[dst] = pixel;
            }
        }
    }

    private static void resetUnlocks() {
        for (int i = 0; i < carStates.length; i++) {
            carStates[i] = (byte) carTable[i][6];
        }
        for (int i = 0; i < buyStates.length; i++) {
            buyStates[i] = 0;
        }
        for (int i = 0; i < cellStates.length; i++) {
            for (int j = 0; j < cellStates[i].length; j++) {
                cellStates[i][j] = 0;
            }
        }
        for (int i = 0; i < partStates.length; i++) {
            for (int j = 0; j < partStates[i].length; j++) {
                // A value of 2 marks sections 0 and 1 and row 0 as owned from the start. Every
                // other row starts locked (0).
                partStates[i][j] = (byte) ((i == 0 || i == 1 || j == 0) ? 2 : 0);
            }
        }
        // Only the first cell of the first section starts unlocked.
        cellStates[0][0] = 1;
    }

    private static void unlockAll() {
        // Index 0 of carStates and row 0 of partStates are left unchanged.
        for (int i = 1; i < carStates.length; i++) {
            if (carStates[i] == 0) {
                carStates[i] = 1;
            }
        }
        for (int i = 0; i < buyStates.length; i++) {
            if (buyStates[i] == 0) {
                buyStates[i] = 1;
            }
        }
        for (int i = 0; i < cellStates.length; i++) {
            for (int j = 0; j < cellStates[i].length; j++) {
                if (cellStates[i][j] == 0) {
                    cellStates[i][j] = 1;
                }
            }
        }
        for (int i = 0; i < partStates.length; i++) {
            for (int j = 1; j < partStates[i].length; j++) {
                if (partStates[i][j] == 0) {
                    partStates[i][j] = 1;
                }
            }
        }
    }

    private static void checkUnlocks() {
        for (int i = 0; i < buyStates.length; i++) {
            // Column 3 of an item holds the level that unlocks it.
            if (buyStates[i] == 0 && currentLevel >= GameData.items[i][3]) {
                buyStates[i] = 1;
                queueUnlock(4, i);
                bonusPoints += 2;
            }
        }
    }

    /**
     * Checks all section cells against score thresholds and unlocks them.
     */
    private static void checkCellUnlocks() {
        for (int section = 0; section < cellStates.length; section++) {
            for (int cell = 0; cell < cellStates[section].length; cell++) {
                if (experience >= unlockScores[section][cell] && cellStates[section][cell] == 0) {
                    cellStates[section][cell] = 1;
                    // The section goes in the high 16 bits, so the value from events must stay
                    // below 65536.
                    queueUnlock(1, (section << 16) + events[section][cell][0]);
                    if (cell == 0) {
                        queueUnlock(0, section);
                    }
                }
            }
        }
    }

    private static void checkRowUnlocks() {
        long total = cash + totalSpent;
        // Sections 0 and 1 and row 0 are skipped because resetUnlocks already marks them as owned
        // (2).
        for (int section = 2; section < partStates.length; section++) {
            for (int row = 1; row < partStates[section].length; row++) {
                // Costs are stored in units of 10000.
                if (total >= upgradeBytes[section][row][0] * 10000 && partStates[section][row] == 0) {
                    partStates[section][row] = 1;
                    queueUnlock(3, (section << 16) + row);
                    bonusPoints++;
                }
            }
        }
    }

    private static void addRaceExperience() {
        experienceGain = 0;
        // Once experience reaches the last threshold it stops growing, so the cap bonus point is
        // awarded only once.
        if (experience < levelScoreThresholds[29]) {
            if (raceMode == 5) {
                if (raceRank == 0) {
                    experienceGain = levelGainA[saveState[1]][0];
                }
            } else if (raceMode == 4) {
                if (bonusAwarded) {
                    experienceGain = levelGainB[saveState[1]][0];
                }
            } else if (raceRank < 3) {
                experienceGain = baseGain[raceMode][raceRank];
            }
            // This mode adds a fifth, so a gain of 50 becomes 60.
            if (saveState[4] == 2) {
                experienceGain += experienceGain / 5;
            }
            experience += experienceGain;
            if (experience >= levelScoreThresholds[29]) {
                bonusPoints++;
                experience = levelScoreThresholds[29];
            }
            checkCellUnlocks();
        }
    }

    /**
     * currentLevel is 1 to 30. target is clamped to 29 so that target - 1 and target both index
     * the table. The thresholds must strictly increase, or the division fails.
     */
    private static void updateLevel() {
        int oldLevel = currentLevel;
        currentLevel = levelForScore(experience);
        showLevelUp = currentLevel > oldLevel;
        int target = (currentLevel < 30) ? currentLevel : 29;
        // Example: band 1000 to 2000 with score 1500 gives a 64-pixel bar.
        experienceBarWidth = 128 * (experience - levelScoreThresholds[target - 1]) / (levelScoreThresholds[target] - levelScoreThresholds[target - 1]);
        if (currentLevel != 30) {
            for (int i = 0; i < levelTargets.length; i++) {
                if (currentLevel < levelTargets[i]) {
                    nextThresholdIndex = i;
                    break;
                }
            }
        } else {
            nextThresholdIndex = levelTargets.length;
        }
        checkUnlocks();
    }

    /**
     * Returns the first index whose threshold exceeds the score, or 30 when the score reaches
     * threshold 29. Threshold 0 is never compared.
     */
    private static int levelForScore(int score) {
        int result = 30;
        for (int i = 1; i < levelScoreThresholds.length; i++) {
            if (score < levelScoreThresholds[i]) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * This animates the bar toward its true width and returns true when it gets there. Each time
     * the bar fills, the level goes up by one.
     */
    private static boolean advanceProgress() {
        int target = (currentLevel < 30) ? currentLevel : 29;
        int targetWidth = 128 * (experience - levelScoreThresholds[target - 1]) / (levelScoreThresholds[target] - levelScoreThresholds[target - 1]);
        experienceBarWidth += 4;  // progress bar fill speed
        levelProgress = experienceBarWidth * (levelScoreThresholds[target] - levelScoreThresholds[target - 1]) / 128;
        if (experienceBarWidth >= 128 && currentLevel < 30) {
            currentLevel++;
            levelUp = true;
            // At level 30 the bar stays full instead of restarting.
            if (currentLevel < 30) {
                experienceBarWidth = 0;
            }
            showLevelUp = true;
        }
        if (experienceBarWidth >= targetWidth) {
            experienceBarWidth = targetWidth;
            // When the animation finishes, levelProgress is snapped to the exact score within the
            // band.
            levelProgress = experience - levelScoreThresholds[target - 1];
            return true;
        }
        return false;
    }

    private static void updateIncome() {
        // When no branch applies, listRows[0][1] keeps the 0 that initStage gave it for this race.
        if (raceMode == 5) {
            if (raceRank == 0) {
                listRows[0][1] = levelGainA[saveState[1]][1];
            }
        } else if (raceMode == 4) {
            if (bonusAwarded) {
                listRows[0][1] = levelGainB[saveState[1]][1];
            }
        } else if (raceRank < 3) {
            listRows[0][1] = baseBonus[raceMode][raceRank];
        }
        raceMoney += listRows[0][1];
        // Cash grows by the whole running income, not just this call's gain, capped at eight
        // digits as the race result caps it.
        cash = Math.min(cash + raceMoney, 99999999);
        checkRowUnlocks();
    }

    // Adds step to counter[0], capped at counter[1]; returns true once the cap is reached
    private static boolean advance(int[] counter, int step) {
        if (step <= 0) {
            counter[0] = counter[1];
            return true;
        }
        counter[0] += step;
        if (counter[0] >= counter[1]) {
            counter[0] = counter[1];
            return true;
        }
        return false;
    }

    // Stores the value in the first free slot (-1) of the queue for this event type
    private static void queueUnlock(int type, int value) {
        if (eventQueue == null) {
            eventQueue = new int[5][];
        }
        if (eventQueue[type] == null) {
            eventQueue[type] = new int[10];
            for (int i = 0; i < eventQueue[type].length; i++) {
                eventQueue[type][i] = -1;
            }
        }
        for (int i = 0; i < eventQueue[type].length; i++) {
            if (eventQueue[type][i] == -1) {
                eventQueue[type][i] = value;
                return;
            }
        }
    }

    private static void randomizeStreaks() {
        for (int i = 0; i < speedStreaks.length; i++) {
            speedStreaks[i][0] = Strings.random(0, 2048);
            speedStreaks[i][1] = Strings.random(0, 50);
        }
    }

    // Turns the image grey in bands, scaling brightness by a 12-bit fixed-point factor
    private static void desaturate(Image image, int brightness) {
        Graphics imageGraphics = image.getGraphics();
        int rowsPerPass = pixelBuffer.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int bottom = 0;
        int top = 0;
        while (top < height) {
            bottom += rowsPerPass;
            if (bottom > height) {
                bottom = height;
            }
            shiftImagePixels(image, pixelBuffer, 0, width, 0, top, width, bottom - top);
            for (int p = 0; p < (bottom - top) * width; p++) {
                // Alpha is dropped and the three channels are averaged. A brightness of 4096 keeps
                // the grey level, and 2048 halves it.
                int gray = ((pixelBuffer[p] & 0xff) + (pixelBuffer[p] >> 8 & 0xff) + (pixelBuffer[p] >> 16 & 0xff)) / 3;
                int level = gray * brightness >> 12;
                pixelBuffer[p] = level + (level << 8) + (level << 16);
            }
            imageGraphics.drawRGB(pixelBuffer, 0, width, 0, top, width, bottom - top, false);
            top = bottom;
        }
    }

    // Converts a 12-bit fixed-point value using one of two unit factors
    private static int toDisplaySpeed(int speed) {
        if (speed == 0) {
            return 0;
        }
        int scaled;
        int divisor;
        if (metricUnits) {
            scaled = speed * 36;
            divisor = 10;
        } else {
            scaled = speed * 2237;
            divisor = 1000;
        }
        return scaled / divisor >> 12;
    }

    /**
     * Set-up of a race once case 39 has set its event type, laps and text: the counters the
     * results screens read start from zero, and the loading screens get their tip.
     */
    private static void initStage() {
        for (int i = 0; i < raceStats.length; i++) {
            raceStats[i] = 0;
        }
        raceMoney = 0;
        hitCount = 0;
        raceRank = 0;
        bonusAwarded = false;
        raceWon = false;
        penaltySeconds = 0L;
        phase = 0;
        phaseTimer = 0;
        phaseEase = 0;
        // The prize rows: the race writes row 9 (the wager), the results screen rows 0 to 8.
        listRows = new int[10][2];
        pickLoadingTip();
        // The menus' backdrop bank is still loaded; naming it keeps it through freeMenuResources,
        // so the loading screens of states 13 and 40 can still draw it.
        levelBackground = sprites[GameData.items[saveState[4] < 0 ? 1 : saveState[4]][1]];
    }

    /**
     * One step of loading a race per call: the track from "/2", the sprites from "/5", the cars
     * from "/7", then the images built from the track's colours. loadStep is the step and
     * loadProgress the count drawLoadingProgress shows out of 28, spread evenly over the 13 steps;
     * both start at 0. Returns true once the race is placed on the grid.
     */
    private static boolean loadStageStep() throws Exception {
        int step = loadStep++;
        loadProgress = (step + 1) * 28 / 13;
        int area = demoMode ? demoArea : saveState[1];
        int car = saveState[0];
        // the duel's rival drives the car a win there unlocks
        int rivalCar = groupIndex[area] + 1;
        if (step == 0) {
            // one record per event of the championship; a quick race runs its first event
            loadTrack(stageLayouts[area][0], demoMode ? 0 : saveState[2]);
            Strings.closePack();
            // the road slots 0 to 9 plus the point past the last one
            slotNodes = new int[11];
            slotCamX = new int[11];
            slotCamY = new int[11];
            slotCamZ = new int[11];
            slotDirX = new int[11];
            slotDirY = new int[11];
            slotDirZ = new int[11];
            slotScale = new int[11];
            slotClipBottom = new int[11];
            slotClipX = new int[11];
            slotClipWidth = new int[11];
            slotScreenX = new int[11];
            slotScreenY = new int[11];
            slotScreenWidth = new int[11];
            vehicleCounts = new short[10];
            hitListCounts = new short[10];
            // a slot can hold every car at once
            vehicleGrid = new Vehicle[10][8];
            hitLists = new Vehicle[10][8];
            // only the billboards' banks are marked; step 5 loads them
            doneFlags = new boolean[sprites.length];
            releaseTiles(false);
        } else if (step <= 3) {
            if (step == 1) {
                Strings.openPack("/5");
            }
            // freeMenuResources released the fonts
            loadFont(step - 1);
        } else if (step == 4) {
            gaugeSprite = loadLayer(54, true, 0, -1);
            Vehicle.effectSprite = loadLayer(57, true, 0, -1);
            // the crash strip, the bottom bar and cursor, the countdown icons
            loadBank(29, true);
            loadBank(46, true);
            loadBank(47, true);
        } else if (step == 5) {
            // releaseTiles(true) needs the raw data of these banks
            for (int i = 0; i < doneFlags.length; i++) {
                if (doneFlags[i] && sprites[i] == null) {
                    loadBank(i, false);
                }
            }
        } else if (step == 6) {
            loadBank(carTable[car][2], true);
            if (sprites[carTable[rivalCar][2]] == null) {
                loadBank(carTable[rivalCar][2], true);
            }
            Strings.closePack();
        } else if (step == 7) {
            releaseTiles(true);
            // The countdown shows slices 9, 8 and 7 in turn, and bank 47 holds 3, 2 and 1.
            for (int k = 0; k < 3; k++) {
                cacheSprite(9 - k, 47, k);
            }
            // Cached bodies: slice 0 the player in his paint, slice 2 the rival.
            sprites[carTable[rivalCar][2]].palette = 0;
            cacheSprite(2, carTable[rivalCar][2], 0);
            sprites[carTable[car][2]].palette = equippedParts[car][0];
            cacheSprite(0, carTable[car][2], 0);
        } else if (step == 8) {
            // The others have no record and keep the plain figures Vehicle gives them; without a
            // body bank they are drawn as blocks in the colour of their kind.
            player = new Vehicle(0, 0, carTable[car][2]);
            loadVehicle(carTable[car][0], player);
            computeStats(equippedStats, equippedParts[car]);
            applyStats(player, equippedStats);
            rival = new Vehicle(2, 3, carTable[rivalCar][2]);
            loadVehicle(carTable[rivalCar][0], rival);
            Strings.closePack();
            chaser = new Vehicle(1, 1, -1);
            bossCar = new Vehicle(3, 3, -1);
            ambientCar = new Vehicle(4, 2, -1);
            guestCar = new Vehicle(5, 4, -1);
            actors = new Vehicle[2];
            for (int i = 0; i < 2; i++) {
                actors[i] = new Vehicle(6 + i, 1, -1);
            }
        } else if (step <= 10) {
            // The road rows: banners[i] is built from part i, a plain 64x16 texture in the
            // colour the track gives crossroads on segments of the same parity.
            int part = step - 9;
            if (part == 0) {
                partImages = new Image[2];
                colorBuffer = new int[64 * 16];
                banners = new Image[2][125];
                // the share of a road row that one of its laneCount lanes takes
                laneWidths = new short[125];
                for (int i = 0; i < 125; i++) {
                    laneWidths[i] = (short) ((22 + 4 * i) / laneCount);
                }
            }
            partImages[part] = Image.createImage(64, 16);
            Graphics g = partImages[part].getGraphics();
            g.setColor(part == 0 ? roadColorEven : roadColorOdd);
            g.fillRect(0, 0, 64, 16);
            buildRoadRows(part);
        } else if (step == 11) {
            // The scrolling layers: the far one in the middle colour, the near one in the ground
            // colour, so the bands below them carry on without a seam.
            bgImage = Image.createImage(128, 40);
            Graphics g = bgImage.getGraphics();
            g.setColor(middleColor);
            g.fillRect(0, 0, 128, 40);
            groundImage = Image.createImage(128, 40);
            g = groundImage.getGraphics();
            g.setColor(groundColor);
            g.fillRect(0, 0, 128, 40);
            // the speed-trap photo with its 2-pixel frame fills the 74x64 box case 47 draws
            bannerImage = Image.createImage(70, 60);
            // the message strip stepMessage draws and drawHud shows at y 46
            messageImage = Image.createImage(128, 16);
            messageGraphics = messageImage.getGraphics();
            // addMessage keeps a single floating value
            floatingIds = new int[1];
            floatingTimers = new int[1];
            floatingFromRight = new boolean[1];
        } else {
            startLevel();
            return true;
        }
        return false;
    }

    /**
     * The race step of case 47 before it runs the world. The player's car reads the control
     * keys itself each update; what is left is event type 2, which counts the time the player
     * drifts (raceTime, which case 47 does not run for it): its rank rises as that time
     * passes the three limits. The drift under way shows in the middle of the screen in
     * hundredths (driftHundredths, while driftMillis holds its milliseconds); when it ends, the message
     * line shows what it added.
     */
    private static void updateRace() throws Exception {
        if (raceMode == 2 && !gameOver && player.cameraMode != -1) {
            if (player.drifting()) {
                raceTime += frameDelta;
                driftMillis += frameDelta;
                driftHundredths = driftMillis / 10;
            } else if (driftMillis > 0) {
                driftMessage = "+" + formatTime(driftMillis, 10) + " S";
                driftMessageTimer = 30;
                driftMillis = 0;
            }
        }
    }

    // The wreck keeps sliding and the camera follows it while the crash strip plays.
    private static void updateCrash() throws Exception {
        updateGame(frameStep);
    }

    /**
     * Drawn over the scene and the HUD before the banner, the result badge or a countdown icon:
     * the gauges and the speedometer in full, and the last reward value rising over the car.
     */
    private static void drawTrackHud() throws Exception {
        // differs from every gauge value, so drawGauges redraws although nothing changed
        drawnBoostTrail = -1;
        drawGauges();
        drawSpeedometer();
        drawFloatingScore(player.screenX, player.screenY - 24);
    }
}
