import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that runs every screen from one state machine. All state is in static fields shared by
 * all screens.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    static final int[] menuIconIds = {15, 23, 28};
    /**
     * Indexed by menuSelection[0] in cases 44 and 46.
     */
    static final int[] characterIconIds = {4, 8, 12, 7, 5, 9, 10};
    /**
     * 14 entries; the level browser in case 19 and its "n/14" counter are bounded by this length.
     */
    static final int[] levelTitleIds = {267, 268, 269, 270, 271, 272, 273, 274, 276, 277, 280, 281, 279, 278};
    static final int[] cashSteps = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
            240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000,
            800000, 850000, 900000, 950000, 1000000};
    static final int[][] frameTable;
    static final int[][] modeTable;
    static final int modeCount;
    static final int[][] stageTable;
    static final int stageCount;
    static final int[][] stageOffsets;
    static final int[] stageIds;
    static boolean isRunning;
    static int tickCount;
    static Graphics graphics;
    static long lastTime;
    /**
     * Read by key index; this method treats a negative entry as a press.
     */
    static byte[] keyStates;
    static byte[] keyBuffer;
    static byte[] keyMap;
    static boolean suspended;
    static long pauseStart;
    static long pauseEnd;
    static boolean repaintPending;
    static int frameId;
    static int elapsedMillis;
    static long inputTimer;
    static int screenState;
    static int previousScreen;
    static int nextScreen;
    static int stateCount;
    static byte difficulty;
    static boolean forceRedraw;
    static boolean keyLocked;
    static boolean forceReset;
    static boolean firstFrame;
    static boolean screenChanged;
    static int frameTime;
    static Graphics backBuffer;
    static Image backImage;
    static Graphics savedGraphics;
    static int languageIndex;
    static int logoTimer;
    static Image logo;
    static Sprite activeSprite;
    static Sprite hudSprite;
    static byte[][] textData;
    static Image[] images;
    static byte[] languageBytes;
    static boolean hasSave;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static int[] menuSelection;
    static boolean menuActive;
    static boolean connected;
    static boolean[] dirtyPage;
    static int[] counters;
    static int activeSlot;
    static int activeRow;
    static byte[] saveState;
    static int gameState;
    static int[] camStepX;
    static boolean pauseRequested;
    static boolean gameOver;
    static int[] rankLimits;
    static String creditText;
    static String appVersion;
    static int creditCursor;
    static int creditIndex;
    static int creditScroll;
    static int creditPause;
    static boolean autoPlay;
    static int altIndex;
    static int[] rankTable;
    static int[] iconWidths;
    static byte menuItemCount;
    static int[][][] animInts;
    static boolean exitRequested;
    static boolean hintOn;
    static int bonusPoints;
    static byte[][] bestRanks;
    static int[][] bestScores;
    static int cash;
    static int coins;
    static int bestScore;
    static int intensity;
    static int comboCount;
    static long distance;
    static int dirtyFlags;
    static int bannerProgress;
    static int bannerTarget;
    static int camSmooth;
    static int angle;
    static int fadeAmount;
    static int fadeLevel;
    static boolean bossActive;
    static int bannerIndex;
    static Image bannerImage;
    static boolean bannerPending;
    static Sprite[] sprites;
    static int bonusPending;
    static int bonusTimer2;
    static int comboCount2;
    static int resultTimer;
    static Sprite[] fonts;
    static Sprite fifthWidget;
    static int alertCount;
    static int cursorY;
    static boolean dirtyRegion;
    static byte[] stageBytes;
    static Sprite levelBackground;
    static int menuCount;
    static int loadStep;
    static int cameraY;
    static int cameraX;
    static int cameraOffset;
    static int lateralPos;
    static int ammo;
    static int cameraZ;
    static int gradient;
    static short[] trackFlags;
    static int[] camTargetX;
    static int[] camTargetY;
    static int[] camTargetZ;
    static Vehicle player;
    static Vehicle leftDoor;
    static int fadeAlpha2;
    static Vehicle ambientCar;
    static Vehicle rivalCar;
    static Vehicle backCar;
    static int rankIndex;
    static int distanceCounter;
    static long bestTime;
    static int phaseTimer;
    static int phase;
    static int phaseEase;
    static int fadeTimer;
    static boolean engineOn;
    static int finishTimer;
    static int bonusCounter;
    static int maxDepth;
    static boolean bonusAwarded;
    static boolean cheatMode;
    static int frameCounter;
    static boolean loadDone;
    static final int[] bannerStops;
    static int[] gaugeValues;
    static final int[] groupIndex;
    static byte[][] cellStates;
    static byte[] keyData;
    static int[][] rankScores;

    /**
     * One frame of the screen state machine. In several states difficulty serves as a step counter
     * within the state. frameTime is set first and is the step every timer below uses; case 47 may
     * cut it for slow motion.
     */
    private static void updateScreen() throws Exception
    {
        // duration of the last frame in 4.12 fixed point; a reset frame uses a fixed 1/15 s step
        frameTime = forceReset ? 4096/15 : (elapsedMillis << 12) / 1000;

        // States 47 and up are in-race. Pausing stores the state in stateCount so that case 42 can
        // return to it.
        if(screenState >= 47 && (forceReset || keyStates[18] < 0))
        {
            Strings.stopSound(0);
            stateCount = screenState;
            setScreen(43);
            clearKeys();
        }

        switch (screenState) {
            case 0:
                // difficulty is a step counter here. It clears the screen and starts sound, then
                // syncs saved data, then waits for sound channel 0 to stop.
                if(difficulty == 0)
                {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0,0,128,160);

                    if(Strings.soundStates[0] < 7)
                        Strings.initSound();
                    difficulty++;
                } else if (difficulty == 1)
                {
                    syncSaveData();
                    difficulty++;
                } else if (difficulty == 2)
                {
                    if(!Strings.isPlaying(0))
                        difficulty++;
                } else if(!loadDone)
                {
                    setScreen(-1);
                }
                break;
            case 1:
                graphics.setColor(0x000000);
                graphics.fillRect(0,0,128,160);

                // Loading runs only when difficulty is 1, so the pass before it shows just the
                // black fill.
                if(difficulty == 1)
                {
                    initResources();
                    Strings.openPack("/4");
                    logo = Strings.loadImage(0);
                    Strings.closePack();
                    logoTimer = 0;
                    setScreen(2);
                }
                difficulty++;
                break;
            case 2:
                setClipRect(0, 0, 128, 160);
                graphics.setColor(0xFFFFFF);
                fillClipped(0, 0, 128, 160);

                // Subtraction binds before >>, so a 100-pixel-wide logo is placed at x 14.
                graphics.drawImage(logo, 128 - logo.getWidth() >> 1, 160 - logo.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);

                // one loading step per frame while the logo is shown
                switch(menuCount)
                {
                    case 1:
                        Device.init(GloftASP4.instance, GloftASP4.display, 128, 160);
                        setupDisplay();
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
                        loadTexts();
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
                        backImage = Image.createImage(128, 160);
                        backBuffer = backImage.getGraphics();
                        break;
                    case 8:
                        Strings.openPack("/5");
                        break;
                    case 9:
                        loadSprite(0, 0);
                        fonts[0].buildPalette(0, 0, -1, -1);
                        fonts[0].releaseData();
                        break;
                    case 10:
                        loadSprite(2, 2);
                        fonts[2].buildPalette(2, 0, -1, -1);
                        fonts[2].buildPalette(0, 0, -1, -1);
                        fonts[2].releaseData();
                        break;
                    case 11:
                        loadMenuResources();
                        break;
                    default:
                        break;
                }

                logoTimer += frameTime;

                if(menuCount <= 13)
                    menuCount++;
                else
                {
                    // menuCount stops after 14. The logo then stays until logoTimer passes 8192, 2
                    // s after case 1 set it to 0.
                    if(logoTimer > 8192)
                    {
                        languageIndex = 0;
                        // Language 0 reads its text from entry 2.
                        languageBytes = Strings.getBytes(2+languageIndex);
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
                String profileName = Strings.getString(161);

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

                boolean prevMenu = Device.handleKey(currKey);

                if(prevMenu)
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
                    activeSprite = null;
                    System.gc();
                    difficulty = 0;
                }

                // With the background still loaded, the load step is skipped.
                if(difficulty == 0)
                {
                    if(levelBackground == null)
                    {
                        difficulty = 1;
                    } else {
                        drawMenuScreen();
                        difficulty = 2;
                    }

                } else if(difficulty == 1)
                {
                    if(levelBackground == null)
                    {
                        Strings.openPack("/5");
                        loadMenuResources();
                        Strings.closePack();
                    }
                    drawMenuScreen();
                    loadStep = 0;
                    difficulty++;
                } else if(difficulty == 2 )
                {
                    // forceRedraw drops the background and restarts the progress count from 0.
                    if(forceRedraw)
                    {
                        levelBackground = null;
                        System.gc();
                        menuCount = 0;
                        loadStep = 0;
                        forceRedraw = false;
                    }
                    drawHealthBar(64, 15, menuCount, 39);
                    if(updateMainMenu())
                    {
                        // A new game resets level data and game state and syncs the saved data
                        // before the sound plays.
                        if(nextScreen == 35)
                        {
                            resetLevelData();
                            resetGame();
                            syncSaveData();
                            Strings.playSound(1,0,1);
                        } else if(nextScreen != 14 && nextScreen != 18)
                        {
                            Strings.playSound(0,0,1);
                        }

                        if(nextScreen != 14)
                            connected = true;
                        clearKeys();
                        resetTimers();
                    }
                }
                break;
            case 13:
                activeSprite = null;
                drawMenuScreen();

                // With difficulty 0 this waits for channel 0 to stop; the next step frees the menu
                // resources.
                if(difficulty == 1)
                {
                    freeMenuResources();
                    resetTimers();
                } else {
                    if(!Strings.isPlaying(0))
                        difficulty++;
                }
                break;
            case 14:
                if(firstFrame || forceReset)
                {
                    menuSelection[0] = 0;
                }
                graphics.setColor(0xDEE3F1);
                fillClipped(0, 0, 128, 160);
                fonts[2].palette = 0;
                drawTextBytes(wrapText(Strings.getBytes(12),2,128),2,64,50,3);
                for(int i=0;i < 2;i++)
                {
                    final int sY = 80+i*15;
                    if(i == menuSelection[0])
                    {
                        sprites[32].drawFrame(graphics,0,64,sY - 6,0);
                        fonts[1].palette = 1;
                    } else
                        fonts[1].palette = 0;

                    drawMenuItem(13+i,1,54,sY,6,false);

                }
                showMessageIds(-1,1,0);
                drawArrow(true, 7, 80 + menuSelection[0] * 15 - 3, true);

                if (handleMenu(0, 2, 11, 12, true)) {
                    // The second option turns hints on, and the choice is saved at once.
                    hintOn = menuSelection[0] == 1;
                    saveSettings();
                    Strings.playSound(0, 0, 1);
                    connected = true;
                    setScreen(15);
                }
                break;
            case 15:
                if(forceRedraw)
                {
                    forceRedraw = false;
                }
                setClipRect(0,0,128,160);
                drawBackBuffer();
                // blinking prompt
                if((inputTimer & 511L) <= 255L)
                {
                    // Visible while the low 9 bits of inputTimer are 0 to 255, half of every 512.
                    fonts[0].palette = 1;
                    drawTextIndex(4,0,64,140,33);
                }
                drawMainMenu(true);
                drawOverlay();
                if (anyKeyPressed()) setScreen(16);
                break;
            case 16:
                updateProfileMenu();
                break;
            case 17:
                if(updateConfirm(1))
                {
                    selectOption(menuSelection[1]);
                }
                break;
            case 18:
                if(firstFrame)
                {
                    // Coming back from the reset confirmation in 34 puts the selection on its
                    // item, 2.
                    menuSelection[1] = (previousScreen == 34 ? 2 : 0);
                    if(Strings.soundStates[0] == 0)
                        Strings.stopSound(0);
                    menuItemCount = (byte) menuIconIds.length;

                    beginBackBuffer();
                    setClipRect(0,0,128,160);
                    drawMenuBackground();

                    graphics.setColor(0x000000);
                    graphics.fillRect(0,35,128,80);

                    fonts[2].palette = 0;
                    drawTextIndex(155,2,34,60,3);
                    drawSoftKeys(Strings.getString(2), Strings.getString(1));
                    endBackBuffer();
                    forceRedraw = false;
                    dirtyPage[1] = true;
                }

                drawBackBuffer();
                // Labels are drawn first so their widths are known; the second loop places each
                // value after its label. Item 2 has no value.
                for(int i=0;i < menuItemCount;i++)
                {
                    if(menuSelection[1] == i)
                    {
                        fonts[0].palette = 1;
                    } else
                    {
                        fonts[0].palette = 0;
                        fonts[1].palette = 0;
                    }
                    drawTextIndex(menuIconIds[i],0,27,75+13*i,6);
                    iconWidths[i] = Sprite.lastTextWidth+fonts[0].metrics[3];
                }
                for(int i=0;i < menuItemCount;i++)
                {
                    if(menuSelection[1] == i)
                    {
                        fonts[0].palette = 1;
                    } else
                    {
                        fonts[0].palette = 0;
                        fonts[1].palette = 0;
                    }
                    int state = -1;

                    if(i == 0)
                    {
                        state = hintOn ? 16 : 17;
                    } else if(i == 1)
                    {
                        state = exitRequested ? 18 : 19;
                    }

                    if(state != -1)
                    {
                        drawBytesAt(Strings.getBytes(state), 0, 27+iconWidths[i], 75 + 13 * i, 6);
                    }
                }
                drawOverlay();

                drawArrow(true, 6, 75 + menuSelection[1] * 13 - 3, true);

                dirtyPage[1] = handleSoftKey(menuSelection[1]);

                // Item 2 opens the reset confirmation.
                if (handleMenu(1, menuItemCount, 11, 12, true) && menuSelection[1] == 2)
                {
                    setScreen(34);
                }

                if (keyStates[19] < 0)
                {
                    Strings.playSound(0,0,1);
                    returnToMainMenu();
                }

                break;

            case 19:
            {
                if(forceRedraw)
                {
                    if(firstFrame)
                    {
                        menuSelection[0] = 0;
                        if(Strings.soundStates[0] == 0)
                            Strings.stopSound(0);
                    }
                    dirtyPage[0] = true;
                    forceRedraw = false;
                    setClipRect(0, 0, 128, 160);
                    menuActive = false;
                }

                if (dirtyPage[0]) {
                    beginBackBuffer();
                    setClipRect(0, 0, 128, 160);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);

                    drawTitleBar(graphics, Strings.getString(156), 32, -1, 0, Strings.getString(2), null, false, false);

                    fonts[0].palette = 1;
                    drawTextBytes(wrapText(Strings.getBytes(levelTitleIds[menuSelection[0]]), 0, 86), 0, 64, 74, 3);

                    // Reads "1/14" for the first level.
                    String levelValue = "" + (menuSelection[0]+1) + "/" + levelTitleIds.length;
                    drawStringAt(levelValue,0,64,128,17);

                    endBackBuffer();
                    dirtyPage[0] = false;
                }

                drawBackBuffer();

                //left arrow
                if(menuSelection[0] != 0) {
                    drawArrow(false, 20, 75, true);
                }
                //right arrow
                if(menuSelection[0] != levelTitleIds.length-1) {
                    drawArrow(true, 108, 75, true);
                }

                handleMenu(0, levelTitleIds.length, 13, 14, false);

                if(keyStates[19] < 0) {
                    menuActive = true;
                    returnToMainMenu();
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
                    drawTitleBar(graphics, Strings.getString(157), 33, -1, 0, Strings.getString(2), null, false, false);
                    forceRedraw = false;
                    if(firstFrame)
                    {
                        beginBackBuffer();
                        setClipRect(0, 0, 128, 160);
                        graphics.setColor(0);
                        fillClipped(0, 0, 128, 160);
                        endBackBuffer();
                        creditScroll = -1;
                        creditIndex = 30;
                        creditCursor = 0;
                        creditText = Strings.getString(creditIndex);
                        creditPause = 0;
                        if(Strings.soundStates[0] == 0)
                            Strings.stopSound(0);
                        // Read from the application descriptor, with a fallback when absent or
                        // empty, so string 31 always gets something appended.
                        appVersion = ((MIDlet) GloftASP4.instance).getAppProperty("MIDlet-Version");
                        if(appVersion == null || appVersion.length() == 0)
                            appVersion = "0.0.0";
                    }
                }
                // Advances one row per frame and wraps at 160, the height of backImage. line is
                // the 10-pixel text row that scroll falls in, 16 rows in all.
                int scroll = (creditScroll + 1) % 160;
                int line = scroll / 10;
                if(creditPause > 0)
                {
                    beginBackBuffer();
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
                        sprites[48].drawFrame(graphics, 14, 64, scroll + fonts[0].metrics[1], 0);
                        // wrap the part that runs past the bottom to the top of the buffer
                        if(scroll + creditPause > 160)
                        {
                            int overflow = 160 - scroll - fonts[0].metrics[1];
                            graphics.setColor(0);
                            fillClipped(0, 0, 128, 39 - overflow);
                            graphics.setColor(0xFFFFFF);
                            fillClipped(29, 0, 70, 25 - overflow);
                            sprites[48].drawFrame(graphics, 14, 64, -overflow, 0);
                        }
                        graphics.setColor(0);
                    }
                    endBackBuffer();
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
                            String text = Strings.getString(creditIndex);
                            if(creditIndex == 31)
                            {
                                text = text + appVersion;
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
                            creditText = Strings.getString(creditIndex);
                        }
                    }
                    beginBackBuffer();
                    int lineY = line * 10;
                    fillClipped(0, lineY, 128, 10);
                    // Nothing is drawn for an empty string, past id 151 or during a picture pause,
                    // so those rows stay cleared.
                    if(creditText.length() != 0 && creditIndex <= 151 && creditPause == 0)
                    {
                        int start;
                        // Leading spaces are skipped so a row never starts with one. findLineEnd
                        // gives the index where the row ends. The draw below covers start up to
                        // that index through Sprite.highlightStart and highlightEnd, which go back
                        // to -1 afterwards.
                        for(start = creditCursor; start < creditText.length() && creditText.charAt(start) == ' '; start++) {}
                        creditCursor = findLineEnd(creditText, 1, start, 128);
                        Sprite.highlightStart = start;
                        Sprite.highlightEnd = creditCursor;
                        fonts[1].palette = 1;
                        fonts[0].palette = 1;
                        // lines starting with this mark are headings
                        if(creditText.charAt(0) == '\u00a5')
                        {
                            fonts[0].palette = 4;
                            fonts[1].palette = 3;
                            // When the row begins at the heading mark, the range starts one
                            // character later so the mark is left out.
                            if(Sprite.highlightStart == 0)
                                Sprite.highlightStart++;
                        }
                        drawStringAt(creditText, 0, 64, lineY + fonts[0].metrics[1], 17);
                        Sprite.highlightStart = -1;
                        Sprite.highlightEnd = -1;
                        // Steps over the character the row broke at.
                        creditCursor++;
                    }
                    endBackBuffer();
                }
                creditScroll = scroll;
                if(scroll < 115)
                {
                    // The back buffer is a 160-row ring and scroll is the row last reached. The
                    // window is y 20 to 134. At scroll 100 this blit shows rows 145 to 159 at y 20
                    // to 34, and the next one shows rows 0 to 99 at y 35 to 134. Rows scroll to
                    // scroll+44 stay hidden, which is where the newest text row is written.
                    setClipRect(0, 20, 128, 115 - scroll);
                    graphics.drawImage(backImage, 0, 20 - scroll - 45, 0);
                }
                int visible = Math.min(scroll, 115);
                setClipRect(0, 135 - visible, 128, visible);
                graphics.drawImage(backImage, 0, 135 - scroll, 0);
                if(keyStates[19] < 0)
                {
                    appVersion = null;
                    returnToMainMenu();
                    Strings.playSound(0, 0, 1);
                }
                break;
            }
            case 21:
                updateAlert();
                break;
            case 22:
                updateLoading();
                break;
            case 23:
                updateStageProceed();
                break;
            case 25:
                updateFileSelect();
                break;
            case 26:
                updateDescription();
                break;
            case 27:
                updateSetup();
                break;
            case 29:
                updateBackToWorld();
                break;
            case 30:
                updateScreen30();
                break;
            case 31:
                updateLanguageSelection();
                break;
            case 33:
                updateHowTo();
                break;
            case 34:
                if(updateConfirm(2))
                {
                    // Only answer 1 clears progress, records and unlocks; either answer returns to
                    // 18.
                    if(menuSelection[2] == 1)
                    {
                        resetProgress();
                        resetRecords();
                        resetUnlocks();
                        syncSaveData();
                        saveSettings();
                    }
                    setScreen(18);
                }
                break;
            case 35:
                updateLevelInfo();
                break;
            case 36:
                updateScreen36();
                break;
            case 37:
                updateScreen37();
                break;
            case 38:
            {
                // pick a random unlocked level
                autoPlay = true;

                menuItemCount = 0;
                for (int i=0;i < cellStates.length;i++)
                {
                    if(cellStates[i][0] != 0)
                    menuItemCount++;
                }
                // Takes the n-th entry whose first byte is non-zero; levelId ends one past it,
                // hence the -1 below. At least one such entry must exist, and n must not exceed
                // the count, or the scan runs off the end of cellStates.
                int n = Strings.random(0, menuItemCount)+1;
                int levelId = 0;
                while (n > 0)
                {
                    if (cellStates[levelId][0] != 0)
                        n--;
                    levelId++;
                }
                altIndex = (byte) (levelId-1);

                setScreen(39);

                break;
            }
            case 39:
            {
                // autoPlay uses the random pick with sublevel 0; otherwise saveState[1] and [2]
                // give the course and the game.
                int dificulty = (autoPlay ? altIndex : (int) saveState[1]);
                byte sublevel = autoPlay ? (byte)0 : saveState[2];

                if(Strings.soundStates[0] == 0 || !Strings.isPlaying(0)) {
                    Strings.stopSound(0);
                    Strings.playSound(7, 0, 1);
                }
                // Rotates 0, 1, 2 with each race; cases 42 and 50 play music 2 + this value.
                saveState[5] = (byte)((saveState[5] + 1) % 3);

                // Per-level row: [0] is gameState and [5] the gradient. [6] to [8] are the
                // thresholds copied into camStepX, and [9] the limit player.lap is checked
                // against.
                gameState = animInts[dificulty][sublevel][0];
                camStepX[0] = animInts[dificulty][sublevel][6];
                camStepX[1] = animInts[dificulty][sublevel][7];
                camStepX[2] = animInts[dificulty][sublevel][8];
                maxDepth = animInts[dificulty][sublevel][9];

                stageBytes = Strings.getBytes(frameTable[gameState][2]);

                gradient = animInts[dificulty][sublevel][5];
                initStage();
                drawMenuScreen();
                loadStep = 0;
                openScreen(13,40);
                break;
            }
            case 40:
                if(forceReset)
                {
                    difficulty = 0;
                    loadStep = 0;
                    Strings.closePack();
                    freeStageResources();
                    System.gc();
                }
                if(difficulty == 0)
                {
                    if(loadStep == 0)
                    {
                        drawMenuScreen();
                        difficulty++;
                        loadStep = 0;
                    }
                } else
                {
                    if(forceRedraw)
                    {
                        System.gc();
                        loadStep = 0;
                        menuCount = 0;
                        forceRedraw = false;
                    }
                    drawHealthBar(64, 15, menuCount, 28);
                    if(loadStageStep())
                    {
                        setScreen(50);
                    }
                }
                break;
            case 41:
                drawMenuScreen();

                if(difficulty == 1)
                {
                    freeStageResources();
                    stageBytes = null;
                    // A finished race not started by autoPlay goes to level info in 35. Otherwise
                    // it goes back to 16 with slot, row and counters[0] reset.
                    if(gameOver && !autoPlay)
                    {
                        openScreen(12,35);
                    } else {
                        openScreen(12,16);
                        activeSlot = 0;
                        activeRow = 0;
                        counters[0] = 0;
                    }
                } else
                {
                     if(!Strings.isPlaying(0))
                        difficulty++;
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

                // distance counts 4.12 time after the finish. Between 0 and 20480 (5 s) the result
                // jingle 5 or 6 is due instead of race music 2 + saveState[5].
                if(distance > 0L && distance < 20480L)
                {
                    Strings.prepareSound(pauseRequested ? 5 : 6, 0);
                } else
                {
                    if(!gameOver)
                        Strings.prepareSound(2 + saveState[5], 0);
                }
                if(!Strings.isPlaying(0)) {
                    if(distance > 0L && distance < 20480L)
                    {
                        soundDone = Strings.playSound((pauseRequested ? 5 : 6), 0, 1);
                    } else {
                        if(!gameOver)
                            soundDone = Strings.playSound(2 + saveState[5], 0, 0);
                    }
                }

                // The pause ends only when playSound reports true, or at once when nothing had to
                // be started.
                if(soundDone)
                {
                    setScreen(stateCount);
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
                    drawScene();
                    drawHud();
                    menuSelection[1] = 0;
                    dirtyPage[1] = true;
                    forceRedraw = false;
                }

                if (dirtyPage[1]) {
                    setClipRect(0, 0, 128, 160);
                    int lY = drawDialog(4, 0, 2, 1);

                    lY+= 13;

                    if(menuSelection[0] == 5 || menuSelection[0] == 6 || menuSelection[0] == 1)
                    {
                        fonts[2].palette = 0;
                        drawTextIndex(characterIconIds[menuSelection[0]],2,64,lY,3);
                    }

                    lY+=19;
                    fonts[0].palette = 1;
                    drawTextIndex(18,0,64,lY,3);

                    lY+=19;
                    for (int i=0;i<2;i++)
                    {
                        if (i == menuSelection[1])
                            {sprites[46].drawFrame(graphics,0,30,(lY - 2) + 13 * i,0);fonts[0].palette = 1;}
                        else
                            fonts[0].palette = 0;
                        drawTextIndex((i == 0 ? 19 : 20),0,64,lY+ 13 * i,3);
                    }

                    dirtyPage[1] = false;
                }

                if (keyStates[19] < 0) {
                    setScreen(43);
                    break;
                }

                connected = (menuSelection[0] != 1 || menuSelection[1] == 0);

                if(handleMenu(1, 2, 11, 12, true))
                {
                    connected = true;
                    // Answer 0 goes back to the pause menu. Otherwise menuSelection[0] decides: 5
                    // leaves to 41, 6 goes to state 0, and 1 restarts the level.
                    if (menuSelection[1] == 0) {
                        setScreen(43);
                    }else
                    {
                        pauseRequested = gameOver = false;
                        if(menuSelection[0] == 5)
                        {
                            setScreen(41);
                        } else if (menuSelection[0] == 6)
                        {
                            setScreen(0);
                        } else  if (menuSelection[0] == 1)
                        {
                            restartLevel();
                            setScreen(50);
                        }
                    }
                }
                break;
            case 45:
                if(forceRedraw)
                {
                    Strings.stopSound(0);
                    drawScene();
                    drawHud();
                    // Defaults to the second answer, which restarts the level; the first leaves to
                    // 41.
                    menuSelection[1] = 1;
                    dirtyPage[1] = true;
                    forceRedraw = false;
                }

                if (dirtyPage[1]) {
                    setClipRect(0, 0, 128, 160);
                    int lY = drawDialog(3, 0, -1, 1);

                    lY+= 13;
                    drawBytesAt(wrapText(Strings.getBytes(24), 2, 128), 2, 64, lY, 3);

                    lY+=19;
                    for (int i=0;i<2;i++)
                    {
                        if (i == menuSelection[1])
                            {sprites[46].drawFrame(graphics,0,30,(lY - 2) + 13 * i,0);fonts[0].palette = 1;}
                        else
                            fonts[0].palette = 0;
                        drawTextIndex((i == 0 ? 19 : 20),0,64,lY+ 13 * i,3);
                    }

                    dirtyPage[1] = false;
                }

                connected = menuSelection[1] == 0;

                if(handleMenu(1, 2, 11, 12, true))
                {
                    connected = true;
                    if (menuSelection[1] == 0) {
                        setScreen(41);
                    } else
                    {
                        restartLevel();
                        setScreen(50);
                    }
                }
                break;
            case 46:
            {
                if (forceRedraw) {
                    if (firstFrame) {
                        menuSelection[1] = 0;
                    }
                    drawScene();
                    drawHud();
                    dirtyPage[1] = true;
                    forceRedraw = false;
                }

                if (dirtyPage[1]) {
                    // Page 0 shows string 21 and page 1 the stage text loaded in case 39.
                    byte[] d0 = (menuSelection[1] == 0) ? Strings.getBytes(21) : stageBytes;

                    d0 = wrapText(d0, 0, 103);
                    int lC = 1;
                    for (int i = 0; i < d0.length; i++) {
                        if (d0[i] == 10) {
                            lC++;
                        }
                    }

                    drawScene();
                    // forceRedraw is raised only around drawHud, so nothing after it sees the flag
                    // set.
                    forceRedraw = true;
                    drawHud();
                    forceRedraw = false;
                    setClipRect(0, 0, 128, 160);

                    drawDialog(lC + 1, 0, 2, -1);
                    graphics.setColor(0x000000);
                    fillClipped(0,0,128,148);

                    fonts[2].palette = 0;
                    drawTextIndex(characterIconIds[menuSelection[0]],2,64,10,3);

                    int lY = 10;
                    // The offset grows with half the line count: 3 lines give 10 + 19 + 13 = 42.
                    lY += 13 * lC / 2 + 13;
                    fonts[0].palette = 1;
                    drawTextBytes(d0, 0, 64, lY, 3);

                    dirtyPage[1] = false;
                }

                // bouncing page arrows
                int animNumb = frameId % 6 - 3;
                int hLTitle = sprites[46].frameHeight(7);
                int w = sprites[46].frameWidth(7);
                int cC = (animNumb > 0? animNumb : -animNumb);

                graphics.setColor(0x000000);

                if (menuSelection[1] >= 1)
                {
                    graphics.fillRect(0, (80 - hLTitle), w << 1, 3 * hLTitle);
                    sprites[46].drawFrame(graphics, 7, 12 - cC, 80, 1);
                }

                if(menuSelection[1]<1)
                {
                    graphics.fillRect((128 - 2 * w), (80 - hLTitle), w << 1, 3 * hLTitle);
                    sprites[46].drawFrame(graphics, 7, 116 + cC, 80, 0);
                }
                // Pages run from 0 to 1. Keys 13 or 5 step back and keys 14 or 7 step forward.
                if ((keyStates[13] < 0 || keyStates[5] < 0) && menuSelection[1] >= 1)
                {
                    menuSelection[1]--;
                    dirtyPage[1] = true;
                }
                if ((keyStates[14] < 0 || keyStates[7] < 0) && menuSelection[1] < 1)
                {
                    menuSelection[1]++;
                    dirtyPage[1] = true;
                }
                if (keyStates[19] < 0) {
                    closeInfo();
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
                        // A lap past maxDepth makes the gameOver test below end the race this
                        // frame.
                        player.lap = maxDepth+1;
                        if(gameState == 0 || gameState == 3 || gameState == 2)
                        {
                            rankIndex = (byte)Strings.random(0, 3);
                        } else
                        {
                            if(gameState == 5)
                            {
                                rankIndex = 0;
                            } else if(gameState == 1)
                            {
                                rankIndex = 0;
                                alertCount = camStepX[Strings.random(0, 3)];
                            } else if(gameState == 4)
                            {
                                bonusAwarded = true;
                                rankIndex = 0;
                            }
                        }
                    }

                    // finish the race at once with the worst result
                    if (keyStates[8] < 0)
                    {
                        player.lap = maxDepth+1;
                        if(gameState == 0 || gameState == 3 || gameState == 2)
                        {
                            rankIndex = 4;
                        } else
                        {
                            if(gameState == 5)
                            {
                                rankIndex = 1;
                            } else if(gameState == 1)
                            {
                                alertCount = 0;
                            } else if(gameState == 4)
                            {
                                Vehicle.targetHits[0][0] = Vehicle.targetHits[0][1];
                            }
                        }
                    }
                }
                // The race ends when the lap passes maxDepth. In gameState 4 it also ends once
                // slow motion is over with bonusAwarded set, and in gameState 1 when alertCount
                // reaches camStepX[0].
                gameOver = (player.lap > maxDepth || (gameState == 4 && cursorY <= 0 && bonusAwarded) || (gameState == 1 && alertCount >= camStepX[0]));

                if(!gameOver)
                {
                    // distanceCounter adds real milliseconds, not the slowed frameTime, and only
                    // in gameState 3 to 5 before the end.
                    if(player.cameraMode != -1 && (gameState == 3 || gameState == 4 || gameState == 5))
                        distanceCounter += elapsedMillis;
                }
                if(fadeTimer >= 0)
                    fadeTimer -= frameTime;

                // slow motion while the timer runs
                if(cursorY > 0)
                {
                    cursorY -= frameTime;
                    if(cursorY > 0 && !gameOver)
                    {
                        // cursorY has already lost a full frame, but everything after this line,
                        // updateRace included, sees a third of the step: 273 becomes 91.
                        frameTime /= 3;
                        dirtyRegion = true;
                    } else
                    {
                        cursorY = 0;
                        forceRedraw = true;
                        dirtyRegion = false;
                    }
                }
                updateRace();

                if (bonusTimer2 > 0) {
                    bonusTimer2 -= frameTime;
                    if (bonusTimer2 <= 0) {
                        int i = 0;
                        boolean hasBonus = ambientCar.active;

                        // Picks the first stop not below bonusPending, or the last stop if all are
                        // below. The score is topped up to that stop, and the whole stop is added
                        // again when ambientCar is active. With stops 100 and 200 and 150 pending,
                        // 50 is added, or 250 with the bonus. Above the last stop the difference
                        // is negative and lowers the score.
                        while ((bonusPending > bannerStops[i]) && (i < bannerStops.length - 1)) {
                            i++;
                        }

                        bestScore += bannerStops[i] - bonusPending;
                        rankLimits[13] += bannerStops[i] - bonusPending;

                        if (hasBonus) {
                            bestScore += bannerStops[i];
                            rankLimits[13] += bannerStops[i];
                        }

                        dirtyFlags |= 0x40;
                        addMessage(i, hasBonus);

                        comboCount2 = 0;
                        bonusPending = 0;
                    }
                }

                // The combo only counts down outside slow motion. When it runs out, flag 0x80 is
                // set and bit 1 cleared.
                if (!dirtyRegion) {
                    if (comboCount > 0) {
                        comboCount -= frameTime;
                        if (comboCount <= 0) {
                            dirtyFlags |= 0x80;
                            dirtyFlags &= ~1;
                        }
                    }
                }

                if (cameraOffset > 0) {
                    // Decays by 200 per second of 4.12 time; at 273 per frame that is 13, and it
                    // stops at 0.
                    cameraOffset -= (200 * frameTime) >> 12;
                    if (cameraOffset < 0) {
                        cameraOffset = 0;
                    }
                }

                updateTrack(frameTime);

                if(bannerPending)
                {
                    grayscaleImage(bannerImage,4096);
                    bannerPending = false;
                }

                updateCountdown(frameTime);

                updateHud();
                int iSum;

                if(gameOver)
                {
                    bannerProgress = intensity;
                    bannerTarget = intensity;
                    camSmooth = bannerProgress;
                }
                else if (!dirtyRegion && Vehicle.slowTime <= 0) {
                    if (bannerProgress != intensity) {
                        bannerProgress = intensity;
                    } else {
                        bannerTarget = bannerProgress;
                    }
                    camSmooth = bannerProgress;
                }
                else {
                    bannerProgress = intensity;

                    if (dirtyRegion) {

                        // Closes the gap by frameTime/cursorY of it, so bannerTarget meets
                        // bannerProgress just as cursorY runs out. In this case dirtyRegion is
                        // only set true together with cursorY > 0, and the division relies on
                        // that.
                        if ((iSum = bannerProgress - bannerTarget) > 0) {
                            bannerTarget += (iSum * frameTime) / cursorY;
                        }
                        if (bannerTarget > bannerProgress) {
                            bannerTarget = bannerProgress;
                        }
                    } else {
                        bannerTarget = bannerProgress;
                    }

                    if (Vehicle.slowTime <= 0) {
                        camSmooth = bannerProgress;

                    } else {
                        // camSmooth falls toward bannerProgress at a rate that would close the
                        // current gap over Vehicle.slowTime, and it never drops below
                        // bannerProgress.
                        if ((iSum = camSmooth - bannerProgress) > 0) {
                            iSum = (iSum << 12) / Vehicle.slowTime;
                            camSmooth -= (iSum * frameTime) >> 12;
                        }
                        if (camSmooth < bannerProgress) {
                            camSmooth = bannerProgress;
                        }
                    }
                }

                drawScene();
                drawHud();

                // banner sliding in and out
                if (fadeLevel > 0)
                {
                    fadeLevel -= frameTime;
                    drawTrackHud();
                    int offsetXBoss = 0;
                    int offsetYBoss = 0;

                    // fadeLevel counts down. Above 12288 the banner drops in from up to 82 pixels
                    // above, and below 4096 it slides out up to 30 pixels to the right. At 14336
                    // offsetYBoss is 41; at 2048 offsetXBoss is 15.
                    if(fadeLevel < 4096)
                    {
                        offsetXBoss = ((4096 - fadeLevel)*30) / 4096;
                    } else if(fadeLevel > 12288)
                    {
                        offsetYBoss =  ((fadeLevel - 12288)*82) / 4096;
                    }

                    graphics.setColor(0xffffff);
                    fillClipped(98 + offsetXBoss, 38 - offsetYBoss, bannerImage.getWidth() + 4, 64);

                    graphics.drawImage(bannerImage, 100 + offsetXBoss, 40 - offsetYBoss, Graphics.TOP | Graphics.LEFT);
                    fillClipped(98 + offsetXBoss,38 - offsetYBoss + 60 + 4,74,12);
                    drawNumber(bannerStops[bannerIndex],108,0,2,135 + offsetXBoss,112 - offsetYBoss,33);
                }

                // camera moving towards the target of the current camera mode
                if(ammo > 0) {
                    ammo -= frameTime;
                    if(ammo < 0)
                        ammo = 0;
                    // Each frame keeps ammo/6144 of the remaining gap to the target of
                    // player.cameraMode, so the move ends when ammo reaches 0. cameraMode indexes
                    // the target arrays, so it must be 0 or above while ammo runs.
                    cameraX = camTargetX[player.cameraMode]+( (cameraX - camTargetX[player.cameraMode])* ammo)/6144;
                    cameraY = camTargetY[player.cameraMode]+( (cameraY - camTargetY[player.cameraMode])* ammo)/6144;
                    cameraZ = camTargetZ[player.cameraMode]+( (cameraZ - camTargetZ[player.cameraMode])* ammo)/6144;
                }

                if(gameOver)
                {
                    pauseRequested = false;
                    // pauseRequested is reused here as the win flag. gameState 5 needs rank 0 and
                    // gameState 1 needs alertCount of at least camStepX[2]. gameState 0 needs rank
                    // 2 or better, gameStates 2 and 3 need a rank below 3, and gameState 4 needs
                    // bonusAwarded.
                    if(gameState == 5)
                    {
                        pauseRequested = (rankIndex == 0);
                    } else if(gameState == 1) {
                        pauseRequested = (alertCount >= camStepX[2]);
                    } else
                    {
                        if(gameState == 0)
                            pauseRequested = (rankIndex <= 2);
                        else if(gameState == 4)
                            pauseRequested = bonusAwarded;
                        else if(gameState == 3)
                        {
                            // bestTime is added as seconds turned into milliseconds, then zeroed
                            // so it counts only once.
                            distanceCounter = (int) (distanceCounter + bestTime * 1000L);
                            bestTime = 0L;
                            pauseRequested = (rankIndex < 3);
                        }
                        else if(gameState == 2)
                            pauseRequested = (rankIndex < 3);
                    }
                    drawTrackHud();

                    if(pauseRequested && gameState != 4) {
                        int rank = rankIndex;

                        byte course_id = saveState[1];

                        // A gameState 5 win unlocks the entry after groupIndex[course_id] only
                        // once, because keyData marks it and bonusPoints are not given twice.
                        if(gameState == 5 && keyData[groupIndex[course_id]+1] == 0) {
                            keyData[groupIndex[course_id]+1] = 1;
                            unlockItem(2, groupIndex[course_id]+1);
                            bonusPoints+=2;
                        }

                        // Thresholds are checked from [0] down and the first one reached wins. [0]
                        // is the highest bar and gives rank 0.
                        if(gameState == 1)
                        {
                            if(alertCount >= camStepX[0])
                            {
                                rank = 0;
                            } else if(alertCount >= camStepX[1])
                            {
                                rank = 1;
                            } else if(alertCount >= camStepX[2])
                            {
                                rank = 2;
                            }

                        }

                        // rank is 0 to 2 on every path here, giving frames 19, 18 and 17.
                        fifthWidget.drawFrame(graphics, 17+(2-rank), 64, 83, 0);
                    }
                    graphics.setColor(0);
                    // Eight dark lines from y 78 to 92 behind the result text.
                    for(int s = 78; s < 93; s+= 2) {
                        graphics.drawLine(0, s, 128, s);
                    }

                    if(gameState == 4 || !pauseRequested)
                    {
                        int lID = 62;
                        if(!pauseRequested)
                            lID = 63;

                        drawTextIndex(lID,2,64,85,3);
                    }

                    if (player.position == 0) {
                        if (gameState != 1) {
                            if (gameState == 4 && pauseRequested) {
                                if (frameCounter % 4 < 2) {
                                    drawNumber(bestScore,108,0,2,64,40,17);
                                }
                            }
                        }
                        // distance is 0 only on the first finished frame, so the jingle starts
                        // once. distance then grows by frameTime each frame until the result is
                        // accepted.
                        if (distance == 0L) {
                            Strings.playSound(pauseRequested ? 5 : 6, 0, 1);
                        }
                        // && binds before ||. This waits until the jingle has stopped after more
                        // than 20480 (5 s), or 40960 (10 s) at most.
                        if (!Strings.isPlaying(0) && distance > 20480L || distance > 40960L) {
                            Strings.stopSound(0);
                            if (!pauseRequested && !autoPlay) {
                                setScreen(45);
                                break;
                            }
                            if(frameId % 16 < 8) {
                                fonts[2].palette = 0;
                                drawTextString(Strings.getString(65),2,64,116,17);
                            }
                            // Stays on the result until key 15 or key 6 reads negative.
                            if (keyStates[15] >= 0 && keyStates[6] >= 0) {
                                break;
                            }

                            // Records are skipped when autoPlay is set, as after the random pick
                            // in case 38.
                            if (!autoPlay) {
                                byte course_id = saveState[1];
                                byte game_id = saveState[2];
                                int rank = bestScores[course_id][game_id];
                                if (gameState == 0 || gameState == 4 || gameState == 3 || gameState == 5) {
                                    // -1 means no record. gameStates 0, 3, 4 and 5 keep the lowest
                                    // distanceCounter, gameState 2 the highest, and gameState 1
                                    // the highest alertCount.
                                    if (rank == -1 || distanceCounter < rank) {
                                        bestScores[course_id][game_id] = distanceCounter;
                                    }
                                } else if (gameState == 2) {
                                    if (rank == -1 || distanceCounter > rank) {
                                        bestScores[course_id][game_id] = distanceCounter;
                                    }
                                } else if (gameState == 1) {
                                    if (rank == -1 || alertCount > rank) {
                                        bestScores[course_id][game_id] = alertCount;
                                    }
                                }

                                if (gameState == 5) {
                                    bestScore += GameData.timeBonus[saveState[3]] * 2;
                                    rankScores[9][1] = GameData.timeBonus[saveState[3]] * 2;
                                } else if (gameState == 1) {
                                    if (alertCount >= camStepX[0]) {
                                        rankIndex = 0;
                                    } else if (alertCount >= camStepX[1]) {
                                        rankIndex = 1;
                                    } else if (alertCount >= camStepX[2]) {
                                        rankIndex = 2;
                                    }

                                }

                                rankLimits[16] = bestScore;

                                // The first result for this course and game adds 2 bonusPoints.
                                // After that, a lower rankIndex replaces the stored one.
                                if (bestRanks[course_id][game_id] == -1) {
                                    bonusPoints+=2;
                                    bestRanks[course_id][game_id] = (byte) rankIndex;
                                } else if (bestRanks[course_id][game_id] > (byte) rankIndex) {
                                    bestRanks[course_id][game_id] = (byte) rankIndex;
                                }
                                // cash is capped at eight digits.
                                if(cash > 99999999)
                                    cash = 99999999;
                            }
                            setScreen(41);
                            break;
                        } else {
                            distance += (long) frameTime;
                        }
                    }
                }
                forceRedraw = false;
                if((frameId & 0x07) == 0) {
                }

                break;
            }
            case 48:
                updateCrash();
                drawScene();
                drawHud();
                finishTimer -= frameTime;
                if(finishTimer <= 0) {
                    keyStates[15] = 0;
                    coins = 0;
                    Vehicle.resetTraffic();
                    Vehicle.resetEffects();

                    backCar.active = false;
                    engineOn = false;

                    resultTimer = 819;
                    openScreen(51,47);
                    // The penalty is 1 when saveState[4] is 1, else half of bestScore rounded
                    // down, so 301 loses 150. The same amount comes off rankLimits[14], and
                    // rankLimits[15] counts each pass.
                    int pensaltys = (saveState[4] == 1? 1 : bestScore/2);
                    bestScore -= pensaltys;
                    rankLimits[14] -= pensaltys;
                    rankLimits[15]++;
                }
                break;
            case 49:
            {
                // render the scene into the banner image
                Graphics og = graphics;

                graphics.setColor(0xffffff);
                setClipRect(0,0,128,160);

                fillClipped(0,0,128,160);
                graphics = bannerImage.getGraphics();

                // Shifts the scene so that the part around x 64 ending at y 140 lands in
                // bannerImage. The shift is undone before the number is drawn at the image's top
                // left. graphics must go back to og, since all other drawing uses it.
                graphics.translate(- (64 - bannerImage.getWidth()/2), - (140 - bannerImage.getHeight()));
                drawScene();
                graphics.translate(64 -bannerImage.getWidth()/2, 140 -bannerImage.getHeight());
                drawNumber(scoreForPosition(player.position), (exitRequested ? 25 : 26),0,2,0,0,20);
                graphics = og;
                // Makes case 47 grey the image once on its next frame.
                bannerPending = true;
                bossActive = false;
                setScreen(47);

                break;
            }
            case 50:
            {
                // race start countdown
                boolean boost;

                // phaseTimer only runs from phase 3 on; phases 0 to 2 take one frame each.
                if(phase >= 3)
                    phaseTimer += frameTime;

                // The boost lasts while boostTimer is positive; otherwise the timer is held at 0.
                if (Vehicle.boostTimer > 0)
                {
                    Vehicle.boostTimer -= frameTime;
                    boost = true;
                } else
                {
                    Vehicle.boostTimer = 0;
                    boost = false;
                }

                player.accelerate(frameTime, 10240, 6, boost);
                int icon_id = -1;
                fadeTimer = 0;
                player.z = 200;
                int progress;
                switch (phase) {
                    case 0:
                        fadeTimer = 0;
                        phase++;
                        angle = 1024;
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
                        cameraX = 280;
                        // Quadratic ease-out over 6144 (1.5 s), giving cameraX = 280 + 800·(1 −
                        // t)². At the start it is 1080, at phaseTimer 3072 it is 480, and from 1.5
                        // s on it stays 280.
                        progress = (phaseTimer << 12) / 6144;
                        if (progress > 4096)
                            progress = 4096;
                        progress = 4096 - progress;
                        progress = (progress * progress) >> 12;
                        cameraX += (800 * progress) >> 12;
                        if (cameraX < 280)
                            cameraX = 280;

                        if (player.cameraMode != -1) {
                            player.cameraMode = 0;
                        }

                        if (phaseTimer > 6144) {
                            if (saveState[4] == 0) {
                                bannerTarget = 4096;
                                intensity = 4096;
                            }
                            phaseTimer = 0;
                            phase++;
                        }
                        break;
                    case 4:
                        cameraX = 280;
                        // phaseEase needs 3276 at half speed, about 1.6 s. While bannerProgress is
                        // still climbing, phaseTimer is held at 0, so the 2457 (0.6 s) wait starts
                        // only after it reaches bannerTarget.
                        if (phaseEase < 3276) {
                            if (bannerProgress < bannerTarget) {
                                phaseTimer = 0;
                                bannerProgress += frameTime >> 1;
                                if (bannerProgress > bannerTarget) {
                                    bannerProgress = bannerTarget;
                                }
                                camSmooth = bannerProgress;
                            }
                            phaseEase += frameTime >> 1;
                        } else if (phaseTimer > 2457) {
                            phaseTimer = 0;
                            // gameStates 2 and 3 skip the countdown icons and go straight to phase
                            // 8.
                            if(gameState == 2 || gameState == 3)
                                phase = 8;
                            else
                                phase++;
                        }
                        break;
                    case 5:
                        cameraX = 280;
                        // Phases 5, 6 and 7 show icons 9, 8 and 7 for 2457 (0.6 s) each. The next
                        // icon is set on the switching frame, so no frame goes without one.
                        icon_id = 9;
                        if (phaseTimer > 2457) {
                            phaseTimer = 0;
                            phase++;
                            icon_id = 8;
                        }
                        break;
                        case 7:
                            if (player.cameraMode != -1)
                                player.cameraMode = 1;
                            icon_id = 7;
                            if (phaseTimer > 2457) {
                                phaseTimer = 0;
                                phase++;
                                icon_id = -1;
                            }
                            break;
                        case 6:
                            icon_id = 8;
                            cameraX = 280;
                            if (phaseTimer > 2457) {
                                phaseTimer = 0;
                                phase++;
                                if (player.cameraMode != -1)
                                    player.cameraMode = 1;
                                icon_id = 7;
                            }
                            break;
                        case 8:
                        icon_id = -1;
                            if(gameState == 1 || gameState == 5 || gameState == 0)
                                player.position = 0;
                            fadeTimer = 3000;
                            // The difference is shifted before dividing. The window 2048 to 4096
                            // is fadeAmount 1280 to 1536.
                            progress = (fadeAmount-1024 << 12)/512;

                            if (progress >= 2048 && progress <= 4096)
                            {
                                intensity = 4096;
                                dirtyFlags |= 0x80000;
                            }
                            Vehicle.lockInput();
                            setScreen(47);
                            dirtyFlags |= 1 << 18;
                            break;
                        default:
                            break;
                }

                if(gameState == 2 || gameState == 3){
                    updateTrack(frameTime);
                }

                drawScene();
                drawHud();
                drawTrackHud();

                // countdown icon fades out and grows in
                if(icon_id != -1)
                {
                    // Alpha holds 255 until phaseTimer 1638 (0.4 s), then falls linearly to 1 at
                    // 2457; at 2048 it is 127. The difference is shifted here as well.
                    tintSlice(icon_id,Math.min(Math.max((phaseTimer > 1638 ? (2457 - phaseTimer << 8) / 819 : 255), 1), 255));
                    // Scale grows from 341 to 4096 over the first 1638, then stays at 4096.
                    drawCachedSprite(icon_id,(phaseTimer < 1638 ? 341 + (phaseTimer * 3755) / 1638 : 4096),64,80, 0);
                }
                // Eases angle toward 1024 when none of these keys is down, and toward 1792
                // otherwise. Each frame it moves min(3·frameTime, 4096)/4096 of the gap; at 273
                // per frame that is 819/4096, about a fifth.
                if (keyStates[15] <= 0 && keyStates[11] <= 0 && keyStates[6] <= 0 && keyStates[3] <= 0) {
                    angle += Math.min(Math.max((frameTime * 3), 0), 4096) * (1024 - angle) >> 12;
                } else {
                    // A key state of exactly 1 re-arms the boost for 3276 (0.8 s).
                    if(keyStates[15] == 1 || keyStates[11] == 1 || keyStates[6] == 1 || keyStates[3] == 1)
                        Vehicle.boostTimer = 3276;
                    player.update(frameTime);
                    angle += Math.min(Math.max((frameTime * 3), 0), 4096) * (1792 - angle) >> 12;
                }

                break;
            }
            case 51:
                graphics.setColor(0x000000);
                setClipRect(0,0,128,160);
                graphics.fillRect(0,0,128,160);

                resultTimer -= frameTime;
                // resultTimer comes from case 48 as 819, about 0.2 s of black screen before the
                // respawn.
                if (resultTimer < 0) {
                    player.place(player.lap, player.x, player.offset, 0);
                    // move the player off segments flagged 0x8000
                    while ((trackFlags[player.x] & 0xf000) == 0x8000) {
                        player.advance(1024);
                    }
                    lateralPos = player.z;
                    player.crashed = false;
                    player.spinning = false;

                    player.crashTimer = 0;
                    Vehicle.slowTime = 0;
                    Vehicle.targetIndex = -1;
                    Vehicle.resetState();
                    // The rival is only reset outside gameStates 2 and 3. It is placed on the
                    // player's lap and segment with 9216 as the last argument, where the player
                    // gets 0.
                    if(gameState != 2 && gameState != 3 && rivalCar.active) {
                        rivalCar.place(player.lap,player.x,player.offset, 9216);
                        rivalCar.position = 0;
                        rivalCar.z = 0;
                        rivalCar.steer = 0;
                        rivalCar.reset();
                    }

                    // In gameState 5, a respawn before lap 2 adds 30 to bonusCounter.
                    if(gameState == 5 && player.lap < 2) {
                        bonusCounter += 30;
                        triggerEvent(15);
                    }
                    if(gameState != 2 && gameState != 3) {
                        leftDoor.active = false;
                    }

                    fadeAlpha2 = 16384;
                    clearKeys();
                    resetTimers();
                }
                break;
            default:
                break;
        }
        frameCounter++;
    }
}
