import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * These values rise in order from 0 through 1000000. Steps are 20000 up to 300000 and 50000
     * after that.
     */
    static final int[] scoreThresholds = { 0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000 };
    static final int[][] lookupTable;
    static final int tableCount;
    static final int[][] offsetTable;
    static Graphics graphics;
    static byte[] dataBuffer2;
    static boolean assetsLoaded;
    static long frameStartTime;
    static long elapsedMillis;
    static boolean paused;
    static int frameCounter;
    static int menuIndex;
    static long inputTimer;
    static int screenState;
    static boolean forceRedraw;
    static int frameDelta;
    static byte[] saveState;
    static int gameState;
    static int[] rankLimits;
    static boolean exitRequested;
    static int coins;
    static int bestScore;
    static int comboCount;
    static int lastEvent;
    static int messageOffset;
    static int dirtyFlags;
    static int bannerProgress;
    static int bannerTarget;
    static int accel;
    static int alpha;
    static int angle;
    static int fadeAmount;
    static Image bannerImage;
    static Sprite[] sprites;
    static byte[][] levelBytes;
    static Image[][] tileImages;
    static int[][] sliceData;
    static int fadeAlpha;
    static Image backBuffer3;
    static Graphics backGraphics;
    static int[] hudValuesA;
    static int[] counterArray;
    static boolean[] hudFlags;
    static int comboCount2;
    static Sprite[] fonts;
    static Sprite gaugeSprite;
    static int alertCount;
    static boolean dirtyRegion;
    static int[] levelOffsets;
    static Image fontImage;
    static Image bgImage;
    static int colorTop;
    static Image[][] banners;
    static int accentColor;
    static short[] cellWidths;
    static int[] curvature;
    static int[] nodeY;
    static byte[] nodeDir;
    static int selectedLevel;
    static byte[] chunkSizes;
    static short[][][] chunkShapes;
    static short[][] chunkPoints;
    static int[] collisionMap;
    static int[][] objectColors;
    static byte[] compressedData;
    static short[][] animFrames;
    static short[][] animFramesAlt;
    static int[] billboardOffsets;
    static int[] entityY;
    static byte[] billboardIds;
    static short[] billboardX;
    static short[] polyY;
    static byte[] paletteBytes;
    static int[] counterTable1;
    static int[] anchorX;
    static int[] counterTable3;
    static int[] anchorY2;
    static int[] bulletY;
    static int[] bulletDir;
    static int[] counterTable7;
    static int[] segScale;
    static int[] clipRight;
    static int[] clipLeft;
    static int[] clipWidth;
    static short[] itemFlags;
    static Vehicle[][] lowerObjects;
    static short[] hitListCounts;
    static Vehicle[][] hitLists;
    static int[] hitboxX;
    static int[] hitboxY;
    static int[] hitboxW;
    static int[] extraColors;
    static short[] extraX;
    static short[] extraY;
    static int[] camStepX;
    static int[] camStepY;
    static int[] camStepZ;
    static Vehicle player;
    static Vehicle leftDoor;
    static Vehicle bossLevel;
    static Vehicle ambientCar;
    static Vehicle fifthWidget;
    static Vehicle backCar;
    static Vehicle[] actors;
    static int rankIndex;
    static int distanceCounter;
    static int lapTime;
    static int highScore;
    static String playerName;
    static int nameLength;
    static long bestTime;
    static int phaseEase;
    static int fadeTimer;
    static boolean autoPlay2;
    static int finishTimer;
    static int maxDepth;
    static int animFrame;
    /**
     * formatNumber writes digits here, with numberStart and numberEnd marking the written range.
     */
    static final byte[] numberBuffer;
    static int numberStart;
    static int numberEnd;
    static int shakeDuration;
    static int shakeTimer;
    static int shakeAmpX;
    static int shakeAmpY;
    static int shakeSign;
    static int shakeStrength;
    static int cameraShift;
    static int shakeY;
    static int[] pathPoints;

    // Drops the level's data and sprites so the garbage collector can reclaim them.
    private static void releaseGameData() throws Exception {
        levelOffsets = null;
        bannerImage = null;
        Strings.unloadTable(0);
        Strings.unloadMedia(0);
        // The resource index depends on saveState[5], so this must run before that byte changes.
        Strings.unloadResource((2 + saveState[5]));
        Strings.unloadResource(5);
        Strings.unloadResource(6);
        Strings.unloadResource(7);
        counterTable1 = null;
        anchorX = null;
        counterTable3 = null;
        anchorY2 = null;
        bulletY = null;
        bulletDir = null;
        counterTable7 = null;
        segScale = null;
        clipRight = null;
        clipLeft = null;
        clipWidth = null;
        itemFlags = null;
        hitListCounts = null;
        pathPoints = null;
        // Inner arrays are cleared one by one so that another reference to the outer array cannot
        // keep them alive.
        if (lowerObjects != null) {
            for (int i = 0; i < lowerObjects.length; i++) {
                lowerObjects[i] = null;
            }
            lowerObjects = null;
        }
        if (hitLists != null) {
            for (int i = 0; i < hitLists.length; i++) {
                hitLists[i] = null;
            }
            hitLists = null;
        }
        hitboxX = null;
        hitboxY = null;
        hitboxW = null;
        fontImage = null;
        bgImage = null;
        curvature = null;
        nodeY = null;
        nodeDir = null;
        extraColors = null;
        extraX = null;
        extraY = null;
        billboardOffsets = null;
        entityY = null;
        cellWidths = null;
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
        polyY = null;
        paletteBytes = null;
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
        camStepX = null;
        camStepY = null;
        camStepZ = null;
        Vehicle.projectedX = null;
        Vehicle.projectedY = null;
        Vehicle.projectedZ = null;
        Vehicle.screenX = null;
        Vehicle.screenY = null;
        Vehicle.screenSize = null;
        Vehicle.sortOrder = null;
        gaugeSprite = null;
        // Each vehicle is released before its reference is dropped.
        if (player != null) {
            player.release();
            player = null;
        }
        if (backCar != null) {
            backCar.release();
            backCar = null;
        }
        if (ambientCar != null) {
            ambientCar.release();
            ambientCar = null;
        }
        if (bossLevel != null) {
            bossLevel.release();
            bossLevel = null;
        }
        if (leftDoor != null) {
            leftDoor.release();
            leftDoor = null;
        }
        if (fifthWidget != null) {
            fifthWidget.release();
            fifthWidget = null;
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
        hudValuesA = null;
        counterArray = null;
        hudFlags = null;
        if (levelBytes != null) {
            for (int i = 0; i < levelBytes.length; i++) {
                levelBytes[i] = null;
            }
            levelBytes = null;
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
        backBuffer3 = null;
        backGraphics = null;
        Vehicle.imageCache = null;
        Vehicle.maskCache = null;
        Strings.clearCache();
        // A negative mode byte is treated as mode 1, so the track table index below is never
        // negative.
        byte b = ((saveState[4] < 0) ? (byte) 1 : saveState[4]);
        int l = GameData.trackInfo[(b & 0xFF)][1];
        // keeps only the bank that the current track needs
        for (int i = 0; i < 54; i++) {
            if (i != l) {
                unloadBank(i);
            }
        }
        collisionMap = null;
        compressedData = null;
        objectColors = null;
        Vehicle.modelData = null;
        releaseSprites();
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
     * No shake is applied while dirtyRegion or autoPlay2 is set.
     */
    private static void updateShake(int elapsed) throws Exception {
        if (dirtyRegion) {
            return;
        }
        if (autoPlay2) {
            return;
        }
        if (shakeTimer > 0) {
            // amplitude fades out linearly over the shake's duration, alternating direction each frame
            int i = (shakeTimer * shakeStrength << 12) / shakeDuration;
            // With timer 200, duration 400 and strength 1, the scale is 2048, so the view moves by
            // half of ampX and ampY.
            moveView((shakeAmpX * i >> 12) * shakeSign, (shakeAmpY * i >> 12) * shakeSign);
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

    private static void clipToStatusBar() {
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
    private static void paintFrame() throws Exception {
        // Undoes any shake offset first, so the HUD below is laid out in unshaken coordinates.
        moveView(0, 0);
        // This overlay is shown only in mode 0 and only until phaseEase reaches 3276.
        if (phaseEase < 3276 && saveState[4] == 0) {
            if (bannerProgress < bannerTarget) {
                fonts[2].palette = 0;
                drawText(wrapText(Strings.getString(94), 2, 108), 2, 64, 50, 17);
            }
            // The bar moves from y=58 to y=128 as phaseEase rises to 3276. At 1638 it sits at 93.
            int barY = 58 + 70 * phaseEase / 3276;
            sprites[GameData.trackInfo[0][1]].draw(graphics, 0, barY, 160, 0);
        }
        if (fadeTimer > 0) {
            gaugeSprite.draw(graphics, 20, 64, 80, 0);
        }
        if (autoPlay2) {
            paintTransition();
            drawSummaryScreen();
        } else {
            if (dirtyRegion) {
                setClipRect(0, 0, 128, 160);
                // While dirtyRegion is set, only the event text is drawn. alpha and accel are
                // reset to 4096 and 0.
                drawCenteredText(Strings.getText(lastEvent), 144, 17);
                alpha = 4096;
                accel = 0;
            } else {
                // HUD parts are redrawn on different frames of a six-frame cycle
                int twoBits = 1 << frameCounter % 6;
                setClipRect(0, 0, 128, 160);
                if (forceRedraw) {
                    alpha = 4096;
                    accel = 0;
                    // Bit 0x40 lies in every group mask below (0x42, 0x44, 0x48, 0x50, 0x60), so a
                    // forced redraw refreshes all groups in this frame.
                    twoBits |= 0x40;
                    graphics.setColor(colorTop);
                    fillClipped(0, 0, 128, 20);
                    graphics.setColor(accentColor);
                    fillClipped(0, 140, 128, 20);
                    if (gameState == 0 || gameState == 1) {
                        fonts[2].palette = 0;
                        fonts[2].draw(graphics, 134, 72, 10, 0);
                    }
                    drawSummaryScreen();
                    int l;
                    // Modes 2 and 3 mark the 0x800, 0x1000 and 0x2000 timed sections. The other
                    // modes mark 0x10 and 0x20 instead. The 0x8, 0x40, 0x80 and 0x10000 bits are
                    // marked in both cases.
                    if (gameState == 3 || gameState == 2) {
                        l = dirtyFlags;
                        l |= 80072;
                        dirtyFlags = l;
                    } else {
                        l = dirtyFlags;
                        l |= 65784;
                        dirtyFlags = l;
                    }
                    if (gameState != 4) {
                        if (gameState != 5) {
                            if (gameState != 3 && gameState != 2) {
                                l = dirtyFlags;
                                l |= 4;
                                dirtyFlags = l;
                            }
                        }
                    }
                    if (comboCount > 0) {
                        if (gameState != 3) {
                            if (gameState != 2) {
                                l = dirtyFlags;
                                l |= 1;
                                dirtyFlags = l;
                            }
                        }
                    }
                    if ((dirtyFlags & 0x10) != 0) {
                        fonts[2].palette = 0;
                        drawString("/", 2, 20, 1, 17);
                    }
                    fonts[2].palette = 0;
                    int j;
                    int k;
                    if (gameState == 2) {
                        j = 3;
                        k = 9;
                    } else {
                        if (gameState != 3) {
                            j = 40;
                            k = 46;
                        } else {
                            j = 3;
                            k = 9;
                        }
                    }
                    l = k;
                    drawTextIndex(23, 2, j, 1, 20);
                    drawString(new StringBuffer().append("/").append(maxDepth).toString(), 2, l, 10, 20);
                }
                if ((dirtyFlags != 0)) {
                    graphics.setColor(colorTop);
                    // Each mask holds one cycle bit plus 0x40. These parts are redrawn only on
                    // their own frame of the six, or on a forced redraw.
                    if ((twoBits & 0x42) != 0) {
                        int l;
                        if ((dirtyFlags & 0x2) != 0) {
                            fonts[2].palette = 0;
                            fonts[2].draw(graphics, 134, 72, 10, 0);
                            dirtyFlags &= 0xFFFFFFFD;
                        }
                        if ((dirtyFlags & 0x4) != 0) {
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
                            dirtyFlags &= 0xFFFFFFFB;
                        }
                    }
                    if ((dirtyFlags & 0x8) != 0) {
                        if ((twoBits & 0x44) != 0) {
                            // The place is clamped to 1..maxDepth before it is shown.
                            int l = Math.min(Math.max(player.place, 1), maxDepth);
                            fonts[2].palette = 0;
                            int j = 46;
                            if (gameState == 3) {
                                j = 9;
                            } else {
                                if (gameState != 2) {
                                    j = 46;
                                } else {
                                    j = 9;
                                }
                            }
                            // The HUD is not cleared every frame, so the digit box is blanked
                            // before the new number is drawn over it.
                            fillClipped(j - 7, 10, 7, 7);
                            drawString(new StringBuffer().append("").append(l).toString(), 2, j, 10, 24);
                            dirtyFlags &= 0xFFFFFFF7;
                        }
                    }
                    if ((dirtyFlags & 0x10) != 0) {
                        if (gameState != 3) {
                            if (gameState != 2) {
                                if ((twoBits & 0x48) != 0) {
                                    int l;
                                    Sprite font;
                                    fillClipped(0, 0, 14, 15);
                                    if (gameState == 1) {
                                        l = alertCount;
                                        font = fonts[2];
                                        font.palette = 0;
                                    } else {
                                        l = rankIndex + 1;
                                        if (rankIndex < 3) {
                                            font = fonts[2];
                                            font.palette = 1;
                                        } else {
                                            font = fonts[2];
                                            font.palette = 0;
                                        }
                                    }
                                    fonts[2].draw(graphics, 135 + l, 0, 0, 0);
                                    dirtyFlags &= 0xFFFFFFEF;
                                }
                            }
                        }
                    }
                    if ((dirtyFlags & 0x20) != 0) {
                        if (gameState != 3) {
                            if (gameState != 2) {
                                if ((twoBits & 0x48) != 0) {
                                    int l;
                                    // Shown one-based. In mode 1 the value shown is rankLimits[0]
                                    // itself.
                                    l = gameState != 1 ? selectedLevel : rankLimits[0] - 1;
                                    fillClipped(23, 1, 8, 7);
                                    fonts[2].palette = 0;
                                    drawString(new StringBuffer().append("").append(l + 1).toString(), 2, 23, 1, 20);
                                    dirtyFlags &= 0xFFFFFFDF;
                                }
                            }
                        }
                    }
                    if ((dirtyFlags & 0x40) != 0) {
                        if ((twoBits & 0x50) != 0) {
                            fillClipped(83, 0, 45, 9);
                            fonts[2].palette = 1;
                            drawNumber(bestScore, 108, 0, 2, 128, 0, 24);
                            dirtyFlags &= 0xFFFFFFBF;
                            fonts[2].palette = 0;
                        }
                    }
                    if ((dirtyFlags & 0x200) != 0) {
                        dirtyFlags &= 0xFFFFFDFF;
                    }
                    if ((dirtyFlags & 0x400) != 0) {
                        fillClipped(0, 24, 0, -2);
                        dirtyFlags &= 0xFFFFFBFF;
                    }
                    if ((dirtyFlags & 0x80) != 0) {
                        fillClipped((gameState != 4 && gameState != 5) ? 0 : 0, 24, 128, -2);
                        dirtyFlags &= 0xFFFFFF7F;
                    }
                    if ((dirtyFlags & 0x1) != 0) {
                        if (lastEvent != -1) {
                            String message = Strings.getString(lastEvent);
                            fonts[2].cacheGlyphs(message, 0, message.length());
                            String line = message;
                            if (lastEvent == 88) {
                                int l = messageOffset;
                                if (!exitRequested) {
                                    // Scales the value by 1000/914. For example, 914 becomes 1000.
                                    // This happens only when exitRequested is false.
                                    l = l * 1000 / 914;
                                }
                                formatNumber(l, exitRequested ? 106 : 107, 0);
                                // The glyphs of the formatted digits, held in numberBuffer between
                                // numberStart and numberEnd, are cached before the line is drawn.
                                fonts[2].cacheGlyphs(new String(numberBuffer, "UTF-8"), numberStart, numberEnd);
                                int highlight = 0;
                                Sprite.highlightStart = numberStart;
                                Sprite.highlightEnd = numberEnd;
                                line = new StringBuffer().append(line).append(new String(numberBuffer, numberStart, numberEnd - numberStart, "UTF-8")).toString();
                                highlight = -1;
                                Sprite.highlightStart = highlight;
                                Sprite.highlightEnd = highlight;
                            }
                            drawText(wrapText(line, 2, 128), 2, 64, 24, 17);
                            if (lastEvent != 88) {
                                Math.min(comboCount2, 3);
                            }
                        }
                    }
                    if (player.state != -1) {
                        if ((dirtyFlags & 0x800) != 0) {
                            int l2;
                            if (gameState == 3) {
                                int l1;
                                l1 = rankIndex;
                                l1 = (l1 > 2) ? 2 : l1;
                                fonts[2].palette = 2;
                                drawTextIndex(66 + l1, 2, 59, 1, 17);
                                l2 = rankLimits[(0 + l1)];
                                drawString(formatTime((long) l2, 11), 2, 59, 10, 17);
                            } else {
                                if (gameState == 2) {
                                    int l1;
                                    l1 = rankIndex;
                                    // Mode 2 shifts the rank down by one before clamping. Ranks 0
                                    // and 1 map to 0, rank 2 maps to 1, and rank 4 maps to 2.
                                    l1 = ((l1 > 0) ? (l1 - 1) : l1);
                                    l1 = (l1 > 2) ? 2 : l1;
                                    fonts[2].palette = 2;
                                    drawTextIndex(66 + l1, 2, 59, 1, 17);
                                    // Mode 2 reads the limits in reverse order, while mode 3 reads
                                    // them forward.
                                    l2 = rankLimits[(2 - l1)];
                                    drawString(formatTime((long) l2, 11), 2, 59, 10, 17);
                                }
                            }
                            dirtyFlags &= 0xFFFFF7FF;
                        }
                        if ((dirtyFlags & 0x1000) != 0) {
                            fonts[2].palette = 3;
                            if (gameState == 3) {
                                drawTextIndex(47, 2, 1, 25, 20);
                                fonts[2].palette = 2;
                                drawTextIndex(69, 2, 124, 25, 24);
                            } else {
                                if (gameState == 2) {
                                    drawTextIndex(48, 2, 1, 25, 20);
                                }
                            }
                            fonts[2].palette = 3;
                            drawString(formatTime((long) distanceCounter, 11), 2, 30, 35, 17);
                        }
                        if ((dirtyFlags & 0x2000) != 0) {
                            if (gameState == 3) {
                                if (bestTime > 0L) {
                                    drawString(new StringBuffer().append("+").append(bestTime).append(".0 S").toString(), 2, 124, 35, 24);
                                } else {
                                    drawString("0.0 S", 2, 124, 35, 24);
                                }
                            } else {
                                if (gameState == 2) {
                                    if (highScore > 0) {
                                        fonts[2].palette = 0;
                                        drawString(new StringBuffer().append("").append(lapTime).toString(), 2, 64, 64, 17);
                                    }
                                    if (playerName != null) {
                                        if (nameLength > 0) {
                                            fonts[2].palette = 1;
                                            drawString(playerName, 2, 64, 96, 17);
                                            // The name is drawn for nameLength more frames only,
                                            // counting down by one per frame.
                                            nameLength -= 1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if ((dirtyFlags & 0x10000) != 0) {
                        if ((twoBits & 0x60) != 0) {
                            drawSpeedometer();
                            dirtyFlags &= 0xFFFEFFFF;
                        }
                    }
                }
                drawGauges();
                setClipRect(0, 0, 128, 160);
                if ((gameState == 0 || gameState == 1) && coins == 250) {
                    if (screenState == 47 || screenState == 48 || screenState == 49 || screenState == 51) {
                        // When the gauge is full, these screens alternate its palette every 8
                        // animation frames so it blinks.
                        int k = ((animFrame >> 3 & 0x1) == 0) ? 0 : 1;
                        fonts[2].palette = k;
                    }
                    fonts[2].draw(graphics, 134, 72, 10, 0);
                }
                fonts[2].palette = 0;
                if (fadeAlpha > 0) {
                    // fadeAlpha counts down by the frame time until it reaches zero or below.
                    fadeAlpha -= frameDelta;
                    drawSpriteImage(0, 46);
                }
            }
        }
        // Three result rows are drawn 10 px apart starting at y=16. Modes 1 and 2 list rankLimits
        // from index 2 down to 0, and mode 3 lists them from 0 up to 2.
        if (player.state == -1) {
            fonts[2].palette = 0;
            drawTextIndex(49, 2, 64, 1, 17);
            int j = 16;
            String str2 = "";
            if (gameState == 4) {
                fonts[2].palette = 1;
            } else {
                for (int k = 0; k < 3; k++) {
                    fonts[2].palette = 1;
                    drawTextIndex(66 + k, 2, 59, j, 24);
                    if (gameState != 1) {
                        if (gameState == 2) {
                            str2 = formatTime((long) rankLimits[(2 - k)], 11);
                        }
                        else if (gameState == 3) {
                            str2 = formatTime((long) rankLimits[(0 + k)], 11);
                        }
                    }
                    else {
                        str2 = new StringBuffer().append("").append(rankLimits[(2 - k)]).append(" ").toString();
                    }
                    drawString(str2, 2, 69, j, 20);
                    j += 10;
                }
            }
        }
    }

    /**
     * Needs Vehicle.segment to be at least 1 and the two checkpoints around it to differ, since
     * their gap is a divisor.
     */
    private static void updateSoundPitch(int elapsed) {
        angle = 1024;
        int L1 = player.checkpoints[(Vehicle.segment - 1)];
        int L2 = player.checkpoints[Vehicle.segment];
        // Progress through the current segment is scaled to 0..512 and capped at 768. Halfway
        // gives 256, so angle becomes 1280. angle stays within 1024..1792.
        int L = (player.distance - L1) * 512 / (L2 - L1);
        if (L > 768) {
            L = 768;
        } else {
            if (L < 0) {
                L = 0;
            }
        }
        angle += L;
        if (player.distance != player.lastDistance) {
            // This eases from fadeAmount toward the new value, with a weight of elapsed*5/4096
            // capped at 1. With elapsed 100 the weight is 500/4096, about 12%. Bit 4 of animFrame
            // adds a flicker of 16.
            angle = (fadeAmount + (Math.min(Math.max(elapsed * 5, 0), 4096) * ((angle & 0x7FF) - fadeAmount) >> 12) + (animFrame & 0x10));
        }
    }

    private static void paintTransition() {
        int i = 0;
        int j = 0;
        int k = 0;
        // m is the time since the transition began, counted up from finishTimer's 14336 start.
        int m = 14336 - finishTimer;
        setClipRect(0, 0, 128, 160);
        int topHeight;
        int bottomHeight;
        // During the first 2048 units the black bars grow from 0 to 20 px. At m=1024 they are 10
        // px. Afterwards the line grows from 0 to 91 px over the next 1638 units.
        if (m < 2048) {
            topHeight = 20 * m / 2048;
            bottomHeight = 20 * m / 2048;
        } else {
            topHeight = 20;
            bottomHeight = 20;
            if (m < 3686) {
                k = 91 * (m - 2048) / 1638;
            } else {
                k = 91;
            }
        }
        int mode = saveState[4];
        if (mode == 1) {
            fonts[2].palette = 0;
            drawText(wrapText(Strings.getString(95), 2, 88), 2, 84, 60, 17);
            sprites[GameData.trackInfo[mode][1]].draw(graphics, 0, -20, 160, 0);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, topHeight);
        // The bottom bar starts at 160 minus its height, so it grows upward from the screen's
        // bottom edge.
        graphics.fillRect(0, 160 - bottomHeight, 128, 160);
        sprites[29].draw(graphics, 0, 0, topHeight - 20, 0);
        graphics.setColor(7704471);
        graphics.drawLine(128, 10, 128 - k, 10);
        fonts[0].palette = 0;
        // The title moves with the top bar, sitting 20 - topHeight px higher while the bar grows.
        drawTextIndex(70, 0, 69, 12 - (20 - topHeight), 17);
        if (screenState != 43) {
            fonts[0].palette = 1;
            drawText(wrapText(Strings.getString(72), 0, 118), 0, 69, 145 + (20 - bottomHeight), 17);
        }
        // The progress bar is drawn only between 2048 and 3686. After that a looping frame
        // animation takes its place.
        if (m > 2048) {
            if (m < 3686) {
                Vehicle.drawProgress(sprites[29], 0, 0, 140, (m - 2048), 3686);
            } else {
                int frameCount = sprites[29].getFrameCount(1);
                sprites[29].drawFrame(graphics, 1, animFrame % frameCount, 0, 140, 0);
            }
        }
    }
}
