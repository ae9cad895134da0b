import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    // Text ids of the seven options menu entries
    static final int[] menuLabelIds = {4, 8, 12, 7, 5, 9, 10};
    static final int[] cashMilestones = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000,
            200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000,
            700000, 750000, 800000, 850000, 900000, 950000, 1000000};
    static final int baseValue;
    static final int[][] levelConfig;
    static boolean optionFlag;
    static Graphics graphics;
    static byte[] keyStates;
    static long elapsedMillis;
    static boolean paused;
    static int screenState;
    static boolean forceRedraw;
    static boolean forceReset;
    static boolean firstFrame;
    static boolean buffered;
    static int[] menuSelection;
    static boolean connected;
    static boolean[] menuDirty;
    static byte[] saveState;
    static int gameState;
    static int[] extraValues;
    static boolean canContinue;
    static boolean autoPlay;
    static int[] rowValues;
    static String menuText;
    static String statusText;
    static int cursorPos;
    static int progressCounter;
    static int elapsedTime;
    static int textOffset;
    static boolean gameOver;
    static byte[][][] costs;
    static int[][][] animInts;
    static boolean exitRequested;
    static boolean hintOn;
    static int currentLevel;
    static int bonusPoints;
    static int cash;
    static int totalSpent;
    static int nextThresholdIndex;
    static boolean levelChanged;
    static boolean levelUp;
    static int income;
    static Sprite[] sprites;
    static int[] pixelBuffer;
    static Sprite[] fonts;
    static Vehicle player;
    static boolean transitionPending;
    static Vehicle fifthWidget;
    static int rankIndex;
    static int bonusCounter;
    static boolean bonusAwarded;
    static int[][] cachedRows;
    static final int[] levelScoreThresholds;
    static final int[] levelTargets;
    static final int[][] baseGain;
    static final int[][] baseIncome;
    static final int[][] levelGainA;
    static final int[][] levelGainB;
    static final int[][] baseTable;
    static byte[][] cellStates;
    static byte[] keyData;
    static byte[] buyStates;
    static byte[][] checkpoints;
    static int[][] eventQueue;
    static int score2;
    static int displayScore;
    static int levelProgress;
    static int barWidth;
    static int[][] gainBuffer;

    private static void updateMenu2() throws Exception {
        // A full redraw returns the selection to the first item. menuSelection[1] holds the
        // previous selection for the partial repaint below.
        if (forceRedraw) {
            if (forceReset || firstFrame || buffered) {
                menuSelection[1] = 0;
                menuSelection[0] = 0;
            }
            menuDirty[0] = true;
        }
        if (forceRedraw) {
            if (forceReset || firstFrame) {
                resetScreen();
                loadScreen();
            }
            setClipRect(0, 0, 128, 160);
            fonts[0].palette = 1;
            int y = drawHeader(7, 0, 2, 1);
            y += 13;
            fonts[2].palette = 0;
            drawStringId(3, 2, 64, y, 3);
            y += 13;
            for (int i = 0; i < 7; i++) {
                drawMenuItem(y, i);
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
                graphics.fillRect(32, 41 + menuSelection[0] * 13, 96, 13);
            }
            drawStringId(3, 2, 64, 34, 3);
            drawMenuItem(47 + menuSelection[0] * 13, menuSelection[0]);
            if (menuSelection[0] != menuSelection[1]) {
                drawMenuItem(47 + menuSelection[1] * 13, menuSelection[1]);
            }
            menuDirty[0] = false;
        }
        if (menuSelection[0] == 2) {
            menuDirty[0] = toggleOption(0);
        } else if (menuSelection[0] == 3) {
            menuDirty[0] = toggleOption(1);
        }
        connected = menuSelection[0] != 0;
        // This is recorded before key handling so the next frame can repaint the row that lost the
        // selection.
        menuSelection[1] = menuSelection[0];
        if (handleMenuKeys(0, menuLabelIds.length, 11, 12, true)) {
            switch (menuSelection[0]) {
                case 0:
                    connected = true;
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

    private static void drawMenuItem(int yy, int menuIndex) {
        Sprite sprite;
        int useAltPalette;
        if (menuSelection[0] == menuIndex) {
            sprites[46].draw(graphics, 0, 12, yy - 2, 0);
            sprite = fonts[0];
            useAltPalette = 1;
        } else {
            sprite = fonts[0];
            useAltPalette = 0;
        }
        sprite.palette = useAltPalette;
        int optionText = -1;
        // Entries 2 and 3 show their current setting after the label.
        if (menuIndex == 2) {
            optionText = hintOn ? 14 : 13;
        } else if (menuIndex == 3) {
            optionText = exitRequested ? 25 : 26;
        }
        if (optionText == -1) {
            drawStringId(menuLabelIds[menuIndex], 0, 32, yy, 6);
        } else {
            drawString(new StringBuffer().append(Strings.getText(menuLabelIds[menuIndex])).append(Strings.getText(optionText)).toString(), 0, 32, yy, 6);
        }
    }

    private static void applyVolume() throws Exception {
        Strings.setVolume(0, hintOn ? 100 : 0);
    }

    private static void initTransition() {
        fifthWidget.visible = true;
        fifthWidget.place(player, bonusCounter << 10);
        fifthWidget.state = 2;
        fifthWidget.track = player.track;
        transitionPending = false;
    }

    // Reads a region into the buffer, then moves each row to its place in a buffer of the given scan length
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
        for (int row = height - 1; row >= 0; row--) {
            n -= rowShift;
            for (int col = 0; col < width; col++) {
                int src = row * width + col;
                int dst = row * width + n + col;
                buffer[dst] = buffer[src];
                // Clearing the source leaves zeros in the gaps between the spaced-out rows.
                buffer[src] = 0;
            }
        }
    }

    private static void resetGrid() {
        for (int i = 0; i < keyData.length; i++) {
            keyData[i] = (byte) levelConfig[i][6];
        }
        for (int i = 0; i < buyStates.length; i++) {
            buyStates[i] = 0;
        }
        for (int i = 0; i < cellStates.length; i++) {
            for (int j = 0; j < cellStates[i].length; j++) {
                cellStates[i][j] = 0;
            }
        }
        for (int i = 0; i < checkpoints.length; i++) {
            for (int j = 0; j < checkpoints[i].length; j++) {
                // A value of 2 marks sections 0 and 1 and row 0 as owned from the start. Every
                // other row starts locked (0).
                checkpoints[i][j] = (byte) ((i == 0 || i == 1 || j == 0) ? 2 : 0);
            }
        }
        // Only the first cell of the first section starts unlocked.
        cellStates[0][0] = 1;
    }

    private static void fillDefaults() {
        // Index 0 of keyData and row 0 of checkpoints are left unchanged.
        for (int i = 1; i < keyData.length; i++) {
            if (keyData[i] == 0) {
                keyData[i] = 1;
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
        for (int i = 0; i < checkpoints.length; i++) {
            for (int j = 1; j < checkpoints[i].length; j++) {
                if (checkpoints[i][j] == 0) {
                    checkpoints[i][j] = 1;
                }
            }
        }
    }

    private static void checkUnlocks() {
        for (int i = 0; i < buyStates.length; i++) {
            // Column 3 of an item holds the level that unlocks it.
            if (buyStates[i] == 0 && currentLevel >= ItemTable.items[i][3]) {
                buyStates[i] = 1;
                queueEvent(4, i);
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
                if (score2 >= baseTable[section][cell] && cellStates[section][cell] == 0) {
                    cellStates[section][cell] = 1;
                    // The section goes in the high 16 bits, so the value from animInts must stay
                    // below 65536.
                    queueEvent(1, (section << 16) + animInts[section][cell][0]);
                    if (cell == 0) {
                        queueEvent(0, section);
                    }
                }
            }
        }
    }

    private static void checkRowUnlocks() {
        long total = cash + totalSpent;
        // Sections 0 and 1 and row 0 are skipped because resetGrid already marks them as owned
        // (2).
        for (int section = 2; section < checkpoints.length; section++) {
            for (int row = 1; row < checkpoints[section].length; row++) {
                // Costs are stored in units of 10000.
                if (total >= costs[section][row][0] * 10000 && checkpoints[section][row] == 0) {
                    checkpoints[section][row] = 1;
                    queueEvent(3, (section << 16) + row);
                    bonusPoints++;
                }
            }
        }
    }

    private static void updateScore() {
        int oldScore = score2;
        displayScore = 0;
        // Once score2 reaches the last threshold it stops growing, so the cap bonus point is
        // awarded only once.
        if (oldScore < levelScoreThresholds[29]) {
            if (gameState == 5) {
                if (rankIndex == 0) {
                    displayScore = levelGainA[saveState[1]][0];
                }
            } else if (gameState == 4) {
                if (bonusAwarded) {
                    displayScore = levelGainB[saveState[1]][0];
                }
            } else if (rankIndex < 3) {
                displayScore = baseGain[gameState][rankIndex];
            }
            // This mode adds a fifth, so a gain of 50 becomes 60.
            if (saveState[4] == 2) {
                displayScore += displayScore / 5;
            }
            score2 += displayScore;
            if (score2 >= levelScoreThresholds[29]) {
                bonusPoints++;
                score2 = levelScoreThresholds[29];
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
        currentLevel = levelForScore(score2);
        levelUp = currentLevel > oldLevel;
        int target = (currentLevel < 30) ? currentLevel : 29;
        // Example: band 1000 to 2000 with score 1500 gives a 64-pixel bar.
        barWidth = 128 * (score2 - levelScoreThresholds[target - 1]) / (levelScoreThresholds[target] - levelScoreThresholds[target - 1]);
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
        for (int i = 1; i < 30; i++) {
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
        int levelMax = 128 * (score2 - levelScoreThresholds[target - 1]) / (levelScoreThresholds[target] - levelScoreThresholds[target - 1]);
        barWidth += 4;  // progress bar fill speed
        levelProgress = barWidth * (levelScoreThresholds[target] - levelScoreThresholds[target - 1]) / 128;
        if (barWidth >= 128 && currentLevel < 30) {
            currentLevel++;
            levelChanged = true;
            // At level 30 the bar stays full instead of restarting.
            if (currentLevel < 30) {
                barWidth = 0;
            }
            levelUp = true;
        }
        if (barWidth >= levelMax) {
            barWidth = levelMax;
            // When the animation finishes, levelProgress is snapped to the exact score within the
            // band.
            levelProgress = score2 - levelScoreThresholds[target - 1];
            return true;
        }
        return false;
    }

    private static void updateIncome() {
        // When no branch applies, gainBuffer[0][1] keeps its previous value and is added again.
        if (gameState == 5) {
            if (rankIndex == 0) {
                gainBuffer[0][1] = levelGainA[saveState[1]][1];
            }
        } else if (gameState == 4) {
            if (bonusAwarded) {
                gainBuffer[0][1] = levelGainB[saveState[1]][1];
            }
        } else if (rankIndex < 3) {
            gainBuffer[0][1] = baseIncome[gameState][rankIndex];
        }
        income += gainBuffer[0][1];
        // Cash grows by the whole running income, not just this call's gain.
        cash += income;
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
    private static void queueEvent(int type, int value) {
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

    private static void randomizeRows() {
        for (int i = 0; i < 5; i++) {
            cachedRows[i][0] = Strings.random(0, 2048);
            cachedRows[i][1] = Strings.random(0, 50);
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
        if (exitRequested) {
            scaled = speed * 36;
            divisor = 10;
        } else {
            scaled = speed * 2237;
            divisor = 1000;
        }
        return scaled / divisor >> 12;
    }
}
