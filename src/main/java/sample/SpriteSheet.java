/*
 * Draws sprites in two separate ways. The constructor taking a frame count loads a whole image
 * strip and splits its width into equal frames; drawFrame and drawUnclipped shift the strip left
 * so the wanted frame lands at x, and when flipping draw the mirrored strip, counting frames from
 * its right end. The other constructor reads a raw paletted .12b resource into palette and
 * pixelData, and drawSpan expands a column range of those indices into 16-bit ARGB pixels for
 * DirectGraphics. Each drawing path uses only the fields its own constructor fills.
 */
package sample;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image that is naively broken up into equally sized frames.
 */
public class SpriteSheet
{
    /**
     * Image backing the sprite sheet.
     */
    Image image;

    /**
     * Width of a frame.
     */
    private int frameWidth;

    /**
     * Height of a frame.
     */
    private int frameHeight;

    /**
     * Reused across drawSpan calls and replaced only when a span needs more room.
     */
    short[] pixelBuffer;
    short[] palette;
    byte[] pixelData;
    /**
     * Row length of pixelData in pixels, used to step from the end of one row's span to the start
     * of the next.
     */
    int stride; // in pixels

    public SpriteSheet(String filename, int numFrames)
    {
        this.image = GameLevel.loadImage(filename);
        // Integer division, so e.g. a 100-pixel strip with 3 frames gives 33-pixel frames and its
        // last column is never shown.
        this.frameWidth = this.image.getWidth() / numFrames;
        this.frameHeight = this.image.getHeight();
    }

