package com.ralvidor.pykegame;

import javax.microedition.lcdui.Font;

/**
 * The look of a font id: 0 the system font, 1 a selected letter, 2 a letter on a box.
 */
public class FontData
{
    public Font font;
    public int color;
    public int spacer_x;

    /**
     * Any id other than 1 and 2, including 0, gets the system font; spacer_x is always 0.
     */
    public void init(int id)
    {
        switch (id)
        {
        case 1:
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            color = 0xC00000;
            break;
        case 2:
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            color = 0x000000;
            break;
        default:
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            color = 0xFFFFFF;
            break;
        }
        spacer_x = 0;
    }
}
