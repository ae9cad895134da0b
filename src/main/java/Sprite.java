/*
 * Decodes a bank block into flat per-frame placement lists and per-animation frame lists, keeping
 * the module colours in the raw block until they are turned into solid-rectangle images. The calls
 * go in order: load first, then loadPage for each palette that will be drawn, then optionally
 * release. After release no new page can be built, but frames already paged still draw. Drawing a
 * frame walks its placements and draws each module image, mirroring both positions and images by
 * the flags. Text routines map each character through charMap to a glyph frame, measure it with
 * getBounds and lay out lines by the anchor; they share the static textWidth, textStart, textEnd
 * and bounds with every bank.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bank of modules, frames and animations read from one block of pack /5, drawn in one of
 * several palettes. Fonts are banks too: frame i is the glyph of charCodes[i].
 *
 * Block layout (big-endian; written by packs/sprites.py):
 *   u8  M                 module count; modules are plain filled rectangles
 *   M x (u8 w, u8 h)      module sizes
 *   u8  P                 palette count
 *   P x M x u32           ARGB colour of module m in palette p (palette-major)
 *   u16 F                 frame count
 *   F x (u8 n, n x (u8 module, s8 x, s8 y, u8 flags))
 *                         the modules a frame places, in drawing order; x, y from the frame
 *                         origin; flags bit0 mirrors the module horizontally, bit1 vertically
 *   u16 A                 animation count
 *   A x (u8 n, n x u16 frame)
 *
 * Module ids stay below 128 and sizes below 128 because GameScreen.cacheSprite reads them as
 * signed bytes.
 */
public class Sprite {
    // MIDP Graphics anchor bits used by the text calls
    private static final int HCENTER = 1;
    private static final int VCENTER = 2;
    private static final int RIGHT = 8;
    private static final int BOTTOM = 32;

    /** Shared ARGB scratch buffer (GameScreen's pixel buffer); drawModule writes into it. */
    static int[] buffer;
    /** Width of the text last drawn or measured; for several lines, the widest one. */
    static int textWidth;
    /** When both are >= 0, drawText draws only the characters [textStart, textEnd). */
    static int textStart = -1;
    static int textEnd = -1;

    /**
     * Palette count read from the block; pages gets this many slots.
     */
    int pageCount;
    /** Palette every draw uses. */
    int palette;
    /** pages[palette][module]; a page is null until loadPage builds it. */
    Image[][] pages;
    /** The raw block while the module colours are still needed; null after release(). */
    byte[] rawBlock;
    /**
     * draw and getBounds read these counts back as signed bytes, so a frame holds at most 127
     * placements.
     */
    byte[] placementCounts;
    /**
     * Index of the frame's first 4-byte entry in placements, not a byte offset; the readers
     * multiply it by 4.
     */
    short[] frameStart;
    /**
     * Entries copied unchanged from the block: module id, signed x, signed y, flip flags.
     */
    byte[] placements;
    /**
     * Stored as bytes; every reader masks with 0xFF to get sizes of 0..255.
     */
    byte[] moduleWidths;
    byte[] moduleHeights;

    /** Char code -> glyph frame, shared by all fonts (entries are stored as signed bytes). */
    short[] charMap;
    /** [1] y offset of a line (callers add it), [2] line height, [3] width of a space. */
    short[] metrics;
    /** Extra pixels after every glyph; GameScreen sets 0 for the floating score. */
    int spacing = 1;

    // offset in rawBlock of the colour table, and the animations as frame lists
    private int colorStart;
    /**
     * Holds one slot more than there are animations, the running total, so getFrameCount works for
     * the last animation without a special case.
     */
    private short[] animStart;
    private short[] animFrames;
    // scratch for the size queries, which text drawing makes once per character
    private static final int[] bounds = new int[4];

