/*
 * Wraps one string from StringTable to a fixed width once, at construction, and paints the
 * resulting lines top-down in a small proportional font, shifting the anchor x so each line meets
 * the requested alignment.
 */
package sample;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBlock implements GameData {
	 
	private String[] lines;

	private int width;

	private int alignment;

	private Font font = null;
	
	private boolean highlighted= false;

	public int lineCount = 1;
			
    public TextBlock(int index, int w, int align,boolean highlight ) {
    	font = Font.getFont(
                Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        lines = MainCanvas.wrapText(StringTable.strings[index], w, font);
        alignment = align;
        width = w;
        this.highlighted = highlight;
        lineCount = lines.length;
    }
    

    public int getTextHeight() {
        // e.g. 3 lines in a 12-pixel-high font give 36.
        return lineCount * font.getHeight();
    }

    void paint(Graphics g, int x, int y ,int color) {
    	g.setFont(font);
           	

        // A highlighted block is always drawn in white, whatever color is.
        if(highlighted)
        {
        	g.setColor(0xffffff);
        }
        else
        {
        	g.setColor(color);
        }
        // Right-aligned text is anchored at its right end and centred text at its middle, so with
        // width 100 and HCENTER the anchor moves to x + 50.
        if (alignment == Graphics.RIGHT) {
            x += width - 1;
        } else if (alignment == Graphics.HCENTER) {
            x += width / 2;
        }
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y, Graphics.TOP | alignment);
            y += font.getHeight();
        }
    }
}
