/*
 * Stand-in for the phone maker's DirectGraphics, written for this project because no registry
 * serves that API. It holds only what the game calls and does the drawing on the MIDP Graphics,
 * so the clip applies: images and 4444 ARGB pixel blocks, either as they are or mirrored.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;

    /** 16-bit pixels: 4 bits each of alpha, red, green and blue. */
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Only FLIP_HORIZONTAL is read; the phone maker's vertical flip and rotations are ignored,
     * here and in drawPixels.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            g.drawImage(img, x, y, anchor);
        }
    }

    /**
     * Draws width by height pixels of the given format, row by row from offset with scanlength
     * between rows, in the one format the game uses, TYPE_USHORT_4444_ARGB. Without transparency
     * the alpha bits are ignored and every pixel is opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // The format is ignored and every pixel is read as 4444, where the real API
                // rejects unknown formats with IllegalArgumentException.
                int p = pixels[offset + row * scanlength + col] & 0xffff;
                // Each 4-bit channel n becomes the 8-bit n * 17, so 0xf gives 0xff.
                int c = ((p & 0xf000) << 12 | (p & 0x0f00) << 8 | (p & 0x00f0) << 4 | (p & 0x000f)) * 17;
                argb[row * width + (flip ? width - 1 - col : col)] = c;
            }
        }
        g.drawRGB(argb, 0, width, x, y, width, height, transparency);
    }
}