    /**
     * Reads a bank from data starting at off. Every caller passes tileCols 0 and drawMode -1;
     * plain rectangles need neither, so they are not used.
     */
    void load(byte[] data, int off, int tileCols, int drawMode) {
        // p is the single read cursor through the block; each section starts where the previous
        // one ended.
        int p = off;
        int modules = data[p++] & 0xFF;
        moduleWidths = new byte[modules];
        moduleHeights = new byte[modules];
        for (int m = 0; m < modules; m++) {
            moduleWidths[m] = data[p++];
            moduleHeights[m] = data[p++];
        }

        pageCount = data[p++] & 0xFF;
        // Only the offset of the colour table is kept here; color() reads it from rawBlock later,
        // so the block must stay until every needed page is built.
        colorStart = p;
        // Skips P x M x 4 bytes: for example, 3 palettes of 10 modules take 120 bytes.
        p += pageCount * modules * 4;

        int frames = readU16(data, p);
        p += 2;
        placementCounts = new byte[frames];
        frameStart = new short[frames];
        // First pass sizes placements, second copies the 4-byte entries as they are.
        int entries = 0;
        // q walks ahead through the frames only to count entries, so placements can be allocated
        // in one piece before anything is copied.
        int q = p;
        for (int f = 0; f < frames; f++) {
            int n = data[q] & 0xFF;
            placementCounts[f] = (byte) n;
            frameStart[f] = (short) entries;
            entries += n;
            q += 1 + 4 * n;
        }
        placements = new byte[entries * 4];
        // p starts again at the first frame's count byte; each step passes that byte and copies n
        // entries, so a frame with 2 placements advances p by 1 + 8 = 9.
        for (int f = 0; f < frames; f++) {
            int n = data[p++] & 0xFF;
            System.arraycopy(data, p, placements, frameStart[f] * 4, 4 * n);
            p += 4 * n;
        }

        int anims = readU16(data, p);
        p += 2;
        // The extra last slot receives the total frame count once the counting loop ends.
        animStart = new short[anims + 1];
        int total = 0;
        q = p;
        for (int a = 0; a < anims; a++) {
            int n = data[q] & 0xFF;
            animStart[a] = (short) total;
            total += n;
            q += 1 + 2 * n;
        }
        animStart[anims] = (short) total;
        animFrames = new short[total];
        for (int a = 0; a < anims; a++) {
            int n = data[p++] & 0xFF;
            for (int k = 0; k < n; k++) {
                // Frame ids are big-endian u16 stored as short, so ids up to 32767 read back
                // positive.
                animFrames[animStart[a] + k] = (short) readU16(data, p);
                p += 2;
            }
        }

        // Only a reference is kept: the caller's array stays in use by color() until release.
        rawBlock = data;
        // Slots stay null until loadPage fills them; draw skips its work while the current
        // palette's slot is null.
        pages = new Image[pageCount][];
    }

    /**
     * Builds the images of palette pal, one per module. The other three arguments are tiling and
     * draw modes that every caller passes as 0 or -1; rectangles need none. Without the raw data
     * (after release) the page is left as it is.
     */
    void loadPage(int pal, int tileCols, int drawMode, int unused) {
        // Once release has dropped the colours no page can be built, so a page that was never
        // loaded stays null and draws nothing.
        if (rawBlock == null) {
            return;
        }
        int modules = moduleWidths.length;
        Image[] page = new Image[modules];
        for (int m = 0; m < modules; m++) {
            int w = moduleWidths[m] & 0xFF;
            int h = moduleHeights[m] & 0xFF;
            int[] pixels = new int[w * h];
            // Every pixel of a module gets the same colour, so each image is a solid rectangle;
            // the true flag keeps the alpha byte, so a colour with alpha 0 draws nothing.
            fill(pixels, w * h, color(m, pal));
            page[m] = Image.createRGBImage(pixels, w, h, true);
        }
        // Loading a page again replaces its earlier images.
        pages[pal] = page;
    }

    /** Drops the raw data; built pages, frames and animations stay. */
    void release() {
        rawBlock = null;
    }

    /** Writes the pixels of module in palette pal to buffer, row stride = module width. */
    void drawModule(int module, int pal) {
        // Fills only width x height entries from index 0, so buffer must hold at least that many
        // ints.
        fill(buffer, (moduleWidths[module] & 0xFF) * (moduleHeights[module] & 0xFF), color(module, pal));
    }

