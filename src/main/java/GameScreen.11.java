import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so it is shared by every instance. A negative keyStates entry is treated as
 * a held key.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int resultsScroll = 0;
    static final int[] MENU_ITEMS = {153, 154, 155, 173, 156, 157, 158};
    static final int[] MENU_ITEMS_BOTH_UNLOCKED = {153, 154, 159, 160, 155, 173, 156, 157, 158};
    static final int[] MENU_ITEMS_ONE_UNLOCKED = {153, 154, 159, 155, 173, 156, 157, 158};
    static final int[] RANK_THRESHOLDS = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
            240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000,
            800000, 850000, 900000, 950000, 1000000};
    static final int[][] EVENT_TYPES;
    static final int[][] AREAS;
    static final int[][] OPPONENTS;
    static final int[] CHEAT_CODE;
    static Graphics graphics;
    static byte[] keyStates;
    static byte[] keyFlags;
    static long lastTickTime;
    static boolean running;
    static int frameCounter;
    static long animTime;
    static int state;
    static byte transitionStep;
    static boolean cheatUsed;
    static boolean exitPending;
    static boolean loadPending;
    static boolean needsInit;
    static boolean redrawPending;
    static int nextState;
    static Graphics bufferGraphics;
    static int firstNewMarkX;
    static int firstNewMarkY;
    static int secondNewMarkX;
    static int secondNewMarkY;
    static int[] selection;
    static boolean showTrackPreview;
    static boolean[] redraw;
    static int menuLevel;
    static byte[] raceSetup;
    static int raceMode;
    static boolean playerWon;
    static boolean soundEnabled;
    static int[] prizeValues;
    static boolean menuLocked;
    static int menuScroll;
    static int menuVisibleCount;
    static int cursorY;
    static byte[][][] trackShapes;
    static int[][][] events;
    static int entryFee;
    static byte[][] eventMedals;
    static int[][] bestResults;
    static int cash;
    static long countTimer;
    static int totalPrize;
    static Sprite[] sprites;
    static Sprite[] fonts;
    static int placing;
    static int cheatIndex;
    static boolean cheatMode;
    static int scrollTicker;
    static final int[][] UNLOCK_REQUIREMENTS;
    static byte[][] eventStatus;
    static int unlockIndex;
    static int unlockTimer;
    static int newUnlocks;
    static int[][] prizeRows;
    static boolean prizesShown;

    /**
     * The background is built once when needsInit is set; later frames restore it and draw the
     * cursor and marks on top.
     */
    private static void updateMainMenu() throws Exception {
        // keys pressed in the cheat code's order toggle cheat mode
        int nextIndex;
        // Only the next key of the sequence advances; any other key restarts from the beginning.
        if (keyStates[CHEAT_CODE[cheatIndex]] < 0) {
            nextIndex = cheatIndex + 1;
            cheatIndex = nextIndex;
        } else if (anyKeyPressed()) {
            nextIndex = 0;
            cheatIndex = nextIndex;
        }
        if (cheatIndex == CHEAT_CODE.length) {
            cheatIndex = 0;
            cheatMode = !cheatMode;
        }
        // Holding key 4 sets cash again on every frame.
        if (cheatMode && keyStates[4] < 0) {
            cash = 99999999;
            cheatUsed = true;
            onCheatUsed();
        }
        // The second unlock alone does not change the list; it needs the first as well.
        int[] items = Unlocks.isSecondUnlocked() && Unlocks.isFirstUnlocked() ? MENU_ITEMS_BOTH_UNLOCKED : Unlocks.isFirstUnlocked() ? MENU_ITEMS_ONE_UNLOCKED : MENU_ITEMS;
        if (needsInit) {
            menuLocked = false;
            menuScroll = 0;
            // None of the three lists is longer than nine, so every entry fits.
            menuVisibleCount = items.length > 9 ? 9 : items.length;
            initMenuScreen(Unlocks.isSecondUnlocked() && Unlocks.isFirstUnlocked() ? 25 : Unlocks.isFirstUnlocked() ? 24 : 0);
            initCursor(21, 35 + (selection[0] - menuScroll) * 13);
            transitionStep = 0;
            beginBackground();
            setClip(0, 0, 128, 160);
            drawMenuFrame();
            fonts[2].palette = 0;
            for (int item = menuScroll; item < menuScroll + menuVisibleCount; item++) {
                int y = 35 + (item - menuScroll) * 13;
                Sprite font;
                int palette;
                if (items[item] != 159 && items[item] != 160) {
                    font = fonts[2];
                    palette = 0;
                } else {
                    font = fonts[2];
                    palette = 2;
                }
                font.palette = palette;
                if (item == selection[0]) {
                    sprites[32].setFrame(0);
                }
                drawStringById(items[item], 2, 21, y, 6, false);
                if (items[item] == 159) {
                    // This is read right after this entry's drawStringById, so the mark sits one
                    // pixel past its text and 4 pixels above the row.
                    firstNewMarkX = 21 + Sprite.lastTextWidth + 1;
                    firstNewMarkY = y - 4;
                } else if (items[item] == 160) {
                    secondNewMarkX = 21 + Sprite.lastTextWidth + 1;
                    secondNewMarkY = y - 4;
                }
            }
            redraw[menuLevel] = false;
            endBackground();
        }
        setClip(0, 0, 128, 160);
        updateCursor(21, 35 + (selection[0] - menuScroll) * 13);
        restoreBackground();
        // blinking marks beside newly unlocked entries
        if (Unlocks.isFirstUnlocked() && frameCounter % 10 < 5) {
            if (!Unlocks.isFirstSeen()) {
                sprites[32].drawFrame(graphics, 27, firstNewMarkX, firstNewMarkY, 0);
            }
            if (Unlocks.isSecondUnlocked() && !Unlocks.isSecondSeen()) {
                sprites[32].drawFrame(graphics, 27, secondNewMarkX, secondNewMarkY, 0);
            }
        }
        drawMenuOverlay();
        drawArrow(true, 1, cursorY - 3, true);
        // confirmSelection gets the index into items, not the string id.
        if (handleMenuInput(0, items.length, 11, 12, true)) {
            confirmSelection(selection[0]);
        }
        if (menuScroll > 0) {
            sprites[46].drawFrame(graphics, 6, 64, 25, 2);
        }
        if (menuScroll + menuVisibleCount < items.length) {
            sprites[46].drawFrame(graphics, 6, 64, 157, 0);
        }
        int newScroll;
        // This runs after handleMenuInput has moved the selection. Keys 12 or 9 scroll down once
        // the selection passes the bottom row; the else branch handles 11 or 3.
        if (keyStates[11] >= 0 && keyStates[3] >= 0) {
            if (keyStates[12] < 0 || keyStates[9] < 0) {
                if (selection[0] >= menuScroll + menuVisibleCount && menuScroll + menuVisibleCount < items.length) {
                    menuScroll++;
                }
                // The selection wrapped to the first entry, so jump back to the top.
                if (selection[0] == 0) {
                    newScroll = 0;
                    menuScroll = newScroll;
                }
            }
        } else {
            if (selection[0] < menuScroll && menuScroll > 0) {
                menuScroll--;
            }
            // The selection wrapped to the last entry, so show the last page.
            if (selection[0] == items.length - 1) {
                newScroll = items.length - menuVisibleCount;
                menuScroll = newScroll;
            }
        }
        drawSoftkeys(null, Resources.getString(1));
        if (cheatMode) {
            fonts[2].palette = 2;
            drawText("CHEAT MODE", 2, 32, 10, 18);
        }
    }

    /**
     * The selection is an index into GameData.prices.
     */
    private static void updateBetMenu() throws Exception {
        byte area = raceSetup[1];
        byte event = raceSetup[2];
        if (needsInit) {
            if (needsInit) {
                selection[menuLevel] = 0;
            }
            drawEventSelect(event);
            sprites[32].drawFrame(graphics, 3, 64, 40, 2);
            graphics.setColor(0);
            graphics.fillRect(0, 40, 128, 64);
            graphics.setColor(1585208);
            graphics.fillTriangle(0, 40, 0, 104, 128, 104);
            sprites[32].drawFrame(graphics, 3, 64, 104, 0);
            sprites[32].drawFrame(graphics, 25, 64, 48, 0);
            int x = 15;
            // Each bet sits at x = 15 + 33 * index, the same x the marker uses below.
            for (int bet = 0; bet < GameData.prices.length; bet++) {
                Sprite sprite;
                int palette;
                // Bets the player cannot afford are drawn with palette 1.
                if (cash < GameData.prices[bet]) {
                    sprite = sprites[30];
                    palette = 1;
                } else {
                    sprite = sprites[30];
                    palette = 0;
                }
                sprite.palette = palette;
                sprites[30].drawFrame(graphics, bet, x, 65, 0);
                x += 33;
            }
            sprites[32].drawFrame(graphics, 0, 64, 101, 0);
            drawSoftkeys(Resources.getString(2), Resources.getString(1));
            endBackground();
            redraw[menuLevel] = false;
        }
        restoreBackground();
        fonts[1].palette = 1;
        fonts[0].palette = 1;
        drawText(formatMoney(GameData.prices[selection[menuLevel]]), 1, 64, 104, 17);
        sprites[32].drawFrame(graphics, 26, 33 * selection[menuLevel] + 15, 48, 0);
        drawArrow(false, 22, 104, true);
        drawArrow(true, 106, 104, true);
        if (handleMenuInput(0, GameData.prices.length, 13, 14, true)) {
            raceSetup[3] = (byte) selection[menuLevel];
            // The bet index goes into raceSetup[3], but cash drops by entryFee, not by the chosen
            // price.
            cash -= entryFee;
            // Status 1 is the blinking new event; the first bet on it turns it into 2.
            if (eventStatus[area][event] == 1) {
                eventStatus[area][event] = 2;
            }
            confirmSelection(0);
        }
        // skip over bets the player cannot afford
        if ((keyStates[13] < 0 || keyStates[5] < 0) && cash > GameData.prices[selection[menuLevel]]) {
            int previous;
            // Adding length - 1 instead of subtracting 1 keeps Java's remainder non-negative. The
            // walk stops when it returns to the start, so the selection stays put if nothing else
            // is affordable. With four prices and selection 0 it checks 3, 2, then 1.
            for (int bet = selection[menuLevel]; (previous = (bet + GameData.prices.length - 1) % GameData.prices.length) != selection[menuLevel]; bet = previous) {
                if (cash >= GameData.prices[previous]) {
                    selection[menuLevel] = previous;
                    redraw[menuLevel] = true;
                    break;
                }
            }
        } else if ((keyStates[14] < 0 || keyStates[7] < 0) && cash > GameData.prices[selection[menuLevel]]) {
            int next;
            for (int bet = selection[menuLevel]; (next = (bet + 1) % GameData.prices.length) != selection[menuLevel]; bet = next) {
                if (cash >= GameData.prices[next]) {
                    selection[menuLevel] = next;
                    redraw[menuLevel] = true;
                    break;
                }
            }
        }
        if (keyStates[19] < 0) {
            goBack();
        }
    }

    /**
     * The frame is rebuilt only on init or on a redraw request; the icons and text are redrawn on
     * every call.
     */
    private static void drawEventSelect(int selected) throws Exception {
        byte area = raceSetup[1];
        if (needsInit || redraw[menuLevel]) {
            beginBackground();
            drawScreenFrame(graphics, Resources.getString(165), 4, 12, 50, Resources.getString(2), eventStatus[area][selected] == 0 ? null : Resources.getString(1), true, true);
            sprites[32].drawFrame(graphics, 9, 64, 20, 0);
            // A negative car index falls back to car 1.
            byte car = raceSetup[4] < 0 ? (byte) 1 : raceSetup[4];
            int carSprite = GameData.spriteIndexes[car][1];
            sprites[carSprite].palette = 0;
            // The car sprite is clipped to the top 138 rows.
            setClip(0, 0, 128, 138);
            sprites[carSprite].drawFrame(graphics, 0, 0, 155, 0);
            setClip(0, 0, 128, 160);
            redraw[menuLevel] = false;
            endBackground();
        }
        // State 33 starts a fresh background instead of restoring the saved one.
        if (state == 33) {
            beginBackground();
        } else {
            restoreBackground();
        }
        int x = 14;
        for (int eventIndex = 0; eventIndex < events[area].length; eventIndex++) {
            int type = events[area][eventIndex][0];
            Sprite sprite;
            Graphics g;
            int frame;
            // Status 0 is locked and shows frame 11 instead of the type icon.
            if (eventStatus[area][eventIndex] == 0) {
                sprite = sprites[32];
                g = graphics;
                frame = 11;
            } else {
                int typeIcon = EVENT_TYPES[type][1];
                Sprite iconSprite;
                int iconPalette;
                if (selected == eventIndex) {
                    iconSprite = sprites[34];
                    iconPalette = 0;
                } else {
                    iconSprite = sprites[34];
                    iconPalette = 1;
                }
                iconSprite.palette = iconPalette;
                sprite = sprites[34];
                g = graphics;
                frame = typeIcon;
            }
            sprite.drawFrame(g, frame, x, 20, 0);
            if (selected == eventIndex) {
                sprites[32].drawFrame(graphics, 10, x, 20, 0);
            }
            // Status 1 events blink a mark, 5 frames on and 5 off.
            if (eventStatus[area][eventIndex] == 1 && frameCounter % 10 < 5) {
                sprites[32].drawFrame(graphics, 27, x - 6, 36, 0);
            }
            x += 25;
        }
        int selectedType = events[area][selected][0];
        int titleId = eventStatus[area][selected] == 0 ? 224 : EVENT_TYPES[selectedType][0];
        fonts[2].palette = 0;
        drawLabel(titleId, 2, 64, 48, 17);
        String text;
        int font;
        int textX;
        int textY;
        // Details and the preview are drawn only for unlocked events outside state 33.
        if (eventStatus[area][selected] != 0 && state != 33) {
            if (showTrackPreview) {
                // track outline projected in perspective, rotating over time
                int prevX = 0;
                int prevY = 0;
                byte[] shape = trackShapes[raceSetup[1]][selection[menuLevel]];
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
                    int sideOffset = radius * Resources.sinTable[angle & 0x7ff] >> 12;
                    // 512 is a quarter of the 2048-entry table, so this reads the cosine of the
                    // angle.
                    int depth = radius * Resources.sinTable[512 - angle & 0x7ff] >> 12;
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
            drawTextStyled(new StringBuffer().append(events[area][selected][3]).append(Resources.getString(221)).toString(), 1, 95, 105, 17, false);
            if (bestResults[area][selected] != -1) {
                fonts[0].palette = 4;
                drawText(Resources.getString(222), 0, 89, 117, 17);
                fonts[0].palette = 0;
                String result = null;
                String formatted;
                // Type 0 shows a medal name, type 1 a count, and types 2 to 5 a time; any other
                // type shows no result line.
                if (events[area][selected][0] == 0) {
                    formatted = Resources.getString(263 + eventMedals[area][selected]);
                    result = formatted;
                } else if (events[area][selected][0] != 4 && events[area][selected][0] != 3 && events[area][selected][0] != 2 && events[area][selected][0] != 5) {
                    if (events[area][selected][0] == 1) {
                        formatted = new StringBuffer().append("").append(bestResults[area][selected]).append(" ").append(Resources.getString(266)).toString();
                        result = formatted;
                    }
                } else {
                    // Flags 11 give minutes, seconds and hundredths.
                    formatted = formatTime((long) bestResults[area][selected], 11);
                    result = formatted;
                }
                if (result != null) {
                    text = result;
                    font = 0;
                    textX = 89;
                    textY = 129;
                    drawText(text, font, textX, textY, 17);
                }
            }
        } else {
            String lockedText = new StringBuffer().append(Resources.getString(254)).append(requirementValue(UNLOCK_REQUIREMENTS[area][selected])).toString();
            fonts[0].palette = 0;
            text = wrapText(lockedText, 0, 70);
            font = 0;
            textX = 93;
            textY = 80;
            drawText(text, font, textX, textY, 17);
        }
        fonts[2].palette = 0;
        drawLabel(AREAS[area][1], 2, 80, 65, 17);
        // A medal of -1 means none is drawn.
        if (eventMedals[area][selected] != -1) {
            int width = sprites[50].getFrameWidth(0);
            int offset;
            // The offset cycles over width + 20 ticks; the last 20 are held at 0, which gives a
            // pause.
            if ((offset = scrollTicker % (width + 20)) >= width) {
                offset = 0;
            }
            sprites[50].palette = eventMedals[area][selected];
            sprites[50].drawFrameOffset(graphics, 0, offset, 124, 137, 0);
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
        text = buffer.toString();
        return text;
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
        while (rest > 10) {
            int digit = rest % 10;
            digits = new StringBuffer().append(digit).append(count % 3 == 0 && rest != abs ? " " : "").append(digits).toString();
            rest /= 10;
            count++;
        }
        String result;
        return result = new StringBuffer().append(sign).append(rest).append(count % 3 == 0 && rest != abs ? " " : "").append(digits)
                .append(" $").toString();
    }

    /**
     * Prize rows count up in order, then the total and the continue prompt appear.
     */
    private static void updateResults() throws Exception {
        if (needsInit) {
            resultsScroll = 0;
            prizesShown = false;
            countTimer = 0L;
            prizeRows[0][0] = 0;
            // Each row's shown value starts at 0, and its target comes from prizeValues through
            // OPPONENTS[row][2].
            for (int row = 1; row <= 8; row++) {
                prizeRows[row][0] = 0;
                prizeRows[row][1] = prizeValues[OPPONENTS[row][2]];
            }
            beginBackground();
            drawScreenFrame(graphics, Resources.getString(172), 16, 12, 40, null, Resources.getString(0), false, false);
            int titleId = 262;
            int shift = 0;
            if (playerWon) {
                titleId = 261;
                // No placing is shown for modes 1, 4 and 5. Places 1 and 2 use palette 0, the rest
                // palette 1.
                if (raceMode != 4 && raceMode != 5 && raceMode != 1) {
                    int place = placing;
                    fonts[2].setFrame(136 + place);
                    int palette = 1;
                    if (place == 1 || place == 2) {
                        palette = 0;
                    }
                    fonts[2].palette = palette;
                    drawLabel(298 + place, 2, 126, 29, 24);
                }
            }
            fonts[2].palette = 2;
            drawText(Resources.getString(titleId), 2, 2, 24, 20);
            endBackground();
        }
        restoreBackground();
        fonts[1].palette = 0;
        fonts[2].palette = 3;
        // Row 9 is shown only in mode 5 after a win.
        int rowCount = raceMode == 5 ? 10 : 9;
        for (int row = 0; row < 10; row++) {
            if (row != 9 || raceMode == 5 && playerWon) {
                // Nine rows are visible, 10 pixels apart.
                if (row >= resultsScroll && row - resultsScroll < 9) {
                    drawStringById(302 + row, 1, 3, 50 + (row - resultsScroll) * 10, 20, false);
                    drawText(new StringBuffer().append(prizeRows[0 + row][0]).append("$").toString(), 2, 125, 50 + (row - resultsScroll) * 10, 24);
                }
                // While counting, the list scrolls by one row when counting reaches the ninth
                // visible slot. The scroll is capped at rowCount - 9, so 0 or 1.
                if (row - resultsScroll >= 8 && !prizesShown) {
                    resultsScroll++;
                    if (resultsScroll > rowCount - 9) {
                        resultsScroll = rowCount - 9;
                    }
                    if (row != rowCount - 1) {
                        break;
                    }
                }
                // rows count up one after another
                if (!countUp(prizeRows[0 + row], prizeRows[0 + row][1] / 20)) {
                    break;
                }
            }
            // Reaching index 9 means no earlier row stopped the loop.
            if (row == 9) {
                prizesShown = true;
            }
        }
        if (prizesShown) {
            fonts[2].palette = 2;
            drawText(Resources.getString(228), 2, 5, 144, 20);
            drawText(formatMoney(totalPrize), 2, 123, 144, 24);
        }
        if (prizesShown) {
            int base;
            int step;
            if (keyStates[11] >= 0 && keyStates[3] >= 0) {
                if (keyStates[12] < 0 || keyStates[9] < 0) {
                    resultsScroll++;
                    if (resultsScroll > rowCount - 9) {
                        base = rowCount;
                        step = 9;
                        resultsScroll = base - step;
                    }
                }
            } else if (resultsScroll > 0) {
                base = resultsScroll;
                step = 1;
                resultsScroll = base - step;
            }
            if (resultsScroll > 0) {
                sprites[46].drawFrame(graphics, 6, 64, 43, 2);
            }
            if (resultsScroll + 9 < rowCount) {
                sprites[46].drawFrame(graphics, 6, 64, 143, 0);
            }
        }
        // The first press skips the count-up; a press after that leaves the screen.
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            if (prizesShown) {
                processUnlocks();
                // State 36 shows new unlocks; otherwise state 37 starts with the unlock counters
                // cleared.
                if (newUnlocks > 0) {
                    setState(36);
                    return;
                }
                setState(37);
                unlockIndex = 0;
                unlockTimer = 0;
                return;
            }
            // skip the count-up and show the final values
            for (int row = 0; row < 10; row++) {
                countUp(prizeRows[0 + row], 0);
            }
            prizesShown = true;
        }
    }
}