    public void drawFrame(Graphics g, int x, int y, int transform, int frameNumber)
    {
        g.setClip(x, y, this.frameWidth, this.frameHeight);

        if (transform == 0)
        {
            // With frameWidth 16 and frame 2 the strip is drawn at x - 32, so its columns 32 to 47
            // fall inside the clip at x.
            g.drawImage(image, x - (frameNumber * this.frameWidth), y, Graphics.TOP | Graphics.LEFT);
        } else {
              DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
              // Mirroring moves frame n to columns width - (n + 1) * frameWidth onward; e.g. width
              // 64, frameWidth 16, frame 0 gives an offset of 48, so the mirrored frame 0 appears
              // at x.
              directGraphics.drawImage(image, x - (this.image.getWidth() - ((frameNumber + 1) * this.frameWidth)), y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }

        // Resets the clip to a fixed 128 by 128 area, replacing any clip the caller had set.
        g.setClip(0, 0, 128, 128);
    }

    /**
     * No clip is set first, so neighbouring frames of the strip are drawn too unless the caller
     * clips; the clip is still reset to 128 by 128 afterwards.
     */
    public void drawUnclipped(Graphics g, int x, int y, int transform, int frameNumber)
    {
        if (transform == 0)
        {
            g.drawImage(image, x - (frameNumber * this.frameWidth), y, Graphics.TOP | Graphics.LEFT);
        } else {
              DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
              directGraphics.drawImage(image, x - (this.image.getWidth() - ((frameNumber + 1) * this.frameWidth)), y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }

        g.setClip(0, 0, 128, 128);
    }
    
    /**
     * Returns the array itself, so changing its entries changes what drawSpan draws.
     */
    public short[] getPalette() {
        return (palette);
    }

    public int getFrameWidth() {
        return (frameWidth);
    }

    public int getFrameHeight() {
        return (frameHeight);
    }

    /**
     * Layout of .12b: int width, int height, an unsigned byte palette size, the palette as
     * big-endian 16-bit entries, then the pixels. The sheet is one frame, so stride equals
     * frameWidth.
     */
    SpriteSheet(String filename, short[] palette)
    {
        this.palette = (palette);

        try {
            // The path is absolute: a name "hero" loads "/hero.12b".
            InputStream in = filename.getClass().getResourceAsStream("/" + filename + ".12b");
            DataInputStream sr = new DataInputStream(in);
            this.frameWidth = sr.readInt();
            this.frameHeight = sr.readInt();
            int paletteSize = sr.readUnsignedByte();
            this.stride = this.frameWidth;

            if (paletteSize > 0 && this.palette == null)
            {
                // pixelData briefly holds the raw palette, two bytes per entry, before it is
                // reallocated for pixels.
                this.pixelData = new byte[paletteSize*2];
                readFully(in, this.pixelData);
                this.palette = new short[paletteSize];
                for (int i = 0; i < paletteSize; i++)
                {
                    // The low byte is masked with 255 so its sign does not spread into the high
                    // bits; bytes 0xF0 and 0x8F give 0xF08F.
                    this.palette[i] = (short) (((int) this.pixelData[i*2] << 8) | ((int) this.pixelData[i*2+1] & 255));
                }
                this.pixelData = null;
            }

            // More than 16 colours use one byte per pixel; otherwise two 4-bit pixels share a
            // byte, rounded up, so 5 by 3 = 15 pixels need 8 bytes.
            if (paletteSize > 16)
            {
                this.pixelData = new byte[this.frameWidth * this.frameHeight];
            } else {
                this.pixelData = new byte[(this.frameWidth * this.frameHeight + 1) / 2];
            }
            readFully(in, this.pixelData);

            sr.close();
            sr = null;
            in = null;
            System.gc();
        }
        catch (IOException exc) 
        {}
    }

    public void setPalette(short[] palette)
    {
        this.palette = palette;
    }

    /**
     * Loops because read may return fewer bytes than asked; reaching the end before the buffer is
     * full throws.
     */
    private static void readFully(InputStream in, byte[] buffer) throws IOException
    {
        for (int position = 0; position < buffer.length;)
        {
            int readBytes = in.read(buffer, position, buffer.length - position);
            if (readBytes == -1) throw new IOException("End of file");
            position += readBytes;
        }
    }

    /**
     * Draws columns startU to endU - 1 of every row, so the span is endU - startU pixels wide, and
     * passes transform through to drawPixels.
     */
    public void drawSpan(Graphics g, int x, int y, int startU, int endU, int transform)
    {
        int width = endU - startU;
        int requiredSize = width * this.frameHeight;
        if (pixelBuffer == null || pixelBuffer.length < requiredSize)
        {
            // Allocate bigger pixel buffer.
            pixelBuffer = null; // so it can be gc'ed
            pixelBuffer = new short[width * this.frameHeight];
        }
        // The format is chosen from the palette length, which must agree with the file's palette
        // size the constructor used to lay out pixelData.
        if (this.palette.length > 16)
        {
            // 8 bit palette.
            int p = 0;
            int s = startU;
            for (int i = 0; i < this.frameHeight; i++)
            {
                for (int j = 0; j < endU - startU; j++)
                {
                    pixelBuffer[p++] = palette[pixelData[s++] & 255];
                }
                // Skips to the span start in the next row; with stride 32 and width 8 it adds 24.
                s += this.stride - width;
            }
        } else
        {
            // 4 bit palette.
            int p = 0;
            int s = startU;
            for (int i = 0; i < this.frameHeight; i++)
            {
                for (int j = 0; j < width; j++)
                {
                    // Even pixel indices use the low nibble and odd ones the high nibble, so pixel
                    // 5 is the high half of byte 2.
                    int value = (s & 1) == 0 ? (int)pixelData[s>>1] & 0x0f : (int)pixelData[s>>1] >> 4 & 0x0f;
                    if (value < 0) value = 16 + value;
                    pixelBuffer[p] = palette[value];
                    s++;
                    p++;
                }
                s += this.stride - width;
            }
        }
        if (pixelBuffer != null)
        {
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            // Each short is read as 4 bits each of alpha, red, green and blue, with the buffer's
            // row length equal to the span width.
            directGraphics.drawPixels(pixelBuffer, true, 0, width, x, y, width, this.frameHeight, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }
}
