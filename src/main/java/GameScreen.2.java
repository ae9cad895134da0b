import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    static final int[] levelScores = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
            240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000,
            800000, 850000, 900000, 950000, 1000000};
    static final int[][] levelConfig;
    static final int[][] stageLayouts;
    static final int stageCount;
    static final int[][] frameTable;
    static final int slotCount;
    static Graphics graphics;
    static int screenState;
    static int screenId;
    static int frameCount;
    static byte difficulty;
    static boolean forceRedraw;
    static boolean buffered;
    static int cursorX;
    static boolean dirtyPage;
    static boolean connected;
    static byte[] saveState;
    static boolean pauseRequested;
    static boolean gameOver;
    static int[] bestTimes;
    static int currentLevel;
    static int[] groupIds;
    static int[] groupValues;
    static byte[] groupSizes;
    static int[][] cellGrid;
    static byte[][] cellData;
    static byte[][][] costs;
    static byte[] rawLevel;
    static int[] attackStats;
    static byte[][] equipped;
    static byte[] colorIndex;
    static boolean exitRequested;
    static boolean hintOn;
    static int bonusPoints;
    static byte[][] bestRanks;
    static int[][] bestScores;
    static int cash;
    static int totalSpent;
    static Sprite[] sprites;
    static int[] pixelBuffer;
    static byte[][] levelBytes;
    static int[][] sliceData;
    static int fadeAlpha;
    static int lastIndex;
    static Image backBuffer3;
    static Graphics backGraphics;
    static int lives;
    static Sprite[] fonts;
    static int cursorY;
    static boolean dirtyRegion;
    static int cursorX2;
    static int cursorY2;
    static int lastKey;
    static boolean cheatMode;
    static int[] statMaxTotals;
    static final byte[] numberBuffer;
    static int numberStart;
    static int numberEnd;
    public static String message;
    static int score2;
    static int elapsedTime2;

    private static void setScreen(int screen) {
        screenId = screenState;
        screenState = screen;
        difficulty = (byte) 0;
        forceRedraw = true;
        buffered = true;
        if (screenState == 12 || screenState == 40) {
            cursorX2 = cursorY2 = 0;
        }
    }

    // switches screens and remembers the screen applyPending() moves to
    static void openScreen(int screen, int nextScreen) {
        setScreen(screen);
        frameCount = nextScreen;
    }

    private static void applyPending() {
        setScreen(frameCount);
    }

    // switches to last screen
    private static void returnToPrevious() {
        setScreen(screenId);
    }

    private static void initGame() throws Exception {
        Vehicle.routes = null;
        cursorY = 0;
        dirtyRegion = false;
        pauseRequested = false;
        gameOver = true;
        sprites = new Sprite[54];
        fonts = new Sprite[3];
        pixelBuffer = new int[10000];
        Sprite.buffer = pixelBuffer;
        saveState = new byte[6];
        equipped = new byte[slotCount][9];
        bestTimes = new int[22];
        initMenuState();
        attackStats = new int[5];
        cursorX = -1;
        Strings.setLimits(8, 100);
        connected = false;
        hintOn = false;
        bestRanks = new byte[6][5];
        bestScores = new int[6][5];
        resetState();
        dirtyPage = true;
    }

    private static void resetState() {
        cash = 0;
        score2 = 0;
        elapsedTime2 = 0;
        totalSpent = 0;
        bonusPoints = 0;
        updateLevel();
        saveState[4] = -1;
        saveState[1] = 0;
        saveState[2] = 0;
        saveState[0] = 1;
        saveState[3] = 0;
        saveState[5] = 0;
        for (int i = 0; i < slotCount; ++i) {
            for (int j = 0; j < 9; j++) {
                equipped[i][j] = 0;
            }
        }
        exitRequested = true;
        lastKey = 0;
        cheatMode = false;
        message = null;
    }

    // starts a message animation
    static void startMessage(int index) {
        fadeAlpha = 0;
        lives = 2;
        lastIndex = index;
    }

    // steps forward in dialog animation
    private static void stepMessage() {
        if (lives < 0) {
            return;
        }
        switch (lives) {
            case 0: {
                fadeAlpha = 16384;
                break;
            }
            case 1: {
                fonts[2].page = 0;
                fonts[2].drawText(backGraphics, Strings.getString(lastIndex), 64, 8, 3);
                break;
            }
            case 2: {
                backGraphics.setColor(2244064);
                backGraphics.fillRect(0, 0, 128, 16);
                backGraphics.setColor(16777215);
                backGraphics.drawRect(0, 0, 127, 15);
                break;
            }
        }
        --lives;
    }

    // draws the back buffer image at the given position
    private static void drawSpriteImage(int index, int index2) {
        graphics.drawImage(backBuffer3, index, index2, 0);
    }

    // loads a level block
    private static void loadLevelData(int level) throws Exception {
        int segment;
        Strings.openBlock(level);
        rawLevel = new byte[5];
        for (segment = 1; segment < 5; ++segment) {
            rawLevel[segment] = (byte) Strings.readByte();
        }
        groupIds = new int[9];
        groupValues = new int[9];
        groupSizes = new byte[9];
        cellGrid = new int[9][];
        cellData = new byte[9][];
        costs = new byte[9][][];
        for (segment = 0; segment < 9; ++segment) {
            groupIds[segment] = Strings.readInt();
            groupValues[segment] = Strings.readByte();
            groupSizes[segment] = (byte) Strings.readByte();
            cellGrid[segment] = new int[groupSizes[segment]];
            costs[segment] = new byte[groupSizes[segment]][5];
            cellData[segment] = new byte[groupSizes[segment]];
            cellGrid[segment][0] = Strings.readInt();
            for (int j = 1; j < groupSizes[segment]; ++j) {
                int packed = Strings.readInt();
                cellGrid[segment][j] = packed & 0xFFF;
                cellData[segment][j] = (byte) Strings.readByte();
                costs[segment][j][0] = (byte) Strings.readByte();
                // the top bits mark which of the four values are negative
                int signBits = packed >> 12;
                packed = Strings.readInt();
                for (int k = 1; k < 5; ++k) {
                    costs[segment][j][k] = (byte) (packed >> (k - 1) * 4 & 15);
                    if ((signBits >> k - 1 & 1) != 0) {
                        costs[segment][j][k] = (byte) (-costs[segment][j][k]);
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
                byte max = costs[i][0][j];
                for (int k = 1; k < groupSizes[i]; ++k) {
                    if (max < costs[i][k][j]) {
                        max = costs[i][k][j];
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
                stats[k] += costs[i][selection[i]][k];
            }
        }
        for (int j = 0; j < 5; ++j) {
            stats[j] = (stats[j] * rawLevel[j] << 12) / 100;
        }
    }

    private static int scaleStat(int statValue, int statIndex, int[] cinvec) {
        int modifier = cinvec[statIndex];
        if (statIndex == 3) {
            modifier = -modifier;
        }
        return statValue + (statValue * modifier >> 12);
    }

    private static void copySlotState(int slot) {
        for (int i = 0; i < 9; ++i) {
            colorIndex[i] = equipped[slot][i];
        }
    }

    private static void applyStats(Vehicle vehicle, int[] cinvec) {
        int i;
        for (i = 0; i < 4; ++i) {
            vehicle.stats[i] = scaleStat(vehicle.stats[i], 1, cinvec);
        }
        vehicle.power = scaleStat(vehicle.power, 3, cinvec);
    }

    private static void cacheSprite(int index, int index2, int index3) {
        Sprite sprite = sprites[index2];
        int[] rect = new int[4];
        sprite.getBounds(rect, index3, 0, 0, 0);
        int left = rect[0];
        int top = rect[1];
        int width = rect[2] - rect[0];
        int height = rect[3] - rect[1];
        // free up some memory
        System.gc();
        int[] pixels = new int[width * height];
        byte glyphCount = sprite.frameCounts[index3];
        int offset = sprite.frameStart[index3] << 2;
        for (int glyph = 0; glyph < glyphCount; ++glyph) {
            byte glyphId = sprite.glyphData[offset++];
            int glyphX = sprite.glyphData[offset++] - left;
            int glyphY = sprite.glyphData[offset++] - top;
            byte flags = sprite.glyphData[offset++];
            byte glyphWidth = sprite.glyphWidths[glyphId];
            byte glyphHeight = sprite.glyphHeights[glyphId];
            boolean flipX = (flags & 1) != 0;
            boolean flipY = (flags & 2) != 0;
            if (sprite.image != null) {
                sprite.drawGlyph(glyphId, 0);
            } else if (sprite.frames != null && sprite.frames[sprite.page] != null && sprite.frames[sprite.page][glyphId] != null) {
                Sprite.shiftImagePixels(sprite.frames[sprite.page][glyphId], pixelBuffer, 0, glyphWidth, 0, 0, glyphWidth, glyphHeight);
            }

            int index4 = 0;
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
                        if ((pixelBuffer[index4] & 0xFF000000) != 0) {
                            pixels[target] = pixelBuffer[index4];
                        }
                        ++index4;
                        ++target;
                    }
                    continue;
                }
                index4 += glyphWidth - 1;
                for (int column = 0; column < glyphWidth; ++column) {
                    if ((pixelBuffer[index4 - column] & 0xFF000000) != 0) {
                        pixels[target] = pixelBuffer[index4 - column];
                    }
                    ++target;
                }
                ++index4;
            }
        }
        sliceData[index] = pixels;
        levelBytes[index] = new byte[4];
        levelBytes[index][0] = (byte) width;
        levelBytes[index][1] = (byte) height;
        levelBytes[index][2] = (byte) left;
        levelBytes[index][3] = (byte) top;
    }

    static void drawCachedSprite(int index, int index2, int index3, int index4, int index5) {
        int[] imageData = sliceData[index];
        if (index2 > 8192) {
            index2 = 8192;
        }
        int index6 = levelBytes[index][0];
        int index7 = levelBytes[index][1];
        int index8 = levelBytes[index][2];
        int index9 = levelBytes[index][3];
        int index10 = index6 * index2 >> 12;
        int index11 = index7 * index2 >> 12;
        int index12 = index8 * index2 >> 12;
        int index13 = index9 * index2 >> 12;
        // first column and column step, mirrored when bit 0 is set
        int index14 = 0;
        int index17 = 1;
        if ((index5 & 1) == 0) {
            index14 = 0;
            index17 = 1;
        } else {
            index14 = index10 - 1;
            index17 = -1;
        }
        // first row and row step, mirrored when bit 1 is set
        int index18 = 0;
        int height2 = 1;
        if ((index5 & 2) == 0) {
            index18 = 0;
            height2 = 1;
        } else {
            index18 = index11 - 1;
            height2 = -1;
        }
        for (int height = 0; height < index11; ++height) {
            int target = index14;
            for (int column = 0; column < index10; ++column) {
                int x = ((column - (index10 >> 1)) << 12) / index2 + (index6 >> 1);
                int y = ((height - (index11 >> 1)) << 12) / index2 + (index7 >> 1);
                if (x < 0) {
                    x = 0;
                }
                if (x >= index6) {
                    x = index6 - 1;
                }
                if (y < 0) {
                    y = 0;
                }
                if (y >= index7) {
                    y = index7 - 1;
                }
                pixelBuffer[target + index18 * index10] = imageData[x + y * index6];
                target += index17;
            }
            index18 += height2;
        }
        index3 += index12;
        index4 += index13;
        try {
            graphics.drawRGB(pixelBuffer, 0, index10, index3, index4, index10, index11, true);
        } catch (Exception e) {
        }
    }

    private static void tintSlice(int sprite, int index) {
        int[] imageData;
        int dx = (imageData = sliceData[sprite]).length;
        index &= 255;
        while (--dx >= 0) {
            if ((imageData[dx] & 0xFF000000) != 0) {
                int color = imageData[dx];
                imageData[dx] = color & 0xFFFFFF | index << 24;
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
            byte[] bytes = Strings.loadBytes(textId);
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

    private static int wrapTextLength(String text, int fontSpriteIndex, int textIndex2, int maxTextWidth) {
        int lastWordEndIndex = textIndex2;
        int textLength = text.length();
        boolean inWordReadingMode = true;
        int currentWidth = 0;
        int lastLineEndIndex = lastWordEndIndex;
        int wordStartIndex = lastWordEndIndex;
        while (currentWidth < maxTextWidth) {
            if (lastWordEndIndex == textLength || text.charAt(lastWordEndIndex) == '\n') {
                if (inWordReadingMode) {
                    fonts[fontSpriteIndex].measureRange(text, wordStartIndex, lastWordEndIndex);
                    currentWidth += Sprite.textWidth;
                }
                if (currentWidth >= maxTextWidth && lastLineEndIndex != textIndex2) {
                } else {
                    lastLineEndIndex = lastWordEndIndex;
                }
                return lastLineEndIndex;
            }

            if (inWordReadingMode) {
                if (text.charAt(lastWordEndIndex) == ' ') {
                    fonts[fontSpriteIndex].measureRange(text, wordStartIndex, lastWordEndIndex);
                    currentWidth += Sprite.textWidth;
                    if (currentWidth >= maxTextWidth) {
                        if (lastLineEndIndex == textIndex2) {
                            lastLineEndIndex = lastWordEndIndex;
                        }
                        return lastLineEndIndex;
                    }

                    lastLineEndIndex = lastWordEndIndex;
                    inWordReadingMode = false;
                    continue;
                }

                ++lastWordEndIndex;
                continue;
            }

            if (text.charAt(lastWordEndIndex) == ' ') {
                currentWidth += fonts[fontSpriteIndex].widths[(int) '\u0003'];
                ++lastWordEndIndex;
                continue;
            }

            inWordReadingMode = true;
            wordStartIndex = lastWordEndIndex;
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
            int newLineIndex = wrapTextLength(text, fontSpriteIndex, startIndex, maxTextWidth);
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
        fonts[fontSpriteIndex].drawText(graphics, Strings.getString(textIndex), textX, textY, textAlignment, false);
    }

    private static void drawTextFlagged(int textIndex, int fontSpriteIndex, int textX, int textY, int textAlignment, boolean condition) {
        fonts[fontSpriteIndex].drawText(graphics, Strings.getString(textIndex), textX, textY, textAlignment, condition);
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
}