    /** Draws frame at (x, y); flags bit0 mirrors it about x, bit1 about y. */
    void draw(Graphics g, int frame, int x, int y, int flags) {
        // Covers both a bank that was never loaded and a palette whose page is not built yet:
        // nothing is drawn.
        Image[] page = pages == null ? null : pages[palette];
        if (page == null) {
            return;
        }
        int n = placementCounts[frame];
        int p = frameStart[frame] * 4;
        for (int k = 0; k < n; k++, p += 4) {
            int m = placements[p] & 0xFF;
            Image img = page[m];
            if (img == null) {
                continue;
            }
            int w = moduleWidths[m] & 0xFF;
            int h = moduleHeights[m] & 0xFF;
            // Signed bytes, so offsets run from -128 to 127 around the frame origin.
            int mx = placements[p + 1];
            int my = placements[p + 2];
            // A mirrored frame mirrors each module's place and the module itself.
            int f = (placements[p + 3] ^ flags) & 3;
            if ((flags & 1) != 0) {
                // Reflects the module's span about the frame origin: a module 6 wide at x 2 covers
                // 2..8 and moves to -2 - 6 = -8, covering -8..-2.
                mx = -mx - w;
            }
            if ((flags & 2) != 0) {
                my = -my - h;
            }
            if (f == 0) {
                g.drawImage(img, x + mx, y + my, Graphics.TOP | Graphics.LEFT);
            } else {
                // drawRegion over the whole image applies the transform; TOP|LEFT puts the
                // transformed image's top-left corner at the computed point.
                g.drawRegion(img, 0, 0, w, h, transform(f), x + mx, y + my, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Draws frame idx of animation anim. */
    void draw(Graphics g, int anim, int idx, int x, int y, int flags) {
        // idx must lie in 0..getFrameCount(anim) - 1, because animFrames stores all animations
        // back to back from animStart[anim].
        draw(g, animFrames[animStart[anim] + idx], x, y, flags);
    }

    int getFrameCount(int anim) {
        return animStart[anim + 1] - animStart[anim];
    }

    int getFrameWidth(int frame) {
        // The origin does not count, only the union of module rectangles: modules at x -3 and x 4,
        // each 5 wide, give 9 - (-3) = 12.
        getBounds(bounds, frame, 0, 0, 0);
        return bounds[2] - bounds[0];
    }

    int getFrameHeight(int frame) {
        getBounds(bounds, frame, 0, 0, 0);
        return bounds[3] - bounds[1];
    }

    /** x of the k-th module placed in frame, from the frame origin. */
    int offsetX(int frame, int k) {
        return placements[(frameStart[frame] + k) * 4 + 1];
    }

    int offsetY(int frame, int k) {
        return placements[(frameStart[frame] + k) * 4 + 2];
    }

    /** r = {left, top, right, bottom} of frame drawn at (x, y) with flags; all x, y for an empty frame. */
    void getBounds(int[] r, int frame, int x, int y, int flags) {
        // Starting at the extremes lets the first module set all four edges.
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        int n = placementCounts[frame];
        int p = frameStart[frame] * 4;
        for (int k = 0; k < n; k++, p += 4) {
            int m = placements[p] & 0xFF;
            int mx = placements[p + 1];
            int my = placements[p + 2];
            left = Math.min(left, mx);
            top = Math.min(top, my);
            right = Math.max(right, mx + (moduleWidths[m] & 0xFF));
            bottom = Math.max(bottom, my + (moduleHeights[m] & 0xFF));
        }
        // With no modules the edges would still be at MAX/MIN; zeroing them yields an empty
        // rectangle at (x, y).
        if (n == 0) {
            left = right = top = bottom = 0;
        }
        // A horizontal mirror negates and swaps the edges: left -3 and right 9 become left -9 and
        // right 3.
        if ((flags & 1) != 0) {
            int t = left;
            left = -right;
            right = -t;
        }
        if ((flags & 2) != 0) {
            int t = top;
            top = -bottom;
            bottom = -t;
        }
        r[0] = x + left;
        r[1] = y + top;
        r[2] = x + right;
        r[3] = y + bottom;
    }

    void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawTextWidth(g, s, x, y, anchor);
    }

    /** Every caller passes false, so the flag changes nothing. */
    void drawText(Graphics g, String s, int x, int y, int anchor, boolean flag) {
        drawTextWidth(g, s, x, y, anchor);
    }

    /**
     * Draws s (only [textStart, textEnd) when set), each line aligned by the anchor, sets
     * textWidth to the widest line and returns the height of the block, lines x metrics[2].
     */
    int drawTextWidth(Graphics g, String s, int x, int y, int anchor) {
        int start = 0;
        int end = s.length();
        // The range applies only when both ends are set; with just one set, the whole string is
        // drawn.
        if (textStart >= 0 && textEnd >= 0) {
            start = textStart;
            end = textEnd;
        }
        // Lines are counted first so the block can be placed vertically before anything is drawn;
        // two '\n' give three lines.
        int lines = 1;
        for (int i = start; i < end; i++) {
            if (s.charAt(i) == '\n') {
                lines++;
            }
        }
        int height = lines * metrics[2];
        // VCENTER centres the whole block: three lines of height 10 start 30 >> 1 = 15 above y.
        if ((anchor & VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & BOTTOM) != 0) {
            y -= height;
        }

        int widest = 0;
        int lineStart = start;
        // i runs up to end inclusive so the last line, which has no '\n' after it, is drawn when i
        // == end.
        for (int i = start; i <= end; i++) {
            if (i < end && s.charAt(i) != '\n') {
                continue;
            }
            // Each line is measured before it is drawn so HCENTER and RIGHT can shift it; the
            // width includes the spacing after the last glyph.
            int w = lineWidth(s, lineStart, i);
            widest = Math.max(widest, w);
            int cx = x;
            if ((anchor & HCENTER) != 0) {
                cx -= w >> 1;
            } else if ((anchor & RIGHT) != 0) {
                cx -= w;
            }
            for (int j = lineStart; j < i; j++) {
                char c = s.charAt(j);
                if (c == ' ') {
                    cx += metrics[3];
                } else {
                    int glyph = glyph(c);
                    // Glyphs are drawn at the line's y with no flags; the metrics[1] offset is
                    // left to the callers.
                    draw(g, glyph, cx, y, 0);
                    cx += getFrameWidth(glyph) + spacing;
                }
            }
            y += metrics[2];
            lineStart = i + 1;
        }
        textWidth = widest;
        return height;
    }

    /** Sets textWidth to the width of s[start, end), the widest line if it holds several. */
    void measureRange(String s, int start, int end) {
        // Splits lines like drawTextWidth but draws nothing and ignores textStart and textEnd.
        int widest = 0;
        int lineStart = start;
        for (int i = start; i <= end; i++) {
            if (i == end || s.charAt(i) == '\n') {
                widest = Math.max(widest, lineWidth(s, lineStart, i));
                lineStart = i + 1;
            }
        }
        textWidth = widest;
    }

    // width of one line s[start, end) with no '\n' in it
    private int lineWidth(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            // For example, "ab" with glyphs 5 and 6 wide and spacing 1 measures 6 + 7 = 13.
            w += c == ' ' ? metrics[3] : getFrameWidth(glyph(c)) + spacing;
        }
        return w;
    }

    // Codes past the map draw glyph 0, like the codes charCodes leaves out.
    private int glyph(char c) {
        // The 0xFF mask limits glyph frames to 0..255 whatever the short holds.
        return c < charMap.length ? charMap[c] & 0xFF : 0;
    }

    private int color(int module, int pal) {
        // Palette-major: with 10 modules, module 3 of palette 2 starts at colorStart + (2 * 10 +
        // 3) * 4 = colorStart + 92.
        int p = colorStart + (pal * moduleWidths.length + module) * 4;
        return (rawBlock[p] & 0xFF) << 24 | (rawBlock[p + 1] & 0xFF) << 16 | (rawBlock[p + 2] & 0xFF) << 8 | rawBlock[p + 3] & 0xFF;
    }

    private static void fill(int[] pixels, int n, int argb) {
        for (int i = 0; i < n; i++) {
            pixels[i] = argb;
        }
    }

    // module flip bits -> MIDP transform: bit0 mirrors about the vertical axis, bit1 about the
    // horizontal one, both turn it by 180 degrees
    private static int transform(int f) {
        // f is 1..3 here, since draw takes the drawImage path for 0; 3 falls through to
        // TRANS_ROT180.
        if (f == 1) {
            return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        }
        if (f == 2) {
            return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        }
        return javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
    }

    private static int readU16(byte[] data, int p) {
        return (data[p] & 0xFF) << 8 | data[p + 1] & 0xFF;
    }
}
