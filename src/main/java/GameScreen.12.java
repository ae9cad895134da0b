import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static final int[] levelScores = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};
    static final int[][] frameTable;
    static final int[][] stageLayouts;
    static final int[][] levelConfig;
    static final int[][] unitTable;
    static final int[] cameraOffsets;

    static Graphics graphics;
    static byte[] keyStates;
    static byte[] auxData;
    static boolean assetsLoaded;
    static long frameStartTime;
    static int frameCounter;
    static int screenId;
    static boolean drawPending;
    static boolean firstFrame;
    static boolean buffered;
    static int frameDelta;
    static Graphics backBuffer;
    static Image[] images;
    static boolean menuActive;
    static boolean connected;
    static boolean[] menuDirty;
    static int[] counters;
    static int activeSlot;
    static byte[] saveState;
    static int gameState;
    static int[] bestTimes;
    static int elapsedTime;
    static int progressCounter;
    static boolean autoPlay;
    static int altIndex;
    static int[] groupIds;
    static int[] groupValues;
    static int[][] cellGrid;
    static int currentLevel;
    static boolean levelUp;
    static boolean canContinue;
    static long scoreTotal;
    static Sprite[] sprites;
    static Sprite[] fonts;
    static int cameraY;
    static int currentTime;
    static int cameraHeight;
    static int horizonY;
    static int baseX2;
    static int baseOffset;
    static int baseline;
    static byte[] paletteBytes;
    static int[] counterTable1;
    static int[] anchorX;
    static int[] counterTable3;
    static int[] anchorY2;
    static int[] bulletY;
    static int[] bulletDir;
    static int[] counterTable7;
    static int[] segScale;
    static int[] hitboxX;
    static int[] hitboxW;
    static Vehicle player;
    static int rankIndex;
    static int maxDepth;
    static int animFrame;
    static char[][] letterSets;
    static int selectedKey;
    static int selectedLetter;
    static int keyRepeatTimer;
    public static String message;
    static int[] pathPoints;
    static int pathCount;
    static int healthCurrent;
    static final int[] dotColors;
    static final int[] lineColors;
    static int[] particleX;
    static int[] particleY;
    static byte[] particleColorIndex;
    static byte[] particleVelX;
    static byte[] particleVelY;
    static int tickNow;
    static int tickPrev;
    static int spawnCursor;
    static int effectMode;
    static int particleCount;
    static int maxParticles;
    static int[] driftX;
    static int[] angle2;
    static short[] spriteIds;
    static short[] frameIndex;
    static int maxSprites;
    static final int[] levelScoreThresholds;
    static int[][] cachedRows;
    static int menuPage;
    static int menuScroll;
    static int score;
    static int displayScore;
    static int levelProgress;
    static int barWidth;
    static boolean animating;
    static int scrollY;

    private static void drawStatus() throws Exception {
        int iconOffsetX = saveState[4] == 2 ? 35 : 0;
        if (firstFrame || levelUp) {
            levelUp = false;
            swapToBackBuffer();
            scoreTotal = 0;
            scrollY = 0;
            animating = true;

            drawDetailPanel(graphics, Strings.get(172), 16, 12, 50, null, Strings.get(0), false, true);

            if (saveState[4] != 2) {
                int startX = 0;
                int startY = 0;

                if (gameState != 4 && gameState != 5 && gameState != 5 && gameState != 1) {
                    int rank = rankIndex;
                    fonts[2].getFrameWidth(136 + rank);
                    int w = 0;
                    int h = 0;
                    int p = 1;
                    if (rank == 1 || rank == 2) {
                        p = 0;
                    }
                    fonts[2].palette = p;
                    drawTextIndex(298 + rank, 2, 126, 29, 24);
                }
                fonts[1].palette = 0;
                drawString(Strings.get(261), 1, 2, 24, 20);
            } else {
                fonts[0].palette = 0;
                String content = wrapText(Strings.getLong(287), 0, 128);
                measureString(content, 0, 64, 25, 17);
                setClipRect(0, 0, 128, 138);
                sprites[52].palette = 0;
                sprites[52].drawFrame(graphics, 0, scrollY, 152, 0);

                setClipRect(0, 0, 128, 160);
            }

            fonts[1].palette = 0;
            drawTextIndex(285, 1, iconOffsetX == 0 ? 64 : 126, 64, 0x10 | (iconOffsetX == 0 ? 1 : 8));

            // score digits; the hundreds digit is only drawn when non-zero
            int hundreds = displayScore / 100;
            // Digits are drawn as frame 135 + digit of fonts[2]. For example, 347 gives 3, 4 and
            // 7.
            int tens = (displayScore % 100) / 10;
            int ones = displayScore % 10;

            int digitWidth0 = fonts[2].getFrameWidth(135 + hundreds);
            int digitWidth1 = fonts[2].getFrameWidth(135 + tens);
            int digitWidth2 = fonts[2].getFrameWidth(135 + ones);

            fonts[2].palette = 1;

            int iconPosX;

            if (hundreds > 0) {
                // Centres the three digits plus two 2-pixel gaps. With three 6-pixel digits: (128
                // - 22) >> 1 = 53, plus iconOffsetX.
                iconPosX = ((128 - (digitWidth0 + digitWidth1 + digitWidth2 + 4)) >> 1) + iconOffsetX;
                fonts[2].drawFrame(graphics, 135 + hundreds, iconPosX, 76, 0);
            } else {
                iconPosX = ((128 - (digitWidth1 + digitWidth2 + 2)) >> 1) + iconOffsetX;
                // -2 cancels the +2 gap below, so the tens digit starts exactly at iconPosX when
                // the hundreds digit is skipped.
                digitWidth0 = -2;
            }
            int num1X = iconPosX + digitWidth0 + 2;
            int num2X = num1X + digitWidth1 + 2;
            fonts[2].drawFrame(graphics, 135 + tens, num1X, 76, 0);
            fonts[2].drawFrame(graphics, 135 + ones, num2X, 76, 0);
            drawString("+", 2, iconPosX - 2, 80, 24);
            restoreGraphics();
        }

        drawBackgroundImage();

        // Clamped to 29 so the upper threshold index stays bounded. currentLevel must be at least
        // 1, because levelClamped - 1 is used as an index.
        int levelClamped = currentLevel < 30 ? currentLevel : 29;
        // Bar fill target in pixels, as the fraction of the way from the previous threshold to the
        // next. With thresholds 8000 and 20000 and score 14000: 128 * 6000 / 12000 = 64.
        int nextW = 128 * (score - levelScoreThresholds[levelClamped - 1]) / (levelScoreThresholds[levelClamped] - levelScoreThresholds[levelClamped - 1]);
        graphics.setColor(0x74929A);
        graphics.fillRect(0, 138, 128, 4);
        graphics.setColor(0x000000);
        graphics.fillRect(1, 139, 126, 2);
        graphics.setColor(0x64DEE8);
        graphics.fillRect(1, 139, barWidth - 2, 2);

        // The spark marks the bar tip only while the bar is still growing.
        if (barWidth < nextW && animating) {
            int frameCount = sprites[32].getFrameCount(0);
            sprites[32].drawAnimFrame(graphics, 0, animFrame % frameCount, barWidth, 139, 0);
        }

        // Tick marks at x 21, 42, 63, 84 and 105 split the bar into six.
        for (int i = 1; i < 6; i++) {
            graphics.setColor(0x74929A);
            graphics.fillRect(i * 21, 139, 1, 2);
        }

        fonts[0].palette = 0;
        int levelClamped2 = currentLevel < 30 ? currentLevel : 29;
        int prog = levelScoreThresholds[levelClamped2 - 1] + levelProgress;
        int max = levelScoreThresholds[levelClamped2];
        measureString(Strings.get(285) + ":\n" + prog + "/" + max, 0, 126, 130, 40);

        if (animating) {
            if (advanceProgress()) {
                if (canContinue) {
                    animating = false;
                    // scoreTotal is reused here as the level-up banner countdown. frameDelta is
                    // subtracted from it each frame, and any negative value ends the screen.
                    scoreTotal = 12288L;
                }
            }
        } else if (scoreTotal > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 48, 128, 56);

            fonts[1].palette = 0;
            drawTextIndex(286, 1, 64, 56, 17);
            // Two-digit levels place the tens digit ending at x 62 and the ones digit from x 66,
            // around the centre.
            if (currentLevel >= 10) {
                int val = 135 + currentLevel / 10;
                int wi = fonts[2].getFrameWidth(val);
                int pos = 64 - wi - 2;
                fonts[2].drawFrame(graphics, val, pos, 68, 0);
                int val2 = 135 + currentLevel % 10;
                fonts[2].drawFrame(graphics, val2, 66, 68, 0);
            } else {
                int val = 135 + currentLevel;
                int wi = fonts[2].getFrameWidth(val);
                int pos1 = (128 - wi) >> 1;
                fonts[2].drawFrame(graphics, val, pos1, 68, 0);
            }
            scoreTotal -= frameDelta;
            // Forces an exact zero to -1. At 0 neither the banner branch (> 0) nor the exit check
            // (< 0) would run, and the screen would never leave.
            if (scoreTotal == 0) {
                scoreTotal = -1;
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
                scoreTotal = canContinue ? 12288L : -1;
            } else if (scoreTotal > 0) {
                scoreTotal = -1;
            }
        }
        // Unlocks are checked before saving so the save includes them. Menu paging is reset for
        // the next screen.
        if (scoreTotal < 0) {
            checkUnlocks();

            saveGame();

            setScreen(37);
            menuPage = 0;
            menuScroll = 0;
        }
    }

    private static void showMainMenu() throws Exception {
        if (Strings.status[0] < 7) {
            Strings.update();
        }
        setScreen(16);

        if (autoPlay) {
            return;
        }
        // 25 when the feature is supported and enabled, 24 when only supported, otherwise 0.
        enterMenu(Features.isSupported() && Features.isEnabled() ? 25 : Features.isSupported() ? 24 : 0);
        pushMenu(1);
    }

    private static void drawMenuList() throws Exception {

        if (cachedRows == null) {
            showMainMenu();
            return;
        }
        // An empty page is skipped by advancing one page per frame. Page 4 is the last, so running
        // out there returns to the main menu.
        if (cachedRows[menuPage] == null) {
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
        drawString(Strings.get(255), 2, 64, 25, 17);
        String prev = wrapText(Strings.get(256 + menuPage), 2, 128);
        measureString(prev, 2, 64, 40, 17);

        String title = null;
        int t1 = 0;
        int t1x = 0;
        int t1y = 0;
        int c1 = 0;
        int c2 = 0;
        int imgW = 0;
        int imgX = 0;
        int imgY = 0;
        int cnt = 0;
        int num = 0;
        for (int i = 0; i < cachedRows[menuPage].length; i++) {
            // -1 ends a page's row list early.
            if (cachedRows[menuPage][i] == -1) {
                break;
            }
            // only three rows are visible at a time
            if (i >= menuScroll && i < menuScroll + 3) {
                Image img = null;
                // Each row entry packs a category in the high 16 bits and a row in the low 16.
                // 0x00030002 gives category 3, row 2.
                int cat = cachedRows[menuPage][i] >> 16;
                int row = cachedRows[menuPage][i] & 0xFFFF;
                if (menuPage == 0) {
                    t1 = 64;
                    img = images[row];
                    title = Strings.get(levelConfig[row][1]);
                    t1x = 60;
                    t1y = 17;
                    if (img != null) {
                        imgW = img.getWidth();
                    }
                    imgX = 128 - imgW;
                    imgX >>= 1;
                    imgY = 76;
                } else if (menuPage == 1) {
                    t1 = 40;
                    title = Strings.get(levelConfig[cat][1]) + "\n" + Strings.get(frameTable[row][0]);
                    t1x = 60 + cnt * 24;
                    t1y = 20;
                    c1 = 34;
                    c2 = frameTable[row][1];
                    imgX = 20;

                    imgY = t1x - 1;
                } else if (menuPage == 2) {
                    t1 = 64;
                    title = Strings.get(unitTable[row][3]);
                    t1x = 55;
                    t1y = 17;
                    c1 = unitTable[row][2];
                    c2 = 0;
                    imgX = 64;
                    imgY = 160 - 50;
                } else if (menuPage == 3) {
                    t1 = 40;
                    title = Strings.get(groupIds[cat]) + "\n" + Strings.get(cellGrid[cat][row]) + " " + row;
                    t1x = 60 + cnt * 24;
                    t1y = 20;
                    c1 = 34;
                    c2 = groupValues[cat];
                    imgX = 20;

                    imgY = t1x + 0;
                } else if (menuPage == 4) {
                    t1 = 64;
                    title = Strings.get(GameData.items[row][0]);
                    t1x = 55;
                    t1y = 17;
                    c1 = GameData.items[row][1];
                    c2 = 0;

                    Sprite spc = sprites[c1];
                    int frame0 = 0;
                    imgW = spc.getFrameWidth(frame0);
                    imgX = 128 - imgW;
                    imgX >>= 1;
                    imgY = 160;
                }
                fonts[1].palette = 0;
                fonts[1].palette = 0;
                // t1 is the x position, t1x the y position and t1y the anchor. Pages 1 and 3 stack
                // visible rows 24 pixels apart from y 60.
                drawString(title, 1, t1, t1x, t1y);
                setClipRect(0, 0, 128, 160);
                if (img != null) {
                    graphics.drawImage(img, imgX, imgY, 0);
                } else {
                    // Sprites are clipped to y 138 so they stop above the bottom bar.
                    setClipRect(0, 0, 128, 138);
                    sprites[c1].drawFrame(graphics, c2, imgX, imgY, 0);
                }
                setClipRect(0, 0, 128, 160);
                cnt++;
            }
            // num counts every entry up to the terminator, not just the visible ones, so it bounds
            // scrolling.
            num++;
        }

        if (menuScroll > 0) {
            sprites[46].drawFrame(graphics, 6, 64, 54, 2);
        }
        if (menuScroll + 3 < num) {
            sprites[46].drawFrame(graphics, 6, 64, 137, 0);
        }

        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            if (menuPage == 4) {
                showMainMenu();
            } else {
                menuPage++;
                menuScroll = 0;
            }
        }
        // Scrolling keeps menuScroll within 0..num - 3, which keeps three rows on screen.
        if (keyStates[11] < 0 || keyStates[3] < 0) {
            if (menuScroll > 0) {
                menuScroll--;
            }
        } else if (keyStates[12] < 0 || keyStates[9] < 0) {
            if (menuScroll + 3 < num) {
                menuScroll++;
            }
        }
    }

    private static void handleNameInput() throws Exception {
        if (firstFrame) {
            selectedKey = -1;
            selectedLetter = -1;
            keyRepeatTimer = 0;

            // Only shows the entry screen when there is no name yet. With a name already set it
            // leaves at once, pushing menu 0 from screen 16 and popping otherwise.
            if (message == null || message.length() <= 0) {
                message = new String();
                swapToBackBuffer();
                sprites[32].drawFrame(graphics, 12, 64, 0, 0);

                fonts[1].palette = 0;
                drawString(Strings.get(170), 1, 64, 45, 17);

                sprites[32].drawFrame(graphics, 28, 64, 60, 0);

                fonts[1].palette = 0;
                String content = wrapText(Strings.get(297), 1, 118);
                measureString(content, 1, 64, 96, 17);
                restoreGraphics();
            } else {
                if (screenId == 16) {
                    pushMenu(0);
                } else {
                    popMenu();
                }
                return;
            }
        }

        drawBackgroundImage();

        if (message.length() > 0) {
            fonts[1].measureText(message, 0, message.length());
            fonts[1].palette = 0;
            int pos = (128 - Sprite.textWidth) >> 1;
            String sub = message.substring(0, message.length() - 1);
            // the letter still being chosen blinks
            if (keyRepeatTimer > 0 && (frameCounter % 10) < 5) {
                if (sub.length() > 0) {
                    drawString(sub, 2, pos, 58, 20);
                }
            } else {
                drawString(message, 2, pos, 58, 20);
            }
        }
        showMessage(Strings.get(2), message.length() > 0 ? Strings.get(1) : null);

        if (keyRepeatTimer > 0) {
            keyRepeatTimer--;
        }

        // A failed save is ignored so the menu still advances.
        if (keyStates[18] < 0 && message.length() > 0) {
            try {
                saveGame();
            } catch (Exception ex) {
            }
            pushMenu(0);
        }

        // multi-tap entry: pressing the same key again in time cycles through its letters
        for (int i = 0; i < 9; i++) {
            if (keyStates[2 + i] < 0) {
                // Same key again while the timer runs: the last letter is replaced by the next one
                // in that key's set, wrapping around. At 8 characters a different key changes
                // nothing, so the name never exceeds 8.
                if (i == selectedKey && keyRepeatTimer > 0) {
                    selectedLetter = (selectedLetter + 1) % letterSets[selectedKey].length;
                    message = message.substring(0, message.length() - 1);
                } else if (message.length() < 8) {
                    selectedKey = i;
                    selectedLetter = 0;
                }
                if (message.length() < 8) {
                    message = message + letterSets[selectedKey][selectedLetter];
                    keyRepeatTimer = 27;
                }
                // Only the first pressed key is handled each frame.
                break;
            }
        }

        // Deletes the last character unless key 5 is also held. The timer is cleared so the next
        // press starts a new letter.
        if (keyStates[13] < 0 && keyStates[5] >= 0 && message.length() > 0) {
            message = message.substring(0, message.length() - 1);
            keyRepeatTimer = 0;
        }

        if (keyStates[19] < 0) {
            popMenu();
            // Clearing the name means the next visit starts entry from scratch.
            message = null;
        }
    }

    private static void resetParticle(int i) {
        spriteIds[i] = (short) Strings.random(0, 2);
        driftX[i] = Strings.random(-(baseX2 + 300), (baseX2 + 300));
        angle2[i] = Strings.random(0, 1024);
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
            particleVelY[i] = (byte) (14 - 1);
            particleColorIndex[i] = (byte) Strings.random(0, lineColors.length - 1);
        }
    }

    private static void spawnParticleGroup(int badge) {
        // Starts are multiples of 15 below 135, so indices stay within 0..134. particleCount / 4
        // of each 15-slot group is filled: 4 gives 15, 2 gives 7, 1 gives 3.
        int start = ((badge + spawnCursor) * 15) % 135;

        for (int i = 0; i < 15; i++) {
            if (i < particleCount * 15 / 4) {
                spawnParticle(start + i);
            }
        }
    }

    private static void initParticles() {
        effectMode = 0;
        tickNow = currentTime;
        tickPrev = currentTime;
        spawnCursor = 0;

        for (int i = 0; i < 10; i++) {
            spawnParticleGroup(i);
        }

        for (int i = 0; i < 15; i++) {
            resetParticle(i);
        }
    }

    private static void updateEffect(boolean update) {
        if (!update) {
            return;
        }

        tickNow = currentTime;
        // spawnCursor rotates 0..9 once per change of currentTime, and the group at that cursor's
        // offset is refilled.
        if (tickNow != tickPrev) {
            spawnCursor++;
            spawnCursor %= 10;
            tickPrev = tickNow;
            spawnParticleGroup(9);
        }
        effectMode = 0;

        int levelId = autoPlay ? altIndex : saveState[1];
        int newEffectMode = levelConfig[levelId][0];
        // Level type 3 always uses the dot effect at full density, skipping the path lookup.
        if (newEffectMode == 3) {
            effectMode = 1;
            particleCount = 4;
            return;
        }

        if (player.segment > 0 && player.segment <= maxDepth) {
            // Position folded into one linear coordinate, segment * baseline + x. Path points are
            // stored as triples, with the first value the one interpolated.
            int pos2 = player.segment * baseline + (player.x);

            // interpolate the track value between the two path points around the player
            for (int i = 0; i < pathCount - 1; i++) {
                int px1 = pathPoints[3 * i + 0];
                int py1 = pathPoints[3 * i + 1];
                int pz1 = pathPoints[3 * i + 2];
                int pos1 = py1 * baseline + pz1;
                int px2 = pathPoints[3 * (i + 1) + 0];
                int py2 = pathPoints[3 * (i + 1) + 1];
                int pz2 = pathPoints[3 * (i + 1) + 2];
                int pos3 = py2 * baseline + pz2;

                if (pos2 >= pos1 && pos2 <= pos3) {
                    // Linear interpolation. With pos1 0, pos3 100, px1 100, px2 200 and pos2 50,
                    // the value is 150.
                    healthCurrent = (pos2 - pos1) * (px2 - px1) / (pos3 - pos1) + px1;
                    if (healthCurrent >= 140) {
                        Strings.random(0, 100);
                    }
                    // 155 and above enables streaks, and 200 and above makes them denser.
                    if (healthCurrent >= 155) {
                        effectMode = 2;

                        if (healthCurrent >= 200) {
                            particleCount = Strings.random(3, 4);
                        } else {
                            particleCount = Strings.random(1, 2);
                        }
                    } else {
                        effectMode = 0;
                    }
                    break;
                }
            }
        }
        // particleCount indexes the limit tables, so it must stay a valid index for them.
        maxParticles = LevelTables.particleLimits[particleCount];
        maxSprites = LevelTables.spriteLimits[particleCount];
    }

    private static void drawEffect(Graphics g, boolean update) {
        if (effectMode == 0 || particleCount == 0) {
            return;
        }
        clipToStatusBar();

        if (effectMode == 1) {
            int dotCount = 5;
            for (int i = 0; i < 10; i++) {
                // dots get one pixel smaller every two segments, never below one
                if (i % 2 == 0) {
                    if (--dotCount <= 0) {
                        dotCount = 1;
                    }
                }
                int baseY = counterTable1[i];
                int layer = anchorY2[i];
                int y1 = segScale[i];
                int x1 = hitboxX[i];
                int y2 = hitboxW[i];
                // Segments whose palette byte has both top bits set get no dots.
                if ((paletteBytes[baseY] & 0xC0) != 0xC0) {
                    int start = ((i + spawnCursor) * 15) % 135;
                    for (int j = 0; j < 15; j++) {
                        int index = start + j;
                        int midX = x1 + (y2 >> 1);
                        // Positions are fixed-point with 12 fractional bits, so >> 12 converts
                        // back to pixels.
                        int x2 = (x1 + baseX2 + baseOffset + particleX[index] * y1) >> 12;
                        int dx = midX + x2;
                        // Dots that fall to y 0 or leave the screen are respawned, but only within
                        // the current density. Slots beyond it are skipped.
                        if (particleY[index] <= 0 || dx <= 0 || dx >= 128) {
                            if (j >= particleCount * 15 / 4) {
                                continue;
                            }
                            spawnParticle(index);
                            x2 = (x1 + baseX2 + baseOffset + particleX[index] * y1) >> 12;
                            dx = midX + x2;
                        }
                        int y3 = layer + particleY[index] + cameraHeight;
                        int y4 = (y3 * y1) >> 12;
                        int dy = horizonY - y4;
                        if (update) {
                            if (!(effectMode == 2 && player.speed > 50)) {
                                particleX[index] += particleVelX[index] * 5;
                            }
                            particleY[index] -= particleVelY[index] * 5;
                        }
                        // Dots landing exactly on the segment centre or the horizon are not drawn,
                        // nor off-screen ones.
                        if (dx != x1 + (y2 >> 1) && dy != horizonY && dx >= 0 && dy >= 0 && dx <= 128 && dy <= 160) {
                            g.setColor(dotColors[particleColorIndex[index]]);
                            g.fillRect(dx, dy, dotCount, dotCount);
                        }
                    }
                }
            }
        } else if (effectMode == 2) {
            // The streak effect is suppressed when the first segment's palette byte has both top
            // bits set.
            if ((paletteBytes[counterTable1[0]] & 0xC0) == 0xC0) {
                return;
            }

            for (int i = 0; i < maxParticles; i++) {
                if (i < maxParticles && particleY[i] > 20) {
                    g.setColor(lineColors[particleColorIndex[i]]);
                    int nYOffset = Strings.random(15, 20) - particleVelX[i];
                    g.drawLine(particleX[i], particleY[i], particleX[i] + particleVelX[i], particleY[i] + nYOffset);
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
                    int z1 = (bulletDir[index] * angle2[i]) >> 12;
                    int z2 = z1 + counterTable3[index];
                    // project onto the screen only when in front of the camera
                    if (z2 > 0) {
                        int x1 = ((bulletY[index] * angle2[i]) >> 12) + driftX[i] + anchorX[index];
                        int x2 = x1 * cameraY / z2;
                        int x3 = x2 + 64;
                        int y1 = ((counterTable7[index] * angle2[i]) >> 12) + anchorY2[index];
                        int y2 = y1 * cameraY / z2;
                        int y3 = horizonY - y2;
                        Vehicle.effectSprite.drawAnimFrame(graphics, 2, frameIndex[i], x3, y3, 0);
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
}
