/*
 * Passes each drawing call straight to the wrapped MIDP Graphics.
 */
package com.ralvidor.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps the MIDP Graphics that the game draws with.
 */
public class RalvidorGraphics
{
    /**
     * Public so that RalvidorImage can draw images on it directly.
     */
    public Graphics g;

    public RalvidorGraphics(Graphics g)
    {
        this.g = g;
    }

    public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    /**
     * Unlike setClip, which replaces the clip, this narrows the clip to its intersection with the
     * given rectangle.
     */
    public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
    public int getClipX() { return g.getClipX(); }
    public int getClipY() { return g.getClipY(); }
    public int getClipWidth() { return g.getClipWidth(); }
    public int getClipHeight() { return g.getClipHeight(); }
    public void setColor(int rgb) { g.setColor(rgb); }
    public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
    public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
}
