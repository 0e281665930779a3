/*
 * Tests text layout, wrapping, the string table and sprite sheets by drawing through the game's
 * own classes and reading pixels back from the shared 128x128 screen that Game sets up. Each test
 * starts from a black screen clipped to its full size. It then checks colours at known
 * coordinates, or uses columns to find the leftmost and rightmost columns where a colour appears.
 */
package sample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

import com.nokia.mid.ui.DirectGraphics;

/** The text layout and drawing jobs, and the string table, wrapping and sheet rules under them. */
public class DrawingTest {

    /**
     * Game.start boots the MIDlet only on its first call. The black fill makes a pixel of 0 mean
     * untouched, which the column scans and the zero checks below rely on.
     */
    @Before
    public void clear() throws Exception {
        Game.start();
        Game.g.setClip(0, 0, 128, 128);
        Game.g.setColor(0);
        Game.g.fillRect(0, 0, 128, 128);
    }

    /** The leftmost and rightmost columns with a pixel of the given colour, or -1. */
    static int[] columns(int rgb) {
        // Both entries start at -1, so a colour that never appears gives {-1, -1}. Because x is
        // the outer loop, found[1] ends on the largest matching column.
        int[] found = { -1, -1 };
        for (int x = 0; x < 128; x++) {
            for (int y = 0; y < 128; y++) {
                if (Game.pixel(x, y) == rgb) {
                    found[0] = found[0] < 0 ? x : found[0];
                    found[1] = x;
                }
            }
        }
        return found;
    }

    @Test
    public void textBlocksAlignWithinTheirWidthAndHighlightInWhite() {
        // The checks below expect the red to end between columns 95 and 99 and to start past
        // column 30.
        new TextBlock(31, 100, Graphics.RIGHT, false).paint(Game.g, 0, 0, 0xff0000);
        int[] right = columns(0xff0000);
        assertTrue(right[1] <= 99 && right[1] >= 95);
        assertTrue(right[0] > 30);
        // The same block with LEFT and the last flag set must show white within two columns of the
        // left edge. Its red must still end on the same column as the right-aligned one.
        new TextBlock(31, 100, Graphics.LEFT, true).paint(Game.g, 0, 40, 0xff0000);
        assertTrue(columns(0xffffff)[0] <= 2);
        assertEquals(right[1], columns(0xff0000)[1]);
    }

    @Test
    public void wrapTextBreaksAtSpacesMidWordAndNewlines() {
        Font f = MainCanvas.font;
        // The width of "aaa bb" holds "aaa" but not "aaa bbb", so the break falls on the space,
        // and the space appears on neither line.
        assertArrayEquals(new String[] { "aaa", "bbb" }, MainCanvas.wrapText("aaa bbb", f.stringWidth("aaa bb"), f));
        // With no space to break at, the word is cut mid-word. Every piece must be narrower than
        // "abcd", and the pieces must join back to the whole word.
        String[] word = MainCanvas.wrapText("abcdefghij", f.stringWidth("abcd"), f);
        assertTrue(word.length >= 3);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < word.length; i++) {
            assertTrue(f.stringWidth(word[i]) < f.stringWidth("abcd"));
            joined.append(word[i]);
        }
        assertEquals("abcdefghij", joined.toString());
        // Each newline ends a line, two in a row give an empty line, and the trailing newline adds
        // no line. Null input gives null, and "" gives no lines.
        assertArrayEquals(new String[] { "a", "", "b" }, MainCanvas.wrapText("a\n\nb\n", 124, f));
        assertNull(MainCanvas.wrapText(null, 124, f));
        assertEquals(0, MainCanvas.wrapText("", 124, f).length);
    }

    @Test
    public void theStringTableRefusesAMissingFileAndAWrongCount() {
        // Kept to show that a refused load leaves the table that is already loaded in place.
        String first = StringTable.strings[0];
        try {
            StringTable.loadStrings("/none.lng");
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("not found"));
        }
        try {
            StringTable.loadStrings("/bad.lng");
            fail();
        } catch (IOException e) {
            // A file with the wrong number of texts must be refused with a message that contains
            // 129.
            assertTrue(e.getMessage().contains("129"));
        }
        assertEquals(first, StringTable.strings[0]);
    }

    @Test
    public void framesAndPaletteSheetsDrawTheirPixelsFlippedOrNot() {
        Graphics g = Game.g;
        // Two 2-pixel frames: red green | blue white.
        SpriteSheet image = new SpriteSheet("flip", 2);
        // Both calls show the second frame, blue then white at 10 and 11, and white then blue at
        // 20 and 21. The call whose fourth argument is 1 is the mirrored one.
        image.drawFrame(g, 10, 0, 0, 1);
        image.drawFrame(g, 20, 0, 1, 1);
        assertEquals(0x0000ff, Game.pixel(10, 0));
        assertEquals(0xffffff, Game.pixel(11, 0));
        assertEquals(0xffffff, Game.pixel(20, 0));
        assertEquals(0x0000ff, Game.pixel(21, 0));
        // Column 22 stays black because each frame is only two pixels wide.
        assertEquals(0, Game.pixel(22, 0));
        // 4-bit sheet, entry 0 transparent: row 0 is red blue - -, row 1 red red blue blue.
        SpriteSheet sheet = new SpriteSheet("four", (short[]) null);
        // Each call fills both rows at y 10 and 11. In the mirrored call, row 0 reads as -, -,
        // blue, red and row 1 as blue, blue, red, red, and entry 0 leaves the black fill showing.
        sheet.drawSpan(g, 0, 10, 0, 4, 0);
        sheet.drawSpan(g, 10, 10, 1, 4, DirectGraphics.FLIP_HORIZONTAL);
        assertEquals(0xff0000, Game.pixel(0, 10));
        assertEquals(0x0000ff, Game.pixel(1, 10));
        assertEquals(0, Game.pixel(2, 10));
        assertEquals(0x0000ff, Game.pixel(3, 11));
        assertEquals(0, Game.pixel(10, 10));
        assertEquals(0x0000ff, Game.pixel(12, 10));
        assertEquals(0x0000ff, Game.pixel(10, 11));
        assertEquals(0xff0000, Game.pixel(12, 11));
        // More than 16 colours take a byte a pixel.
        new SpriteSheet("eight", (short[]) null).drawSpan(g, 0, 20, 0, 2, 0);
        assertEquals(0x00ff00, Game.pixel(0, 20));
        assertEquals(0xffffff, Game.pixel(1, 20));
    }

    @Test
    public void thePlayersStyleRecoloursItsSheet() {
        GameLevel engine = Game.engine();
        // Resource set 0 is loaded before the fighter is built and painted.
        engine.loadOrUnloadResources((byte) 0, true);
        Fighter styled = new Fighter(engine, (short) 60, (short) 60, (byte) 0, "P1", (byte) 0, (byte) 0, (byte) 4,
                (short) 160, (byte) 2);
        styled.paint(Game.g, (short) 0, (short) 0);
        // Style 2's entry for the sheet's pixels is 0xF742.
        assertTrue(columns(0x774422)[0] >= 0);
        assertEquals(-1, columns(0x996644)[0]);
    }
}
