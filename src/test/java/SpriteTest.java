/*
 * Checks how Sprite draws and measures text and frames on images the tests create, using font 0
 * from GameScreen.fonts and a bank loaded from pack /5: text widths built from glyph advances, the
 * textStart/textEnd range, mirror and flip flags, animation frames and the copy of pixels into a
 * wider buffer. The @Before step runs the boot to state 14 only while the state is below 12, and
 * sets palette 0 so pixel checks see the same colours every time.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

// Fonts and sprite banks as the boot and the loaders build them from pack /5.
public class SpriteTest extends GameHarness {
    private Sprite font;

    @Before
    public void booted() throws Exception {
        if (GameScreen.screenState < 12) {
            runTo(14, 400);
        }
        font = GameScreen.fonts[0];
        font.palette = 0;
    }

    private int advance(char c) {
        // charMap bytes are masked to 0–255 before use as a frame index; the advance is that
        // frame's width plus the font's spacing.
        return font.getFrameWidth(font.charMap[c] & 0xFF) + font.spacing;
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[128 * 160];
        // Reads the whole 128 by 160 image with row length 128, so a pixel's index is y * 128 + x.
        image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
        return rgb;
    }

    @Test
    public void fontDrawsAndMeasuresByItsGlyphs() throws Exception {
        Image image = Image.createImage(128, 160);
        Graphics g = image.getGraphics();
        int background = pixels(image)[10 * 128 + 10];
        font.drawText(g, "T1 2", 10, 10, Graphics.TOP | Graphics.LEFT);
        // The space is measured by metrics[3] rather than by a glyph.
        assertEquals(advance('T') + advance('1') + font.metrics[3] + advance('2'), Sprite.textWidth);
        assertNotEquals(background, pixels(image)[11 * 128 + 11]);

        // only [textStart, textEnd) is drawn and measured
        Sprite.textStart = 1;
        Sprite.textEnd = 2;
        font.drawText(g, "T1 2", 10, 40, Graphics.TOP | Graphics.LEFT);
        // Reset to -1 right after the call so later draws use the whole string.
        Sprite.textStart = Sprite.textEnd = -1;
        assertEquals(advance('1'), Sprite.textWidth);

        font.measureRange("T1\nT12", 0, 6);
        // Across a line break the width is that of the widest line, "T12".
        assertEquals(advance('T') + advance('1') + advance('2'), Sprite.textWidth);
        // Two lines of metrics[2] each are returned by drawTextWidth.
        assertEquals(2 * font.metrics[2], font.drawTextWidth(g, "A\nB", 64, 100, Graphics.TOP | Graphics.HCENTER));
    }

    @Test
    public void flagsMirrorAFrameAboutItsOrigin() throws Exception {
        int glyph = font.charMap['T'] & 0xFF;
        Image plain = Image.createImage(128, 160);
        Image mirrored = Image.createImage(128, 160);
        font.draw(plain.getGraphics(), glyph, 64, 80, 0);
        font.draw(mirrored.getGraphics(), glyph, 64, 80, 1);
        int[] a = pixels(plain);
        int[] b = pixels(mirrored);
        for (int dx = -20; dx < 20; dx++) {
            for (int y = 60; y < 100; y++) {
                // Flag 1 mirrors across the line between columns 63 and 64, so x = 64 + dx matches
                // x = 63 - dx.
                assertEquals(a[y * 128 + 64 + dx], b[y * 128 + 63 - dx]);
            }
        }
        Image flipped = Image.createImage(128, 160);
        font.draw(flipped.getGraphics(), glyph, 64, 80, 2);
        int[] c = pixels(flipped);
        for (int x = 40; x < 90; x++) {
            for (int dy = 0; dy < 20; dy++) {
                // Flag 2 flips across the line between rows 79 and 80.
                assertEquals(a[(80 + dy) * 128 + x], c[(79 - dy) * 128 + x]);
            }
        }
    }

    @Test
    public void animationDrawPicksTheFrameAskedFor() throws Exception {
        // bank 29: animation 1 plays frames 1 to 4 of the race intro strip
        Strings.openPack("/5");
        Sprite strip = (Sprite) call("loadLayer", 29, true, 0, -1);
        Strings.closePack();
        assertEquals(4, strip.getFrameCount(1));
        Image byAnimation = Image.createImage(128, 160);
        Image byFrame = Image.createImage(128, 160);
        strip.draw(byAnimation.getGraphics(), 1, 2, 10, 20, 0);
        strip.draw(byFrame.getGraphics(), 3, 10, 20, 0);
        // Animation 1 starts at frame 1, so its entry at index 2 is frame 3, and both draws give
        // the same pixels.
        assertArrayEquals(pixels(byFrame), pixels(byAnimation));
    }

    @Test
    public void pixelsSpreadToTheBufferScanLength() throws Exception {
        int[] rgb = new int[12];
        for (int i = 0; i < 12; i++) {
            // Opaque, distinct values, so none equals the 0 left in the gaps.
            rgb[i] = 0xFF000001 + i;
        }
        Image image = Image.createRGBImage(rgb, 4, 3, false);
        // rows of 4 in a buffer of scan length 5: each row whole at its place, a zero after it
        int[] buffer = new int[15];
        // The arguments are the image, the buffer, offset 0, scan length 5, position 0, 0 and size
        // 4 by 3.
        call("shiftImagePixels", image, buffer, 0, 5, 0, 0, 4, 3);
        for (int i = 0; i < 15; i++) {
            // Worked through: i = 7 is row 1, column 2, which is rgb[6]; i = 9 has column 4 and
            // stays 0.
            assertEquals("pixel " + i, i % 5 == 4 ? 0 : rgb[i / 5 * 4 + i % 5], buffer[i]);
        }
    }
}
