import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Main game canvas: runs the frame loop, tracks key states and shows errors raised while drawing.
public final class GameScreen extends GameCanvas implements Runnable {
    public static int listScroll = 0;
    static final int[] menuEntries = {153, 154, 155, 173, 156, 157, 158};
    static final int[] menuEntriesFull = {153, 154, 159, 160, 155, 173, 156, 157, 158};
    static final int[] menuEntriesAlt = {153, 154, 159, 155, 173, 156, 157, 158};
    static final int[] menuIconIds = {15, 23, 28};
    static final int[] characterIconIds = {4, 8, 12, 7, 5, 9, 10};
    static final int[] levelTitleIds = {267, 268, 269, 270, 271, 272, 273, 274, 276, 277, 280, 281, 279, 278};
    static final int[][] menuLayouts = {{16, 10, 1, 7, 14, 9, 16, 10, 11, 13}, {28, 2, 1, 12, 17, 2, 3}, {31, 2, 1, -1},
            {25, 2, 1, 4}, {26, 2, 1, 6, 19}, {32, 2, 1, 6, 1, 2}, {39}, {38}, {0}, {18, 2, 1}, {19, 2, 10},
            {20, 2, 10}, {27, 2, 1, -1}, {17, 10, 1, -1, 8}, {21, 2, 1, 15}, {22, 2, 1, 12, 17, 2, 3}, {23, 2, 10},
            {29, 2, 10, 18, 3}, {30, 2, 10, -1}, {33, 2, 10, 6}, {4, 10, 10, 21}, {6, 10, 10, 0}, {7, 10, 10, 21},
            {8, 10, 10, 0}, {16, 10, 1, 7, 14, 20, 9, 16, 10, 11, 13}, {16, 10, 1, 7, 14, 20, 22, 9, 16, 10, 11, 13}};
    /**
     * Ascending totals from 0 to 1000000: steps of 20000 up to 300000, then steps of 50000. There
     * are 31 entries.
     */
    static final int[] rankThresholds = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000,
            200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000,
            700000, 750000, 800000, 850000, 900000, 950000, 1000000};
    static final int[][] frameTable = {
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
    static final int canvasWidth = stageLayouts.length;
    static final int[][] levelConfig = {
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
     * Holds the number of levelConfig rows, 10. keyData is sized from it, one byte per row.
     */
    static final int canvasHeight = levelConfig.length;
    static final int[][] unitTable = {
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
    static final int[] cameraOffsets = {3, 2, 7, 9};

    static boolean started;
    static int suspendState;
    static Graphics graphics = null;
    static long frameTime;
    static byte[] keyStates;
    static byte[] dataBuffer;
    static byte[] dataBuffer2;
    static boolean buffered = false;
    static long frameStartTime;
    static long elapsedMillis;
    static boolean paused = false;
    static int frameCounter = 0;
    static int frameDelta = 0;
    private static long lastTickMillis = 0L;
    private static long frameStartMillis = 0L;
    static long inputTimer = 0L;

    static {
        int[] unusedPrices = {8000, 4000, 2000};
        int[] unusedRewards = {5000, 10000, 25000};
        System.currentTimeMillis();
    }

    static int screenState;
    static int screenId;
    static int frameCount;
    static int cursorPos;
    static byte difficulty;
    static boolean forceRedraw;
    static boolean drawPending;
    static boolean forceReset;
    static boolean firstFrame;
    static boolean firstFramePending;
    static int cursorX;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static Graphics offscreenGraphics = null;
    static int scrollOffset;
    static int scrollLimit;
    static Image logo;
    static Sprite activeSprite;
    static Sprite enemySprite;
    static byte[][] frameBytes;
    static Image[] images;
    static byte[] loadedBytes;
    static boolean dirtyPage;
    static int markerX;
    static int markerY;
    static int altMarkerX;
    static int altMarkerY;
    static int[] markerPositions;
    static boolean menuActive;
    static boolean connected;
    static boolean[] menuDirty;
    static int[] rankLimits;
    static int currentMenu;
    static int menuItemCount;
    static byte[] saveState;
    static int gameState;
    static int[] menuSelection = new int[3];
    static boolean pauseRequested;
    static boolean gameOver;
    static int[] textLineStarts;
    static String titleText;
    static String bodyText;
    static int textOffset;
    static int scrollCount;
    static int altIndex;
    static int textLineCount;
    static boolean textScrolling;
    static int textColor;
    static int[] attackStats;
    static int[] defenseStats;
    static byte[] rawLevel;
    static int[][] statTable;
    static byte[][] equipped;
    static byte[][][] upgradeBytes;
    static byte[] colorIndex;
    static int[] upgradeCosts;
    static int[] upgradeValues;
    static byte[][] partBytes;
    static byte[] paletteIndex;
    static int[][] partStats;
    static int[][] partPrices;
    static byte[] partFlags;
    static short[][] levelData;
    static int[] levelIds;
    static byte menuCount;
    static int firstVisibleRow;
    static int visibleRowCount;
    static int anchorY;
    static byte[][][] animBytes;
    static int[][][] animInts;
    static int[] animIndexes;
    static int scrollIndex;
    static boolean exitRequested;
    static boolean hintOn;
    static int stage;
    static int currentLevel;
    static int bonusPoints;
    static int bonusLevel;
    static int[] bonusValues;
    static byte[][] bestRanks;
    static int[][] bestTimes;
    static int cash;
    static int totalSpent;
    static int nextThresholdIndex;
    static boolean levelUp;
    static boolean canContinue;
    static long scoreTotal;
    static int coins;
    static int messageOffset;
    static int dirtyFlags;
    static int bannerProgress;
    static int camSmooth;
    static int alpha;
    static int angle;
    static long bannerStartTime;
    static int fadeAmount;
    static int fadeLevel;
    static int bannerIndex;
    static int bannerX;
    static int bannerY;
    static int bannerWidth;
    static int bannerHeight;
    static int bannerSpeed;
    static int bannerTimer;
    static int bannerState;
    static boolean bannerPending;
    static int bannerCount;
    static Image bannerImage;
    static boolean bannerVisible;
    static Sprite[] sprites;
    static int[] spriteFrames;
    static Image bannerImage2;
    static byte[][] levelBytes;
    static Image[][] tileImages;
    static int[][] sliceData;
    static int fadeAlpha;
    static int lastIndex;
    static Image backBuffer3;
    static Graphics backGraphics;
    static int lives;
    static int bonusTimer;
    static int[] hudValuesA;
    static int[] counterArray;
    static boolean[] hudFlags;
    static int resultTimer;
    static int alertCount;
    static int cursorY;
    static int hudMode;
    static Sprite[] fonts;
    static Sprite gaugeSprite;
    static int gaugeValue;
    static int gaugeMax;
    static boolean dirtyRegion;
    static short[] charMap;
    static short[][] glyphOffsets;
    static byte[] stageBytes;
    static byte[] titleImageData;
    static Sprite levelBackground;
    static int cursorX2;
    static int cursorY2;
    static int cameraX;
    static int cameraY;
    static int playerTileY;
    static int currentTime;
    static int laneOffset;
    static int lateralPos;
    static int bossTimer;
    static int horizonY;
    static int cameraSpeed;
    static int playerSpeed;
    static int playerLane;
    static int roadWidth;
    static int roadCurve;
    static int viewDistance;
    static int[] levelOffsets;
    static int[] colorBuffer;
    static Image[] partImages;
    static Image bgImage;
    static Image skyImage;
    static int leftScreenX;
    static int baseX;
    static int baseY;
    static int groundY;
    static int mapWidth;
    static int mapHeight;
    static int cameraZ;
    static int colorTop;
    static int colorMid;
    static int colorBottom;
    static int bottomColor;
    static int colorGlow;
    static int fogStart;
    static int fogEnd;
    static int skyColor;
    static Image[][] banners;
    static int colorA;
    static int colorB;
    static int baseX2;
    static int tileWidth;
    static int colorC;
    static int colorD;
    static int accentColor;
    static int colorF;
    static byte roadStyle;
    static short[] cellWidths;
    static int baseOffset;
    static int offsetY;
    static int bitCount;
    static int flagBits;
    static int baseline;
    static int[] curveOffsets;
    static int[] nodeY;
    static byte[] nodeDir;
    static int curvature;
    static int markValue;
    static boolean isActive;
    static int state;
    static int selectedLevel;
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
    static short[] polyY;
    static byte[] paletteBytes;
    static int[] counterTable1;
    static int[] counterTable3;
    static int[] bulletY;
    static int[] bulletDir;
    static int[] counterTable7;
    static int[] segScale;
    static int[] clipRight;
    static int[] clipLeft;
    static int[] clipWidth;
    static int[] hitboxY;
    static int[] hitboxW;
    static short[] itemFlags;
    static Vehicle[][] vehicleGrid;
    static short[] hitListCounts;
    static Vehicle[][] hitLists;
    static int bottomLimit;
    static int[] segmentX;
    static int[] segmentY;
    static int[] segmentZ;
    static int glowLevel;
    static int ammo2;
    static int score;
    static int extraCount;
    static int extraIndex;
    static int[] extraColors;
    static short[] extraX;
    static short[] extraY;
    static int colorG;
    static int barWidthScale;
    static int barHeightNum;
    static int barHeightDen;
    static int colorEven;
    static int colorM;
    static int barX;
    static int barY;
    static int barWidth;
    static int barHeight;
    static int[] camStepX;
    static int[] camStepY;
    static int[] camStepZ;
    static int focusSlot;
    static Vehicle player;
    static Vehicle leftDoor;
    static boolean transitionPending;
    static int fadeAlpha2;
    static Vehicle bossLevel;
    static int bossIndex;
    static Vehicle ambientCar;
    static Vehicle fifthWidget;
    static Vehicle backCar;
    static Vehicle[] actors;
    static int ammo;
    static int distanceCounter;
    static int lapTime;
    static int highScore;
    static String playerName;
    static int nameLength;
    static long bestTime;
    static int phaseTimer;
    static int phase;
    static int phaseEase;
    static int fadeTimer;
    static boolean autoPlay2;
    static int finishTimer;
    static int bonusCounter;
    static int maxDepth;
    static boolean bonusAwarded;
    static int[][] scoreEntries = new int[5][2];
    static int scoreEntryCount = 0;
    static int segStep;
    static boolean cheatMode;
    static int lastKey;
    static boolean drafting;
    static boolean reloadPending = false;
    static int[] statMaxTotals;
    static final byte[] numberBuffer = new byte[30];
    static int numberStart = 0;
    static int numberEnd = 0;
    static boolean loadDone = false;
    static final int[] pointValues = {5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000,
            30000, 50000};
    static int lastEnergy;
    static int leftTimer;
    static int rightTimer;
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
    static int[] hudOffsets = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2,
            -13, -20, 5, 14, -20, 15};
    static int[][] neighborLists = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8},
            {0, 1, 2, 3, 6}};
    static int scrollOffset2;
    static int[] markers = new int[GameData.items.length];
    private static int messageTimer = 0;
    public static boolean forceRedraw2 = false;
    static int messageLength;
    // Letters reachable from each number key when typing text
    static char[][] keyChars = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
            {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
    static int nameCursor;
    static int lastCharKey;
    static int charIndex;
    public static String message;
    static int[] pathPoints;
    static int pathCount;
    static int healthCurrent;
    /**
     * Packed 0xRRGGBB colours: white, then two paler cyans (0xCCFFFF and 0x99FFFF).
     */
    static final int[] fadeColors = {16777215, 13434879, 10092543};
    /**
     * Packed 0xRRGGBB greys: 0xCFCFCF, 0x8F8F8F and 0xBFBFBF.
     */
    static final int[] shadeColors = {13619151, 9408399, 12566463};
    /**
     * Parallel particle arrays share one slot index, so all five must keep the same length of 150.
     */
    static int[] particleX = new int[150];
    static int[] particleY = new int[150];
    static byte[] particleColorIndex = new byte[150];
    static byte[] particleVelX = new byte[150];
    static byte[] particleVelY = new byte[150];
    static int spawnCursor;
    static int particleCount;
    static int driftX;
    static int maxParticles = 1;
    static int angle2;
    static int particleColor;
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
     * count as stageLayouts and baseTable. Adding a row to one means adding it to all.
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
    static final int[][] baseTable = {
        {0, 10, 30, 100, 240},
        {220, 360, 530, 800, 1000},
        {50, 60, 190, 330, 440},
        {420, 560, 730, 1200, 1600},
        {125, 140, 300, 500, 620},
        {700, 900, 1400, 1800, 2000},
    };
    static final int[] groupIndex = {3, 6, 4, 7, 5, 8};
    static byte[][] cellStates = new byte[6][5];
    static byte[] keyData = new byte[canvasHeight];
    static byte[] buyStates = new byte[GameData.itemCount];
    static byte[][] checkpoints = new byte[9][4];
    static int[][] rankTable;
    static int menuPage;
    static int menuScroll;
    static int score2;
    static int displayScore;
    static int levelProgress;
    static int animStep;
    static boolean animating;
    static int scrollY;
    static int[][] listRows;
    static boolean listEndReached;

    GameScreen() {
        super(false);
        // Both key arrays need 20 slots, because mapKey returns 0 to 19 and the key loops walk all
        // 20.
        keyStates = new byte[20];
        dataBuffer = new byte[20];
        setScreen(1);
        screenId = -1;
        frameCount = -1;
        cursorPos = -1;
        difficulty = 0;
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
        // Setting buffered halts frame work at once. Clearing the keys stops a key that was held
        // when the app lost focus from staying held after it returns.
        buffered = true;
        suspendState = 2;
        clearKeys();
        try {
            Strings.stopSound(0);
        } catch (Exception ex) {
        }
    }

    private static void resumeGame() {
        forceRedraw = true;
        drawPending = true;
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
            } else if (screenState >= 47 && Strings.isSoundPlaying(0)) {
                Strings.stopSound(0);
            }
        } catch (Exception ex) {
        }
        // Cleared last, so the frame loop restarts only after the timers and key state have been
        // reset.
        buffered = false;
    }

    static void exitGame() {
        screenState = -1;
    }

    @Override
    public final void run() {
        try {
            this.setCommandListener(null);
            paused = true;
            // The loop ends only when screenState goes negative, as exitGame does. It also ends on
            // any exception, and either way the MIDlet is then destroyed.
            while (screenState >= 0) {
                // While suspended, the loop keeps spinning but draws nothing, and a resume picks
                // up on the next pass.
                if (!buffered) {
                    frameTime = System.currentTimeMillis();
                    frameStartMillis = System.currentTimeMillis();
                    runFrame(this.getGraphics());
                    elapsedMillis = System.currentTimeMillis();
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
            Throwable throwable = ex;
            ex.printStackTrace();
            // Error text is drawn in red, 0xRRGGBB. The toString output is split across two lines
            // at fixed character positions.
            graphics.setColor(0x00FF0000);
            String line1 = throwable.toString().substring(0, 15);
            String line2 = throwable.toString().substring(16, throwable.toString().length() - 1);
            graphics.drawString(line1, 0, 40, 0);
            graphics.drawString(line2, 0, 60, 0);
            graphics.drawString(throwable.getMessage(), 0, 80, 0);
        }
        GloftASP4.instance.destroyApp(true);
    }

    @Override
    public final void paint(Graphics graphics) {
    }

    private static void runFrame(Graphics frameGraphics) {
        // Frames run only while paused is true. run sets it before the loop starts.
        if (!paused) {
            return;
        }
        if (buffered) {
            return;
        }
        // forceReset is true for exactly one frame after each drawPending request, because the
        // request is consumed here.
        forceReset = drawPending;
        drawPending = false;
        frameStartTime = System.currentTimeMillis();
        frameDelta = (int) (frameStartTime - lastTickMillis);
        lastTickMillis = frameStartTime;
        // Clamps the step to 819 ms so a stall, such as a long GC or a slow load, cannot push
        // timers built on frameDelta and inputTimer forward by a huge jump.
        if (frameDelta > 819) {
            frameDelta = 819;
        }
        inputTimer += (long) frameDelta;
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
            graphics.drawString(ex.getMessage(), 0, 80, 0);
        }
        long currentTime = System.currentTimeMillis();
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
        if (dataBuffer[keyIndex] > 0) {
            return;
        }
        // Only one key counts as held at a time: a new press turns every other held key negative,
        // so it is treated as released on the next snapshot.
        for (int i = 0; i < 20; i++) {
            if (dataBuffer[i] > 0 && keyIndex != i) {
                dataBuffer[i] = (byte) (dataBuffer[i] * -1);
            }
        }
        // A press and release within the same frame leaves -1 here, so the snapshot still shows
        // the key once, as a release.
        dataBuffer[keyIndex] = 1;
    }

    @Override
    protected final void keyRepeated(int key) {
    }

    @Override
    protected final void keyReleased(int key) {
        byte keyIndex = mapKey(key);
        if (dataBuffer[keyIndex] > 0) {
            // Only positive (held) entries are negated, so a release never turns an
            // already-released or idle key into a held one.
            dataBuffer[keyIndex] = (byte) (dataBuffer[keyIndex] * -1);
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
            case 35 -> 17;
            case 42 -> 16;
            case 48 -> 1;
            case 49 -> 2;
            case 50 -> 3;
            case 51 -> 4;
            case 52 -> 5;
            case 53 -> 6;
            case 54 -> 7;
            case 55 -> 8;
            case 56 -> 9;
            case 57 -> 10;
            default -> 0;
        };
    }

    // Released keys drop to 0; held keys count up to 126, and the soft keys (18, 19) fire only once.
    private static void advanceKeys() {
        for (int i = 0; i < 20; i++) {
            keyStates[i] = dataBuffer[i];
            if (dataBuffer[i] != 0) {
                if (dataBuffer[i] < 0) {
                    dataBuffer[i] = 0;
                } else if (dataBuffer[i] < 126) {
                    dataBuffer[i]++;
                    if (i >= 18) {
                        dataBuffer[i] = (byte) (dataBuffer[i] * -1);
                    }
                }
            }
        }
    }

    private static void clearKeys() {
        for (int i = 0; i < 20; i++) {
            keyStates[i] = dataBuffer[i] = 0;
        }
    }

    private static boolean hasHeldKey() {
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
}
