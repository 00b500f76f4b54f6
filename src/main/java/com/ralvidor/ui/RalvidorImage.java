package com.ralvidor.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a MIDP Image.
 */
public class RalvidorImage
{
    public Image image;

    public RalvidorImage(Image image)
    {
        this.image = image;
    }

    /** A mutable image to draw into. */
    public RalvidorImage(int w, int h)
    {
        // MIDP's createImage(w, h) gives a mutable image, so getGraphics can draw into it.
        this(Image.createImage(w, h));
    }

    /** Loads a PNG from the jar; null when it can't be read. */
    public static RalvidorImage loadRalvidorImage(String name)
    {
        try
        {
            // Only IOException is caught. Other failures from createImage still reach the caller.
            return new RalvidorImage(Image.createImage(name));
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public RalvidorGraphics getGraphics()
    {
        return new RalvidorGraphics(image.getGraphics());
    }

    public int getWidth()
    {
        return image.getWidth();
    }

    public int getHeight()
    {
        return image.getHeight();
    }

    public void draw(RalvidorGraphics g, int x, int y)
    {
        g.g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the w x h part of the image at (srcX, srcY) to (x, y). */
    public void drawRegion(RalvidorGraphics g, int x, int y, int w, int h, int srcX, int srcY)
    {
        // Transform 0 is no rotation or mirror. The anchor is top-left, as in draw.
        g.g.drawRegion(image, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
