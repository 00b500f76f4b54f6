package com.ralvidor;

import javax.microedition.lcdui.Graphics;

import com.ralvidor.pykegame.FontData;
import com.ralvidor.ui.RalvidorGraphics;

/**
 * Draws text with a {@link FontData}. The character '|' (BoardLayer.CHAR_QU) is drawn as "Qu".
 */
public class Font
{
    public FontData data;
    public int line_height;
    public int base_line;

    public Font(FontData data)
    {
        this.data = data;
        line_height = data.font.getHeight();
        base_line = data.font.getBaselinePosition();
    }

    /**
     * '|' expands to two letters, so its width is that of "Qu".
     */
    public static String text(char c)
    {
        return c == '|' ? "Qu" : String.valueOf(c);
    }

    public int get_char_width(char c)
    {
        // spacer_x is added after every char, including the last, so widths include a trailing
        // gap.
        return data.font.stringWidth(text(c)) + data.spacer_x;
    }

    public int get_chars_width(char[] c, int off, int len)
    {
        int w = 0;
        for (int i = 0; i < len; ++i)
            w += get_char_width(c[off + i]);
        return w;
    }

    /** Draws a char with its top left at (x, y); returns the advance. */
    public int paint_char(RalvidorGraphics g, char c, int x, int y)
    {
        g.g.setFont(data.font);
        g.g.setColor(data.color);
        g.g.drawString(text(c), x, y, Graphics.TOP | Graphics.LEFT);
        return get_char_width(c);
    }

    /** Draws chars with their top left at (x, y); returns the width. */
    public int paint_chars(RalvidorGraphics g, char[] c, int off, int len, int x, int y)
    {
        int w = 0;
        for (int i = 0; i < len; ++i)
            w += paint_char(g, c[off + i], x + w, y);
        return w;
    }
}
