import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All level state is static, so one level is held at a time and each load overwrites the fields of
 * the last.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * 31 ascending thresholds starting at 0. The steps are 8000, then 12000, then 20000 up to
     * 300000, then 50000 up to 1000000.
     */
    static final int[] levelScores = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000,
            240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000,
            800000, 850000, 900000, 950000, 1000000};
    static final int[][] frameTable;
    static final int[][] stageLayouts;
    static final int[][] levelConfig;
    static int tickCount;
    static Graphics graphics;
    static int gameState;
    static int[][] paletteFlags;
    static int[][] colorPalettes;
    static byte[] paletteIndex;
    static short[][] levelData;
    static int[] animIndexes;
    static Sprite[] sprites;
    static int[] pixelBuffer;
    static byte[][] levelBytes;
    static int[][] sliceData;
    static Sprite[] fonts;
    static short[] charMap;
    static short[][] glyphOffsets;
    static int[] levelOffsets;
    static int[] colorBuffer;
    static Image[] partImages;
    static int baseX;
    static int baseY;
    static int mapWidth;
    static int mapHeight;
    static int colorTop;
    static int colorMid;
    static int colorBottom;
    static int bottomColor;
    static int colorGlow;
    static int fogStart;
    static Image[][] banners;
    static int colorA;
    static int colorB;
    static int baseX2;
    static int tileWidth;
    static int colorC;
    static int colorD;
    static int accentColor;
    static int colorF;
    static byte imageScale;
    static int baseOffset;
    static int offsetY;
    static int bitCount;
    static int flagBits;
    static int baseline;
    static int[] curvature;
    static int[] nodeY;
    static byte[] nodeDir;
    static int markValue;
    static boolean isActive;
    static int state;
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
    static int[] entityY;
    static int pickupCount;
    static byte[] billboardIds;
    static short[] billboardX;
    static short[] polyY;
    static byte[] paletteBytes;
    static int spriteScale;
    static int glowLevel;
    static int ammo2;
    static int score;
    static int extraCount;
    static int[] extraColors;
    static short[] extraX;
    static short[] extraY;
    static int colorG;
    static int colorH;
    static int colorI;
    static int colorJ;
    static int colorK;
    static int barWidthScale;
    static int barHeightNum;
    static int barHeightDen;
    static int colorEven;
    static int colorM;
    static int[] camStepX;
    static int[] camStepY;
    static int[] camStepZ;
    static final int[] charCodes;
    static boolean[] doneFlags;
    static int[] pathPoints;
    static int pathCount;
    static int[] extraTable;

    /**
     * paletteFlags[frameIndex] needs room for index 8 and for every index the file names, and
     * levelData[frameIndex] needs four values.
     */
    private static void loadFrame(int frameIndex) throws Exception {
        Strings.selectBlock(levelConfig[frameIndex][0]);
        animIndexes[frameIndex] = Strings.readByte();
        Strings.skipBytes(13);
        // A count n is followed by 2n+11 bytes to skip, then six groups of 3-byte records.
        Strings.skipBytes(2 * Strings.readByte() + 11);
        for (int i = 0; i < 6; i++) {
            int block = Strings.readByte();
            Strings.skipBytes(block * 3);
        }
        int colorCount = Strings.readByte();
        colorPalettes[frameIndex] = new int[colorCount];

        for (int i = 0; i < colorCount; i++) {
            colorPalettes[frameIndex][i] = 0xFF000000 | (Strings.readByte() << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
        }

        paletteIndex[frameIndex] = (byte) Strings.readByte();
        levelData[frameIndex][0] = (short) Strings.readShort();
        levelData[frameIndex][1] = (short) Strings.readShort();
        levelData[frameIndex][2] = (short) Strings.readByte();
        levelData[frameIndex][3] = (short) Strings.readByte();
        int flagCount = Strings.readByte();

        for (int i = 0; i < flagCount; i++) {
            int o1 = Strings.readByte();
            paletteFlags[frameIndex][o1] = Strings.readShort();
        }

        // Entries 0-8 always get bit 0 even when the file gave no value. Entry 0 is then
        // overwritten, so 5 colours give 31 there whatever was read.
        for (int i = 0; i < 9; i++) {
            paletteFlags[frameIndex][i] = paletteFlags[frameIndex][i] | 1;
        }

        // one bit set for every colour of the palette
        paletteFlags[frameIndex][0] = (1 << colorCount) - 1;
    }

    private static void initTables() {
        charMap = new short[560];
        glyphOffsets = new short[3][4];

        try {
            int n = charCodes.length;
            int i = 0;

            for (i = 0; i < charMap.length; i++) {
                charMap[i] = 0;
            }

            for (i = 0; i < n; i++) {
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
    private static void loadSprite(int index, int slot) throws Exception {
        fonts[slot] = new Sprite();
        fonts[slot].load(Strings.readBlock(index), 0, 0, -1);
        fonts[slot].charMap = charMap;
        fonts[slot].glyphOffsets = glyphOffsets[slot];
    }

    /**
     * Frees fonts 2, 1 and 0. Fonts 1 and 2 lose every page. Font 0 keeps its page slots and only
     * has the entries of pages past 1 cleared.
     */
    private static void releaseSprites() {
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
    private static void copySlotState(int blockIndex, int slot) {
        try {
            Strings.selectResource("/2");
            Strings.selectBlock(blockIndex);
            int slotCount = Strings.readByte();
            int NUM_CH = 0;

            int b;
            int s;
            int j;
            // Each record has 7 skipped bytes, a channel count, 38 skipped bytes, a byte count of
            // path points, then a short count of 2-byte values. Records of other slots are skipped
            // by the same sizes.
            for (int i = 0; i < slotCount; i++) {
                Strings.skipBytes(7);
                if (i == slot) {
                    NUM_CH = Strings.readByte();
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
                    polyY = new short[b];

                    for (j = 0; j < b; j++) {
                        s = (short) Strings.readShort();
                        polyY[j] = (short) s;
                    }
                } else {
                    Strings.skipBytes(b * 2);
                }
            }

            levelOffsets = new int[7];
            levelOffsets[0] = Strings.readByte();
            levelOffsets[1] = Strings.readByte();
            baseX = Strings.readByte();
            baseY = Strings.readByte();
            mapWidth = Strings.readByte();
            mapHeight = Strings.readByte();
            // colours are stored as three bytes and made opaque
            int red;
            red = Strings.readByte();
            colorTop = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            colorMid = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            colorBottom = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            bottomColor = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            colorGlow = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            fogStart = Strings.readShort();
            levelOffsets[2] = Strings.readByte();
            levelOffsets[3] = Strings.readByte();
            levelOffsets[4] = Strings.readShort();
            levelOffsets[5] = Strings.readShort();
            levelOffsets[6] = Strings.readShort();
            red = Strings.readByte();
            colorA = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            colorB = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            Strings.readByte();
            Strings.readByte();
            Strings.readByte();
            baseX2 = Strings.readShort();
            tileWidth = Strings.readShort();
            red = Strings.readByte();
            colorC = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            colorD = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            byte b2;
            // Bits 4-6 give the scale (0-7) and the low four bits the flags, so 0x35 gives scale 3
            // and flags 5. A scale of 0 makes the next division throw, and every later field keeps
            // its old value.
            imageScale = (byte) (((b2 = (byte) Strings.readByte()) & 112) >> 4);
            flagBits = (byte) (b2 & 15);
            baseOffset = baseX2 * 2 / imageScale;
            // Example: baseX2 90 and scale 3 give baseOffset 60 and offsetY -90 + 30 = -60.
            offsetY = -(baseOffset * imageScale) / 2 + baseOffset / 2;
            bitCount = 0;

            // Counts the set flags among the lowest imageScale bits, so flags 5 with scale 3 gives
            // 2.
            for (int i = 0; i < imageScale; i++) {
                if ((flagBits >> i & 1) == 1) {
                    ++bitCount;
                }
            }

            red = Strings.readByte();
            accentColor = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            colorF = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            markValue = Strings.readByte();
            // 255 in the file means "none" and is kept as -1.
            if (markValue == 255) {
                markValue = -1;
            }

            red = Strings.readByte();
            colorG = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            colorH = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            colorI = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            colorJ = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            colorK = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);

            barHeightDen = Strings.readShort();
            barHeightNum = Strings.readShort();
            barWidthScale = Strings.readShort();

            red = Strings.readByte();
            colorEven = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
            red = Strings.readByte();
            colorM = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);

            spriteScale = Strings.readShort();
            glowLevel = Strings.readByte();
            ammo2 = Strings.readByte();
            score = Strings.readByte();
            extraCount = Strings.readByte();
            // A zero count clears the arrays so values from an earlier level are not left behind.
            if (extraCount != 0) {
                extraColors = new int[extraCount];
                extraX = new short[extraCount];
                extraY = new short[extraCount];

                for (int i = 0; i < extraCount; i++) {
                    red = Strings.readByte();
                    extraColors[i] = 0xFF000000 | (red << 16) | ((Strings.readByte() & 0xFF) << 8) | (Strings.readByte() & 0xFF);
                    extraX[i] = (short) Strings.readShort();
                    extraY[i] = (short) Strings.readShort();
                }
            } else {
                extraColors = null;
                extraX = null;
                extraY = null;
            }

            int animCount;
            // With a count of zero the anim arrays keep what an earlier load left in them.
            if ((animCount = Strings.readShort()) > 0) {
                billboardOffsets = new int[animCount];
                entityY = new int[animCount];
                animFrames = new short[animCount][];
                animFramesAlt = new short[animCount][];

                for (int i = 0; i < animCount; i++) {
                    // 255 marks an unused entry
                    int o1;
                    if ((o1 = Strings.readByte()) == 255) {
                        o1 = -1;
                    }

                    int o2;
                    if ((o2 = Strings.readByte()) == 255) {
                        o2 = -1;
                    }

                    int o3;
                    if ((o3 = Strings.readByte()) == 255) {
                        o3 = -1;
                    }

                    int o4;
                    if ((o4 = Strings.readByte()) == 255) {
                        o4 = -1;
                    }

                    // A pair exists only when both bytes are set. Otherwise the entry stays null,
                    // and readers must check for it.
                    if (o1 >= 0 && o2 >= 0) {
                        animFrames[i] = new short[2];
                        animFrames[i][0] = (short) o1;
                        animFrames[i][1] = (short) o2;
                    }

                    if (o3 >= 0 && o4 >= 0) {
                        animFramesAlt[i] = new short[3];
                        animFramesAlt[i][0] = (short) o3;
                        animFramesAlt[i][1] = (short) o4;
                        animFramesAlt[i][2] = 0;
                    }

                    billboardOffsets[i] = Strings.readShort();
                    entityY[i] = Strings.readShort();
                }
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
                        byte b3;
                        // Type 0 holds three bytes (array of 4), types 1 and 3 hold four shorts
                        // (5), and type 2 holds six shorts (7). Other types read nothing and leave
                        // the entry null.
                        if ((b3 = (byte) Strings.readByte()) == 0) {
                            chunkShapes[i][j] = new short[4];
                            chunkShapes[i][j][0] = (short) b3;
                            chunkShapes[i][j][1] = (short) Strings.readByte();
                            chunkShapes[i][j][2] = (short) Strings.readByte();
                            s = 3;
                            b = Strings.readByte();
                            chunkShapes[i][j][s] = (short) b;
                        } else {
                            if (b3 == 1 || b3 == 3) {
                                chunkShapes[i][j] = new short[5];
                                chunkShapes[i][j][0] = (short) b3;
                                chunkShapes[i][j][1] = (short) Strings.readShort();
                                chunkShapes[i][j][2] = (short) Strings.readShort();
                                chunkShapes[i][j][3] = (short) Strings.readShort();
                                s = 4;
                                b = Strings.readShort();
                                chunkShapes[i][j][s] = (short) b;
                            } else if (b3 == 2) {
                                chunkShapes[i][j] = new short[7];
                                chunkShapes[i][j][0] = (short) b3;
                                chunkShapes[i][j][1] = (short) Strings.readShort();
                                chunkShapes[i][j][2] = (short) Strings.readShort();
                                chunkShapes[i][j][3] = (short) Strings.readShort();
                                chunkShapes[i][j][4] = (short) Strings.readShort();
                                chunkShapes[i][j][5] = (short) Strings.readShort();
                                s = 6;
                                b = Strings.readShort();
                                chunkShapes[i][j][s] = (short) b;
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

            Vehicle.offsetPairs = new int[8][];

            for (int i = 0; i < 8; i++) {
                Vehicle.offsetPairs[i] = new int[2];
            }

            Strings.readByte();

            // Skips the channel lists ahead of the node list. baseline is only a scratch count
            // here and ends up holding the node count.
            for (int i = 0; i < NUM_CH; i++) {
                baseline = Strings.readShort();
                Strings.skipBytes(baseline * 5);
            }

            baseline = Strings.readShort();
            curvature = new int[baseline];
            nodeY = new int[baseline];
            nodeDir = new byte[baseline];

            for (int i = 0; i < baseline; i++) {
                // two signed 5-bit angles and a 6-bit value packed in one short
                int val;
                int n;
                // Each 5-bit field becomes -16..15 and is scaled by 2048/360. A field of 29
                // becomes -3 and then -6144/360 = -17, and 15 becomes 85.
                if ((n = (val = Strings.readShort()) >> 11 & 31) > 15) {
                    n -= 32;
                }

                curvature[i] = (n << 11) / 360;
                if ((n = val >> 6 & 31) > 15) {
                    n -= 32;
                }

                nodeY[i] = (n << 11) / 360;
                nodeDir[i] = (byte) (val & 63);
            }

            // polyY needs at least baseline entries. Zero entries take the value from the file.
            for (int i = 0; i < baseline; i++) {
                short baseMark = (short) Strings.readShort();
                if (polyY[i] == 0) {
                    polyY[i] = baseMark;
                }

                // Top four bits equal to 4 mark a pickup reference. The low 11 bits index
                // billboardIds, whose unsigned id picks an anim entry. In game states 4 and 5 the
                // reference is cleared unless that entry's second value is 1.
                if ((polyY[i] & '\uf000') == 16384) {
                    int pickup = billboardIds[polyY[i] & 2047] & 255;
                    short idx = animFrames[pickup][1];
                    if ((gameState == 5 || gameState == 4) && idx != 1) {
                        polyY[i] = 0;
                    }
                }
            }

            paletteBytes = new byte[baseline];

            for (int i = 0; i < baseline; i++) {
                paletteBytes[i] = (byte) Strings.readByte();
            }

            // Ten fixed slots come first, then one per anim entry; releaseTiles caches entry i at
            // 10 + i.
            sliceData = new int[10 + animCount][];
            levelBytes = new byte[10 + animCount][];
            isActive = gameState != 5 && gameState != 2 && gameState != 3;
            state = 0;
            camStepX = new int[4];
            camStepX[0] = 280;
            camStepX[1] = 280;
            camStepX[2] = 260;
            camStepX[3] = 250;
            camStepY = new int[4];
            camStepY[0] = 128;
            camStepY[1] = 128;
            camStepY[2] = 120;
            camStepY[3] = 115;
            camStepZ = new int[4];
            camStepZ[0] = 0;
            camStepZ[1] = 0;
            camStepZ[2] = 10;
            camStepZ[3] = 20;
            // The block is closed only when the whole read succeeds.
            Strings.closeBlock();
        } catch (Exception e) {
            // a broken level block leaves the remaining values unchanged
        }
    }

    /**
     * With serialize, each anim entry's frame is cached into slot 10 + i and its bank dropped.
     * Without it, the banks in use are only marked in doneFlags.
     */
    private static void releaseTiles(boolean serialize) {
        int i;
        for (i = 0; i < animFrames.length; i++) {
            if (animFrames[i] != null) {
                int bank = animFrames[i][0];
                int frame = animFrames[i][1];
                if (serialize) {
                    cacheSprite(10 + i, bank, frame);
                } else {
                    markDone(bank);
                }

                if (animFramesAlt[i] != null && (frame = animFramesAlt[i][0]) >= 0 && !serialize) {
                    markDone(frame);
                }
            }
        }

        // Banks are dropped only after every entry is cached, so entries sharing a bank still find
        // it loaded.
        if (serialize) {
            for (i = 0; i < animFrames.length; i++) {
                if (animFrames[i] != null) {
                    unloadBank(animFrames[i][0]);
                }

                Sprite s;
                // The sprite of every alt entry must be loaded here, because its sheet is read
                // without a null check.
                if (animFramesAlt[i] != null && (s = sprites[animFramesAlt[i][0]]).sheet != null) {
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
    private static void loadImages(int i) throws Exception {
        shiftImagePixels(partImages[i], colorBuffer, 0, 64, 0, 0, 64, 16);
        // The part image is dropped and collected before the 125 images are created, so both are
        // not held at once.
        partImages[i] = null;
        System.gc();
        buildGradientImages(colorBuffer, banners[i], 22, 518, colorBottom, bottomColor, levelOffsets[5], levelOffsets[6], levelOffsets[4]);
    }

    // builds one image row for every fourth width, fading to colorA past lo and to colorB below hi
    private static void buildGradientImages(int[] src, Image[] out, int start, int end, int colorA, int colorB, int hi, int lo, int divisor) {
        int index = 0;

        // With the widths loadImages passes, 22, 26 up to 518, this makes 125 images. out needs
        // 125 slots and pixelBuffer at least 518 values.
        for (int dist = start; dist <= end; dist += 4) {
            int alpha = 0;
            int tint = 0;
            if (dist >= lo) {
                // The subtraction binds before the shift, so alpha rises from 0 at lo to 256 at
                // end.
                alpha = (dist - lo << 8) / (end - lo);
                tint = colorA;
            } else if (dist <= hi) {
                // Numerator and denominator are both negative here, so alpha rises from 0 at hi to
                // 256 at start. Widths between hi and lo keep alpha 0 and are not tinted.
                alpha = (dist - hi << 8) / (start - hi);
                tint = colorB;
            }

            // The source row depends on the inverse of the width. For dist 100 and divisor 256,
            // 2560*15/256 = 150, which wraps to row 6.
            int fixed = 256000 / dist;
            int fx0 = fixed * 15 / divisor;
            int row = fx0 % 16;
            fillBlendedRow(src, pixelBuffer, dist, row, 1, tint, alpha);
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
                    int nextBase;
                    base = blendColor(nextBase = sourceRows[(pos >> 8) + 1], base, pos & 255);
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
        int r = 0;
        int s = 16711680;
        int result = -1 << 24;

        if (t <= 0) {
            return cBack;
        } else if (t >= 256) {
            return cFront;
        } else {
            for (; s > 0; s >>= 8) {
                // The red product can pass the int range and wrap, but the sum of both terms stays
                // below 2^32, so after the shift the mask keeps exactly the right eight bits and
                // drops the sign bits that >> brings in.
                r = (cFront & s) * t + (cBack & s) * (256 - t) >> 8 & s;
                result |= r;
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
}
